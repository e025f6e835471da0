package com.zalratix.advanced;

import android.support.v4.content.FileProvider;

public class UpdateApkFileProvider extends FileProvider {
}
