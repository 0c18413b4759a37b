/*
 * Holds shared view helpers for dp sizing, short Spanish time labels, colored gradient backgrounds
 * and image loading. Backgrounds are derived either from a hash of a channel name or from each
 * team's color string, and parseColor falls back to a theme color when that string is blank or
 * malformed. crest and poster hand loading to Coil's loader and show a generated drawable while
 * loading or on failure. whenLabel and countdown both work from epoch milliseconds against the
 * current clock.
 */
package com.valnomex.app

import android.animation.ObjectAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.animation.ValueAnimator
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import coil.imageLoader
import coil.request.ImageRequest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Scales by display density and truncates; for example, 12 dp at density 2.75 gives 33 px.
 */
fun Context.dp(v: Number) = (v.toFloat() * resources.displayMetrics.density).toInt()
fun View.dp(v: Number) = context.dp(v)
fun Fragment.dp(v: Number) = requireContext().dp(v)

fun hour(millis: Long) = HOUR.format(Date(millis))

/**
 * Whole minutes until the given time, truncated. This returns null once the time has passed or
 * when it is three hours or more away; for example, 95 minutes gives "En 1 h 35 min".
 */
fun countdown(millis: Long): String? {
    val m = ((millis - System.currentTimeMillis()) / 60000).toInt()
    return when { m <= 0 -> null; m < 60 -> "En $m min"; m < 180 -> "En ${m / 60} h ${m % 60} min"; else -> null }
}

fun channelBackground(ctx: Context, name: String): Drawable {
    // Masking the sign bit keeps the hash non-negative, so the index stays within 0..7 and a given
    // name always gets the same hue.
    val hue = listOf(0f, 12f, 200f, 215f, 260f, 330f, 150f, 30f)[((name.hashCode() and Int.MAX_VALUE)) % 8]
    val c1 = Color.HSVToColor(floatArrayOf(hue, 0.55f, 0.32f))
    val c2 = Color.HSVToColor(floatArrayOf(hue, 0.35f, 0.12f))
    return GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(c1, c2))
        .apply { cornerRadius = ctx.dp(12).toFloat() }
}

fun matchBackground(ctx: Context, h: Team, a: Team, radius: Float, alpha: Int = 70): Drawable {
    val base = ctx.getColor(R.color.bg_800)
    val th = parseColor(h.color, ctx.getColor(R.color.red_700))
    val ta = parseColor(a.color, ctx.getColor(R.color.bg_600))
    // Home tint sits on the left and away tint on the right, with the base color between them; the
    // default alpha is 70 out of 255.
    return GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(withAlpha(th, alpha), base, withAlpha(ta, alpha)))
        .apply { cornerRadius = radius; setStroke(ctx.dp(1), withAlpha(Color.WHITE, 22)) }
}

/**
 * The original alpha channel is discarded, not combined.
 */
fun withAlpha(color: Int, a: Int) = Color.argb(a, Color.red(color), Color.green(color), Color.blue(color))

fun Context.toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()

/**
 * This replaces any focus listener already set on the view.
 */
fun View.focusZoom(scale: Float = 1.07f, onChange: ((Boolean) -> Unit)? = null) {
    onFocusChangeListener = View.OnFocusChangeListener { v, focused ->
        v.animate().scaleX(if (focused) scale else 1f).scaleY(if (focused) scale else 1f)
            .translationZ(if (focused) v.dp(8).toFloat() else 0f).setDuration(160).start()
        onChange?.invoke(focused)
    }
}

// Sets a square start drawable of the given size in dp, optionally tinted
fun TextView.startIcon(res: Int?, sizeDp: Int, tint: ColorStateList? = null) {
    // mutate() lets tinting change only this drawable and not state shared with other users of the
    // resource.
    val d = res?.let { ContextCompat.getDrawable(context, it)?.mutate() }
    d?.setBounds(0, 0, dp(sizeDp), dp(sizeDp))
    if (d != null && tint != null) DrawableCompat.setTintList(d, tint)
    // A null res clears the start drawable.
    setCompoundDrawablesRelative(d, null, null, null)
}

fun ImageView.crest(team: Team) {
    val name = team.name.ifBlank { "?" }
    val bg = parseColor(team.color, context.getColor(R.color.bg_600))
    val placeholder = InitialsDrawable(name, bg)
    val logo = team.logo
    if (!logo.isNullOrBlank()) {
        // The initials drawable shows while loading and stays if the request fails.
        context.imageLoader.enqueue(ImageRequest.Builder(context).data(logo).target(this)
            .placeholder(placeholder).error(placeholder).build())
    } else setImageDrawable(placeholder)
}

fun ImageView.poster(url: String?, title: String) {
    val fallback = GradientDrawable(GradientDrawable.Orientation.TL_BR,
        intArrayOf(context.getColor(R.color.bg_600), context.getColor(R.color.red_700)))
    if (!url.isNullOrBlank()) {
        context.imageLoader.enqueue(ImageRequest.Builder(context).data(url).target(this)
            .placeholder(fallback).error(fallback).build())
    } else setImageDrawable(fallback)
    // The description is set whether or not an image loads.
    contentDescription = title
}

/**
 * A color works with or without a leading "#", so "ff0000" becomes "#ff0000"; a malformed value is
 * caught and yields the default.
 */
fun parseColor(s: String?, default: Int) = runCatching {
    if (!s.isNullOrBlank()) Color.parseColor(if (s.startsWith("#")) s else "#$s") else default
}.getOrDefault(default)

fun whenLabel(millis: Long): String {
    val cal = Calendar.getInstance()
    // Pairing day of year with the year means the same date in another year is not counted as
    // today.
    val today = Pair(cal.get(Calendar.DAY_OF_YEAR), cal.get(Calendar.YEAR))
    cal.timeInMillis = millis
    val date = Pair(cal.get(Calendar.DAY_OF_YEAR), cal.get(Calendar.YEAR))
    return if (date == today) hour(millis) else "${DAY.format(Date(millis))} · ${hour(millis)}"
}

private val HOUR = SimpleDateFormat("HH:mm", Locale.getDefault())
/**
 * HOUR follows the device locale, while DAY always uses Spanish day and month names.
 */
private val DAY = SimpleDateFormat("EEE d MMM", Locale("es"))

/**
 * It starts immediately and repeats forever between full and quarter opacity; the returned
 * animator is the handle for stopping it.
 */
fun View.pulse(): ObjectAnimator = ObjectAnimator.ofFloat(this, View.ALPHA, 1f, 0.25f).apply {
    duration = 900; repeatMode = ValueAnimator.REVERSE; repeatCount = ValueAnimator.INFINITE; start()
}
