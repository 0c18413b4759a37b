/*
 * Checks two app-wide hooks. Image loads made through Coil must go over the app's own HTTP client,
 * which shows as that client's connection pool growing by exactly one. An uncaught exception on
 * any thread must be written to last_crash.txt in filesDir and then handed on to the handler that
 * was the default before the app's onCreate ran.
 */
package com.valnomex.app

import coil.Coil
import coil.request.ImageRequest
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test fun imagesLoadThroughTheAppsHttpClient() {
        val app = RuntimeEnvironment.getApplication()
        // The nanoTime suffix makes a new URL on every run, so no cached image can answer the
        // request without opening a connection.
        val url = Backend.server.baseUrl() + "/img/poster-t${System.nanoTime()}.png"
        Coil.reset()
        Api.http.connectionPool.evictAll()
        // Counted from here: an earlier test's image load may still hold a connection.
        val before = Api.http.connectionPool.connectionCount()
        var done: Any? = null
        Coil.imageLoader(app).enqueue(ImageRequest.Builder(app).data(url)
            .target(onSuccess = { done = it }, onError = { done = "error" }).build())
        waitUntil { done != null }
        assertTrue(done is android.graphics.drawable.Drawable)
        assertEquals(before + 1, Api.http.connectionPool.connectionCount())
    }

    @Test fun uncaughtExceptionIsSavedAndPassedOn() {
        val app = RuntimeEnvironment.getApplication() as ValnoMexApp
        val original = Thread.getDefaultUncaughtExceptionHandler()
        var passed: Throwable? = null
        try {
            // This is installed before app.onCreate() because the app keeps whatever handler is
            // the default at that moment and passes crashes on to it; passed records what arrives.
            Thread.setDefaultUncaughtExceptionHandler { _, e -> passed = e }
            app.onCreate()
            val boom = IllegalStateException("boom")
            Thread { throw boom }.apply { start(); join() }
            assertSame(boom, passed)
            val saved = File(app.filesDir, "last_crash.txt").readText()
            assertTrue(saved.contains("java.lang.IllegalStateException: boom\n\tat "))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }
}
