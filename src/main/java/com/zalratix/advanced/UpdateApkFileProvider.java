package com.zalratix.advanced;

import android.support.v4.a.b;

public class UpdateApkFileProvider extends b {
}
