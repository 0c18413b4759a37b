/*
 * Hosts the tab bar and one content area. onCreate adds one equally weighted TextView per Tab, in
 * enum order, records each in buttons and opens HOME. A tap reaches show, which hides every
 * visible section whose tag differs from the chosen tab's name, then shows the fragment already
 * tagged with that name or adds a new one from Tab.create. Afterwards only the chosen button is
 * selected. Fragment tags are the enum names, such as "ACCOUNT", which is how show and the tests
 * find a section.
 */
package com.valnomex.app

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

/** Pantalla principal: la barra de pestañas y la sección elegida. */
class MainActivity : AppCompatActivity() {

    /** Las secciones, una por pestaña, en el orden de la barra. */
    enum class Tab(val label: String, val icon: Int) {
        HOME("Inicio", R.drawable.ic_home),
        LIVE("TV", R.drawable.ic_live),
        SPORTS("Deportes", R.drawable.ic_sports),
        MOVIES("Películas", R.drawable.ic_movie),
        SERIES("Series", R.drawable.ic_series),
        SEARCH("Buscar", R.drawable.ic_search),
        ACCOUNT("Cuenta", R.drawable.ic_user);

        fun create(): Fragment = when (this) {
            HOME -> HomeFragment()
            LIVE -> LiveFragment()
            SPORTS -> SportsFragment()
            // Movies and series share one fragment class and differ only in the kind string passed
            // to VodFragment.of.
            MOVIES -> VodFragment.of("movie")
            SERIES -> VodFragment.of("series")
            SEARCH -> SearchFragment()
            ACCOUNT -> AccountFragment()
        }
    }

    private val buttons = HashMap<Tab, View>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val tabs = findViewById<LinearLayout>(R.id.tabs)
        // Buttons are added in enum order, so the bar's child at Tab.ordinal is that tab's button;
        // AccountTest clicks child ACCOUNT.ordinal on that basis.
        for (tab in Tab.values()) {
            val button = TextView(this).apply {
                text = tab.label
                textSize = 11f
                maxLines = 1
                gravity = Gravity.CENTER
                isFocusable = true
                isClickable = true
                setTextColor(getColorStateList(R.color.chip_text))
                setBackgroundResource(R.drawable.tab_bg)
                setCompoundDrawablesRelativeWithIntrinsicBounds(0, tab.icon, 0, 0)
                setPadding(0, dp(6), 0, dp(6))
                setOnClickListener(MultiActionClickListener(this@MainActivity, 0, tab))
            }
            // Width 0 with weight 1 splits the bar into seven equal cells.
            tabs.addView(button, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            buttons[tab] = button
        }
        // After a recreation, super.onCreate has already restored the tagged fragments, so show
        // finds HOME by tag instead of adding a second copy.
        show(Tab.HOME)
    }

    /**
     * Each section is added once and then only shown or hidden, so it keeps its state; the
     * sections re-render in onHiddenChanged.
     */
    private fun show(tab: Tab) {
        val fm = supportFragmentManager
        val tx = fm.beginTransaction()
        fm.fragments.forEach { if (it.tag != tab.name && !it.isHidden) tx.hide(it) }
        // The add branch runs only when no fragment has this tag yet, which is what keeps each
        // section created once.
        fm.findFragmentByTag(tab.name)?.let { tx.show(it) } ?: tx.add(R.id.content, tab.create(), tab.name)
        // commit is asynchronous: the section's view exists only after the transaction runs, which
        // is why the tests wait for it.
        tx.commit()
        buttons.forEach { (t, b) -> b.isSelected = t == tab }
    }

    companion object {
        @JvmStatic fun onTabClick(main: MainActivity, tab: Tab, @Suppress("UNUSED_PARAMETER") v: View) = main.show(tab)
    }
}
