/*
 * Holds the views of one match card, looked up once when it is created, and `bind` fills them from
 * a `Match` each time the card is reused for another match. Each bind builds a new background
 * drawable and keeps it in `bg`. `stroke` draws the focus border on that drawable, both from
 * `bind` and from the focus callback set up in `init`. Each bind also cancels the previous pulse
 * animation before deciding whether to start a new one, so a card reused for a finished match does
 * not keep pulsing.
 */
package com.valnomex.app

import android.animation.ObjectAnimator
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import coil.load

/** Acceso directo a las vistas de una tarjeta de partido. */
class MatchViews(val root: View) {
    val league: ImageView = root.findViewById(R.id.league)
    val tournament: TextView = root.findViewById(R.id.tournament)
    val status: View = root.findViewById(R.id.status)
    val dot: View = root.findViewById(R.id.dot)
    val statusText: TextView = root.findViewById(R.id.statusText)
    val homeCrest: ImageView = root.findViewById(R.id.homeCrest)
    val awayCrest: ImageView = root.findViewById(R.id.awayCrest)
    val homeName: TextView = root.findViewById(R.id.homeName)
    val awayName: TextView = root.findViewById(R.id.awayName)
    val score: TextView = root.findViewById(R.id.score)
    val sub: TextView = root.findViewById(R.id.sub)
    val signals: TextView = root.findViewById(R.id.signals)

    /**
     * Set only by `bind`, so before the first bind `stroke` finds null and draws nothing.
     */
    private var bg: GradientDrawable? = null
    /**
     * The live-dot animator from the last bind; it is kept here so the next bind can cancel it.
     */
    private var pulse: ObjectAnimator? = null

    init {
        focusZoom(root, 1.04f) { stroke(it) }
    }

    fun bind(m: Match) {
        val ctx = root.context
        // Live matches pass 90 instead of 55 as the last argument. The cast is required because
        // `stroke` calls `setStroke` on this drawable.
        bg = matchBackground(ctx, m.home, m.away, ctx.dp(14).toFloat(), if (m.isLive) 90 else 55) as GradientDrawable
        root.background = bg
        // The new drawable has no border yet, so the current focus state is drawn onto it again.
        stroke(root.hasFocus() || root.isFocused)

        // Cabecera de competición
        if (m.leagueLogo != null) {
            league.visibility = View.VISIBLE
            league.load(m.leagueLogo)
        } else league.visibility = View.GONE
        tournament.text = if (m.tournament.isBlank()) m.sportLabel else m.tournament

        // Escudos y nombres
        crest(homeCrest, m.home)
        crest(awayCrest, m.away)
        homeName.text = m.home.name
        awayName.text = m.away.name.ifBlank { "—" }
        // This dims the losing side of a finished match: if away won, home is drawn at 0.6 alpha.
        // When neither winner flag is set, both names stay at full alpha.
        homeName.alpha = if (m.isOver && m.away.winner) 0.6f else 1f
        awayName.alpha = if (m.isOver && m.home.winner) 0.6f else 1f

        // Estado + centro
        pulse?.cancel()
        // Restores full opacity after the cancel, because the cancelled pulse may have stopped
        // part way.
        dot.alpha = 1f
        val label: String
        when {
            m.isLive -> {
                status.setBackgroundResource(R.drawable.pill_live)
                dot.visibility = View.VISIBLE
                pulse = pulse(dot)
                // An estimated flag wins over the clock: with clock "45'" and estimated true, the
                // label is "EN JUEGO".
                label = when {
                    m.estimated -> "EN JUEGO"
                    m.clock != null -> "EN VIVO · " + m.clock
                    else -> "EN VIVO"
                }
            }
            m.isOver -> { status.setBackgroundResource(R.drawable.pill_dark); dot.visibility = View.GONE; label = "FINAL" }
            else -> { status.setBackgroundResource(R.drawable.pill_dark); dot.visibility = View.GONE; label = whenLabel(m.startsAt) }
        }
        statusText.text = label

        val hasScore = m.hasScore
        // For example, scores 2 and 1 show "2  -  1" at 30sp. A pre-match card without a score
        // shows `hour(startsAt)` at 24sp. Anything else shows "VS" at 22sp.
        score.text = if (hasScore) "${m.home.score}  -  ${m.away.score}" else if (m.state == "pre") hour(m.startsAt) else "VS"
        score.textSize = when {
            hasScore -> 30f
            m.state == "pre" -> 24f
            else -> 22f
        }
        // A live match whose time is estimated falls through to `sportLabel`. A pre-match card
        // whose countdown is null also shows `sportLabel`.
        sub.text = when {
            m.isLive && !m.estimated -> m.status
            m.state == "pre" -> countdown(m.startsAt) ?: m.sportLabel
            m.isOver -> m.status.ifBlank { "Terminado" }
            else -> m.sportLabel
        }

        // Pastilla de señal
        val n = m.streams.size
        signals.text = when (n) {
            0 -> "Sin señal por ahora"
            1 -> "1 señal disponible"
            else -> "$n señales disponibles"
        }
        signals.setTextColor(ctx.getColor(if (m.streams.isEmpty()) R.color.text_lo else R.color.text_hi))
        // Passing null removes the play icon when there are no streams.
        signals.startIcon(if (m.streams.isEmpty()) null else R.drawable.ic_play, 12, ColorStateList.valueOf(ctx.getColor(R.color.red_500)))
        signals.compoundDrawablePadding = ctx.dp(6)
    }

    /**
     * Focused cards get a 3dp red_500 border.
     */
    private fun stroke(focused: Boolean) {
        val ctx = root.context
        // Unfocused cards get a faint white 1 dp border.
        bg?.setStroke(ctx.dp(if (focused) 3 else 1), if (focused) ctx.getColor(R.color.red_500) else withAlpha(Color.WHITE, 22))
    }
}
