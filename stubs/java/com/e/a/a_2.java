package com.e.a;

/** Stand-in for a download manager's default retry policy (obfuscated name in the app). */
public class a_2 {
    final int timeoutMs = 10000;
    final int retries = 1;
    final long backoffMs = 1000;
}
