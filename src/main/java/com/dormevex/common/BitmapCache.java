/*
 * Keeps decoded, corner-rounded bitmaps in an LRU cache keyed by file path, so each file is
 * decoded only on its first request. loadBitmap decodes the file, rounds it through
 * BitmapUtil.getCroppedBitmap and stores the result. entryRemoved recycles any bitmap that leaves
 * the cache, whether it was evicted or replaced.
 */
package com.dormevex.common;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;

/**
 *
 *	Bitmap cache class.
 *
 */
@SuppressLint("NewApi")
public class BitmapCache extends LruCache<String, Bitmap> {
	
	// Decoding Options (Used to load bitmaps)
	private BitmapFactory.Options options = new BitmapFactory.Options();

	///////////////////////////////////////////////////////////////////////////
	//: Common Methods
	
	@Override
	protected void entryRemoved(boolean evicted, String key,
			Bitmap oldValue, Bitmap newValue) {

		// Recycle the removed bitmap
		if (oldValue.isRecycled() == false) {
			// Because of this, a bitmap returned earlier by loadBitmap can no longer be drawn once
			// its entry is evicted or replaced.
			oldValue.recycle();
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//: Public Methods
	
	/**
	 * Creates a new BitmapCache.
	 */
	public BitmapCache() {
		// sizeOf is not overridden, so each entry counts as 1 and the cache holds at most 256
		// bitmaps.
		super(256);

		// Create option (RGB_565, not be scaled)
		options.inScaled = false;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
	}

	/**
	 * Get a bitmap. If not cached, loads the bitmap.
	 * 
	 * @param path	bitmap path
	 * @return	The cached bitmap
	 */
	public final Bitmap loadBitmap(String path) {

		// Look for bitmap in cache
		Bitmap bmp = get(path);
		if (bmp != null) {
			// Found cached bitmap
			return bmp;
		}

		// Bitmap not found in cache
		
		// Check if the file exists
		File file = new File(path);
		if (file.exists() == false) {
			// File doesn't exist
			return null;
		}

		// File exists
		try {
			// Decode the bitmap
			Bitmap bmpOrg = BitmapFactory.decodeFile(path, options);
			
			// Rounds the corners
			bmp = BitmapUtil.getCroppedBitmap(bmpOrg);
			// If decodeFile returned null, getCroppedBitmap throws before this line, and the catch
			// returns null without caching anything.
			bmpOrg.recycle();
			
			// Cache it if decode is successful
			if (bmp != null) {
				put(path, bmp);
			}
		} catch (Exception e) {
			// An exception occured. No bitmap.
			return null;
		}
		return bmp;
	}
}
