package com.valnomex.app

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import org.json.JSONArray
import org.json.JSONObject

// The Kotlin call forms of the Java helpers in AdaptersKt and ModelsKt, and the plain forms of
// extensions in Ui.kt, as the callers write them; each forwards to its one definition.

fun ViewGroup.inflate(layoutRes: Int): View = AdaptersKt.inflate(this, layoutRes)
fun ViewGroup.chip(label: String, selected: Boolean, onClick: () -> Unit) = AdaptersKt.chip(this, label, selected, onClick)
fun View.bindChannelTile(c: Channel, all: List<Channel>) = AdaptersKt.bindChannelTile(this, c, all)

fun JSONObject.str(key: String): String? = ModelsKt.str(this, key)
@JvmName("strOf") fun str(o: JSONObject, key: String): String? = ModelsKt.str(o, key)
fun JSONArray?.objects(): List<JSONObject> = ModelsKt.objects(this)
@JvmName("objectsOf") fun objects(array: JSONArray?): List<JSONObject> = ModelsKt.objects(array)

fun poster(image: ImageView, url: String?, title: String) = image.poster(url, title)
fun focusZoom(view: View, scale: Float = 1.07f, onChange: ((Boolean) -> Unit)? = null) = view.focusZoom(scale, onChange)
fun crest(view: ImageView, team: Team) = view.crest(team)
fun pulse(view: View) = view.pulse()
/** Full-bleed backgrounds (the hero) have square corners. */
fun Context.matchBackground(h: Team, a: Team, radius: Float = 0f, alpha: Int = 70) = matchBackground(this, h, a, radius, alpha)
