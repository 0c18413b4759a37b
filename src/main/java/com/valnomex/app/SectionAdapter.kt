/*
 * Adapts a list of Section values into one vertical RecyclerView, choosing a layout per section
 * type and binding each type on its own. Assigning sections redraws the whole list, and onNearEnd
 * fires as poster cells near the end come into view. Horizontal rails keep their scroll position:
 * when a rail view is recycled its state is saved under the rail key, and it is restored the next
 * time that rail gets its adapter. Hero views are stopped on recycle.
 */
package com.valnomex.app

import android.animation.ObjectAnimator
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.view.updateLayoutParams
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class SectionAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Every assignment, even of the same list, rebinds all rows, because the setter calls
     * notifyDataSetChanged.
     */
    var sections: List<Section> = emptyList()
        set(value) { field = value; notifyDataSetChanged() }
    /**
     * Called from poster binds near the end of the list; it fires again on each such bind, so the
     * callee must tolerate repeats.
     */
    var onNearEnd: (() -> Unit)? = null

    /** Rail scroll memory: nested list state survives detaches and rebinds. */
    private val railState = HashMap<String, Parcelable?>()

    /** Passed to the next hero bind, then reset. */
    var focusHero = false

    override fun getItemViewType(position: Int): Int = when (sections[position]) {
        is Section.Hero -> T_HERO
        is Section.Rail -> T_RAIL
        is Section.Header -> T_HEADER
        is Section.MatchCell -> T_MATCH
        is Section.PosterCell -> T_POSTER
        is Section.ChannelCell -> T_CHANNEL
        is Section.Chips -> T_CHIPS
        is Section.State -> T_STATE
    }

    /** Grid cells take one span; every other section spans the full row. */
    fun isFullSpan(position: Int): Boolean {
        // An out-of-range position gives null, which matches none of the cell types and so counts
        // as full span.
        val s = sections.getOrNull(position)
        return s !is Section.MatchCell && s !is Section.PosterCell && s !is Section.ChannelCell
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (viewType) {
            T_HERO -> HeroHolder(parent.inflate(R.layout.item_hero))
            T_RAIL -> {
                val h = Holder(parent.inflate(R.layout.item_rail))
                val list = h.itemView.findViewById<RecyclerView>(R.id.list)
                list.layoutManager = LinearLayoutManager(parent.context, LinearLayoutManager.HORIZONTAL, false)
                list.itemAnimator = null                                // no change animations
                list.setHasFixedSize(true)                              // cells are stable
                list.setItemViewCacheSize(8)                            // more cached views
                h
            }
            T_HEADER -> Holder(parent.inflate(R.layout.item_header))
            T_MATCH -> {
                val v = parent.inflate(R.layout.item_match)
                // Cells fill the width of their grid span instead of keeping a fixed inflated
                // width.
                v.updateLayoutParams { width = ViewGroup.LayoutParams.MATCH_PARENT }
                v.focusZoom(1.03f)
                // The cast in onBindViewHolder depends on this tag, so no other code may overwrite
                // the tag of a match view.
                v.tag = MatchViews(v)                                   // view cache
                Holder(v)
            }
            T_POSTER -> {
                val v = parent.inflate(R.layout.item_poster)
                v.updateLayoutParams<ViewGroup.MarginLayoutParams> { width = ViewGroup.LayoutParams.MATCH_PARENT }
                v.focusZoom(1.07f)
                Holder(v)
            }
            T_CHANNEL -> {
                val v = parent.inflate(R.layout.item_channel_tile)
                v.updateLayoutParams<ViewGroup.MarginLayoutParams> { width = ViewGroup.LayoutParams.MATCH_PARENT }
                v.focusZoom(1.05f)
                Holder(v)
            }
            T_CHIPS -> Holder(parent.inflate(R.layout.item_chips))
            else -> Holder(parent.inflate(R.layout.item_state))
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val v = holder.itemView
        when (val s = sections[position]) {
            is Section.Hero -> {
                val hero = holder as HeroHolder
                hero.bind(s.items, focusHero)
                // Only the next hero bind sees the flag; later rebinds of the hero leave focus
                // alone.
                focusHero = false
            }
            is Section.Rail -> {
                v.findViewById<TextView>(R.id.title).text = s.title
                v.findViewById<TextView>(R.id.extra).text = s.extra.orEmpty()
                val list = v.findViewById<RecyclerView>(R.id.list)
                // Swap the nested adapter only when it changed, restoring the saved scroll state.
                if (list.adapter !== s.adapter) {
                    list.adapter = s.adapter
                    // The state was saved in onViewRecycled under the same key. It is applied only
                    // when the adapter is swapped, so rebinding a rail that already shows its
                    // adapter keeps its live scroll position.
                    list.layoutManager?.onRestoreInstanceState(railState[s.key])
                }
                // onViewRecycled reads this tag as the key for saving scroll state.
                list.tag = s.key
            }
            is Section.Header -> {
                v.findViewById<TextView>(R.id.title).text = s.title
                v.findViewById<TextView>(R.id.count).text = s.count.orEmpty()
                val dot = v.findViewById<View>(R.id.dot)
                // mutate keeps the tint on this view's drawable and away from other views that
                // share it.
                dot.background.mutate().setTint(
                    dot.context.getColor(if (s.live) R.color.red_500 else R.color.text_lo)
                )
                (dot.tag as? ObjectAnimator)?.cancel()
                // A cancelled pulse may have left the dot partly faded, so its alpha is reset
                // first. Whatever pulse returns is kept in the tag, so the next bind can cancel
                // it.
                dot.alpha = 1f
                dot.tag = if (s.live) dot.pulse() else null
            }
            is Section.MatchCell -> {
                (v.tag as MatchViews).bind(s.match)
                v.setOnClickListener(SectionClickListener(s, 0))
            }
            is Section.PosterCell -> {
                val c = s.card
                PosterAdapter.bindPoster(v, c)
                v.setOnClickListener(CardClickListener(v, c, 1))
                // With 50 sections, positions 40 through 49 trigger the callback.
                if (position >= sections.size - 10) onNearEnd?.invoke()
            }
            is Section.ChannelCell -> v.bindChannelTile(s.channel, s.all)
            is Section.Chips -> {
                val row = v.findViewById<LinearLayout>(R.id.chips)
                // Clearing first stops chips from piling up across rebinds of a recycled row.
                row.removeAllViews()
                for ((value, label) in s.options) {
                    // The lambda captures this section, so a tap reports to the onSelect of the
                    // section bound at that time.
                    row.addView(row.chip(label, value == s.selected) { s.onSelect(value) })
                }
            }
            is Section.State -> {
                v.findViewById<View>(R.id.spinner).visibility =
                    if (s.loading) View.VISIBLE else View.GONE
                v.findViewById<TextView>(R.id.text).text = s.text
                v.findViewById<Button>(R.id.retry).apply {
                    // The listener is set either way, but the button is hidden when there is no
                    // retry action.
                    visibility = if (s.retry != null) View.VISIBLE else View.GONE
                    setOnClickListener(SectionClickListener(s, 1))
                }
            }
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        // Only rail layouts contain the nested list, so for other holders this lookup is null and
        // nothing is saved.
        holder.itemView.findViewById<RecyclerView>(R.id.list)?.let { list ->
            (list.tag as? String)?.let { railState[it] = list.layoutManager?.onSaveInstanceState() }
        }
        (holder as? HeroHolder)?.stop()
    }

    override fun getItemCount(): Int = sections.size

    companion object {
        @JvmStatic fun openMatch(s: Section.MatchCell, v: View) = Nav.match(v.context, s.match)

        @JvmStatic fun openVod(view: View, card: VodCard, @Suppress("UNUSED_PARAMETER") v: View) = Nav.vod(view.context, card)

        @JvmStatic fun onRetry(s: Section.State, @Suppress("UNUSED_PARAMETER") v: View) { s.retry?.invoke() }

        /**
         * These ids come from getItemViewType. In onCreateViewHolder, T_STATE and any unknown id
         * fall through to the state layout.
         */
        private const val T_HERO = 0
        private const val T_RAIL = 1
        private const val T_HEADER = 2
        private const val T_MATCH = 3
        private const val T_POSTER = 4
        private const val T_CHIPS = 5
        private const val T_STATE = 6
        private const val T_CHANNEL = 7
    }
}
