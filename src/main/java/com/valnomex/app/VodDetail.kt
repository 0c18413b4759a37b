/*
 * Builds a VodDetail from a JSON object. The shared card fields come from VodCard.from on that
 * same object, and the seasons and their episodes are nested inside it.
 */
package com.valnomex.app

import org.json.JSONObject

data class VodDetail(
    val card: VodCard,
    val runtime: Int?,
    val cast: String,
    val director: String,
    val duration: String?,
    val seasons: List<Season>,
) {
    companion object {
        /**
         * Only each season's number and each episode's id are required, because getInt and
         * getString throw JSONException when they are missing. The other fields fall back to
         * defaults. Runtime keeps only positive values: a missing runtime reads as 0 through
         * optInt, and 0 or -5 become null, while 95 stays 95.
         */
        fun from(o: JSONObject): VodDetail = VodDetail(
            card = VodCard.from(o),
            runtime = o.optInt("runtime").takeIf { it > 0 },
            cast = o.optString("cast"),
            director = o.optString("director"),
            duration = o.str("duration"),
            seasons = o.optJSONArray("seasons").objects().map { s ->
                Season(
                    season = s.getInt("season"),
                    episodes = s.optJSONArray("episodes").objects().map { ep ->
                        Episode(
                            id = ep.getString("id"),
                            episode = ep.optInt("episode"),
                            title = ep.optString("title"),
                            overview = ep.optString("overview"),
                            still = ep.str("still"),
                            duration = ep.str("duration"),
                        )
                    },
                )
            },
        )
    }
}
