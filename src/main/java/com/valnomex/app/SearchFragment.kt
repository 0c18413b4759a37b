/*
 * Builds a search screen that places a text field above the list view from the parent section
 * fragment and fills that list from two sources. The match agenda is loaded once when the view is
 * created. Each text change cancels the pending search, and queries of two or more characters run
 * after a short pause. Matches are filtered locally by team or tournament name, while films and
 * series come from the remote search. The combined sections replace the adapter contents in one
 * assignment.
 */
package com.valnomex.app

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SearchFragment : SectionFragment() {
    /**
     * This list is filled asynchronously in onViewCreated, so a search that runs before the load
     * finishes filters an empty list and shows no match rail.
     */
    private var agenda: List<Match> = emptyList()
    /**
     * Holds the running search so the next text change can cancel it, keeping at most one search
     * live.
     */
    private var job: Job? = null
    /**
     * The cell size in dp is 160 on TV devices and 118 otherwise.
     */
    override val cellDp: Int get() = if (Device.isTv(requireContext())) 160 else 118

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val recycler = super.onCreateView(inflater, container, savedInstanceState)
        val field = EditText(requireContext()).apply {
            hint = "Buscar películas, series o equipos…"
            setTextColor(context.getColor(R.color.text_hi))
            setHintTextColor(context.getColor(R.color.text_lo))
            setBackgroundResource(R.drawable.input_bg)
            setPadding(dp(18), 0, dp(18), 0); setSingleLine(true); textSize = 17f
            addTextChangedListener(object : TextWatcher {
                // Text is trimmed first, so input of a space, a letter and a space counts as one
                // character and shows the prompt.
                override fun afterTextChanged(s: Editable?) = search(s?.toString().orEmpty().trim())
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}; override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
        }
        return LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            addView(field, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(54)).apply { setMargins(dp(22), dp(10), dp(22), dp(6)) })
            // A height of zero with weight 1 lets the list fill all the space below the 54 dp
            // field.
            addView(recycler, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        adapter.sections = listOf(Section.State("Escribe al menos 2 letras.", false, null))
        // A failed agenda load leaves the match list empty
        viewLifecycleOwner.lifecycleScope.launch { agenda = runCatching { objects(Api.agenda().optJSONArray("events")).map(Match::from) }.getOrDefault(emptyList()) }
    }

    private fun search(q: String) {
        // Cancelling before the length check means a short query also stops a pending longer
        // search from later overwriting the prompt.
        job?.cancel()
        if (q.length < 2) { adapter.sections = listOf(Section.State("Escribe al menos 2 letras.", false, null)); return }
        job = viewLifecycleOwner.lifecycleScope.launch {
            // Wait for typing to settle before searching
            delay(350)
            val sections = ArrayList<Section>()
            // The match is a case-insensitive substring test, so the query "bar" matches a team
            // named "Barcelona".
            val matches = agenda.filter { it.home.name.lowercase().contains(q.lowercase()) || it.away.name.lowercase().contains(q.lowercase()) || it.tournament.lowercase().contains(q.lowercase()) }
            if (matches.isNotEmpty()) sections.add(Section.Rail("games:$q", "Partidos", matches.size.toString(), MatchAdapter(matches)))
            // Any failure of the remote search is swallowed so the match rail still shows.
            // Cancellation is rethrown so a superseded search stops without touching the list.
            try {
                val root = Api.vodSearch(q)
                val movies = objects(root.optJSONArray("movies")).map(VodCard::from)
                val series = objects(root.optJSONArray("series")).map(VodCard::from)
                if (series.isNotEmpty()) sections.add(Section.Rail("series:$q", "Series", series.size.toString(), PosterAdapter(series.toMutableList())))
                // Movies are shown as a header followed by one poster cell each, not as a
                // horizontal rail.
                if (movies.isNotEmpty()) {
                    sections.add(Section.Header("Películas", movies.size.toString(), false))
                    movies.forEach { sections.add(Section.PosterCell(it)) }
                }
            } catch (e: Exception) { if (e is CancellationException) throw e }
            // This is also reached when the remote call failed and no match was found.
            if (sections.isEmpty()) sections.add(Section.State("Sin resultados para \"$q\".", false, null))
            adapter.sections = sections
        }
    }
}
