/*
 * Shows a paged catalogue grid for the fragment's "type". Categories load once when the view is
 * created, and then the first page of items is fetched. Each page's cards are appended to items,
 * and render rebuilds every section from scratch. The sort and category chips change the query and
 * call reset, which restarts paging from page 1. The page, pages and loadingMore fields are shared
 * by more() so that one request runs at a time and nothing is fetched past the last page.
 */
package com.valnomex.app

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import com.valnomex.app.Prefs.INSTANCE as Prefs

/**
 * Movies / Series grid with category + sort filters and an infinite-scroll
 * "load more".
 */
class VodFragment : SectionFragment() {

    /**
     * Falls back to "movie" when the argument is absent. requireArguments throws if the fragment
     * has no arguments Bundle, which of() always supplies.
     */
    private val type get() = requireArguments().getString("type", "movie")
    private var categories: List<Pair<String, String>> = emptyList()
    private var category = ""
    private var sort = "recent"
    private val items = arrayListOf<VodCard>()
    /**
     * This is the last page loaded. Because pages starts at 1, the first more() passes the page >=
     * pages check and requests page 1.
     */
    private var page = 0
    private var pages = 1
    private var loadingMore: Job? = null

    companion object {
        fun of(type: String) = VodFragment().apply {
            arguments = Bundle().apply { putString("type", type) }
        }
    }

    override val cellDp get() = if (Device.isTv(requireContext())) 160 else 118

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        loading()
        adapter.onNearEnd = { more() }
        viewLifecycleOwner.lifecycleScope.launch {
            // A failed category fetch is swallowed so the grid still loads, just without category
            // chips. Cancellation is rethrown so the coroutine stops with the view.
            val cats = runCatching { Api.vodCategories(type) }.onFailure { if (it is CancellationException) throw it }.getOrNull()
            if (cats != null) {
                // Each category uses its name as both the value and the label, and at most 40
                // categories are kept.
                categories = cats.optJSONArray("categories").objects().take(40).map { Pair(it.optString("name"), it.optString("name")) }
            }
            reset()
        }
    }

    private fun render() {
        if (!isAdded) return
        val sections = arrayListOf<Section>()
        val sorts = listOf(Pair("recent", "Recientes"), Pair("rating", "Mejor valoradas"), Pair("year", "Por año"), Pair("az", "A-Z"))
        sections += Section.Chips(sorts, sort) { sort = it; loading(); reset() }
        if (categories.isNotEmpty()) {
            val all = listOf(Pair("", "Todas")) + categories
            sections += Section.Chips(all, category) { category = it; loading(); reset() }
        }
        // Continue watching rail above the catalog for the matching content type.
        if (category.isEmpty()) {
            val continueItems = Prefs.continueWatching().filter { it.optString("type") == type }
            if (continueItems.isNotEmpty()) {
                sections += Section.Rail("continue-$type", "Seguir viendo", null, ContinueAdapter(continueItems))
            }
        }
        items.forEach { sections += Section.PosterCell(it) }
        if (items.isEmpty()) sections += Section.State(if (type == "series") "No hay series cargadas todavía." else "No hay películas cargadas todavía.", false, null)
        adapter.sections = sections
    }

    /**
     * Cancelling first makes loadingMore inactive, so the more() call at the end can start a fresh
     * page-1 request right away.
     */
    private fun reset() { loadingMore?.cancel(); items.clear(); page = 0; pages = 1; more() }

    private fun more() {
        if (loadingMore?.isActive == true || page >= pages) return
        loadingMore = viewLifecycleOwner.lifecycleScope.launch {
            // A failure shows the error state with a retry only while the list is empty. On later
            // pages errors are ignored and the loaded items stay.
            try {
                val r = Api.vodList(type, category.ifBlank { null }, page + 1, sort)
                // If "pages" is missing, pages becomes 0 and no further pages load. For example,
                // page 0 requests 1, a reply with pages 3 sets page 1, and near-end scrolling then
                // fetches 2 and 3.
                page = r.optInt("page", page + 1); pages = r.optInt("pages", 0)
                items += r.optJSONArray("items").objects().map { VodCard.from(it) }
                render()
            } catch (e: Exception) { if (e is CancellationException) throw e; if (items.isEmpty()) failed(e) { reset() } }
        }
    }
}
