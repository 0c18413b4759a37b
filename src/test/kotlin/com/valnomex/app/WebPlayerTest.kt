/*
 * Robolectric tests of WebPlayerActivity, started through launch with a "url" extra, or without
 * one in the last test. player() gets the WebView as the first child of the content view's first
 * child, so the tests can drive its shadow's chrome and view clients directly. The tests cover
 * fullscreen video and the Back key, the host rule for main-frame navigation, and finishing when
 * no URL is given.
 */
package com.valnomex.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebPlayerTest {
    private fun player(): Pair<WebPlayerActivity, WebView> {
        val intent = Intent(RuntimeEnvironment.getApplication(), WebPlayerActivity::class.java)
            .putExtra("url", "https://v.x.y/embed/1")
        val a = launch<WebPlayerActivity>(intent)
        // The cast assumes the WebView sits first inside the activity's root ViewGroup; a layout
        // change breaks every test here.
        val root = a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        return a to root.getChildAt(0) as WebView
    }

    /**
     * Only the URL and the main-frame flag vary between calls; the other fields are fixed.
     */
    private fun request(url: String, main: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = main
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * A down event followed by an up event, so the activity sees a complete press whichever event
     * it acts on.
     */
    private fun back(a: Activity) {
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    @Test fun fullscreenVideoThenBackLeavesFullscreenThenCloses() {
        val (a, web) = player()
        assertEquals("https://v.x.y/embed/1", shadowOf(web).lastLoadedUrl)
        val video = View(a); var told = false
        shadowOf(web).webChromeClient.onShowCustomView(video, WebChromeClient.CustomViewCallback { told = true })
        // Fullscreen puts the video into the WebView's own parent and hides the WebView.
        assertSame(web.parent, video.parent)
        assertEquals(View.GONE, web.visibility)
        back(a)
        assertNull(video.parent)
        assertEquals(View.VISIBLE, web.visibility)
        // The first Back only leaves fullscreen and calls the callback; the second one closes the
        // activity.
        assertTrue(told); assertFalse(a.isFinishing)
        back(a)
        assertTrue(a.isFinishing)
    }

    @Test fun mainFrameNavigationStaysOnThePlayersDomain() {
        val client = shadowOf(player().second).webViewClient
        fun cancelled(url: String, main: Boolean = true) = client.shouldOverrideUrlLoading(null, request(url, main))
        // True means the load was cancelled. The same host, a.v.x.y and x.y pass, while evilv.x.y
        // is refused, so only dot-bounded subdomains count; subframe loads are never cancelled.
        assertFalse(cancelled("https://v.x.y/next"))
        assertFalse(cancelled("https://a.v.x.y/frame"))
        assertFalse(cancelled("https://x.y/"))
        assertTrue(cancelled("https://z.q/ad"))
        assertTrue(cancelled("https://evilv.x.y/"))
        assertFalse(cancelled("https://z.q/ad", main = false))
    }

    @Test fun withoutUrlFinishes() {
        assertTrue(launch<WebPlayerActivity>().isFinishing)
    }
}
