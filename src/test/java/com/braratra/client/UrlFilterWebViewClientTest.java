package com.braratra.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UrlFilterWebViewClientTest {

    private static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    @Test
    public void loadsOnlyTheServerHost() {
        String keep = Config.baseUrl;
        try {
            Config.baseUrl = "http://roms.example:8080/";
            WebView view = new WebView(RuntimeEnvironment.getApplication());
            UrlFilterWebViewClient filter = new UrlFilterWebViewClient();
            view.setWebViewClient(filter);
            assertFalse(filter.shouldOverrideUrlLoading(view, "http://roms.example:8080/roms?page=2"));
            assertFalse(filter.shouldOverrideUrlLoading(view, request("https://roms.example/files/a.zip")));
            assertTrue(filter.shouldOverrideUrlLoading(view, request("http://other.example/")));
            for (String url : new String[]{"http://roms.example.other.example/", "not a url", "http://", "", null}) {
                assertTrue(url, filter.shouldOverrideUrlLoading(view, url));
            }
            Config.baseUrl = "no host";
            assertTrue(filter.shouldOverrideUrlLoading(view, "http://roms.example/"));
        } finally {
            Config.baseUrl = keep;
        }
    }
}
