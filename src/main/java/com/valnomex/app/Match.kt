package com.valnomex.app

import org.json.JSONObject

/** Un partido de la agenda deportiva. */
data class Match(
    val id: String,
    val date: String,
    val startsAt: Long,
    val sport: String,
    val sportLabel: String,
    val tournament: String,
    val leagueLogo: String?,
    val home: Team,
    val away: Team,
    val state: String,
    val status: String,
    val estimated: Boolean,
    val clock: String?,
    val venue: String?,
    val streams: List<StreamOpt>,
) {
    /** state is "pre" before the start, "in" while the match is played and "post" once it is over. */
    val isLive get() = state == "in"
    val isOver get() = state == "post"
    /** Both teams need a score; before the start neither has one. */
    val hasScore get() = home.score != null && away.score != null

    companion object {
        /**
         * id is required, since getString throws when it is absent; the rest falls back to empty
         * values, as in the other parsers.
         */
        fun from(o: JSONObject) = Match(
            id = o.getString("id"),
            date = o.optString("date"),
            startsAt = o.optLong("startsAt"),
            sport = o.optString("sport"),
            sportLabel = o.optString("sportLabel"),
            tournament = o.optString("tournament"),
            leagueLogo = o.str("leagueLogo"),
            home = Team.from(o.optJSONObject("home")),
            away = Team.from(o.optJSONObject("away")),
            state = o.optString("state"),
            status = o.optString("status"),
            estimated = o.optBoolean("estimated"),
            clock = o.str("clock"),
            venue = o.str("venue"),
            streams = o.optJSONArray("streams").objects().map { StreamOpt.from(it) },
        )
    }
}
