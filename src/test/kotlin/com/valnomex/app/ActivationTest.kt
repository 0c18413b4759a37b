/*
 * Robolectric tests of ActivationActivity against the Backend server. The code flow waits for a
 * code with a dash and a drawn QR image, approves it through the /activar form, and expects
 * MainActivity to start with the email stored and a token the backend accepts. Another test waits,
 * in real time, for an expired code to be replaced by a new one. The login tests open the form,
 * expect MainActivity after good credentials, and expect the server's message, no launched
 * activity and no token after bad or empty ones. started() peeks at the next launched activity
 * without consuming it.
 */
package com.valnomex.app

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.valnomex.app.Prefs.INSTANCE as Prefs
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActivationTest {
    @Before fun backend() { Backend.server }

    private fun started() = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()

    /** Approves [code] as the phone would, on the stand-in's /activar form. */
    private fun approve(code: String): Int {
        val c = URL(Backend.server.baseUrl() + "/activar").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        // Form-encoded body, so the @ in the email is sent as %40.
        c.outputStream.use { it.write("code=$code&email=ana%40example.com&password=clave123".toByteArray()) }
        // Returns the HTTP status so the caller can assert 200.
        return c.responseCode
    }

    @Test fun approvedCodeEndsThePollInMainWithTheToken() {
        val a = launch<ActivationActivity>()
        val code = a.findViewById<TextView>(R.id.code)
        val qr = a.findViewById<ImageView>(R.id.qr)
        // A dashed code and a drawn QR image both appear only after the activation request has
        // been answered.
        waitUntil { code.text.contains("-") && qr.drawable != null }
        assertEquals(200, approve(code.text.toString()))
        // Runs advance with 4000 ms before waiting for the poll to open MainActivity.
        advance(4_000)
        waitUntil { started() != null }
        assertEquals(MainActivity::class.java, startedActivity().javaClass)
        assertEquals("ana@example.com", Prefs.userEmail)
        assertEquals(200, Backend.call("/api/device/me", token = Prefs.token).first)
    }

    @Test fun expiredCodeIsReplacedByANewOne() {
        val code = launch<ActivationActivity>().findViewById<TextView>(R.id.code)
        waitUntil { code.text.contains("-") }
        val first = code.text.toString()
        // The stand-in's codes last 5 minutes of real time; the screen keeps polling meanwhile.
        val end = System.currentTimeMillis() + 7 * 60_000
        // Each turn also sleeps 500 ms of real time, since the codes expire by the real clock.
        while (code.text.toString() == first) { check(System.currentTimeMillis() < end); advance(500); Thread.sleep(500) }
        // The new code must again be three word characters, a dash and three more.
        assertTrue(code.text.matches(Regex("\\w{3}-\\w{3}")))
    }

    private fun login(a: Activity, email: String, password: String) {
        a.findViewById<EditText>(R.id.email).setText(email)
        a.findViewById<EditText>(R.id.password).setText(password)
        a.findViewById<View>(R.id.login).performClick()
    }

    @Test fun loginWithGoodCredentialsGoesToMain() {
        val a = launch<ActivationActivity>()
        // The login form stays hidden until showLogin is clicked.
        a.findViewById<View>(R.id.showLogin).performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.loginForm).visibility)
        login(a, "luis@example.com", "clave456")
        waitUntil { started() != null }
        assertEquals(MainActivity::class.java, startedActivity().javaClass)
        assertEquals("luis@example.com", Prefs.userEmail)
        assertNotNull(Prefs.token)
    }

    @Test fun loginFailuresShowTheServerMessage() {
        val a = launch<ActivationActivity>()
        val message = a.findViewById<TextView>(R.id.message)
        val button = a.findViewById<View>(R.id.login)
        for ((email, password, text) in listOf(
            Triple("ana@example.com", "mala", "Correo o contraseña incorrectos."),
            Triple("", "", "Escribe tu correo y tu contraseña."))) {
            login(a, email, password)
            // Also waits for the button to be enabled again, so the next login's click is not lost
            // on a disabled button.
            waitUntil { message.text.toString() == text && button.isEnabled }
            assertEquals(View.VISIBLE, message.visibility)
        }
        // After both failures, nothing has been launched and no token has been stored.
        assertNull(started()); assertNull(Prefs.token)
    }
}
