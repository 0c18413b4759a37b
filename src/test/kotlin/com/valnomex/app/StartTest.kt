/*
 * Without a stored token, splash opens activation. Activation gets a code, which is recognised by
 * its dash, and shows the path of the activation page.
 */
package com.valnomex.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before fun backend() { Backend.server }

    @Test fun withoutTokenSplashGoesToActivationWhichShowsACode() {
        launch<SplashActivity>()
        val activation = startedActivity()
        assertEquals(ActivationActivity::class.java, activation.javaClass)
        val code = activation.findViewById<android.widget.TextView>(R.id.code)
        waitUntil { code.text.contains("-") }
        assertTrue(activation.texts().any { it.contains("/activar") })
    }
}
