package com.c.a.d;

import android.content.Context;

import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Stand-in for the image loader's bitmap transformation (obfuscated name in the app): Glide 3's
 * BitmapTransformation; subclasses implement transform(BitmapPool, Bitmap, int, int) and getId().
 */
public abstract class f extends BitmapTransformation {
    public f(Context context) {
        super(context);
    }
}
