package com.valnomex.app

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/** Carril de tarjetas de partido; un toque abre la ficha del partido. */
class MatchAdapter(private val items: List<Match>) : RecyclerView.Adapter<Holder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val v = parent.inflate(R.layout.item_match)
        // MatchViews sets the card's focus zoom and is kept in the tag as a view cache.
        v.tag = MatchViews(v)
        return Holder(v)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val m = items[position]
        (holder.itemView.tag as MatchViews).bind(m)
        holder.itemView.setOnClickListener(SingleModeClickListener(1, m))
    }

    override fun getItemCount() = items.size

    companion object {
        @JvmStatic fun onMatchClick(m: Match, v: View) = Nav.match(v.context, m)
    }
}
