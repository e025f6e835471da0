/*
 * Static helpers that answer questions about the device: platform version thresholds, tablet form
 * factor, navigation bar presence and size, total memory, screen aspect ratio, and file listing
 * with a fallback for the filesystem root. Each call reads the current system state, and nothing
 * is cached.
 */
package com.dormevex.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

import java.io.File;
import java.io.FileFilter;

public class EmuEnvironment {

  /**
   * Below Honeycomb the answer is always false, and from Honeycomb up to just before Ice Cream
   * Sandwich it is always true; later versions require a smallest width of at least 600dp.
   */
  public static boolean isTablet(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) return false;
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) return true;
    return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
  }

  public static boolean isHoneycombOrLater() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
  }

  public static boolean isIceCreamSandwichOrLater() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
  }

  public static boolean isJellyBeanOrLater() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
  }

  public static boolean isKitkatOrLater() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
  }

  public static boolean isMarshmallowOrLater() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
  }

  public static boolean isNougatOrLater() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
  }

  public static boolean isNougat1OrLater() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1;
  }

  public static boolean isOreoOrLater() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
  }

  public static boolean isExistTouchScreen(Context context) {
    return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
  }

  /**
   * From Jelly Bean MR1 on, a bar is reported whenever the real display size differs from the size
   * the app may use; earlier versions are decided by version alone.
   */
  public static boolean hasNavigationBar(Activity activity) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
      return false;
    } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
      return true;
    } else {
      Point p1 = new Point();
      Point p2 = new Point();
      DisplayMetrics mDM = new DisplayMetrics();
      activity.getWindowManager().getDefaultDisplay().getRealMetrics(mDM);
      p1.x = mDM.widthPixels;
      p1.y = mDM.heightPixels;
      activity.getWindowManager().getDefaultDisplay().getSize(p2);
      return !p1.equals(p2);
    }
  }

  public static boolean hasRightNavigationBar(Activity activity) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
      return false;
    } else {
      Point p1 = new Point();
      Point p2 = new Point();
      DisplayMetrics mDM = new DisplayMetrics();
      activity.getWindowManager().getDefaultDisplay().getRealMetrics(mDM);
      p1.x = mDM.widthPixels;
      p1.y = mDM.heightPixels;
      activity.getWindowManager().getDefaultDisplay().getSize(p2);
      // Only a width difference counts: a real 1920×1080 display with 1794×1080 usable is true,
      // while 1920×1014 usable is false.
      return !p1.equals(p2) && p1.x != p2.x;
    }
  }

  public static int getNavigationBarHeight(Context context) {
    Resources res = context.getResources();
    // Looks up the system dimension by name; a missing resource gives id 0 and so a result of 0.
    int resId = res.getIdentifier("navigation_bar_height", "dimen", "android");
    return (resId > 0) ? res.getDimensionPixelSize(resId) : 0;
  }

  public static int getNavigationBarWidth(Context context) {
    Resources res = context.getResources();
    int resId = res.getIdentifier("navigation_bar_width", "dimen", "android");
    return (resId > 0) ? res.getDimensionPixelSize(resId) : 0;
  }

  public static long getTotalMemorySize(Context context) {
    // Returns -1 below Jelly Bean instead of reading the memory info.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) return -1;
    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
    ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
    am.getMemoryInfo(mi);
    return mi.totalMem;
  }

  /**
   * Decided only by aspect ratio: 2160×1080 gives 2.0 and is true, while 1920×1080 gives about
   * 1.78 and is false.
   */
  public static boolean hasRoundedCornersDisplay(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return false;
    } else {
      DisplayManager dm = (DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE);
      Display defaultDisplay = dm.getDisplay(Display.DEFAULT_DISPLAY);
      Point physicalSize = new Point();
      defaultDisplay.getRealSize(physicalSize);
      int width = physicalSize.x;
      int height = physicalSize.y;
      float aspectRatio;
      if (height > width) {
        aspectRatio = (float)height/ (float)width;
      } else {
        aspectRatio = (float)width/ (float)height;
      }
      return (aspectRatio >= 2.0f);
    }
  }

  @SuppressLint("SdCardPath")
  public static File[] listFiles(File path, FileFilter filter) {
    // A path with a parent is listed directly, so its null result or exception reaches the caller;
    // for the root, a failure or null listing returns the two fixed storage directories instead.
    if (path.getParent() != null) {
      return listFilesInternal(path, filter);
    } else {
      File[] list = null;
      try { list = listFilesInternal(path, filter); } catch (Exception e) {}
      if (list != null) {
        return list;
      } else {
        return new File[]{ new File("/sdcard"), new File("/storage") };
      }
    }
  }

  private static File[] listFilesInternal(File path, FileFilter filter) {
    return ((filter == null) ? path.listFiles() : path.listFiles(filter));
  }

  public static String getDefaultRomDir() {
    return "/";
  }

  /**
   * Returns false for every context.
   */
  public static boolean isAdSupportedPlatform(Context context) {
    return false;
  }

}
