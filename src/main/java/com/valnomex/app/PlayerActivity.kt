/*
 * Plays one item chosen by the intent extras: a film or episode (live false, resumed from its
 * stored position), a channel list (mode "channel", changed with keys or the panel) or a match
 * (mode "match", with a live scoreboard). load gets the stream options and playFrom tries them in
 * order, sending a direct or resolved URL to ExoPlayer and a page-only option to
 * WebPlayerActivity; the player's error listener moves on to the next option. When nothing plays,
 * fail shows the error box and, if any option has a page, the web button. The fields index, opts,
 * optIndex, startAt and tracked are shared by these paths and by the static click handlers.
 */
package com.valnomex.app

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.annotation.OptIn
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import com.valnomex.app.Prefs.INSTANCE as Prefs

/** Reproductor: películas y episodios (con reanudación), canales (zapping y
 *  panel de canales) y señales de partidos (con marcador). Las opciones de
 *  señal se prueban en orden hasta que una reproduce. */
class PlayerActivity : AppCompatActivity() {

    /**
     * Main-looper handler that runs the delayed hides of the top bar and the zap banner.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var exo: ExoPlayer
    private lateinit var playerView: PlayerView
    private lateinit var topbar: View
    private lateinit var banner: View
    private lateinit var panel: View
    private lateinit var list: RecyclerView
    private lateinit var errorBox: View
    private lateinit var openWeb: View

    /** One instance each, so a new show can cancel the pending hide. */
    private lateinit var hideTop: Runnable
    private lateinit var hideBanner: Runnable

    /** Back closes the channel panel while it is open. */
    private val panelBack = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() = hidePanel()
    }

    /**
     * Chooses between resume-and-seek behaviour (false) and loading a live signal from its default
     * position (true).
     */
    private var live = false
    private var mode: String? = null
    private var channels: List<Channel> = emptyList()
    /**
     * Position in channels of the channel on screen; zap wraps it into range.
     */
    private var index = 0

    private var opts: List<StreamOpt> = emptyList()
    /**
     * Index of the option being tried; fail sets it to opts.size, so playFrom(optIndex + 1)
     * afterwards finds nothing left and fails again.
     */
    private var optIndex = 0
    private var webPage: String? = null
    /**
     * Position in ms given to setMediaItem for the next non-live start.
     */
    private var startAt = 0L
    /**
     * Whether Api.track has run for the current content; zap clears it so each new channel counts
     * once.
     */
    private var tracked = false
    /**
     * Latest load or fallback coroutine; load cancels it before starting again.
     */
    private var job: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        live = intent.getBooleanExtra("live", false)
        mode = intent.getStringExtra("mode")

        playerView = findViewById(R.id.player)
        topbar = findViewById(R.id.topbar)
        banner = findViewById(R.id.zapBanner)
        panel = findViewById(R.id.channelPanel)
        list = findViewById(R.id.channelList)
        errorBox = findViewById(R.id.errorBox)
        openWeb = findViewById(R.id.openWeb)
        hideTop = DeferredCallRunnable(1, topbar)
        hideBanner = DeferredCallRunnable(0, banner)

        exo = ExoPlayer.Builder(this).build()
        exo.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                // La siguiente opción sigue desde el mismo punto de la película.
                if (!live) startAt = exo.currentPosition
                // Each playback error tries the option after the current one; with three options
                // where the first two fail, playFrom runs from 1, then 2, and plays the third.
                job = lifecycleScope.launch { playFrom(optIndex + 1) }
            }
        })
        playerView.player = exo
        playerView.setControllerVisibilityListener(PlayerView.ControllerVisibilityListener {
            // Every time the controls appear, the top bar is shown and its hide timer restarts.
            if (it == View.VISIBLE) showTopbar()
        })

        // Restart, web, channels and back each get a listener built with this activity and a
        // distinct code.
        findViewById<View>(R.id.restart).setOnClickListener(PlayerControlClickListener(this, 0))
        openWeb.setOnClickListener(PlayerControlClickListener(this, 1))
        findViewById<View>(R.id.channelsBtn).apply {
            visibility = if (mode == "channel") View.VISIBLE else View.GONE
            setOnClickListener(PlayerControlClickListener(this@PlayerActivity, 2))
        }
        findViewById<View>(R.id.backBtn).setOnClickListener(PlayerControlClickListener(this, 3))
        findViewById<View>(R.id.liveBadge).visibility = if (live) View.VISIBLE else View.GONE
        // Tied to this activity's lifecycle; it stays disabled until showPanel, so Back normally
        // leaves the player.
        onBackPressedDispatcher.addCallback(this, panelBack)

        if (mode == "channel") {
            // The channel list arrives as a JSON array string and the starting index as a separate
            // extra.
            channels = JSONArray(intent.getStringExtra("channels")).objects().map { Channel.from(it) }
            index = intent.getIntExtra("channelIndex", 0)
            list.layoutManager = LinearLayoutManager(this)
            list.adapter = Rows()
            showTitles(channels[index].name, channels[index].category)
        } else showTitles(intent.getStringExtra("title").orEmpty(), intent.getStringExtra("subtitle").orEmpty())

        // The scoreboard is polled only for a match with an id; a missing date is sent as an empty
        // string.
        if (mode == "match") intent.getStringExtra("matchId")?.let { watchScore(intent.getStringExtra("matchDate").orEmpty(), it) }
        // Películas y episodios retoman donde quedaron.
        if (!live) startAt = Prefs.position(intent.getStringExtra("resumeKey")!!)
        // Called last because play reads startAt, which must already hold the resume position.
        load()
    }

    override fun onStart() {
        super.onStart()
        // Paired with onStop's pause, so playback stops while hidden and resumes when visible
        // again.
        exo.play()
    }

    override fun onPause() {
        super.onPause()
        // Progreso para "Seguir viendo" y las barras de episodios; sin duración no hay nada que guardar.
        if (!live && exo.duration > 0) Prefs.savePosition(intent.getStringExtra("resumeKey")!!,
            exo.currentPosition, exo.duration, JSONObject(intent.getStringExtra("entry")!!))
    }

    override fun onStop() {
        super.onStop()
        exo.pause()
    }

    override fun onDestroy() {
        // Pending hides are dropped before release, so none runs against a destroyed screen.
        handler.removeCallbacksAndMessages(null)
        exo.release()
        super.onDestroy()
    }

    /** Canales: arriba/abajo y CH+/CH- pasan al canal anterior/siguiente mientras el panel está cerrado. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Up and CH+ step to the previous channel (-1), down and CH- to the next (+1); any other
        // key gives 0 and is passed on.
        val step = when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_CHANNEL_UP -> -1
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> 1
            else -> 0
        }
        // With the panel open the keys fall through, so the d-pad moves focus inside the channel
        // list.
        if (mode == "channel" && step != 0 && panel.visibility != View.VISIBLE) {
            // The key-up is consumed too, or PlayerView would show the controls with it.
            if (event.action == KeyEvent.ACTION_DOWN) zap(index + step)
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /* ── Fuentes ─────────────────────────────────────────────── */

    /** Pide las opciones de la señal y empieza por la primera. */
    private fun load() {
        // Cancelling first keeps a slow response for an earlier channel from overwriting opts
        // after a zap.
        job?.cancel()
        errorBox.visibility = View.GONE
        job = lifecycleScope.launch {
            opts = try {
                when {
                    // Films and episodes ask vodPlay (episodeId may be null), channels ask
                    // channelPlay for the current channel, and matches read the options from the
                    // "streams" extra without a request.
                    !live -> Api.vodPlay(intent.getStringExtra("vodId")!!, intent.getStringExtra("episodeId")).streams()
                    mode == "channel" -> Api.channelPlay(channels[index].id).streams()
                    else -> JSONArray(intent.getStringExtra("streams")).objects().map { StreamOpt.from(it) }
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so a cancelled load ends quietly instead of showing an
                // error.
                if (e is CancellationException) throw e
                opts = emptyList()
                // opts is emptied so that fail finds no page and hides the web button.
                return@launch fail(e.message ?: "No se pudo cargar la señal.")
            }
            playFrom(0)
        }
    }

    private fun JSONObject.streams() = optJSONArray("streams").objects().map { StreamOpt.from(it) }

    /** Prueba las opciones desde [from]: la URL (o la que devuelve resolve) va a
     *  ExoPlayer; una opción que solo tiene página se abre en la web. */
    private suspend fun playFrom(from: Int) {
        // If from is at or past opts.size the loop does nothing and the method goes straight to
        // fail.
        for (i in from until opts.size) {
            optIndex = i
            val o = opts[i]
            // A direct url wins; resolve is asked only when url is null, and a failed resolve
            // yields null.
            val url = o.url ?: o.resolve?.let { resolveUrl(it) }
            when {
                // Returning stops the loop; any later option is reached only through the player's
                // error listener.
                url != null -> return play(url, o)
                // A page-only option opens the web player and closes this screen; an option whose
                // resolve failed is skipped even if it has a page.
                o.resolve == null && o.page != null -> { web(o.page); finish(); return }
            }
        }
        // Reached when every option from from onward was skipped.
        fail("No se pudo reproducir la señal.")
    }

    /**
     * Any failure other than cancellation, or a reply without "url", returns null, so playFrom
     * moves on to the next option.
     */
    private suspend fun resolveUrl(ref: String) =
        try { Api.resolve(ref).str("url") } catch (e: Exception) { if (e is CancellationException) throw e; null }

    private fun play(url: String, o: StreamOpt) {
        // Live signals start at the player's default position; others start at startAt in ms.
        exo.setMediaItem(MediaItem.fromUri(url), if (live) C.TIME_UNSET else startAt)
        exo.prepare()
        // webPage follows the option now playing, so the web button opens that option's page.
        webPage = o.page
        openWeb.visibility = if (webPage != null) View.VISIBLE else View.GONE
        // Una vez por contenido: ni el cambio de opción ni el reinicio vuelven a contar.
        if (!tracked) {
            tracked = true
            val (kind, id, name) = when {
                !live -> Triple("vod", intent.getStringExtra("vodId").orEmpty(), intent.getStringExtra("title").orEmpty())
                mode == "channel" -> Triple("channel", channels[index].id, channels[index].name)
                else -> Triple("match", intent.getStringExtra("matchId").orEmpty(), intent.getStringExtra("title").orEmpty())
            }
            // Launched apart from playback, so the tracking request does not hold up the start.
            lifecycleScope.launch { Api.track(kind, id, name) }
        }
    }

    /** Sin opciones que reproducir: mensaje, y la web si alguna opción tiene página. */
    @OptIn(UnstableApi::class)
    private fun fail(msg: String) {
        exo.stop()
        // Marks every option as tried so later errors do not retry.
        optIndex = opts.size
        // The first option with a page is offered even if that option is the one that failed.
        webPage = opts.firstNotNullOfOrNull { it.page }
        openWeb.visibility = if (webPage != null) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.errorText).text = msg
        errorBox.visibility = View.VISIBLE
        // The controller is shown so the error text and buttons can be reached; focus goes to the
        // web button when a page exists, otherwise to restart.
        playerView.showController()
        (if (webPage != null) openWeb else findViewById<View>(R.id.restart)).requestFocus()
    }

    private fun web(page: String) = startActivity(Intent(this, WebPlayerActivity::class.java).putExtra("url", page))

    /* ── Barra superior y marcador ──────────────────────────── */

    private fun showTitles(title: String, subtitle: String) {
        findViewById<TextView>(R.id.title).text = title
        findViewById<TextView>(R.id.subtitle).apply {
            text = subtitle
            visibility = if (subtitle.isBlank()) View.GONE else View.VISIBLE
        }
    }

    private fun showTopbar() {
        topbar.visibility = View.VISIBLE
        handler.removeCallbacks(hideTop)
        // Removing the pending hide first makes each show restart the full 5 s.
        handler.postDelayed(hideTop, 5000)
    }

    /** Marcador del partido, refrescado cada 30 s mientras el reproductor está visible. */
    private fun watchScore(date: String, id: String) {
        lifecycleScope.launch {
            // The loop is cancelled on stop and restarted on start, so the score refreshes at once
            // when the player comes back.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (true) {
                    // A failed refresh keeps the last score on screen.
                    try { bindScore(Match.from(Api.event(date, id).getJSONObject("event"))) }
                    catch (e: Exception) { if (e is CancellationException) throw e }
                    // The wait follows each attempt, so refreshes are 30 s plus the request time
                    // apart.
                    delay(30_000)
                }
            }
        }
    }

    private fun bindScore(m: Match) {
        // The short team name is preferred and the full name used when it is null.
        findViewById<TextView>(R.id.sbHome).text = m.home.short ?: m.home.name
        findViewById<TextView>(R.id.sbAway).text = m.away.short ?: m.away.name
        // Shows "vs" unless both teams have a score.
        findViewById<TextView>(R.id.sbScore).text = if (m.hasScore) "${m.home.score} - ${m.away.score}" else "vs"
        findViewById<TextView>(R.id.sbClock).text = when {
            // In play: "EN JUEGO" when the clock is estimated, else the clock or "EN VIVO"; before
            // the start, the start hour from hour().
            m.isLive -> if (m.estimated) "EN JUEGO" else m.clock ?: "EN VIVO"
            m.isOver -> "FINAL"
            else -> hour(m.startsAt)
        }
        // Stays hidden until the first successful refresh.
        findViewById<View>(R.id.scoreboard).visibility = View.VISIBLE
    }

    /* ── Canales ─────────────────────────────────────────────── */

    /** Cambia al canal [to] de la lista (dando la vuelta en los extremos). */
    private fun zap(to: Int) {
        // Wraps at both ends: with 10 channels, index 0 going up gives (-1 + 10) % 10 = 9, and
        // index 9 going down gives 0.
        index = (to + channels.size) % channels.size
        val ch = channels[index]
        // As in Nav.playChannel, only a channel with streams is kept as recent.
        if (ch.streams.isNotEmpty()) Prefs.addRecentChannel(ch.toJson())
        // Cleared so the new channel is tracked once when it first plays.
        tracked = false
        showTitles(ch.name, ch.category)
        showZapBanner(ch)
        // Redraws the panel rows so the playing mark and selection move to the new index.
        list.adapter?.notifyDataSetChanged()
        // load cancels the previous channel's job before fetching this one's options.
        load()
    }

    private fun showZapBanner(ch: Channel) {
        // 1-based, matching the numbers in the panel rows.
        findViewById<TextView>(R.id.zapNumber).text = "${index + 1}"
        findViewById<ImageView>(R.id.zapLogo).load(ch.logo)
        findViewById<TextView>(R.id.zapName).text = ch.name
        banner.visibility = View.VISIBLE
        handler.removeCallbacks(hideBanner)
        // Same restart pattern as the top bar, with 4 s.
        handler.postDelayed(hideBanner, 4000)
    }

    @OptIn(UnstableApi::class)
    private fun showPanel() {
        panel.visibility = View.VISIBLE
        // Turns on the Back callback so Back closes the panel first.
        panelBack.isEnabled = true
        playerView.hideController()
        list.scrollToPosition(index)
        // Posted so focus is requested after the scroll has laid out the row; if the row is not
        // bound yet nothing is focused.
        list.post { list.findViewHolderForAdapterPosition(index)?.itemView?.requestFocus() }
    }

    private fun hidePanel() {
        panel.visibility = View.GONE
        panelBack.isEnabled = false
    }

    /** Filas del panel: número, logo, nombre y la marca del canal que se está viendo. */
    private inner class Rows : RecyclerView.Adapter<Holder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val v = parent.inflate(R.layout.item_channel_row)
            // Rows zoom less on focus than posters (1.03 against 1.07).
            v.focusZoom(1.03f)
            return Holder(v)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val c = channels[position]
            val v = holder.itemView
            v.findViewById<TextView>(R.id.num).text = "${position + 1}"
            v.findViewById<ImageView>(R.id.channelLogo).load(c.logo)
            v.findViewById<TextView>(R.id.name).text = c.name
            // INVISIBLE keeps the mark's space, so names stay aligned on every row.
            v.findViewById<View>(R.id.playing).visibility = if (position == index) View.VISIBLE else View.INVISIBLE
            v.isSelected = position == index
            v.setOnClickListener {
                hidePanel()
                // Tapping the channel already playing only closes the panel, with no reload.
                if (position != index) zap(position)
            }
        }

        override fun getItemCount() = channels.size
    }

    companion object {
        /** Película: desde el principio; en vivo: vuelve a cargar la señal. */
        @JvmStatic fun restartClick(a: PlayerActivity, @Suppress("UNUSED_PARAMETER") v: View) {
            // A film that is playing without error only seeks to 0; after an error, with no media,
            // or on a live signal, startAt is reset and the options are loaded again.
            if (!a.live && a.errorBox.visibility != View.VISIBLE && a.exo.mediaItemCount > 0) {
                a.exo.seekTo(0); a.exo.play()
            } else {
                a.startAt = 0
                a.load()
            }
        }

        @JvmStatic fun openWebClick(a: PlayerActivity, @Suppress("UNUSED_PARAMETER") v: View) {
            // Does nothing when the current option has no page.
            a.webPage?.let { a.web(it) }
        }

        @JvmStatic fun openChannelPanelClick(a: PlayerActivity, @Suppress("UNUSED_PARAMETER") v: View) = a.showPanel()

        @JvmStatic fun finishClick(a: PlayerActivity, @Suppress("UNUSED_PARAMETER") v: View) = a.finish()

        /** Oculta la barra superior unos segundos después de mostrarse. */
        @JvmStatic fun hideView(v: View) { v.visibility = View.GONE }

        /** Oculta el banner de zapping. */
        @JvmStatic fun hideZapBanner(v: View) = hideView(v)
    }
}
