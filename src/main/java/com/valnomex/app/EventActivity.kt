package com.valnomex.app

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.whenStarted
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.animation.ObjectAnimator
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import coil.load
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Detalle del partido: marcador y estado, canales, barras de estadísticas,
 *  otros eventos y noticias. Los datos llegan como JSON libre. Se refresca cada
 *  30 s durante el juego o a menos de media hora del inicio, y cada 2 min el
 *  resto del tiempo. */
class EventActivity : AppCompatActivity() {

    private var streamsKey: String? = null
    private var focusedOnce = false
    private var pulse: ObjectAnimator? = null

    /* Etiquetas en español de las estadísticas que suele devolver el endpoint;
       lo que no esté acá se deriva de la clave. */
    private val labels = mapOf(
        "posesion" to "Posesión",
        "tiros" to "Tiros",
        "tirosAlArco" to "Tiros al arco",
        "tirosBloqueados" to "Tiros bloqueados",
        "corners" to "Córners",
        "atajadas" to "Atajadas",
        "pases" to "Pases",
        "precisionPases" to "Pases precisos",
        "centros" to "Centros",
        "fueraDeJuego" to "Fueras de juego",
        "faltas" to "Faltas",
        "amarillas" to "Amarillas",
        "rojas" to "Rojas",
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_event)

        findViewById<RecyclerView>(R.id.related).layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        /* Fuera de la TV: escudos de 72 dp y marcador a 42 sp. */
        if (!Device.isTv(this)) {
            for (id in listOf(R.id.homeCrest, R.id.awayCrest)) {
                // These layout params are changed in place before the first layout pass, so the
                // new size applies when the view is first measured.
                findViewById<View>(id).layoutParams.apply {
                    width = dp(72); height = dp(72)
                }
            }
            findViewById<TextView>(R.id.score).textSize = 42f
        }

        // Without an id there is nothing to load, so the screen closes before any request.
        val id = intent.getStringExtra("id") ?: return finish()
        val date = intent.getStringExtra("date").orEmpty()

        /* Carga y refresco periódico, atados al ciclo de vida de la pantalla. */
        lifecycleScope.launch {
            whenStarted { loadEvent(date, id) }
        }
    }

    private suspend fun loadEvent(date: String, id: String) {
        var live = true
        var loaded = false
        while (true) {
            try { live = bind(Api.event(date, id)); loaded = true }
            catch (e: Exception) {
                if (e is CancellationException) throw e
                // Errors close the screen only until a first load has been shown, with or without
                // streams. After that, a failed refresh keeps the last data on screen, `live`
                // keeps its previous value, and the loop retries after the delay.
                if (!loaded) { toast(e.message ?: "No se pudo cargar el partido"); finish(); return }
            }
            // This also runs after a refresh that failed without closing the screen, so the
            // loading view never stays up.
            findViewById<View>(R.id.loading).visibility = View.GONE
            /* En juego o a menos de media hora del inicio: cada 30 s.
               Si no, cada 2 min alcanza. */
            delay(if (live) 30_000L else 120_000L)
        }
    }

    private fun bind(json: JSONObject): Boolean {
        // A missing "event" object throws here. loadEvent catches it like any other load error.
        val m = Match.from(json.getJSONObject("event"))

        /* Fondo del encabezado según los dos equipos. */
        findViewById<View>(R.id.heroBg).background = matchBackground(this, m.home, m.away, 0f, 190)
        findViewById<ImageView>(R.id.league).apply {
            /* Si la liga no trae logo, no se deja el hueco. */
            visibility = if (m.leagueLogo != null) View.VISIBLE else View.GONE
            load(m.leagueLogo)
        }
        findViewById<TextView>(R.id.tournament).text = m.tournament
        findViewById<ImageView>(R.id.homeCrest).crest(m.home)
        findViewById<ImageView>(R.id.awayCrest).crest(m.away)
        findViewById<TextView>(R.id.homeName).text = m.home.name
        findViewById<TextView>(R.id.awayName).text = m.away.name
        findViewById<TextView>(R.id.score).text = when {
            m.hasScore -> "${m.home.score}  -  ${m.away.score}"
            m.state == "pre" -> hour(m.startsAt)
            else -> "VS"
        }

        val pill = findViewById<View>(R.id.status)
        val dot = findViewById<View>(R.id.dot)
        // bind runs on every refresh, so the previous animator is cancelled and the dot's alpha
        // reset before a new pulse may start. Otherwise animators would stack.
        pulse?.cancel(); dot.alpha = 1f
        findViewById<TextView>(R.id.statusText).text = when {
            m.isLive -> {
                pill.setBackgroundResource(R.drawable.pill_live)
                dot.visibility = View.VISIBLE
                pulse = pulse(dot)
                /* Sin reloj confiable solo se indica que está en juego. */
                if (m.estimated) "EN JUEGO" else listOfNotNull("EN VIVO", m.clock).joinToString(" · ")
            }
            m.isOver -> {
                pill.setBackgroundResource(R.drawable.pill_dark)
                dot.visibility = View.GONE
                "FINAL"
            }
            else -> {
                pill.setBackgroundResource(R.drawable.pill_dark)
                dot.visibility = View.GONE
                /* Cuenta regresiva si la hay; si no, el día y la hora. */
                countdown(m.startsAt) ?: whenLabel(m.startsAt)
            }
        }

        /* Escenario y deporte van juntos ("… Stadium · Fútbol"); sin deporte,
           solo el escenario. */
        findViewById<TextView>(R.id.venue).text =
            listOfNotNull(m.venue, m.sportLabel.takeIf { it.isNotBlank() }).joinToString(" · ")

        bindStreams(m)
        bindStats(json.optJSONArray("stats").objects())
        bindRelated(json.optJSONArray("related").objects())
        bindNews(json.optJSONArray("news").objects())
        // This drives the refresh interval. For example, a "pre" match starting in 20 min gives
        // 1,200,000 < 1,800,000, so true. A "pre" match past its start time gives a negative gap
        // and also stays on the 30 s rate.
        return m.isLive || (m.state == "pre" && m.startsAt - System.currentTimeMillis() < 30 * 60_000)
    }

    /** Etiqueta legible de una clave: las de `labels` se traducen, el resto se
        separa por mayúsculas (tirosAlArco → Tiros al arco, shotsOff → Shots Off). */
    private fun humanize(key: String): String =
        labels[key] ?: key.replace(Regex("([a-z])([A-Z])"), "$1 $2")
            .replaceFirstChar { it.uppercase() }

    /* ── Selector de canal ───────────────────────────────────────
       Un botón por señal; el primero es el destacado. */
    private fun bindStreams(m: Match) {
        val strip = findViewById<LinearLayout>(R.id.streams)
        // The key covers every stream's label, page and URL, plus whether the match is over, so
        // the buttons are rebuilt only when one of those changes. An unchanged refresh leaves the
        // strip and its focus alone. Appending isOver also switches the empty message from "no
        // signal yet" to "match ended".
        val key = m.streams.joinToString("|") { it.label + it.page + it.url } + m.isOver
        if (key == streamsKey) return    // ya estaban puestos
        streamsKey = key
        strip.removeAllViews()
        if (m.streams.isEmpty()) {
            strip.addView(TextView(this).apply {
                text = if (m.isOver) "El partido terminó."
                else "Todavía no hay señal cargada para este partido. Vuelve cerca de la hora de inicio."
                setTextColor(getColor(R.color.text_lo))
            })
            return
        }
        m.streams.forEachIndexed { i, opt ->
            strip.addView(Button(this, null, 0, if (i == 0) R.style.Btn_Play else R.style.Btn_Ghost).apply {
                text = opt.label
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(50)).apply { marginEnd = dp(10) }
                setOnClickListener(EpisodeMatchClickListener(this@EventActivity, m, opt, i, 1))
            })
        }
        if (!focusedOnce) {
            // Initial focus is requested once per screen, so later rebuilds of the strip never
            // pull focus back to the first button.
            strip.getChildAt(0)?.requestFocus()    // en la TV el control remoto navega desde acá
            focusedOnce = true
        }
    }

    /* ── Estadísticas ─────────────────────────────────────────────
       Llegan como JSON libre por equipo: se recorren las claves del local y
       cada fila muestra los dos valores con una barra. */
    private fun bindStats(stats: List<JSONObject>) {
        val box = findViewById<View>(R.id.statsBox)
        val list = findViewById<LinearLayout>(R.id.stats)
        list.removeAllViews()

        val home = stats.firstOrNull { it.optString("homeAway") == "home" }?.optJSONObject("stats")
        val away = stats.firstOrNull { it.optString("homeAway") == "away" }?.optJSONObject("stats")
        if (home == null || away == null) { box.visibility = View.GONE; return }
        box.visibility = View.VISIBLE

        // The keys are copied to a list before looping. Only keys present in the home object are
        // shown. A row is skipped when either side's value is missing or not numeric.
        for (key in home.keys().asSequence().toList()) {
            val a = home.optString(key).toDoubleOrNull() ?: continue
            val b = away.optString(key).toDoubleOrNull() ?: continue
            // When both values are 0, the divisor falls back to 1.0, so both bars get width 0
            // instead of NaN. For example, 6 and 4 give fractions 0.6 and 0.4.
            val total = (a + b).takeIf { it > 0 } ?: 1.0
            val percent = key == "posesion"
            // For "posesion", 55.0 shows as "55%". Otherwise 12.0 shows as "12" and 3.5 shows as
            // "3.5".
            val fmt = { x: Double ->
                if (percent) "%.0f%%".format(x) else if (x % 1 == 0.0) x.toInt().toString() else "%.1f".format(x)
            }
            list.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(0, dp(6), 0, dp(6))
                addView(LinearLayout(context).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    // On a tie both values use the high color and neither is bold.
                    addView(statText(fmt(a), Gravity.START, if (a >= b) R.color.text_hi else R.color.text_lo,
                        bold = a > b), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                    addView(statText(humanize(key), Gravity.CENTER, R.color.text_lo, bold = false),
                        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2f))
                    addView(statText(fmt(b), Gravity.END, if (b >= a) R.color.text_hi else R.color.text_lo,
                        bold = b > a), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                })
                addView(LinearLayout(context).apply {
                    setPadding(0, dp(5), 0, 0)
                    // The home bar is anchored at END and the away bar at START, so both fills
                    // grow toward the center label.
                    addView(statBar(a / total, R.color.red_500, Gravity.END),
                        LinearLayout.LayoutParams(0, dp(6), 1f).apply { marginEnd = dp(4) })
                    addView(statBar(b / total, R.color.text_hi, Gravity.START),
                        LinearLayout.LayoutParams(0, dp(6), 1f).apply { marginStart = dp(4) })
                })
            })
        }
    }

    /** Barra proporcional a `fraction` sobre su pista. El ancho se aplica
        cuando la barra ya midió. */
    private fun statBar(fraction: Double, color: Int, gravity: Int) =
        FrameLayout(this).apply {
            setBackgroundResource(R.drawable.stat_track)
            val fill = View(this@EventActivity).apply {
                // The fill reuses the track drawable. mutate() keeps the tint from reaching other
                // drawables loaded from the same resource.
                setBackgroundResource(R.drawable.stat_track)
                background.mutate().setTint(getColor(color))
            }
            addView(fill, FrameLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, gravity))
            // The width is read after a post, once the track has been measured. Before layout the
            // width would be 0.
            post { fill.updateLayoutParams<FrameLayout.LayoutParams> { width = (this@apply.width * fraction).toInt() } }
        }

    private fun statText(text: String, gravity: Int, color: Int, bold: Boolean) =
        TextView(this).apply {
            this.text = text
            this.gravity = gravity
            setTextColor(getColor(color))
            textSize = 14f
            if (bold) setTypeface(typeface, Typeface.BOLD)
        }

    /* ── Otros eventos ───────────────────────────────────────────
       Tarjetas compactas en una tira horizontal. */
    private fun bindRelated(others: List<JSONObject>) {
        val box = findViewById<View>(R.id.relatedBox)
        /* Con el foco en la tira no se tira el contenido abajo del cursor. */
        if (box.hasFocus()) return
        if (others.isEmpty()) { box.visibility = View.GONE; return }
        box.visibility = View.VISIBLE
        val matches = others.map { o ->
            val score = o.optJSONObject("score")
            Match(
                o.getString("id"),
                o.optString("date"),
                o.optLong("startsAt"),
                "",
                "",
                o.optString("tournament"),
                null,
                Team(o.optJSONObject("home")?.optString("name").orEmpty(), null,
                    o.optJSONObject("home")?.str("logo"), null, score?.str("home"), false),
                Team(o.optJSONObject("away")?.optString("name").orEmpty(), null,
                    o.optJSONObject("away")?.str("logo"), null, score?.str("away"), false),
                o.optString("state").let { if (it == "unknown") "pre" else it },
                "",
                score == null,
                o.str("clock"),
                null,
                emptyList(),
            )
        }
        findViewById<RecyclerView>(R.id.related).adapter = MatchAdapter(matches)
    }

    /* ── Noticias del partido ────────────────────────────────────
       Llegan en la misma respuesta que el marcador: imagen, título y el
       resumen si lo hay. */
    private fun bindNews(news: List<JSONObject>) {
        val box = findViewById<View>(R.id.newsBox)
        val list = findViewById<LinearLayout>(R.id.news)
        list.removeAllViews()
        box.visibility = if (news.isEmpty()) View.GONE else View.VISIBLE

        for (n in news) {
            list.addView(LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, dp(10), 0, dp(10))
                addView(ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP
                    poster(n.str("image"), n.optString("title")) },
                    LinearLayout.LayoutParams(dp(120), dp(68)))
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(dp(14), 0, 0, 0)
                    addView(TextView(context).apply {
                        text = n.optString("title")
                        setTextColor(getColor(R.color.text_hi))
                        textSize = 15f
                        maxLines = 2
                    })
                    n.str("summary")?.let {
                        addView(TextView(context).apply {
                            text = it; setTextColor(getColor(R.color.text_lo)); textSize = 13f; maxLines = 2
                        })
                    }
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            })
        }
    }

    companion object {
        @JvmStatic fun onStreamClick(a: EventActivity, m: Match, opt: StreamOpt, i: Int, @Suppress("UNUSED_PARAMETER") v: View) {
            Nav.playLive(a,
                "${m.home.name} vs ${m.away.name}",
                "${m.tournament} · ${opt.label}", m.streams, i, m)
        }
    }
}
