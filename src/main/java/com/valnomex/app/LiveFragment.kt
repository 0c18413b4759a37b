/*
 * Shows the live channel list: load fetches channels and categories, then render rebuilds the
 * whole section list from them and from the saved recent channels, and assigns it to the adapter.
 * The selected category, where an empty value means all channels, is kept in a field and changed
 * by the chips, and each change re-renders. Rendering again whenever the fragment is unhidden
 * refreshes the recent rail.
 */
package com.valnomex.app

import android.os.Bundle
import android.view.View

import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.launch
import com.valnomex.app.Prefs.INSTANCE as Prefs

class LiveFragment : SectionFragment() {

    private var channels = emptyList<Channel>()
    private var categories = emptyList<String>()
    private var category = ""

    override val cellDp get() = if (Device.isTv(requireContext())) 230 else 160

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        loading("Cargando canales…")
        load()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        if (!hidden) render()
    }

    private fun load() {
        // Runs in the view's lifecycle scope; on failure the retry callback shows the loader again
        // and repeats the request.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val data = Api.liveChannels()
                channels = data.optJSONArray("channels").objects().map { Channel.from(it) }
                categories = data.optJSONArray("categories").objects().map { it.optString("name") }
                render()
            } catch (e: Exception) {
                failed(e) {
                    loading("Cargando canales…")
                    load()
                }
            }
        }
    }

    private fun render() {
        // The request can finish after the fragment is detached, so nothing is built then.
        if (!isAdded) return
        val sections = mutableListOf<Section>()

        val recent = Prefs.recentChannels().map { Channel.from(it) }
            .mapNotNull { saved -> channels.firstOrNull { it.id == saved.id } ?: saved.takeIf { channels.isEmpty() } }
        // The recent rail appears only in the all-channels view.
        if (recent.isNotEmpty() && category.isEmpty()) {
            sections.add(
                Section.Rail("recent-ch", "Vistos recientemente", null, ChannelAdapter(recent, recent))
            )
        }

        if (categories.size > 1) {
            // The first option selects all channels and is labelled with the total count.
            val options = listOf("" to "Todos (${channels.size})") + categories.map { it to it }
            sections.add(Section.Chips(options, category) {
                category = it
                render()
            })
        }

        val list = if (category.isEmpty()) channels else channels.filter { it.category == category }
        sections.add(Section.Header(if (category.isEmpty()) "Todos los canales" else category, list.size.toString(), true))
        list.forEach { sections.add(Section.ChannelCell(it, list)) }

        // An empty list still gets its header, followed by this notice.
        if (list.isEmpty()) sections.add(Section.State("No hay canales cargados todavía.", false, null))
        adapter.sections = sections
    }
}
