/*
 * Shows a VOD title's detail screen from the "id" extra: it fetches the detail once, then fills
 * artwork, metadata, credits and play controls. On a series it also lists season chips and episode
 * rows. The detail is cached in a field so onResume can rebind it and refresh saved progress and
 * continue labels after playback. The season field holds the selected season index across chip
 * clicks, and each bindSeries call rebuilds both rows from it. The static companion functions are
 * the click targets that start playback through Nav.playVod.
 */
package com.valnomex.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import coil.load
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject
import com.valnomex.app.Prefs.INSTANCE as Prefs

class DetailActivity : androidx.appcompat.app.AppCompatActivity() {

    private var detail: VodDetail? = null
    private var season = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail)
        // Phones and tablets get a smaller poster, smaller title and extra margin. TV keeps the
        // layout as inflated.
        if (!Device.isTv(this)) {
            findViewById<ImageView>(R.id.poster).layoutParams.apply {
                width = dp(110); height = dp(165)
            }
            findViewById<TextView>(R.id.title).textSize = 22f
            (findViewById<View>(R.id.info).layoutParams as LinearLayout.LayoutParams)
                .marginStart = dp(16)
        }
        load()
    }

    override fun onResume() {
        super.onResume()
        detail?.let { bind(it) }
    }

    private fun load() {
        // Without an id there is nothing to load, so the screen closes at once.
        val id = intent.getStringExtra("id") ?: run { finish(); return }
        lifecycleScope.launch {
            try {
                detail = VodDetail.from(Api.vodItem(id))
                bind(detail!!)
            } catch (e: Exception) {
                // Cancellation is rethrown so that leaving the screen mid-load is not reported as
                // a failed load with a toast and finish().
                if (e is CancellationException) throw e
                toast(e.message ?: "No se pudo cargar")
                finish()
            } finally {
                // Runs on success and failure alike, so the spinner never stays visible.
                findViewById<View>(R.id.loading).visibility = View.GONE
            }
        }
    }

    private fun bind(d: VodDetail) {
        val c = d.card
        findViewById<ImageView>(R.id.backdrop).load(c.backdrop ?: c.poster)
        poster(findViewById(R.id.poster), c.poster, c.title)
        findViewById<TextView>(R.id.badge).text = if (c.type == "series") "SERIE" else "PELÍCULA"
        findViewById<TextView>(R.id.title).text = c.title

        // Runtime is in minutes: 135 gives "2h 15min". When there is no runtime, the detail's
        // preformatted duration string is used, if any.
        val duration = d.runtime?.let { "${it / 60}h ${it % 60}min" } ?: d.duration
        // Pluralises the count: 1 season gives "1 temporada", 3 give "3 temporadas". A title with
        // no seasons shows nothing.
        val seasons = if (d.seasons.isNotEmpty())
            "${d.seasons.size} temporada${if (d.seasons.size > 1) "s" else ""}" else null
        // Empty parts are dropped by listOfNotNull. At most three genres are shown, and an empty
        // genre list becomes null so no stray separator appears.
        findViewById<TextView>(R.id.meta).text = listOfNotNull(
            c.year?.toString(),
            c.rating?.let { "★ %.1f".format(it) },
            duration,
            seasons,
            c.genres.take(3).joinToString(", ").takeIf { it.isNotBlank() },
        ).joinToString("   ·   ")

        findViewById<TextView>(R.id.overview).text = c.overview.ifBlank { "Sin sinopsis disponible." }
        findViewById<TextView>(R.id.credits).text = listOfNotNull(
            d.director.takeIf { it.isNotBlank() }?.let { "Dirección: $it" },
            d.cast.takeIf { it.isNotBlank() }?.let { "Reparto: " + it.split(",").take(5).joinToString(",") },
        ).joinToString("\n")

        val play = findViewById<Button>(R.id.play)
        val restart = findViewById<Button>(R.id.restart)
        if (c.type == "series") {
            bindSeries(d)
            val firstEp = d.seasons.firstOrNull()?.episodes?.firstOrNull()
            // A saved continue-watching entry for this series takes priority, so play resumes its
            // episode instead of starting the first one.
            val cont = Prefs.continueWatching().firstOrNull { it.optString("id") == c.id }
            if (cont != null) {
                play.text = "Continuar ${cont.optString("episodeLabel")}"
                play.setOnClickListener(DualModeClickListener(this, c, cont, 1))
            } else {
                val season1 = d.seasons.firstOrNull()
                val sNum = season1?.season ?: 1
                play.text = "Ver T$sNum · E${firstEp?.episode ?: 1}"
                play.setOnClickListener(EpisodeMatchClickListener(firstEp, this, c, sNum, 0))
            }
            // With no episodes at all, the play button is hidden even though its text and listener
            // were set. Restart is never offered for series.
            play.visibility = if (firstEp != null) View.VISIBLE else View.GONE
            restart.visibility = View.GONE
        } else {
            val pos = Prefs.position(c.id)
            // Resume is offered only past one minute: a saved position of 150,000 ms shows
            // "Continuar (2 min)" and also reveals the restart button.
            play.text = if (pos > 60_000) "Continuar (${pos / 60000} min)" else "Reproducir"
            play.setOnClickListener(DetailClickListener(this, c))
            restart.visibility = if (pos > 60_000) View.VISIBLE else View.GONE
            restart.setOnClickListener(DetailClickListener(c, this))
        }
        play.requestFocus()
    }

    private fun bindSeries(d: VodDetail) {
        // With no seasons, the season box and episode list are left untouched.
        if (d.seasons.isEmpty()) return
        findViewById<View>(R.id.seasonsBox).visibility = View.VISIBLE
        val seasons = findViewById<LinearLayout>(R.id.seasons)
        seasons.removeAllViews()
        d.seasons.forEachIndexed { i, s ->
            seasons.addView(seasons.chip("Temporada ${s.season}", i == season) {
                // Selecting a chip stores its index and rebuilds both the chips and the episode
                // list, so the new selection is highlighted.
                season = i; bindSeries(d)
            })
        }
        val episodes = findViewById<LinearLayout>(R.id.episodes)
        episodes.removeAllViews()
        // Clamps the stored index so it can never point past the last season.
        val current = d.seasons[season.coerceAtMost(d.seasons.lastIndex)]
        current.episodes.forEach { ep ->
            val row = LayoutInflater.from(this).inflate(R.layout.item_episode, episodes, false)
            poster(row.findViewById(R.id.still), ep.still ?: d.card.backdrop, ep.title)
            row.findViewById<TextView>(R.id.title).text =
                "E${ep.episode} · ${ep.title.ifBlank { "Episodio ${ep.episode}" }}"
            row.findViewById<TextView>(R.id.overview).text =
                listOfNotNull(ep.duration, ep.overview.ifBlank { null }).joinToString(" · ")
            // Episode progress is keyed by "seriesId:episodeId" on a 0–100 scale. A null result
            // means nothing is saved, so the bar is hidden.
            val prog = Prefs.progress("${d.card.id}:${ep.id}")
            row.findViewById<ProgressBar>(R.id.progress).apply {
                visibility = if (prog != null) View.VISIBLE else View.GONE
                max = 100
                progress = prog ?: 0
            }
            row.setOnClickListener(EpisodeMatchClickListener(ep, this, d.card, current.season, 0))
            row.focusZoom(1.02f)
            episodes.addView(row)
        }
    }

    private fun playEpisode(c: VodCard, season: Int, ep: Episode?) {
        // A missing episode is ignored. The short label "T2 · E5" and the longer one with the
        // title are both passed on.
        if (ep == null) return
        Nav.playVod(this, c, ep.id, "T$season · E${ep.episode}",
            "T$season · E${ep.episode} · ${ep.title}")
    }

    companion object {
        @JvmStatic fun onVodEntryClick(a: DetailActivity, c: VodCard, cont: JSONObject, @Suppress("UNUSED_PARAMETER") v: View) {
            Nav.playVod(a, c, cont.str("episodeId"), cont.str("episodeLabel"),
                cont.optString("episodeLabel"))
        }

        @JvmStatic fun onCardActionClick(a: DetailActivity, c: VodCard, @Suppress("UNUSED_PARAMETER") v: View) = Nav.playVod(a, c)

        @JvmStatic fun onCardSecondaryActionClick(a: DetailActivity, c: VodCard, @Suppress("UNUSED_PARAMETER") v: View) {
            // Clears the saved position before playing, so playback starts from the beginning.
            Prefs.savePosition(c.id, 0L, 0L, null)
            Nav.playVod(a, c)
        }

        @JvmStatic fun onEpisodeClick(ep: Episode?, a: DetailActivity, c: VodCard, season: Int, @Suppress("UNUSED_PARAMETER") v: View) =
            a.playEpisode(c, season, ep)
    }
}
