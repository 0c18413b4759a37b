/*
 * Maps a TV channel to and from org.json. from uses opt accessors, so missing text fields become
 * empty strings instead of throwing. The logo goes through str, and each stream is delegated to
 * StreamOpt.
 */
package com.valnomex.app

import org.json.JSONArray
import org.json.JSONObject

/** Un canal de TV. */
data class Channel(
    val id: String,
    val name: String,
    val logo: String?,
    val category: String,
    val streams: List<StreamOpt>
) {
    /**
     * In org.json, putting a null logo removes the key rather than storing a JSON null.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("name", name).put("logo", logo).put("category", category)
        .put("streams", JSONArray().also { a -> streams.forEach { a.put(it.toJson()) } })

    companion object {
        fun from(o: JSONObject) = Channel(
            id = o.optString("id"),
            name = o.optString("name"),
            logo = str(o, "logo"),
            category = o.optString("category"),
            streams = objects(o.optJSONArray("streams")).map { StreamOpt.from(it) }
        )
    }
}
