package com.valnomex.app

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import com.valnomex.app.Prefs.INSTANCE as Prefs

/** Entry screen: routes to activation or the main screen based on the stored session and the account check. */
class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no token stored, no account check is made.
        if (Prefs.token == null) { go(ActivationActivity::class.java); return }
        lifecycleScope.launch {
            try {
                val me = Api.me()
                Prefs.vipExpiresAt = me.optLong("vipExpiresAt")
                go(MainActivity::class.java)
            } catch (e: ApiException) {
                // Other API errors keep the session but still go to activation with the error
                // message.
                if (e.status == 401) Prefs.clearSession()
                go(ActivationActivity::class.java, e.message)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // Any other failure: enter with the stored session.
                go(MainActivity::class.java)
            }
        }
    }

    private fun go(cls: Class<*>, msg: String? = null) {
        startActivity(Intent(this, cls).putExtra("message", msg))
        // Removes the splash so Back does not return to it.
        finish()
    }
}
