/*
 * Limits WebView navigation to the host of Config.baseUrl. Returning true cancels a load and
 * returning false lets the WebView load the page itself.
 */
package com.braratra.client;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final public class UrlFilterWebViewClient extends WebViewClient {

    @SuppressLint("NewApi")
    @Override
    final public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // The request-based callback forwards to the string overload, so both callback forms apply
        // one host rule.
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    final public boolean shouldOverrideUrlLoading(WebView view, String url) {
        try {
            String hostA = Uri.parse(url).getHost();
            String hostB = Uri.parse(Config.baseUrl).getHost();
            // A URL without a host part, or a base URL without one, skips this check and is
            // blocked below.
            if (hostA != null && hostB != null) {
                // Only the configured host is loaded inside the WebView
                if (!hostA.equals(hostB)) {
                    return true;
                }
                return false;
            }
        } catch (Exception e) {
            // If it fails, assume URL is malformed or not supported
            return true;
        }
        // Reached when either host is null.
        return true;
    }
}
