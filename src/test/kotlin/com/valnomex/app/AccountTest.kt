/*
 * Robolectric tests of the account tab against the Backend server read in @Before. The first signs
 * in, opens the tab, checks the email and a paid-access line ending in the expiry year, taps
 * logout, and expects ActivationActivity to start, the stored token and email to be null, and the
 * old token to get 401 from /api/device/me. The second sets the expiry a minute in the past and
 * expects the unpaid line.
 */
package com.valnomex.app

import android.view.View
import android.widget.LinearLayout
import com.valnomex.app.Prefs.INSTANCE as Prefs
import java.util.Calendar
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * Reads Backend.server so it exists before each test.
     */
    @Before fun backend() { Backend.server }

    /** MainActivity switched to the "Cuenta" tab; returns that tab's view. */
    private fun accountTab(): View {
        val main = launch<MainActivity>()
        // The child at ACCOUNT.ordinal is that tab's button because MainActivity adds them in enum
        // order.
        main.findViewById<LinearLayout>(R.id.tabs).getChildAt(MainActivity.Tab.ACCOUNT.ordinal).performClick()
        // The fragment transaction is committed asynchronously, so the view appears only later.
        waitUntil { main.supportFragmentManager.findFragmentByTag("ACCOUNT")?.view != null }
        return main.supportFragmentManager.findFragmentByTag("ACCOUNT")!!.requireView()
    }

    @Test fun showsAccountAndLogoutEndsTheSession() {
        val token = Backend.signIn()
        val view = accountTab()
        // The year comes from the stored expiry in the default time zone, like the fragment's date
        // format.
        val year = Calendar.getInstance().apply { timeInMillis = Prefs.vipExpiresAt }.get(Calendar.YEAR)
        assertTrue(texts(view).contains("ana@example.com"))
        assertTrue(texts(view).any { it.startsWith("Acceso pagado hasta el ") && it.endsWith(" de $year") })
        val found = ArrayList<View>()
        view.findViewsWithText(found, "Cerrar sesión", View.FIND_VIEWS_WITH_TEXT)
        found.single().performClick()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Logout finishes inside a coroutine, so the test waits for the launch to be recorded.
        waitUntil { app.peekNextStartedActivity()?.component?.className == ActivationActivity::class.java.name }
        assertEquals(ActivationActivity::class.java, startedActivity().javaClass)
        assertNull(Prefs.token); assertNull(Prefs.userEmail)
        // The token from before logout must now be rejected by the backend.
        assertEquals(401, Backend.call("/api/device/me", token = token).first)
    }

    @Test fun expiredAccessShowsUnpaid() {
        // Overwrites the expiry stored by signIn, before the tab is opened and reads it.
        Backend.signIn(); Prefs.vipExpiresAt = System.currentTimeMillis() - 60_000
        assertTrue(texts(accountTab()).contains("Tu acceso no está pagado"))
    }
}
