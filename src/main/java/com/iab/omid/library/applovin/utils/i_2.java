/*
 * Forwards to WebViewBridge: the two-argument a detaches a script from a WebView, and the
 * four-argument a attaches one with features and a callback.
 */
package com.iab.omid.library.applovin.utils;

import android.webkit.WebView;

import java.util.Set;

import webview.BridgeCallback;
import webview.WebViewBridge;

public class i_2
{
    public void a(final WebView webView, final String script)
    {
        WebViewBridge.detach(webView, script);
    }

    public void a(
            final WebView webView, final String script, final Set<String> features, final BridgeCallback callback)
    {
        WebViewBridge.attach(webView, script, features, callback);
    }
}
