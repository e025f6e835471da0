package com.e.a;

import android.net.Uri;

/** Stand-in for a download manager's request. */
public class DownloadRequest {
    final Uri uri;
    DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy();
    Uri destination;
    Priority priority = Priority.b;
    DownloadStatusListener listener;

    /** Priority of a waiting download: b normal. */
    public enum Priority { b }

    public DownloadRequest(Uri uri) {
        this.uri = uri;
    }

    public DownloadRequest setRetryPolicy(DefaultRetryPolicy policy) {
        retryPolicy = policy;
        return this;
    }

    /** Destination file: a file path Uri ("/abs/path/file" or file:///abs/path/file). */
    public DownloadRequest setDestinationURI(Uri destination) {
        this.destination = destination;
        return this;
    }

    public DownloadRequest setPriority(Priority priority) {
        this.priority = priority;
        return this;
    }

    public DownloadRequest setStatusListener(DownloadStatusListener listener) {
        this.listener = listener;
        return this;
    }
}
