/*
 * Decides whether the app runs on a TV and builds the device name and platform strings from that
 * check and from Build data.
 */
package com.valnomex.app

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build

object Device {
    fun isTv(context: Context): Boolean {
        val uiMode = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        // Counts as TV when either the current UI mode is television or the leanback feature is
        // present.
        return uiMode.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    }

    fun name(context: Context): String {
        var model = Build.MODEL?.trim().orEmpty()
        val brand = Build.MANUFACTURER.orEmpty().replaceFirstChar { it.uppercase() }
        // Prefixes the brand unless the model already starts with it, ignoring case: brand "acme"
        // and model "X1" give "Acme X1". A TV name gets a further "TV " prefix.
        if (!model.startsWith(brand, ignoreCase = true)) model = "$brand $model"
        return (if (isTv(context)) "TV $model" else model).trim()
    }

    fun platform(context: Context): String = if (isTv(context)) "tv" else "android"
}
