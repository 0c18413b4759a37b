/*
 * Binds channels to focus-zoomed tiles. Each tile receives its own channel plus the full list
 * `all`, which defaults to items when the adapter shows every channel.
 */
package com.valnomex.app

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/** Mosaicos de canales; `all` es la lista completa que recibe cada mosaico. */
class ChannelAdapter(
    private val items: List<Channel>,
    private val all: List<Channel> = items
) : RecyclerView.Adapter<Holder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val v = parent.inflate(R.layout.item_channel_tile)
        // The zoom is set once here rather than on every bind, because recycled views keep it.
        v.focusZoom(1.07f)
        return Holder(v)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val c = items[position]
        holder.itemView.bindChannelTile(c, all)
    }

    override fun getItemCount() = items.size
}
