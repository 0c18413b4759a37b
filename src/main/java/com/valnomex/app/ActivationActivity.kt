/*
 * Links this device to an account either by showing a pairing code and QR image fetched from Api
 * while polling for activation, or by a direct email and password login. Polling runs in one
 * coroutine kept in pollJob, started in onStart and cancelled in onStop, so it runs only while the
 * screen is visible. Both paths end in done, which saves the token, email and VIP expiry to Prefs
 * and opens MainActivity as a new task. onCreate must bind the lateinit views first, because the
 * polling loop and showMessage write to them.
 */
package com.valnomex.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import com.valnomex.app.Prefs.INSTANCE as Prefs

/**
 * Vinculación del televisor con la cuenta: el TV pide un código + QR y
 * hace poll hasta recibir un token.
 */
class ActivationActivity : androidx.appcompat.app.AppCompatActivity() {
    /**
     * Holds at most one polling coroutine: startPolling cancels any earlier job before storing the
     * new one, and done and onStop cancel it as well.
     */
    private var pollJob: Job? = null
    /**
     * The three views are bound in onCreate; reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var codeView: TextView
    private lateinit var waiting: TextView
    private lateinit var message: TextView

    /**
     * Shared success path for polling and login, so both store the same three Prefs values in the
     * same order.
     */
    private fun done(token: String, email: String?, vipExpiresAt: Long) {
        pollJob?.cancel()
        Prefs.token = token
        Prefs.userEmail = email
        Prefs.vipExpiresAt = vipExpiresAt
        // NEW_TASK together with CLEAR_TASK removes this activity and everything under it, so Back
        // cannot return to activation.
        startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    private fun showMessage(text: String) {
        message.text = text
        message.visibility = View.VISIBLE
    }

    private fun startPolling() {
        pollJob?.cancel()
        // Each pass of the outer loop gets a fresh code, then polls until that code expires or the
        // server reports "expired", then loops to request another code.
        pollJob = lifecycleScope.launch {
            while (isActive) {
                val code =
                    try {
                        Api.requestCode(Device.name(this@ActivationActivity), Device.platform(this@ActivationActivity))
                    } catch (_: Exception) {
                        // If the code request fails, this waits 5 s and retries from the top of
                        // the outer loop.
                        waiting.text = "Sin conexión con el servidor. Reintentando…"
                        delay(5_000)
                        continue
                    }
                codeView.text = code.getString("code")
                val qr = findViewById<android.widget.ImageView>(R.id.qr)
                // Coil loads the QR image from the returned URL into the view without blocking the
                // coroutine.
                val request = coil.request.ImageRequest.Builder(qr.context)
                    .data(code.getString("qr"))
                    .target(qr)
                    .build()
                coil.Coil.imageLoader(qr.context).enqueue(request)
                val pollToken = code.getString("pollToken")
                // expiresAt is compared with System.currentTimeMillis, so it must be epoch
                // milliseconds.
                val expiresAt = code.getLong("expiresAt")
                while (isActive && System.currentTimeMillis() < expiresAt) {
                    // Example: 125000 ms left gives 125 s, which shows as "2:05"; the coercion
                    // keeps the value from going negative.
                    val secondsLeft = ((expiresAt - System.currentTimeMillis()) / 1000).coerceAtLeast(0)
                    waiting.text = "Esperando activación… el código cambia en %d:%02d".format(secondsLeft / 60, secondsLeft % 60)
                    delay(4_000)
                    // A failed poll becomes null and is skipped, so network errors only cost one 4
                    // s cycle.
                    val status = runCatching { Api.poll(pollToken) }.getOrNull() ?: continue
                    // Any status other than "active" or "expired" keeps the inner loop waiting on
                    // the same code.
                    when (status.optString("status")) {
                        "active" -> {
                            done(
                                status.getString("token"),
                                status.optJSONObject("user")?.optString("email"),
                                status.optLong("vipExpiresAt")
                            )
                            // Ends the coroutine so no further codes are requested after
                            // activation.
                            return@launch
                        }
                        "expired" -> break
                    }
                }
                // Código vencido: se solicita uno nuevo.
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_activation)

        codeView = findViewById(R.id.code)
        waiting = findViewById(R.id.waiting)
        message = findViewById(R.id.message)

        // Pinta en rojo la tercera letra del título.
        val brand = findViewById<TextView>(R.id.brand)
        brand.text = android.text.SpannableStringBuilder("ValnoMex").apply {
            // Span 2 to 3, end exclusive, covers only the third letter of "ValnoMex".
            setSpan(
                android.text.style.ForegroundColorSpan(getColor(R.color.red_500)),
                2,
                3,
                android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        // On non-TV devices the columns stack vertically and the QR box moves from a start margin
        // to a top margin.
        if (!Device.isTv(this)) {
            findViewById<LinearLayout>(R.id.columns).orientation = LinearLayout.VERTICAL
            val box = findViewById<View>(R.id.qrBox).layoutParams as LinearLayout.LayoutParams
            box.marginStart = 0
            box.topMargin = dp(24)
        }

        // Stripping the scheme makes the step read like "host/activar".
        val host = Api.BASE.removePrefix("https://").removePrefix("http://")
        findViewById<TextView>(R.id.steps).text = android.text.SpannableStringBuilder().apply {
            append("1. Desde tu celular entra a\n")
            // The start offset limits the white and bold spans to the appended address alone.
            val start = length
            append("$host/activar")
            setSpan(android.text.style.ForegroundColorSpan(android.graphics.Color.WHITE), start, length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(android.text.style.StyleSpan(android.graphics.Typeface.BOLD), start, length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            append("\n2. Inicia sesión con tu cuenta de miportal.example")
            append("\n3. Paga el acceso (US$3 · 30 días) si aún no lo tienes")
            append("\n4. Escribe este código:")
        }

        intent.getStringExtra("message")?.let { showMessage(it) }

        // Iniciar sesión con una cuenta existente.
        val loginForm = findViewById<View>(R.id.loginForm)
        val loginEmail = findViewById<EditText>(R.id.email)
        val loginPassword = findViewById<EditText>(R.id.password)
        findViewById<Button>(R.id.showLogin).setOnClickListener(MultiActionClickListener(loginForm, 2, loginEmail))
        val loginButton = findViewById<Button>(R.id.login)
        // The keyboard's Done key triggers login; returning false leaves the default editor
        // handling in place.
        loginPassword.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) loginButton.performClick()
            false
        }
        loginButton.setOnClickListener {
            // The button stays disabled until the request finishes, which blocks duplicate logins;
            // the finally block re-enables it on both success and failure.
            loginButton.isEnabled = false
            lifecycleScope.launch {
                try {
                    val data = Api.login(
                        loginEmail.text.toString().trim(),
                        loginPassword.text.toString(),
                        Device.name(this@ActivationActivity),
                        Device.platform(this@ActivationActivity)
                    )
                    done(
                        data.getString("token"),
                        data.optJSONObject("user")?.optString("email"),
                        data.optLong("vipExpiresAt")
                    )
                } catch (error: Exception) {
                    showMessage(error.message ?: "No se pudo iniciar sesión")
                } finally {
                    loginButton.isEnabled = true
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        startPolling()
    }

    override fun onStop() {
        super.onStop()
        pollJob?.cancel()
    }

    companion object {
        /**
         * Switches the form between VISIBLE and GONE and moves focus to the email field only when
         * the form is shown.
         */
        @JvmStatic fun toggleLoginForm(loginForm: View, loginEmail: EditText, @Suppress("UNUSED_PARAMETER") v: View) {
            loginForm.visibility = if (loginForm.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            if (loginForm.visibility == View.VISIBLE) loginEmail.requestFocus()
        }
    }
}
