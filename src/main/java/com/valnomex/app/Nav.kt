/*
 * Starts the player, event and detail screens, passing everything as Intent extras and turning
 * lists into JSON array strings. The player gets its mode in the `mode` extra ("match", "live" or
 * "channel"), or gets `live` false plus VOD ids for films and episodes.
 */
package com.valnomex.app

import android.content.Context
import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject
import com.valnomex.app.Prefs.INSTANCE as Prefs

/** Navegación entre pantallas. */
object Nav {

    /** Señal en vivo de un partido. */
    fun playLive(context: Context, title: String, subtitle: String, streams: List<StreamOpt>, start: Int = 0, match: Match? = null) {
        // With no streams, only a toast is shown and no activity starts.
        if (streams.isEmpty()) return context.toast("Este partido todavía no tiene señal cargada.")
        // Rotates the list so the chosen stream comes first: start 2 of [a,b,c,d] gives [c,d,a,b].
        // A start past the end keeps the original order. `drop` throws for a negative start.
        val ordered = streams.drop(start) + streams.take(start)
        val arr = JSONArray(); for (s in ordered) arr.put(s.toJson())
        context.startActivity(
            Intent(context, PlayerActivity::class.java)
                .putExtra("title", title).putExtra("subtitle", subtitle)
                .putExtra("live", true).putExtra("streams", arr.toString())
                .putExtra("mode", if (match != null) "match" else "live")
                .putExtra("matchId", match?.id).putExtra("matchDate", match?.date)
        )
    }

    fun match(context: Context, m: Match) {
        context.startActivity(
            Intent(context, EventActivity::class.java)
                .putExtra("id", m.id).putExtra("date", m.date)
        )
    }

    /** Canal del catálogo. */
    fun playChannel(context: Context, channels: List<Channel>, index: Int) {
        // An index out of range returns without any message.
        val ch = channels.getOrNull(index) ?: return
        if (ch.streams.isEmpty()) return context.toast("Este canal no tiene señal por ahora.")
        // The channel is saved as recent before the player opens.
        Prefs.addRecentChannel(ch.toJson())
        // At most 400 channels are serialized, and `channelIndex` is clamped to 399 to stay inside
        // that list.
        val arr = JSONArray(); for (c in channels.take(400)) arr.put(c.toJson())
        context.startActivity(
            Intent(context, PlayerActivity::class.java)
                .putExtra("live", true).putExtra("mode", "channel")
                .putExtra("channels", arr.toString()).putExtra("channelIndex", index.coerceAtMost(399))
        )
    }

    /** Película / episodio de serie. */
    fun playVod(context: Context, card: VodCard, episodeId: String? = null, episodeLabel: String? = null, subtitle: String = "") {
        // For example, card "m1" with episode "e3" gives the key "m1:e3"; without an episode the
        // key is "m1".
        val resumeKey = card.id + (episodeId?.let { ":$it" } ?: "")
        // org.json's `put` with a null value leaves that key out, so a film entry has no episode
        // fields.
        val entry = JSONObject()
            .put("id", card.id).put("type", card.type).put("title", card.title)
            .put("poster", card.poster).put("backdrop", card.backdrop)
            .put("episodeId", episodeId).put("episodeLabel", episodeLabel)
        context.startActivity(
            Intent(context, PlayerActivity::class.java)
                .putExtra("title", card.title).putExtra("subtitle", subtitle)
                .putExtra("live", false).putExtra("vodId", card.id)
                .putExtra("episodeId", episodeId).putExtra("resumeKey", resumeKey)
                .putExtra("entry", entry.toString())
        )
    }

    fun vod(context: Context, card: VodCard) {
        context.startActivity(
            Intent(context, DetailActivity::class.java).putExtra("id", card.id).putExtra("type", card.type)
        )
    }
}
