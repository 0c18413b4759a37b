/*
 * Maps a catalogue JSON object to a VodCard, and throws if "id" is missing. A zero or absent year
 * becomes null, an absent, zero or negative rating becomes null, and type defaults to "movie".
 */
package com.valnomex.app

import org.json.JSONObject

data class VodCard(
    val id: String,
    val type: String,
    val title: String,
    val year: Int?,
    val poster: String?,
    val backdrop: String?,
    val rating: Double?,
    val overview: String = "",
    val genres: List<String> = emptyList(),
    val rank: Int = 0,
) {
    companion object {
        fun from(o: JSONObject) = VodCard(
            id = o.getString("id"),
            type = o.optString("type", "movie"),
            title = o.optString("title"),
            year = o.optInt("year").let { if (it > 0) it else null },
            poster = o.str("poster"),
            backdrop = o.str("backdrop"),
            rating = o.optDouble("rating").let { if (it.isNaN() || it <= 0) null else it },
            overview = o.optString("overview"),
            genres = o.optJSONArray("genres")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList(),
            rank = o.optInt("rank"),
        )
    }
}
