/*
 * Drives a featured-content carousel row that shows one HeroItem at a time, either a movie or
 * series card or a match. bind stores the list and shows the current slide, and a self-reposting
 * tick on the main looper advances it every eight seconds until stop removes it. show records the
 * index, redraws the dot strip, fades the row and hands the item to showMovie or showMatch, which
 * fill the shared views and attach click listeners. Left on the play button and right on the info
 * button also step through the slides.
 */
package com.valnomex.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import coil.load

class HeroHolder(view: View) : RecyclerView.ViewHolder(view) {

    private val backdrop = view.findViewById<ImageView>(R.id.backdrop)
    private val matchArt = view.findViewById<View>(R.id.matchArt)
    private val badge = view.findViewById<TextView>(R.id.badge)
    private val title = view.findViewById<TextView>(R.id.heroTitle)
    private val meta = view.findViewById<TextView>(R.id.heroMeta)
    private val text = view.findViewById<TextView>(R.id.heroText)
    private val play = view.findViewById<Button>(R.id.heroPlay)
    private val info = view.findViewById<Button>(R.id.heroInfo)
    private val dots = view.findViewById<TextView>(R.id.heroDots)

    private val handler = Handler(Looper.getMainLooper())

    private var items: List<HeroItem> = emptyList()
    private var index = 0

    /** Avance automático del carrusel, en pausa mientras haya foco en los botones. */
    private val tick = object : Runnable {
        override fun run() {
            // Skips advancing while either button has focus or there is only one slide, but still
            // reposts, so the loop keeps running until stop; for example, index 2 of 3 wraps to 0.
            if (!play.hasFocus() && !info.hasFocus() && items.size > 1) {
                show((index + 1) % items.size)
            }
            handler.postDelayed(this, 8000)
        }
    }

    init {
        // Teléfono: banner fijo de 300dp.
        if (!Device.isTv(view.context)) {
            view.layoutParams.height = view.dp(300)
            title.textSize = 24f
        }
        val move = View.OnKeyListener { v, code, event ->
            if (event.action != KeyEvent.ACTION_DOWN || items.size < 2) return@OnKeyListener false
            when {
                code == KeyEvent.KEYCODE_DPAD_LEFT && v === play -> {
                    // Wraps backwards: at index 0 of 3, (0 - 1 + 3) % 3 gives 2, and returning
                    // true keeps focus on the button.
                    show((index - 1 + items.size) % items.size); true
                }
                code == KeyEvent.KEYCODE_DPAD_RIGHT && v === info -> {
                    show((index + 1) % items.size); true
                }
                else -> false
            }
        }
        play.setOnKeyListener(move)
        info.setOnKeyListener(move)
    }

    fun bind(newItems: List<HeroItem>, focusButton: Boolean = false) {
        items = newItems
        // Clamps the old index to the new list: with index 4 and two items it shows 1, while an
        // empty list gives 0 and show returns early.
        show(index.coerceAtMost(newItems.size - 1).coerceAtLeast(0))
        if (focusButton) play.post(DeferredCallRunnable(2, this))
        // Cancels any pending tick first so repeated binds do not stack several timers.
        handler.removeCallbacks(tick)
        handler.postDelayed(tick, 8000)
    }

    fun stop() = handler.removeCallbacks(tick)

    private fun show(i: Int) {
        if (items.isEmpty()) return
        index = i
        val ctx = itemView.context
        // For three items at index 1 this yields "○ ● ○"; a single slide gets no dots.
        dots.text = if (items.size > 1) items.indices.joinToString(" ") { if (it == i) "●" else "○" } else ""
        crossfade()
        when (val item = items[i]) {
            is HeroItem.Vod -> showMovie(item.card, ctx)
            is HeroItem.Live -> showMatch(item.match, ctx)
        }
    }

    private fun showMovie(card: VodCard, ctx: Context) {
        // Hides the match art that showMatch makes visible, since both kinds of slide share these
        // views.
        matchArt.visibility = View.GONE
        // Falls back to the poster when there is no backdrop.
        backdrop.load(card.backdrop ?: card.poster)
        badge.setBackgroundResource(R.drawable.pill_live)
        badge.text = if (card.type == "series") "SERIE" else "PELÍCULA"
        play.text = if (card.type == "series") "Ver serie" else "Reproducir"
        title.text = card.title
        val year = card.year?.toString()
        val rating = card.rating?.let { "★ %.1f".format(it) }
        val genres = card.genres.take(3).joinToString(", ").takeIf { it.isNotBlank() }
        // Only the parts that are present are joined, so a card with just a year shows "2020".
        meta.text = listOfNotNull(year, rating, genres).joinToString("  ·  ")
        text.text = card.overview
        play.setOnClickListener(HeroCardClickListener(card, ctx))
        info.setOnClickListener(HeroCardClickListener(ctx, card))
    }

    private fun showMatch(m: Match, ctx: Context) {
        backdrop.setImageDrawable(ctx.matchBackground(m.home, m.away))
        matchArt.visibility = View.VISIBLE
        itemView.findViewById<ImageView>(R.id.heroHome).crest(m.home)
        itemView.findViewById<ImageView>(R.id.heroAway).crest(m.away)
        // A score takes precedence over the start hour, which only pre-state matches show;
        // anything else reads VS.
        itemView.findViewById<TextView>(R.id.heroScore).text = when {
            m.hasScore -> "${m.home.score} - ${m.away.score}"
            m.state == "pre" -> hour(m.startsAt)
            else -> "VS"
        }
        badge.setBackgroundResource(if (m.isLive) R.drawable.pill_live else R.drawable.pill_dark)
        badge.text = when {
            // An estimated live match gets no clock suffix.
            m.isLive && m.estimated -> "EN JUEGO"
            m.isLive -> "EN VIVO" + (m.clock?.let { " · $it" } ?: "")
            else -> "PRÓXIMO · " + whenLabel(m.startsAt)
        }
        play.text = "Ver partido"
        title.text = "${m.home.name} vs ${m.away.name}"
        meta.text = m.tournament
        text.text = if (m.streams.isEmpty()) "Sin señal por ahora" else "${m.streams.size} señales · ${m.sportLabel}"
        play.setOnClickListener(HeroMatchClickListener(ctx, m, 0))
        info.setOnClickListener(HeroMatchClickListener(ctx, m, 1))
    }

    private fun crossfade() {
        itemView.alpha = 0.6f
        itemView.animate().alpha(1f).setDuration(280).start()
    }

    companion object {
        /**
         * Static helpers; this one reaches the private play button from outside the instance.
         */
        @JvmStatic fun focusPlayButton(h: HeroHolder) { h.play.requestFocus() }

        @JvmStatic fun playLiveMatch(ctx: Context, m: Match, @Suppress("UNUSED_PARAMETER") view: View) {
            Nav.playLive(ctx, "${m.home.name} vs ${m.away.name}", m.tournament, m.streams, 0, m)
        }

        @JvmStatic fun openMatchDetails(ctx: Context, m: Match, @Suppress("UNUSED_PARAMETER") view: View) {
            Nav.match(ctx, m)
        }

        @JvmStatic fun playVodCard(ctx: Context, card: VodCard, @Suppress("UNUSED_PARAMETER") view: View) {
            // Series open their detail page instead of starting playback.
            if (card.type == "series") Nav.vod(ctx, card) else Nav.playVod(ctx, card)
        }

        @JvmStatic fun openVodCard(ctx: Context, card: VodCard, @Suppress("UNUSED_PARAMETER") view: View) {
            Nav.vod(ctx, card)
        }
    }
}
