/*
 * Builds bitmaps with rounded corners. getCroppedBitmap fills a round rectangle in a new ARGB_8888
 * bitmap and then paints the source through it with SRC_IN, so only pixels inside the rounded
 * shape survive and the corners stay transparent. The blank and default helpers size a bitmap from
 * EmuEngine's index-0 dimensions, fill it, pass it through the same rounding and recycle their
 * intermediate bitmap.
 */
package com.dormevex.common;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.dormevex.engine.EmuEngine;

/**
 * A helper class for bitmap.
 */
public class BitmapUtil {

	////////////////////////////////////////////////////////////////////////
	//: Public Methods

	/**
	 * Make round corners to a bitmap.
	 * @param src	Source bitmap
	 * @return	Rounded corner bitmap
	 */
	public static Bitmap getCroppedBitmap(Bitmap src) {
		
		// Gets the width and the height of the source bitmap
		int width = src.getWidth();
		int height = src.getHeight();
		
		// Gets the rectangle and the round rectangle
		Rect rect = new Rect(0, 0, width, height);
		RectF rectF = new RectF(0, 0, width, height);
		
		// Create destination bitmap
		Bitmap dest = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		
		// Create a canvas and a paint
		Canvas canvas = new Canvas(dest);
		Paint paint = new Paint();
		
		// Set anti-alias flag
		paint.setAntiAlias(true);
		
		// Draw a clipping rounded rectangle
		float roundPx = height / 20;
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		
		// Draw only inside the rounded rectangle (SRC_IN)
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		
		// Use src bitmap as a brush
		canvas.drawBitmap(src, rect, rect, paint);
		
	    return dest;
	}

	/**
	 * Creates an empty bitmap.
	 * @return	Empty bitmap
	 */
	public static Bitmap createBlankBitmap() {
		// Creates then empty bitmap
		Bitmap org = Bitmap.createBitmap(EmuEngine.getBitmapWidth(0),
				EmuEngine.getBitmapHeight(0), Bitmap.Config.RGB_565);
		Bitmap dst = getCroppedBitmap(org);
		// Recycles the original
		org.recycle();
		return dst;
	}
	
	/**
	 * Creates the default bitmap from a resource icon.
	 * @param resources	Resources, which is used to load the icon
	 * @param iconId	Icon image resource ID
	 * @return	Default bitmap
	 */
	public static Bitmap createDefaultBitmap(Resources resources, int iconId) {

		try {
			// Gets the bitmap size
			int width = EmuEngine.getBitmapWidth(0);
			int height = EmuEngine.getBitmapHeight(0);
			
			// Create an empty bitmap
			Bitmap org = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			
			// Create a canvas and a paint
			Canvas canvas = new Canvas(org);
			Paint paint = new Paint();
			// The whole bitmap is filled opaquely before the icon is drawn, so the area around the
			// icon is not transparent.
			canvas.drawARGB(0xff, 0x00, 0x00, 0x22);
			
			// Loads the resource bitmap
			Bitmap icon = BitmapFactory.decodeResource(resources, iconId);
			
			// Define the rectangle to draw
			Rect rectSrc = new Rect(0, 0, icon.getWidth(), icon.getHeight());
			// The icon is scaled into a square with side width/4, centred in the bitmap. For a
			// 240x160 bitmap the side is 60 and the rectangle is (90, 50)-(150, 110).
			Rect rectDst = new Rect((width - width / 4) / 2,
					(height - width / 4) / 2,
					width / 4 + (width - width / 4) / 2,
					width / 4 + (height - width / 4) / 2);
			
			// Set anti-alias flag
			paint.setAntiAlias(true);
			
			// Draws the bitmap on the canvas
			canvas.drawBitmap(icon, rectSrc, rectDst, paint);
			icon.recycle();
			
			// Crops the bitmap with rounded corner
			Bitmap dst = getCroppedBitmap(org);
			org.recycle();
			
			return dst;

		} catch (Exception e) {
			// Any failure, including an icon id that decodeResource cannot load, yields null
			// instead of a bitmap.
			return null;
		}
	}
}
