package com.e.a;

import android.net.Uri;

/** Stand-in for a download manager's request (obfuscated name in the app). */
public class c {
    final Uri uri;
    com.e.a.a_2 retryPolicy = new com.e.a.a_2();
    Uri destination;
    a_2 priority = a_2.b;
    e listener;

    /** Priority of a waiting download: b normal. */
    public enum a_2 { b }

    public c(Uri uri) {
        this.uri = uri;
    }

    /** Retry policy. */
    public c a(com.e.a.a_2 policy) {
        retryPolicy = policy;
        return this;
    }

    /** Destination file: a file path Uri ("/abs/path/file" or file:///abs/path/file). */
    public c a(Uri destination) {
        this.destination = destination;
        return this;
    }

    /** Priority. */
    public c a(a_2 priority) {
        this.priority = priority;
        return this;
    }

    /** Status listener. */
    public c a(e listener) {
        this.listener = listener;
        return this;
    }
}
