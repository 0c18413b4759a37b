/*
 * Builds the account screen in code: a card holding a heading, the session email and a line about
 * paid access, followed by a logout button. The access line compares the stored vipExpiresAt with
 * the current clock and formats the expiry with Spanish month names. Logout disables the button
 * and, in the fragment's lifecycle scope, calls the backend, clears the stored session and starts
 * ActivationActivity as a fresh task.
 */
package com.valnomex.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.valnomex.app.Prefs.INSTANCE as Prefs
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/** Cuenta: el correo de la sesión, la vigencia del acceso y el cierre de sesión. */
class AccountFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        // Local factory so every label gets its text, a size in sp and a colour resolved from
        // resources through the same context.
        fun text(value: String, size: Float, color: Int) = TextView(ctx).apply {
            text = value; textSize = size; setTextColor(ctx.getColor(color))
        }
        // A stored expiry in the future means the access is paid until that day.
        val vip = Prefs.vipExpiresAt
        // The comparison is strict, so an expiry equal to now counts as unpaid; an expiry one
        // minute in the past (as in AccountTest) also gives "Tu acceso no está pagado".
        val access = if (vip > System.currentTimeMillis()) "Acceso pagado hasta el ${DATE.format(Date(vip))}"
            else "Tu acceso no está pagado"
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(24), dp(24), dp(24))
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundResource(R.drawable.acct_card)
                setPadding(dp(20), dp(20), dp(20), dp(20))
                addView(text("Cuenta", 22f, R.color.text_hi))
                // With no stored email the line reads "Sin correo" rather than being hidden.
                addView(text(Prefs.userEmail ?: "Sin correo", 16f, R.color.text_lo))
                addView(text(access, 15f, R.color.text_hi).apply {
                    setBackgroundResource(R.drawable.acct_vip)
                    setPadding(dp(12), dp(6), dp(12), dp(6))
                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(14) })
            })
            addView(Button(ctx, null, 0, R.style.Btn_Ghost).apply {
                text = "Cerrar sesión"
                // The listener is built with this fragment, the code 1 and the same context that
                // onLogoutClicked takes.
                setOnClickListener(MultiActionClickListener(this@AccountFragment, 1, ctx))
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(50)).apply { topMargin = dp(20) })
        }
    }

    companion object {
        /**
         * Day without leading zero, full month name in Spanish and a four-digit year, in the
         * device's default time zone.
         */
        private val DATE = SimpleDateFormat("d 'de' MMMM 'de' yyyy", Locale("es"))

        /** Logs out on the backend (its failures don't stop the logout), then goes to activation. */
        @JvmStatic fun onLogoutClicked(f: AccountFragment, ctx: Context, v: View) {
            // Disabled before the coroutine starts, so a second tap cannot start another logout
            // while the first one runs; nothing here enables it again.
            v.isEnabled = false
            f.lifecycleScope.launch {
                Api.logout()
                // Runs only after Api.logout returns, so the backend call is made while the stored
                // session still exists.
                Prefs.clearSession()
                // NEW_TASK is needed because ctx is a plain Context; CLEAR_TASK drops
                // MainActivity, so Back cannot return to the signed-out tabs.
                ctx.startActivity(Intent(ctx, ActivationActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            }
        }
    }
}
