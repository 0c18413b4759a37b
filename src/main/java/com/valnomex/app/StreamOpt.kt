/*
 * Holds one playback option for a stream and converts it to JSON with toJson and back with from.
 */
package com.valnomex.app

import org.json.JSONObject

/** One playback option for a stream. */
data class StreamOpt(val label: String, val kind: String, val url: String?, val raw: String?, val page: String?, val resolve: String?) {
    /**
     * In org.json, putting a null value drops the key, so null fields are omitted.
     */
    fun toJson() = JSONObject().put("label", label).put("kind", kind).put("url", url)
        .put("raw", raw).put("page", page).put("resolve", resolve)

    companion object {
        // A missing label becomes "Opción" and a missing kind becomes an empty string.
        fun from(o: JSONObject) = StreamOpt(
            o.optString("label", "Opción"), o.optString("kind"),
            o.str("url"), o.str("raw"), o.str("page"), o.str("resolve"))
    }
}
