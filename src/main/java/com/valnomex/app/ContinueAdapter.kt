/*
 * Binds continue-watching entries, held as JSON objects, to focus-zooming cards that show artwork,
 * title, remaining minutes and a progress bar. The click handler wraps each item in a
 * MultiActionClickListener. The static onContinueItemClick rebuilds a VodCard from the same JSON
 * keys and starts playback through Nav.playVod.
 */
package com.valnomex.app

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject

class ContinueAdapter(private val items: List<JSONObject>) :
    RecyclerView.Adapter<Holder>() {

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = parent.inflate(R.layout.item_continue)
        view.focusZoom(1.06f)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        val root = holder.itemView
        val image = root.findViewById<ImageView>(R.id.image)
        poster(image, item.str("backdrop") ?: item.str("poster"), item.optString("title"))
        root.findViewById<TextView>(R.id.title).text = item.optString("title")
        // Converts milliseconds left to whole minutes and never shows fewer than 1: duration
        // 3,600,000 and position 3,000,000 give 10 min, and a position at or past the end still
        // gives 1.
        val remainingMin = ((item.optLong("duration") - item.optLong("position")) / 60000).coerceAtLeast(1)
        root.findViewById<TextView>(R.id.meta).text = listOfNotNull(
            item.str("episodeLabel"),
            "Quedan $remainingMin min"
        ).joinToString(" · ")
        root.findViewById<ProgressBar>(R.id.progress).apply {
            max = 1000
            // The bar is scaled to 0–1000 so the fill is in tenths of a percent: position 900,000
            // of 3,600,000 gives 250. A zero or missing duration skips the division and shows 0.
            progress = if (item.optLong("duration") > 0)
                (item.optLong("position") * 1000 / item.optLong("duration")).toInt()
            else 0
        }
        root.setOnClickListener(MultiActionClickListener(item, 3, root))
    }

    companion object {
        @JvmStatic fun onContinueItemClick(item: JSONObject, root: View, @Suppress("UNUSED_PARAMETER") v: View) {
            val card = VodCard(
                id = item.getString("id"),
                type = item.optString("type"),
                title = item.optString("title"),
                year = null,
                poster = item.str("poster"),
                backdrop = item.str("backdrop"),
                rating = null,
            )
            // The episode label is passed twice, and the last argument falls back to an empty
            // string when the item has no label.
            Nav.playVod(root.context, card, item.str("episodeId"), item.str("episodeLabel"), item.str("episodeLabel") ?: "")
        }
    }
}
