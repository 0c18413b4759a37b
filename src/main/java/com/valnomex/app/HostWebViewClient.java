/*
 * WebViewClient that limits top-level navigation to one host and its related domains and cancels
 * all other main-frame navigations.
 */
package com.valnomex.app;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class HostWebViewClient extends WebViewClient {

    final String host;

    public HostWebViewClient(final String host) {
        this.host = host;
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
        // Returning false for subframe requests lets embedded frames navigate anywhere; only the
        // main frame is checked.
        if (!request.isForMainFrame()) return false;
        final String urlHost = request.getUrl().getHost() != null ? request.getUrl().getHost() : "";
        // Permite el host del player, sus subdominios y su dominio padre; cancela el resto.
        return !urlHost.equals(host) && !urlHost.endsWith("." + host) && !host.endsWith("." + urlHost);
    }
}
