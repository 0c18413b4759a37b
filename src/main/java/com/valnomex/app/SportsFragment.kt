package com.valnomex.app

import android.os.Bundle
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Sports agenda in the app's Sections pattern: chip pickers, a horizontal "Canales en vivo"
 * rail, and grouped match sections (En vivo / Próximos / Finalizados).
 */
class SportsFragment : SectionFragment() {

    override val cellDp = 330

    private var events: List<Match> = emptyList()
    private var sports: List<Pair<String, String>> = emptyList()   // key → label
    private var channels: List<Channel> = emptyList()
    private var channelAdapter: ChannelAdapter? = null
    private var sport = "all"
    private var day = "hoy"            // ayer / hoy / manana
    private val iso = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    private suspend fun load() {
        try {
            val json = Api.agenda(dateFor(day))
            events = json.optJSONArray("events").objects().map { Match.from(it) }
            sports = json.optJSONArray("sports").objects().map { it.optString("key") to it.optString("label") }
            render()
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // Only an empty board shows the error and retry; a failed periodic refresh keeps the
            // last loaded events on screen.
            if (events.isEmpty()) failed(e) { loading(); viewLifecycleOwner.lifecycleScope.launch { load() } }
        }
    }

    private fun render() {
        // load() suspends on the network, so the fragment may already be detached by the time it
        // renders.
        if (!isAdded) return
        val s = mutableListOf<Section>()
        // Day picker — changing it re-fetches, with every sport shown again. The old day's events
        // are dropped, so a failed fetch shows the error and retry.
        s += Section.Chips(listOf("ayer" to "Ayer", "hoy" to "Hoy", "manana" to "Mañana"), day) {
            day = it; sport = "all"; events = emptyList(); loading("Cargando la agenda…"); viewLifecycleOwner.lifecycleScope.launch { load() }
        }
        // Sport chips — only when there is more than one sport.
        if (sports.size > 1) {
            // Picking a sport filters the already loaded events locally, with no re-fetch.
            s += Section.Chips(listOf("all" to "Todos") + sports, sport) { sport = it; render() }
        }
        // Today's live channels as a horizontal rail, above the events.
        channelAdapter?.takeIf { day == "hoy" }?.let {
            s += Section.Rail("channels", "Canales en vivo", channels.size.toString(), it)
        }

        val shown = if (sport == "all") events else events.filter { it.sport == sport }
        val live = shown.filter { it.isLive }
        val pre = shown.filter { it.state == "pre" }
        val over = shown.filter { it.isOver }

        if (live.isNotEmpty()) {
            s += Section.Header("En vivo", live.size.toString(), true)
            live.forEach { s += Section.MatchCell(it) }
        }
        if (pre.isNotEmpty()) {
            s += Section.Header("Próximos", pre.size.toString(), false)
            pre.forEach { s += Section.MatchCell(it) }
        }
        if (over.isNotEmpty()) {
            s += Section.Header("Finalizados", over.size.toString(), false)
            over.forEach { s += Section.MatchCell(it) }
        }
        if (shown.isEmpty()) s += Section.State("No hay partidos para mostrar.", false, null)
        adapter.sections = s
    }

    /** The iso date ("yyyy-MM-dd") for the picked day, or null for today. */
    private fun dateFor(d: String): String? {
        // "hoy" and any unknown key yield null, which asks the agenda for today.
        val off = when (d) { "ayer" -> -1; "manana" -> 1; else -> return null }
        // Shifts by a fixed 24 hours and formats in the device time zone, so "ayer" is now minus
        // 86,400,000 ms.
        return iso.format(Date(System.currentTimeMillis() + off * 86_400_000L))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        loading("Cargando la agenda…")
        viewLifecycleOwner.lifecycleScope.launch {
            // Channels feed the rail; the agenda is the primary board. Adaptive refresh on the
            // agenda only (30s with something live, else a minute and a half).
            runCatching { Api.channels() }.getOrNull()?.let {
                channels = it.optJSONArray("channels").objects().map { ch -> Channel.from(ch) }
                channelAdapter = ChannelAdapter(channels)
            }
            // Polling stops while the view is below STARTED and restarts with an immediate load
            // when it returns.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (true) { load(); delay(if (events.any { it.isLive }) 30_000 else 90_000) }
            }
        }
    }
}
