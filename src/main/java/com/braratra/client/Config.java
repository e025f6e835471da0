package com.braratra.client;

/**
 * The server setting: the base URL of the app's ROM server, the one host UrlFilterWebViewClient lets a
 * WebView load. It is the same setting the native catalog code reads on each call, the system property
 * "rommanager.baseUrl" (default http://localhost:8080/), taken here when this class loads; code that
 * changes the property later assigns this field too.
 */
public final class Config {
    public static String baseUrl = System.getProperty("rommanager.baseUrl", "http://localhost:8080/");
}
