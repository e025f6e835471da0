package com.e.a;

/** Stand-in for a download manager's status listener (obfuscated name in the app); called on the main thread. */
public interface e {
    /** Download complete. */
    void a();

    /** Download failed or cancelled. */
    void b();

    /** Progress: total bytes (-1 when unknown), bytes read, percent. */
    void a(long total, long read, int percent);
}
