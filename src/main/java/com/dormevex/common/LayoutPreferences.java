/*
 * Stores and restores the on-screen layout in one of two private SharedPreferences files, one for
 * landscape and one for portrait. save writes the display size, pad base size, screen scale,
 * aspect ratio and four enabled flags. It also writes each non-empty rectangle in regions, with
 * its type name and edges, under keys numbered by the rectangle's index. load reads the same keys
 * back into a caller-supplied LayoutSettings whose regions array must already be filled. It
 * overwrites only rectangles that are present and non-empty, so the caller's rectangles act as
 * defaults.
 */
package com.dormevex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;

/**
 * レイアウト保存に関するプリファレンスのラッパ
 */
public class LayoutPreferences
{
	/**
	 * レイアウト保存用の設定
	 */
	public static class LayoutSettings
	{
		//表示解像度
		int width = 0;
		int height = 0;

		//VPad基準サイズ px
		int basePadSize = 0;

		//スクリーンの拡大率
		float screenScale = -1;

		//画面のアスペクト比
		int screenAspectRatio = 0;

		//表示するかどうか
		boolean fastForwardEnabled = true;
		boolean quickLoadEnabled = true;
		boolean quickSaveEnabled = true;
		boolean vpadEnabled = true;

		//各領域の矩形
		Rect[] regions = null;
	}

	public static void save(Context context, boolean landscape, LayoutSettings settings)
	{
		String storageName;
		if(landscape)
		{
			//save landscape layout config
			storageName = "layout_default_landscape";
		}
		else
		{
			//save portrait layout config
			storageName = "layout_default_portrait";
		}

    	// Both methods choose the file name the same way, so a layout saved for one orientation is
    	// never read for the other.
    	SharedPreferences.Editor editor = context.getSharedPreferences(storageName, Context.MODE_PRIVATE).edit();

    	//----------------------------------------------------------------------
    	//global config
    	editor.putInt("width", settings.width);
    	editor.putInt("height", settings.height);

    	editor.putInt("base_vpad_size", settings.basePadSize);

    	editor.putFloat("screen_scale", settings.screenScale);
		editor.putBoolean("vpad_enabled", settings.vpadEnabled);
		editor.putBoolean("quicksave_enabled", settings.quickSaveEnabled);
		editor.putBoolean("quickload_enabled", settings.quickLoadEnabled);
		editor.putBoolean("fastforward_enabled", settings.fastForwardEnabled);

    	editor.putInt("screen_aspect_ratio", settings.screenAspectRatio);

    	//----------------------------------------------------------------------
    	//each control layout
    	for (int i = 0; i < settings.regions.length; i++)
		{
			// Only non-empty regions are written; each is stored under its index with the type
			// name from EmuLayout.buttonNames, so regions and buttonNames must share indexing.
			if (!settings.regions[i].isEmpty())
			{
				editor.putString("type" + i, EmuLayout.buttonNames[i]);
				editor.putInt("left" + i, settings.regions[i].left);
				editor.putInt("top" + i, settings.regions[i].top);
				editor.putInt("right" + i, settings.regions[i].right);
				editor.putInt("bottom" + i, settings.regions[i].bottom);
			}
		}

		// commit writes synchronously and returns only after the values are stored.
		editor.commit();
	}

	public static void load(Context context, boolean landscape, LayoutSettings settings)
	{
    	//----------------------------------------------------------------------
    	//load layout config

		String storageName;
		if(landscape)
		{
			//landscape layout config
			storageName = "layout_default_landscape";
		}
		else
		{
			//portrait layout config
			storageName = "layout_default_portrait";
		}

		SharedPreferences prefs = context.getSharedPreferences(storageName, Context.MODE_PRIVATE);

		//----------------------------------------------------------------------
		//global layout config

		settings.width = prefs.getInt("width", 0);
		settings.height = prefs.getInt("height", 0);

		settings.basePadSize = prefs.getInt("base_vpad_size", 0);

		// With nothing saved, screenScale comes back as -1, the same value a new LayoutSettings
		// starts with.
		settings.screenScale = prefs.getFloat("screen_scale", -1.0f);
		// With no saved value, each of these four buttons defaults to shown only on devices that
		// have a touch screen.
		settings.vpadEnabled = prefs.getBoolean(
				"vpad_enabled",
				EmuEnvironment.isExistTouchScreen(context));
		settings.quickSaveEnabled = prefs.getBoolean(
				"quicksave_enabled",
				EmuEnvironment.isExistTouchScreen(context));
		settings.quickLoadEnabled = prefs.getBoolean(
				"quickload_enabled",
				EmuEnvironment.isExistTouchScreen(context));
		settings.fastForwardEnabled = prefs.getBoolean(
				"fastforward_enabled",
				EmuEnvironment.isExistTouchScreen(context));

		settings.screenAspectRatio = prefs.getInt("screen_aspect_ratio", 0);

    	//----------------------------------------------------------------------
    	//each control layout
    	for (int i = 0; i < settings.regions.length; i++)
		{
			// Null or empty entries are skipped, so only regions the caller filled with a default
			// can be restored; a region saved earlier but empty in the caller's array stays empty.
			if (settings.regions[i] == null || settings.regions[i].isEmpty())
				continue;

			int left = prefs.getInt("left" + i, -1);
			int top = prefs.getInt("top" + i, -1);
			int right = prefs.getInt("right" + i, -1);
			int bottom = prefs.getInt("bottom" + i, -1);

			// If any edge is missing, the caller's default rectangle is left untouched.
			if (left == -1 || top == -1 || right == -1 || bottom == -1)
				continue;

			settings.regions[i].left = left;
			settings.regions[i].top = top;
			settings.regions[i].right = right;
			settings.regions[i].bottom = bottom;
		}
	}
}
