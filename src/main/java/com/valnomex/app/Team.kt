/*
 * Builds a Team from an optional JSON object; a null object gives an empty name, a false winner
 * and null for every other field.
 */
package com.valnomex.app

import org.json.JSONObject

data class Team(val name: String, val short: String?, val logo: String?, val color: String?, val score: String?, val winner: Boolean) {
    companion object {
        fun from(o: JSONObject?) = Team(
            o?.optString("name") ?: "", o?.str("short"), o?.str("logo"), o?.str("color"), o?.str("score"), o?.optBoolean("winner") ?: false)
    }
}
