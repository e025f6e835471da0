package com.e.a;

/** Stand-in for a download manager's status listener; called on the main thread. */
public interface DownloadStatusListener {
    void onDownloadComplete();

    /** Failed or cancelled. */
    void onDownloadFailed();

    /** Progress: total bytes (-1 when unknown), bytes read, percent. */
    void onProgress(long total, long read, int percent);
}
