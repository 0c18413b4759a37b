package com.valnomex.app

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.test.platform.app.InstrumentationRegistry
import com.valnomex.app.Prefs.INSTANCE as Prefs
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URLEncoder

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @Before fun backend() { Backend.server }

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The !! makes every helper built on exo fail at once if the PlayerView has no player
     * attached.
     */
    private val Activity.exo get() = findViewById<PlayerView>(R.id.player).player!!
    /**
     * This stays null until the player has a current media item, so the tests use it to see which
     * source has been set.
     */
    private val Activity.uri get() = exo.currentMediaItem?.localConfiguration?.uri?.toString()
    private fun Activity.view(id: Int) = findViewById<View>(id)
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /** Loaded without error (audio runs so fast here that a short file may have ended). */
    private fun Activity.loaded() = exo.playerError == null && exo.playbackState in listOf(Player.STATE_READY, Player.STATE_ENDED)
    private fun Activity.key(code: Int) = dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))

    /** Advances the clock in small steps (ExoPlayer's thread follows it) until [cond] holds. */
    private fun play(cond: () -> Boolean) {
        // The 30 s limit is real time, while each pass moves the looper's clock on by 100 ms; the
        // 20 ms sleep gives ExoPlayer's own thread time to act on the new clock.
        val end = System.currentTimeMillis() + 30_000
        while (!cond()) { check(System.currentTimeMillis() < end) { "timed out playing" }; advance(100); Thread.sleep(20) }
    }

    /** What the system runs for a finished activity: pause saves progress, destroy frees ExoPlayer. */
    private fun close(a: Activity) {
        assertTrue(a.isFinishing)
        // Pause runs before destroy, so progress is saved while ExoPlayer still exists.
        InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(a); callActivityOnStop(a); callActivityOnDestroy(a) }
    }

    /**
     * The on-screen back button must finish the activity, or the assertion in close() fails.
     */
    private fun leave(a: Activity) { a.view(R.id.backBtn).performClick(); close(a) }

    /** Where the player the app asked for starts; only created, so nothing has played yet. */
    private fun startPosition(): Long {
        // This consumes the next started Intent, so each call pairs with exactly one click that
        // asked for a player.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, intent.component!!.className)
        val c = Robolectric.buildActivity(PlayerActivity::class.java, intent).create()
        play { c.get().uri != null }
        // The position is read before destroy(), which frees the player.
        return c.get().exo.currentPosition.also { c.destroy() }
    }

    /**
     * Depth-first search over the tree, children in index order, returning the first view that
     * matches pred; the root itself is tested first.
     */
    private fun find(v: View, pred: (View) -> Boolean): View? = if (pred(v)) v else
        (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), pred) } }

    @Test fun filmResumesWhereLeftAndRestartStartsOver() {
        Backend.signIn()
        val detail = Robolectric.buildActivity(DetailActivity::class.java,
            Intent(app, DetailActivity::class.java).putExtra("id", "m-rio-rojo")).setup()
        val page = detail.get()
        // This waits for the title to load; with no saved progress the button reads "Reproducir".
        waitUntil { page.text(R.id.play) == "Reproducir" }

        // Pausing the detail page matches it going into the background behind the player; resume()
        // later makes it show the saved progress.
        page.view(R.id.play).performClick(); detail.pause()
        // Paused at once: audio runs much faster than real time here.
        val first = startedActivity().apply { exo.pause() }
        play { first.exo.duration > 0 }
        // The check below gives a 1 s window above the seek target, so the position may move a
        // little before leave() saves it.
        first.exo.seekTo(90_000)
        leave(first)
        // single() also shows that only one entry is kept for this film.
        val saved = Prefs.continueWatching().single()
        assertEquals("m-rio-rojo", saved.getString("key"))
        val pos = saved.getLong("position")
        assertTrue("$pos", pos in 90_000..91_000)

        detail.resume()
        // 90 000 ms is shown in whole minutes, rounded down to 1 min.
        assertEquals("Continuar (1 min)", page.text(R.id.play))
        page.view(R.id.play).performClick()
        // The resumed start must equal the saved position exactly, not just fall inside the
        // window.
        assertEquals(pos, startPosition())

        assertEquals(View.VISIBLE, page.view(R.id.restart).visibility)
        page.view(R.id.restart).performClick()
        // Restart must give a player that starts at 0, whatever position was saved.
        assertEquals(0L, startPosition())
    }

    @Test fun matchStreamFailsOverToResolvedOptionAndPageOnlyOneOpensWeb() {
        val token = Backend.signIn()
        val events = Backend.call("/api/sports/agenda", token = token).second.getJSONArray("events")
        fun event(id: String) = (0 until events.length()).map { events.getJSONObject(it) }.first { it.getString("id") == id }
        // Opens the match page, waits until it has one button per stream option, taps the first
        // one and builds the player it asked for.
        fun open(m: JSONObject): Activity {
            val ev = launch<EventActivity>(Intent(app, EventActivity::class.java)
                .putExtra("id", m.getString("id")).putExtra("date", m.getString("date")))
            val strip = ev.findViewById<ViewGroup>(R.id.streams)
            waitUntil { strip.childCount == m.getJSONArray("streams").length() }
            strip.getChildAt(0).performClick()
            return startedActivity()
        }
        val clasico = event("f-clasico")
        val opts = clasico.getJSONArray("streams")
        // Option 2 is resolved directly, so the test knows the URL the player must reach after
        // failing over from option 1.
        val resolved = Backend.call("/api/sports/resolve?r=" + URLEncoder.encode(opts.getJSONObject(1).getString("resolve"), "UTF-8"),
            token = token).second.getString("url")

        val player = open(clasico)
        // The player starts on option 1's own URL; the play loop then waits until it has moved to
        // the resolved URL and loaded it.
        assertEquals(opts.getJSONObject(0).getString("url"), player.uri)
        play { player.uri == resolved && player.loaded() }
        // Options 2 and 3 play the same media here: only the index tells the resolved one plays.
        assertEquals(1, PlayerActivity::class.java.getDeclaredField("optIndex").apply { isAccessible = true }.getInt(player))
        assertEquals(View.GONE, player.view(R.id.errorBox).visibility)
        waitUntil { player.view(R.id.scoreboard).visibility == View.VISIBLE }
        assertEquals("AGU", player.text(R.id.sbHome))
        leave(player)

        val ribera = event("f-ribera")
        // For this match the first option is only a web page. The player built for it asks for
        // WebPlayerActivity with that page's URL and finishes itself, which close() asserts.
        val web = open(ribera)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(WebPlayerActivity::class.java.name, intent.component!!.className)
        assertEquals(ribera.getJSONArray("streams").getJSONObject(0).getString("page"), intent.getStringExtra("url"))
        close(web)
    }

    @Test fun channelTileOpensPlayerAndZapsThroughTheList() {
        Backend.signIn()
        val main = launch<MainActivity>()
        val tabs = main.findViewById<ViewGroup>(R.id.tabs)
        // The tab at index 1 holds the channel tiles.
        tabs.getChildAt(1).performClick()
        var tile: View? = null
        // The tile is matched on a content description that starts with the channel name; tile is
        // set again on each poll until the list has loaded.
        waitUntil { tile = find(main.window.decorView) { it.contentDescription?.startsWith("Golazo TV") == true }; tile != null }
        tile!!.performClick()
        val p = startedActivity() as PlayerActivity
        play { p.uri?.endsWith("/media/live.wav") == true }
        assertEquals("Golazo TV", p.text(R.id.title))

        // The next channel has no streams: banner, then the error without a web button.
        p.key(KeyEvent.KEYCODE_DPAD_DOWN)
        waitUntil { p.view(R.id.errorBox).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, p.view(R.id.zapBanner).visibility)
        assertEquals("4 Cancha Abierta", p.text(R.id.zapNumber) + " " + p.text(R.id.zapName))
        assertEquals("No se pudo reproducir la señal.", p.text(R.id.errorText))
        assertEquals(View.GONE, p.view(R.id.openWeb).visibility)
        // 4 s of looper time must be enough for the zap banner to hide.
        advance(4000)
        assertEquals(View.GONE, p.view(R.id.zapBanner).visibility)

        // The next zap hides the error box at once, before the new channel has loaded.
        p.key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(View.GONE, p.view(R.id.errorBox).visibility)
        assertEquals("Noticias 24", p.text(R.id.title))
        play { p.loaded() }

        // The panel marks the channel playing; keys don't zap while it's open; back closes it.
        p.view(R.id.channelsBtn).performClick()
        // This lets posted work fill the panel's list before its rows are read.
        advance(100)
        val rows = p.findViewById<ViewGroup>(R.id.channelList)
        fun shown() = (0 until rows.childCount).map { rows.getChildAt(it) }
        fun View.name() = findViewById<TextView>(R.id.name).text.toString()
        assertEquals("Noticias 24", shown().single { it.findViewById<View>(R.id.playing).visibility == View.VISIBLE }.name())
        p.key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals("Noticias 24", p.text(R.id.title))
        p.onBackPressedDispatcher.onBackPressed()
        assertEquals(View.GONE, p.view(R.id.channelPanel).visibility)
        // When back is used up by closing the panel, the player must not finish.
        assertFalse(p.isFinishing)
        p.view(R.id.channelsBtn).performClick()
        advance(100)
        shown().first { it.name() == "Música Viva" }.performClick()
        assertEquals(View.GONE, p.view(R.id.channelPanel).visibility)
        assertEquals("Música Viva", p.text(R.id.title))
        p.key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals("Deportes Uno", p.text(R.id.title))    // wraps past the last channel
        // Newest first, the tile's channel oldest (a zap to one without streams left open).
        val recent = Prefs.recentChannels().map { it.getString("id") }
        assertEquals(listOf("c-deportes1", "c-musica", "c-noticias24"), recent.take(3))
        assertEquals("c-golazo", recent.last())
        leave(p)

        // The rail is rebuilt when the TV tab is shown again.
        tabs.getChildAt(0).performClick()
        tabs.getChildAt(1).performClick()
        // texts() reads only visible views, so the rail must be laid out and shown.
        waitUntil { main.texts().contains("Vistos recientemente") }
    }
}
