/*
 * Checks where SplashActivity sends a valid, an unknown and an unpaid session, following each
 * activity the app starts through next(). next() waits until an activity has been asked for and
 * then builds it.
 */
package com.valnomex.app

import android.app.Activity
import android.widget.TextView
import com.valnomex.app.Prefs.INSTANCE as Prefs
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashTest {
    @Before fun backend() { Backend.server }

    private fun next(): Activity {
        waitUntil { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
        return startedActivity()
    }

    private fun message(a: Activity) = a.findViewById<TextView>(R.id.message).text.toString()

    @Test fun validTokenGoesToMainAndRefreshesAccess() {
        // vipExpiresAt is set to zero so the later check proves that splash refreshed it from the
        // backend.
        Backend.signIn(); Prefs.vipExpiresAt = 0
        val splash = launch<SplashActivity>()
        assertEquals(MainActivity::class.java, next().javaClass)
        assertTrue(splash.isFinishing)
        assertTrue(Prefs.vipExpiresAt > System.currentTimeMillis())
        // A splash destroyed right after create must not finish when its answer arrives later.
        val left = Robolectric.buildActivity(SplashActivity::class.java).create().destroy().get()
        settle()
        assertFalse(left.isFinishing)
    }

    @Test fun unknownTokenClearsSessionAndShowsBackendMessage() {
        Prefs.token = "bogus"; Prefs.userEmail = "ana@example.com"
        launch<SplashActivity>()
        val activation = next()
        assertEquals(ActivationActivity::class.java, activation.javaClass)
        assertEquals("Tu sesión venció. Vuelve a activar este dispositivo.", message(activation))
        assertNull(Prefs.token); assertNull(Prefs.userEmail)
    }

    /**
     * The unpaid session passes splash and reaches Main, which then sends it to activation while
     * the token stays stored.
     */
    @Test fun unpaidAccountIsSentFromMainToActivationKeepingSession() {
        Backend.server.markPaid("luis@example.com", 0)
        val token = Backend.signIn("luis@example.com", "clave456", paid = false)
        launch<SplashActivity>()
        assertEquals(MainActivity::class.java, next().javaClass)
        val activation = next()
        assertEquals(ActivationActivity::class.java, activation.javaClass)
        assertEquals("Tu acceso no está activo. Paga el acceso para seguir viendo.", message(activation))
        assertEquals(token, Prefs.token)
    }
}
