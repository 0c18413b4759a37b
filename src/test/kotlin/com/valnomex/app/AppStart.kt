package com.valnomex.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import backend.StubBackend
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The host of the README's start command, not a test (surefire runs it only when named): starts
 * the backend stand-in on stub.port (8080), launches the manifest's launcher activity under the
 * manifest's application class, starts every activity the app asks for and runs the main looper in
 * step with real time for valnomex.start.minutes (5). For each screen it reaches it prints the
 * visible texts and writes target/screens/NN-Activity.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
class AppStart {
    @Test fun run() {
        val server = StubBackend.start(Integer.getInteger("stub.port", 8080))
        System.setProperty("valnomex.baseUrl", server.baseUrl())
        println("Backend stand-in: ${server.baseUrl()}  (activation page: ${server.baseUrl()}/activar)")
        val app = RuntimeEnvironment.getApplication()
        val dir = File("target/screens").apply { mkdirs() }
        var intent = checkNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName))
        val end = System.currentTimeMillis() + 60_000L * Integer.getInteger("valnomex.start.minutes", 5)
        var shown = 0
        while (System.currentTimeMillis() < end) {
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(cls, intent).setup().get()
            var last = ""; var stableSince = System.currentTimeMillis(); var printed = false
            while (System.currentTimeMillis() < end) {
                Thread.sleep(100)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                val next = shadowOf(app).nextStartedActivity
                val now = texts(activity.window.decorView).joinToString("\n")
                if (now != last) { last = now; stableSince = System.currentTimeMillis() }
                // A screen is shown once it has settled, or as it was when the app leaves it.
                if (!printed && (next != null || System.currentTimeMillis() - stableSince > 1500)) {
                    printed = true; shown++
                    println("── ${cls.simpleName} ──\n$now")
                    snapshot(activity, File(dir, "%02d-%s.png".format(shown, cls.simpleName)))
                }
                if (next != null) { intent = next; break }
            }
        }
        server.stop()
    }

    private fun snapshot(activity: Activity, file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("(${file.path})")
    }
}
