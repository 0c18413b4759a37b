package com.valnomex.app

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valnomex.app.MainActivity.Tab
import com.valnomex.app.Prefs.INSTANCE as Prefs
import java.io.IOException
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * Pre-order list of v and all its descendants, hidden views included; callers filter on isShown
 * themselves.
 */
private fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
/**
 * Measures and lays out the root exactly at its current size, so rows for newly loaded data exist
 * before the tree is searched.
 */
private fun View.layoutNow() = rootView.run { measure(exactly(width), exactly(height)); layout(0, 0, width, height) }
private fun exactly(px: Int) = View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY)
/**
 * Climbs the parents until one has a click listener, so a tap on a label reaches the row that
 * handles it.
 */
private fun View.tap() { var v = this; while (!v.hasOnClickListeners()) v = v.parent as View; v.performClick() }
/**
 * Only shown TextViews whose whole text equals t count, and the first one in tree order is
 * returned.
 */
private fun View.find(t: String) = layoutNow().let { _ -> all(this) }.firstOrNull { it is TextView && it.isShown && it.text.toString() == t } as TextView?
private fun View.await(t: String): TextView { waitUntil { find(t) != null }; return find(t)!! }
/**
 * A rail's RecyclerView is found through its title: the title's grandparent is the rail's
 * container, which holds R.id.list.
 */
private fun View.rail(title: String): RecyclerView = (await(title).parent.parent as View).findViewById(R.id.list)
/**
 * The texts of every shown TextView with this id, in tree order.
 */
private fun View.texts(id: Int) = layoutNow().let { _ -> all(this) }.filter { it.id == id && it.isShown }.map { (it as TextView).text.toString() }
private fun main(): MainActivity { Backend.signIn(); return launch() }
private fun MainActivity.tab(t: Tab): SectionFragment {
    // waitUntil { true } idles the main looper once, so the fragment transaction has run before
    // the lookup.
    findViewById<ViewGroup>(R.id.tabs).getChildAt(t.ordinal).performClick(); waitUntil { true }
    // Each section fragment is tagged with its tab's enum name.
    return supportFragmentManager.findFragmentByTag(t.name) as SectionFragment
}
private fun next() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
/**
 * The id is checked only when one is given; next() consumes the Intent, so each call matches one
 * launch.
 */
private fun started(c: Class<*>, id: String? = null) = next().also { assertEquals(c.name, it.component!!.className); id?.let { i -> assertEquals(i, it.getStringExtra("id")) } }

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h4000dp")
class SectionsTest {
    @Before fun backend() { Backend.server }

    @Test fun tabsShowOneSectionAndKeepTheOthersState() {
        val a = main()
        val home = a.tab(Tab.HOME); home.list.await("Top 10 películas esta semana")
        val live = a.tab(Tab.LIVE)
        assertTrue(!home.list.isShown && live.list.isShown)
        live.list.await("Noticias").tap()
        a.tab(Tab.SPORTS); assertFalse(live.list.isShown)
        // Going back to a tab returns the same fragment object, and the chip selected earlier is
        // still selected.
        assertSame(live, a.tab(Tab.LIVE))
        assertTrue(live.list.await("Noticias").isSelected)
        // There is one fragment for each tab visited (home, live and sports), and none is created
        // twice.
        assertEquals(3, a.supportFragmentManager.fragments.size)
        val tabs = a.findViewById<ViewGroup>(R.id.tabs)
        assertEquals(listOf(false, true, false), (0..2).map { tabs.getChildAt(it).isSelected })
    }

    @Test fun homeFeedShowsItsRailsAndOpensTitlesAndMatches() {
        // 600 000 ms watched out of 6 000 000 ms leaves 5 400 000 ms, which the continue rail
        // shows as "Quedan 90 min".
        Prefs.savePosition("m-marte", 600_000, 6_000_000, JSONObject().put("id", "m-marte").put("type", "movie").put("title", "Misión Marte"))
        val l = main().tab(Tab.HOME).list
        l.await("Río rojo"); assertNotNull(l.find("● ○ ○ ○ ○ ○ ○"))
        val top = l.rail("Top 10 películas esta semana").getChildAt(0)
        // The rank is an OutlineText, so it is read through its own text property.
        assertEquals("1", (top.findViewById<View>(R.id.rank) as OutlineText).text)
        assertEquals(listOf("Misión Marte", "Quedan 90 min"), texts(l.rail("Seguir viendo")))
        l.await("9 canales"); l.rail("Deportes en vivo")
        top.tap(); started(DetailActivity::class.java, "m-rio-rojo")
        l.rail("Estrenos").getChildAt(1).tap(); started(DetailActivity::class.java, "m-codigo-cero")
        l.rail("Próximos partidos").getChildAt(0).tap(); started(EventActivity::class.java, "f-costa")
    }

    @Test fun liveTvFiltersByCategoryAndPlaysTheTappedChannel() {
        val l = main().tab(Tab.LIVE).list
        l.await("Noticias").tap()
        // With the category chip applied, a channel from another category is not shown.
        assertNull(l.find("Golazo TV")); l.await("Mundo Hoy").tap()
        val i = started(PlayerActivity::class.java)
        assertEquals("channel", i.getStringExtra("mode"))
        // The player gets the whole channel list as JSON plus an index into it, and the index must
        // point at the tapped channel.
        assertEquals("c-mundo", JSONArray(i.getStringExtra("channels")).getJSONObject(i.getIntExtra("channelIndex", -1)).getString("id"))
        l.await("Todos (9)").tap()
        assertEquals(listOf("Mundo Hoy", "Noticias"), texts(l.rail("Vistos recientemente")))
    }

    @Test fun channelWithoutStreamsOnlyToasts() {
        val l = main().tab(Tab.LIVE).list
        l.await("Cancha Abierta").tap()
        // A channel with no streams starts nothing and is not added to the recent channels.
        assertNull(next())
        assertEquals("Este canal no tiene señal por ahora.", ShadowToast.getTextOfLatestToast())
        assertTrue(Prefs.recentChannels().isEmpty())
    }

    @Test fun sportsAgendaGroupsByStateAndFiltersByDayAndSport() {
        val l = main().tab(Tab.SPORTS).list
        // The live header's count sits in the same parent as its title.
        assertEquals("4", (l.await("En vivo").parent as View).findViewById<TextView>(R.id.count).text)
        l.await("Próximos"); l.await("Finalizados"); l.await("Canales en vivo")
        l.await("Ayer").tap(); l.await("Pumas del Valle")
        // Another day shows neither a live section nor the channel rail.
        assertNull(l.find("Canales en vivo")); assertNull(l.find("En vivo"))
        l.await("Hoy").tap(); l.await("Básquet").tap()
        // homeName gives the shown basketball matches in tree order.
        assertEquals(listOf("Titanes", "Rayos", "Cometas"), l.texts(R.id.homeName))
        Backend.server.down = true
        try { l.await("Ayer").tap(); l.await("No se pudo cargar.\nServicio no disponible.") } finally { Backend.server.down = false }
        l.await("Reintentar").tap(); l.await("Pumas del Valle")
    }

    @Test fun vodChipsChangeTheListAndScrollingLoadsTheNextPage() {
        val f = main().tab(Tab.MOVIES); val l = f.list
        l.await("Río rojo")
        fun posters() = f.adapter.sections.count { it is Section.PosterCell }
        // The first page gives 48 poster cells, and scrolling to the last item loads a page that
        // brings the count to 50.
        assertEquals(48, posters())
        // layoutNow() is needed so that the scroll binds the last row, which starts the next page.
        l.scrollToPosition(f.adapter.itemCount - 1); l.layoutNow()
        waitUntil { posters() == 50 }
        l.scrollToPosition(0); l.await("A-Z").tap(); l.await("Comedia").tap()
        val comedies = listOf("Abuela al volante", "Aquel verano", "Boda en el campo", "El faro del fin",
            "El silencio del bosque", "El vuelo del dragón", "Fuego cruzado", "La carta", "Paso a paso")
        waitUntil { l.texts(R.id.title) == comedies }
        // Settling for 500 ms and checking again shows that no late answer for the earlier list
        // replaced the comedies.
        settle(500)
        assertEquals(comedies, l.texts(R.id.title))
        // A second MainActivity opens the movies tab and is destroyed at once; any exception that
        // its late answers raise on this thread is collected, and the test requires none.
        val crashes = mutableListOf<Throwable>(); val thread = Thread.currentThread(); val handler = thread.uncaughtExceptionHandler
        thread.setUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            val left = Robolectric.buildActivity(MainActivity::class.java).setup()
            left.get().findViewById<ViewGroup>(R.id.tabs).getChildAt(Tab.MOVIES.ordinal).performClick()
            left.get().supportFragmentManager.executePendingTransactions(); left.destroy()
            settle()
        } finally { thread.uncaughtExceptionHandler = handler }
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test fun searchFindsMatchesTitlesAndSaysWhenNothingMatches() {
        val s = main().tab(Tab.SEARCH)
        val q = (s.view as ViewGroup).getChildAt(0) as EditText
        fun type(t: String) { q.setText(t); advance(400) }
        s.list.await("Escribe al menos 2 letras.")
        type("faro"); s.list.await("El faro")
        // Setting "mar" without moving the clock, then quick changes that end on "m", must leave
        // the hint for under two letters: answers for the longer queries must not replace it.
        q.setText("mar"); type("m"); type("mar"); type("m"); settle()
        assertNotNull(s.list.find("Escribe al menos 2 letras."))
        type("marte"); s.list.await("Películas"); s.list.await("Misión Marte")
        // The extra view next to the "Partidos" header holds the number of matches, which is 2
        // here.
        type("águilas"); assertEquals("2", (s.list.await("Partidos").parent as View).findViewById<TextView>(R.id.extra).text)
        type("copa del sur"); s.list.await("Halcones").tap()
        started(EventActivity::class.java, "f-ribera")
        type("zzz"); s.list.await("Sin resultados para \"zzz\".")
    }

    @Test fun sectionErrors401DropTheSession402KeepsItOthersOfferRetry() {
        Backend.signIn(); Prefs.token = "caducado"
        launch<MainActivity>(); waitUntil { Prefs.token == null }
        started(ActivationActivity::class.java)
        // markPaid with 0 leaves the account unpaid; activation then opens with a message, but the
        // token is kept.
        Backend.server.markPaid("luis@example.com", 0); Backend.signIn("luis@example.com", "clave456", paid = false)
        launch<MainActivity>(); waitUntil { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
        assertEquals("Tu acceso no está activo. Paga el acceso para seguir viendo.", started(ActivationActivity::class.java).getStringExtra("message"))
        assertNotNull(Prefs.token)
        val l = main().tab(Tab.LIVE); var retried = false
        l.list.await("Todos los canales")
        // failed() is called directly to show the error row, and its retry button must run the
        // callback given here.
        l.failed(IOException("sin red")) { retried = true }
        l.list.await("No se pudo cargar.\nsin red"); l.list.await("Reintentar").tap()
        assertTrue(retried)
    }
}
