package com.valnomex.app

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valnomex.app.Prefs.INSTANCE as Prefs

/**
 * Base for the section screens: one vertical RecyclerView of sections laid out
 * by a GridLayoutManager, so carousels and grids share one vertical list.
 */
abstract class SectionFragment : Fragment() {

    lateinit var list: RecyclerView
    val adapter = SectionAdapter()

    /** Grid tile width in dp — drives the column count together with the screen width. */
    open val cellDp = 150

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        list = RecyclerView(requireContext()).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // Content scrolls through the 32dp bottom padding instead of being clipped above it.
            clipToPadding = false
            setPadding(0, 0, 0, dp(32))
            itemAnimator = null
            isFocusable = false                                        // focus goes to the children
            descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        }
        val width = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        // At 1080 px and density 2.0 the width is 540 dp, so (540 − 24) / 150 = 3.44 gives 3
        // columns. Never fewer than 2 when cellDp is under 200.
        val cols = ((width - 24) / cellDp).toInt().coerceAtLeast(if (cellDp < 200) 2 else 1)
        val manager = GridLayoutManager(requireContext(), cols)
        manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // Full-span sections take all columns. Grid cells take one each.
            override fun getSpanSize(position: Int) = if (adapter.isFullSpan(position)) cols else 1
        }
        list.layoutManager = manager
        list.addItemDecoration(GridPadding(dp(15)))
        list.adapter = adapter
        return list
    }

    fun loading(text: String = "Cargando…") {
        adapter.sections = listOf(Section.State(text, true, null))
    }

    /** Shared client-side failure widget. 401/402 redirect to activation. */
    fun failed(e: Throwable, retry: () -> Unit) {
        // 401 drops the stored session, while 402 keeps it. Both clear the task so Back cannot
        // return here.
        if (e is ApiException && (e.status == 401 || e.status == 402)) {
            if (e.status == 401) Prefs.clearSession()
            startActivity(Intent(requireContext(), ActivationActivity::class.java)
                .putExtra("message", e.message)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            return
        }
        adapter.sections = listOf(Section.State("No se pudo cargar.\n${e.message.orEmpty()}", false, retry))
    }
}
