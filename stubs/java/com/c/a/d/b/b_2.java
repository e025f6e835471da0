package com.c.a.d.b;

/** Stand-in for the image loader's disk cache strategy (obfuscated name in the app): Glide 3's DiskCacheStrategy of the same name. */
public enum b_2 {
    ALL
}
