package com.valnomex.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import backend.StubBackend
import com.valnomex.app.Prefs.INSTANCE as Prefs
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The backend stand-in, started once per run; Api reads its address from valnomex.baseUrl. */
object Backend {
    val server: StubBackend by lazy {
        StubBackend.start(0).also { System.setProperty("valnomex.baseUrl", it.baseUrl()) }
    }

    /** Calls the stand-in directly (test setup only), with an optional device token. */
    fun call(path: String, body: JSONObject? = null, token: String? = null): Pair<Int, JSONObject> {
        val c = URL(server.baseUrl() + path).openConnection() as HttpURLConnection
        token?.let { c.setRequestProperty("x-device-token", it) }
        if (body != null) {
            c.requestMethod = "POST"; c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val text = (if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().readText()
        return c.responseCode to JSONObject(text)
    }

    /** Signs in through the stand-in's login and stores the session as the app does. */
    fun signIn(email: String = "ana@example.com", password: String = "clave123", paid: Boolean = true): String {
        if (paid) server.markPaid(email, System.currentTimeMillis() + 30L * 86_400_000)
        val (_, r) = call("/api/device/login", JSONObject().put("email", email).put("password", password)
            .put("deviceId", "test").put("name", "Test").put("platform", "android"))
        Prefs.token = r.getString("token"); Prefs.userEmail = email; Prefs.vipExpiresAt = r.optLong("vipExpiresAt")
        return r.getString("token")
    }
}

/** Runs the main looper while network answers arrive, until [cond] holds. */
fun waitUntil(timeoutMs: Long = 15_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/** Runs the main looper for about [ms] of real time, so that answers which should change nothing have come. */
fun settle(ms: Long = 300) = repeat((ms / 10).toInt()) { waitUntil { true }; Thread.sleep(10) }

/** Advances the main looper's clock, so delay() and postDelayed() fire. */
fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

inline fun <reified A : Activity> launch(intent: Intent? = null): A =
    Robolectric.buildActivity(A::class.java, intent).setup().get()

/** The activity the app asked for last, built and started as the system would. */
fun startedActivity(): Activity {
    val intent = checkNotNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity) { "no activity started" }
    @Suppress("UNCHECKED_CAST")
    val cls = Class.forName(intent.component!!.className) as Class<AppCompatActivity>
    return Robolectric.buildActivity(cls, intent).setup().get()
}

/** Every shown text under [v], in layout order. */
fun texts(v: View): List<String> = when {
    v.visibility != View.VISIBLE -> emptyList()
    v is TextView -> listOf(v.text.toString())
    v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}

fun Activity.texts() = texts(window.decorView)
