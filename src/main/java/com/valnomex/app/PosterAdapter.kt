/*
 * Binds VodCard items into item_poster views for a rail of posters. Each created view gets a 1.07
 * focus zoom once; each bind fills the image, title, year and rating through bindPoster and
 * installs a fresh click listener for that card, so a recycled view never keeps an earlier card.
 * bindPoster sits in the companion so other code can fill the same layout.
 */
package com.valnomex.app

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** Carril de pósteres; un toque abre la ficha del título. */
class PosterAdapter(private val items: MutableList<VodCard>) : RecyclerView.Adapter<Holder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val v = parent.inflate(R.layout.item_poster)
        v.focusZoom(1.07f)
        return Holder(v)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val c = items[position]
        bindPoster(holder.itemView, c)
        holder.itemView.setOnClickListener(CardClickListener(holder.itemView, c, 0))
    }

    override fun getItemCount() = items.size

    companion object {
        /** Fills an item_poster view: image, title, year and rating (hidden without one). */
        fun bindPoster(v: View, c: VodCard) {
            v.findViewById<ImageView>(R.id.image).poster(c.poster, c.title)
            v.findViewById<TextView>(R.id.title).text = c.title
            // Without a year the text is empty but the view stays visible.
            v.findViewById<TextView>(R.id.meta).text = c.year?.toString().orEmpty()
            v.findViewById<TextView>(R.id.rating).apply {
                visibility = if (c.rating != null) View.VISIBLE else View.GONE
                // One decimal in the default locale, so a rating of 8.46 shows "★ 8.5"; the text
                // becomes null when there is no rating.
                text = c.rating?.let { "★ %.1f".format(it) }
            }
        }

        /**
         * Opens the card's detail through Nav.vod with the bound view's context.
         */
        @JvmStatic fun onPosterClick(view: View, card: VodCard, @Suppress("UNUSED_PARAMETER") v: View) = Nav.vod(view.context, card)
    }
}
