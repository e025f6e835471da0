package com.e.a;

/** Stand-in for a download manager's default retry policy. */
public class DefaultRetryPolicy {
    final int timeoutMs = 10000;
    final int retries = 1;
    final long backoffMs = 1000;
}
