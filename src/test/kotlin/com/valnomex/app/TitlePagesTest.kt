/*
 * Tests DetailActivity for films and series and EventActivity for matches. Each test signs in
 * first, and every page is opened with an id and today's date. The helpers check that each Intent
 * the page asks for targets PlayerActivity and read texts by view id. The tests then check
 * metadata lines, play button labels, episode progress, the order of stream options, the widths of
 * the stats bars and what happens with unknown ids.
 */
package com.valnomex.app

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valnomex.app.Prefs.INSTANCE as Prefs
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

private val app get() = RuntimeEnvironment.getApplication()
/**
 * Consumes the next started Intent and fails unless it targets the player.
 */
private fun player() = shadowOf(app).nextStartedActivity.also { assertEquals(PlayerActivity::class.java.name, it.component!!.className) }
/**
 * Every page gets today's date as its date extra, films included.
 */
private fun <A : Activity> open(cls: Class<A>, id: String) =
    Robolectric.buildActivity(cls, Intent(app, cls).putExtra("id", id).putExtra("date", LocalDate.now().toString())).setup()
private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

@RunWith(RobolectricTestRunner::class)
class TitlePagesTest {
    @Before fun signIn() { Backend.signIn() }

    @Test fun filmPlaysThenOffersContinueAndRestartFromZero() {
        val c = open(DetailActivity::class.java, "m-marte"); val d = c.get()
        waitUntil { d.text(R.id.meta).isNotEmpty() }
        assertEquals("2023   ·   ★ 6.5   ·   2h 5min   ·   Ciencia ficción, Aventura", d.text(R.id.meta))
        assertEquals("Reproducir", d.text(R.id.play)); assertFalse(d.findViewById<View>(R.id.restart).isShown)
        // A film's resumeKey is its plain id.
        d.findViewById<View>(R.id.play).performClick(); assertEquals("m-marte", player().getStringExtra("resumeKey"))
        // 150 000 ms is 2.5 minutes, which the button shows as 2 min because the minutes are
        // rounded down.
        Prefs.savePosition("m-marte", 150_000, 7_500_000, null)
        // pause().resume() makes the page show the saved progress again.
        c.pause().resume()
        assertEquals("Continuar (2 min)", d.text(R.id.play))
        d.findViewById<View>(R.id.restart).performClick()
        // Restart sets the saved position back to 0 before it asks for the player.
        assertEquals(0L, Prefs.position("m-marte")); assertEquals("m-marte", player().getStringExtra("vodId"))
    }

    @Test fun seriesContinuesTheSavedEpisodeAndListsSeasonsWithProgress() {
        // Series progress is keyed as seriesId:episodeId.
        Prefs.savePosition("s-faro:s-faro-t2e2", 1_200_000, 2_880_000, JSONObject().put("id", "s-faro").put("type", "series")
            .put("title", "El faro").put("episodeId", "s-faro-t2e2").put("episodeLabel", "T2 · E2"))
        val d = open(DetailActivity::class.java, "s-faro").get()
        waitUntil { d.text(R.id.meta).isNotEmpty() }
        assertEquals("2022   ·   ★ 8.3   ·   48 min   ·   2 temporadas   ·   Drama, Suspenso", d.text(R.id.meta))
        assertEquals("Continuar T2 · E2", d.text(R.id.play))
        d.findViewById<View>(R.id.play).performClick(); assertEquals("s-faro:s-faro-t2e2", player().getStringExtra("resumeKey"))
        val eps = d.findViewById<ViewGroup>(R.id.episodes); assertEquals(3, eps.childCount)
        d.findViewById<ViewGroup>(R.id.seasons).getChildAt(1).performClick()
        // In season 2 only E2 shows progress: 1 200 000 / 2 880 000 is about 0.417, shown as 41,
        // so the percentage is rounded down.
        assertEquals(listOf(null, 41, null, null), (0 until eps.childCount).map {
            eps.getChildAt(it).findViewById<ProgressBar>(R.id.progress).run { if (isShown) progress else null } })
        eps.getChildAt(2).performClick()
        assertEquals("T2 · E3 · Naufragio", player().getStringExtra("subtitle"))
    }

    @Test fun seriesWithoutProgressStartsAtT1E1AndAnUnknownTitleCloses() {
        val d = open(DetailActivity::class.java, "s-distrito").get()
        // With no saved progress the button offers the first episode.
        waitUntil { d.text(R.id.play) == "Ver T1 · E1" }
        d.findViewById<View>(R.id.play).performClick(); assertEquals("s-distrito-t1e1", player().getStringExtra("episodeId"))
        val gone = open(DetailActivity::class.java, "m-nada").get()
        // An unknown id finishes the page and shows a toast.
        waitUntil { gone.isFinishing }
        assertEquals("No encontramos ese título.", ShadowToast.getTextOfLatestToast())
    }

    @Test fun matchPageShowsScoreStreamsStatsRelatedAndNews() {
        val e = open(EventActivity::class.java, "f-clasico").get(); val streams = e.findViewById<ViewGroup>(R.id.streams)
        waitUntil { streams.childCount > 0 }
        assertTrue(e.text(R.id.statusText).startsWith("EN VIVO · ")); assertTrue(e.text(R.id.score).matches(Regex("\\d+  -  \\d+")))
        // Three playable options are followed by a web button.
        assertEquals(listOf("Opción 1", "Opción 2", "Opción 3", "Web"), texts(streams))
        streams.getChildAt(2).performClick()
        val s = JSONArray(player().getStringExtra("streams"))
        // Tapping option 3 passes every stream with the tapped one first, followed by the rest in
        // order, wrapping around.
        assertEquals(listOf("Opción 3", "Web", "Opción 1", "Opción 2"), (0 until s.length()).map { s.getJSONObject(it).getString("label") })
        val row = e.findViewById<ViewGroup>(R.id.stats).getChildAt(0) as ViewGroup
        assertEquals(listOf("55%", "Posesión", "45%"), texts(row.getChildAt(0)))
        val bars = (0..1).map { (row.getChildAt(1) as ViewGroup).getChildAt(it) as ViewGroup }
        assertTrue(bars[0].width > 0)
        // Each fill is its share of its bar's width, cut to an int: a 400 px bar gives 220 and
        // 180.
        assertEquals(listOf(0.55, 0.45).mapIndexed { i, f -> (bars[i].width * f).toInt() }, bars.map { it.getChildAt(0).layoutParams.width })
        assertTrue(e.texts().containsAll(listOf("Las Águilas defienden la punta", "El líder llega con tres triunfos seguidos.")))
        val related = e.findViewById<RecyclerView>(R.id.related)
        related.getChildAt(0).performClick()
        assertEquals("f-costa", shadowOf(app).nextStartedActivity.also { assertEquals(EventActivity::class.java.name, it.component!!.className) }.getStringExtra("id"))
    }

    @Test fun finishedUpcomingAndUnknownMatchesHaveNoStreamButtons() {
        val over = open(EventActivity::class.java, "f-tarde").get()
        waitUntil { over.text(R.id.statusText) == "FINAL" }
        // A finished match lists only the message that it has ended.
        assertEquals(listOf("El partido terminó."), texts(over.findViewById(R.id.streams)))
        val soon = open(EventActivity::class.java, "f-norte").get()
        waitUntil { soon.text(R.id.score).isNotEmpty() }
        // An upcoming match shows its two-digit kick-off time in the score field.
        assertTrue(soon.text(R.id.score).matches(Regex("\\d\\d:\\d\\d")))
        assertTrue(texts(soon.findViewById(R.id.streams)).single().startsWith("Todavía no hay señal cargada"))
        assertFalse(soon.findViewById<View>(R.id.statsBox).isShown)
        Backend.server.down = true
        try { advance(120_000); settle() } finally { Backend.server.down = false }
        assertFalse(soon.isFinishing)
        val gone = open(EventActivity::class.java, "x-nada").get()
        waitUntil { gone.isFinishing }
        assertEquals("No encontramos ese partido.", ShadowToast.getTextOfLatestToast())
    }
}
