/*
 * Plays a web page, given by the "url" intent extra, in a full-screen WebView and finishes at once
 * if the extra is absent. It places only the WebView in a FrameLayout, enables JavaScript, DOM
 * storage and autoplay, and uses HostWebViewClient to keep main-frame navigation within the page's
 * own host family. A WebChromeClient refuses new windows and swaps the WebView for the page's
 * fullscreen video view. The fields fullscreen and fullscreenCallback carry that state between
 * onShowCustomView, onHideCustomView and onBackPressed.
 */
package com.valnomex.app;

import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.Collections;
import java.util.Map;

// WebView mínimo para reproducir embeds web.
public final class WebPlayerActivity extends androidx.appcompat.app.AppCompatActivity {

    private FrameLayout root;
    private WebView web;
    private View fullscreen;
    private WebChromeClient.CustomViewCallback fullscreenCallback;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String url = getIntent().getStringExtra("url");
        // Without a URL the activity finishes before root and web are created, which is why
        // onDestroy checks web for null.
        if (url == null) { finish(); return; }
        final String host = Uri.parse(url).getHost();
        // A URL with no host leaves mainHost empty rather than null, so HostWebViewClient never
        // receives null.
        final String mainHost = host == null ? "" : host;

        root = new FrameLayout(this);
        web = new WebView(this);
        // The WebView is added first so that a fullscreen view added later to the same FrameLayout
        // draws on top of it.
        root.addView(web, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        final WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);   // autoplay
        // Once multiple windows are supported, window.open and target=_blank links call
        // onCreateWindow instead of replacing the current page, and onCreateWindow below refuses
        // them.
        s.setSupportMultipleWindows(true);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);

        // Cancela las navegaciones del frame principal que salen del host del player.
        web.setWebViewClient(new HostWebViewClient(mainHost));

        // WebChromeClient: sin popups + vídeo a pantalla completa.
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(final WebView view, final boolean isDialog, final boolean isUserGesture, final Message resultMsg) {
                // Returning false means no new window is created and resultMsg is never sent.
                return false; // no popups
            }
            @Override
            public void onShowCustomView(final View view, final CustomViewCallback callback) {
                // vídeo en pantalla completa
                fullscreen = view;
                fullscreenCallback = callback;
                // The fullscreen view is added at full size, and the WebView is hidden below so it
                // cannot take focus or draw behind the video.
                root.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                web.setVisibility(View.GONE);
            }
            @Override
            public void onHideCustomView() {
                // If no fullscreen view was shown, only visibility is restored, so repeated hide
                // calls do no harm.
                if (fullscreen != null) root.removeView(fullscreen);
                fullscreen = null;
                web.setVisibility(View.VISIBLE);
            }
        });

        final Map<String, String> headers = Collections.singletonMap("Referer", "https://tudeporte.online/");
        // The Referer header goes only with this first request, not with later navigations or
        // subresource loads.
        web.loadUrl(url, headers);
    }

    @Override
    public void onBackPressed() {
        if (fullscreen != null) {
            // The page is told that fullscreen ended, then leaving fullscreen goes through the
            // chrome client so the same cleanup as onHideCustomView runs.
            fullscreenCallback.onCustomViewHidden();
            final WebChromeClient wc = web.getWebChromeClient();
            // The WebChromeClient getter needs API level 26 or higher.
            if (wc != null) wc.onHideCustomView();
        } else super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Destroying the WebView stops its page and media playback when the activity ends.
        if (web != null) web.destroy();
        super.onDestroy();
    }
}
