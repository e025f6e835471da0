package com.facebook;

import android.content.Context;

/** Stand-in for the Facebook SDK's FacebookSdk: no analytics service here; init does nothing. */
public class FacebookSdk {
    public static void sdkInitialize(Context context) {
    }
}
