/*
 * Builds the home screen from three network sources: a sports agenda, a VOD home payload and a
 * live channel list. load fetches all three in parallel through fetchAll, then render turns the
 * stored fields into a list of Section objects and assigns it to the inherited adapter. While the
 * view is started, a loop refreshes only the matches, once a minute. Rail adapters are cached by
 * rail id in adapters, so later renders reuse them until a completed load clears the map. The
 * continue, live and upcoming rails get a new adapter on every render.
 */
package com.valnomex.app

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenStarted
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import com.valnomex.app.Prefs.INSTANCE as Prefs

class HomeFragment : SectionFragment() {
    private var vodHome: JSONObject? = null
    private var matches: List<Match> = emptyList()
    private var channels: List<Channel> = emptyList()
    /**
     * Keyed by rail id. Because getOrPut is used, a cached rail keeps its first item list until
     * load clears this map.
     */
    private val adapters = HashMap<String, RecyclerView.Adapter<*>>()
    /**
     * Makes sure the hero asks for focus only once per fragment instance.
     */
    private var focused = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        loading(); load()
        // Los partidos se refrescan cada minuto mientras la vista está iniciada.
        viewLifecycleOwner.lifecycleScope.launch { viewLifecycleOwner.whenStarted { while (true) { delay(60_000); runCatching { matches = Api.agenda().optJSONArray("events").objects().map(Match::from) }; if (!isHidden) render() } } }
    }

    override fun onHiddenChanged(hidden: Boolean) { if (!hidden) render() }

    private fun load() {
        viewLifecycleOwner.lifecycleScope.launch {
            val errors = mutableListOf<Throwable>()
            fetchAll(errors)
            // The error screen appears only when nothing usable exists: no VOD payload, no matches
            // and at least one recorded error. Channel failures are never recorded, so they alone
            // cannot trigger it.
            if (vodHome == null && matches.isEmpty() && errors.isNotEmpty()) failed(errors.first()) { loading(); load() } else { adapters.clear(); render() }
        }
    }

    /**
     * Each request is wrapped in runCatching, so one failure does not cancel the coroutineScope or
     * the other requests. Agenda and VOD failures are appended to errors, while a channel failure
     * is dropped.
     */
    private suspend fun fetchAll(errors: MutableList<Throwable>) = coroutineScope {
        val m = async { runCatching { Api.agenda() }.onFailure { errors += it }.getOrNull() }
        val v = async { runCatching { Api.vodHome() }.onFailure { errors += it }.getOrNull() }
        val c = async { runCatching { Api.liveChannels() }.getOrNull() }
        // On failure, matches and channels keep their previous values, but vodHome is overwritten
        // with null.
        m.await()?.let { matches = it.optJSONArray("events").objects().map(Match::from) }; vodHome = v.await(); c.await()?.let { channels = it.optJSONArray("channels").objects().map(Channel::from) }
    }

    private fun render() {
        // Both the refresh loop and onHiddenChanged can reach this point after the fragment is
        // detached.
        if (!isAdded) return
        val show = mutableListOf<Section>()
        // The window is 12 × 3,600,000 = 43,200,000 ms. Pre-match events whose start time has
        // already passed also qualify, because the difference is negative.
        val live = matches.filter { it.isLive && it.streams.isNotEmpty() }; val soon = matches.filter { it.state == "pre" && it.startsAt - System.currentTimeMillis() < 12 * 3_600_000L }
        val weekMovies = vodHome?.optJSONObject("top10")?.optJSONArray("movies").objects().map(VodCard::from); val weekSeries = vodHome?.optJSONObject("top10")?.optJSONArray("series").objects().map(VodCard::from); val tmdb = vodHome?.optJSONObject("top10")?.optString("source") == "tmdb"
        val appMovies = vodHome?.optJSONObject("topApp")?.optJSONArray("movies").objects().map(VodCard::from); val appSeries = vodHome?.optJSONObject("topApp")?.optJSONArray("series").objects().map(VodCard::from)
        val hero = mutableListOf<HeroItem>()
        // Uses the payload's hero array when present. Otherwise it falls back to top-10 movies and
        // series that have a backdrop, capped at 5.
        val vod = vodHome?.optJSONArray("hero").objects().map(VodCard::from).ifEmpty { (weekMovies + weekSeries).filter { it.backdrop != null } }.take(5)
        // Prefers live matches that are not estimated and falls back to all live matches, taking
        // at most 2.
        val validLive = live.filter { !it.estimated }.ifEmpty { live }.take(2)
        // Interleaves the items, so 5 VOD and 2 live items give the order V L V L V V V.
        vod.forEachIndexed { i, item -> hero += HeroItem.Vod(item); if (i < validLive.size) hero += HeroItem.Live(validLive[i]) }
        // With no VOD items, the hero holds only the up to 2 live matches.
        if (vod.isEmpty()) validLive.forEach { hero += HeroItem.Live(it) }
        if (hero.isNotEmpty()) show += Section.Hero(hero)
        // The week rails are titled "esta semana" only when the top10 source is tmdb, and the app
        // rails below appear only in that case.
        val period = if (tmdb) "esta semana" else "en ValnoMex"
        if (weekMovies.isNotEmpty()) show += Section.Rail("top-movies", "Top 10 películas $period", null, adapters.getOrPut("top-movies") { Top10Adapter(weekMovies) })
        if (tmdb && appMovies.isNotEmpty()) show += Section.Rail("app-movies", "Lo más visto en la app", null, adapters.getOrPut("app-movies") { Top10Adapter(appMovies) })
        val continueItems = Prefs.continueWatching()
        if (continueItems.isNotEmpty()) show += Section.Rail("continue", "Seguir viendo", null, ContinueAdapter(continueItems))
        if (channels.isNotEmpty()) show += Section.Rail("channels", "Canales en vivo", "${channels.size} canales", adapters.getOrPut("channels") { ChannelAdapter(channels.take(30), channels) })
        if (weekSeries.isNotEmpty()) show += Section.Rail("top-series", "Top 10 series $period", null, adapters.getOrPut("top-series") { Top10Adapter(weekSeries) })
        if (tmdb && appSeries.isNotEmpty()) show += Section.Rail("app-series", "Series más vistas en la app", null, adapters.getOrPut("app-series") { Top10Adapter(appSeries) })
        if (live.isNotEmpty()) show += Section.Rail("live", "Deportes en vivo", "${live.size} partidos", MatchAdapter(live))
        val vodRows = vodHome?.optJSONArray("rows").objects().orEmpty()
        // The upcoming rail goes after the second VOD row, even if that row has no items.
        vodRows.forEachIndexed { i, row ->
            val id = "vod$i"; val items = row.optJSONArray("items").objects().map(VodCard::from)
            if (items.isNotEmpty()) show += Section.Rail(id, row.optString("title"), null, adapters.getOrPut(id) { PosterAdapter(items.toMutableList()) })
            if (i == 1 && soon.isNotEmpty()) show += Section.Rail("upcoming", "Próximos partidos", null, MatchAdapter(soon.take(20)))
        }
        // Covers the case of fewer than two rows, so the upcoming rail is still added, once, at
        // the end.
        if (vodRows.size < 2 && soon.isNotEmpty()) show += Section.Rail("upcoming", "Próximos partidos", null, MatchAdapter(soon.take(20)))
        if (show.isEmpty()) show += Section.State("Todavía no hay contenido cargado.", false) { loading(); load() }
        // Sets focusHero only on the first render that has a hero.
        if (!focused && hero.isNotEmpty()) { focused = true; adapter.focusHero = true }
        adapter.sections = show
    }
}
