/*
 * Models each kind of row a screen list can show as a sealed subtype holding that row's data, so
 * an exhaustive when over Section must handle every kind.
 */
package com.valnomex.app

import androidx.recyclerview.widget.RecyclerView

sealed class Section {
    data class Hero(val items: List<HeroItem>) : Section()
    data class Header(val title: String, val count: String?, val live: Boolean) : Section()
    data class Rail(val key: String, val title: String, val extra: String?, val adapter: RecyclerView.Adapter<*>) : Section()
    /**
     * Data class equality includes onSelect, so Chips rebuilt with a fresh lambda never equal the
     * previous instance.
     */
    data class Chips(val options: List<Pair<String, String>>, val selected: String, val onSelect: (String) -> Unit) : Section()
    /**
     * A null retry means the state offers no retry action.
     */
    data class State(val text: String, val loading: Boolean, val retry: (() -> Unit)?) : Section()
    data class ChannelCell(val channel: Channel, val all: List<Channel>) : Section()
    data class PosterCell(val card: VodCard) : Section()
    data class MatchCell(val match: Match) : Section()
}
