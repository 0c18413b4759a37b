/*
 * Groups one season number with its list of episodes.
 */
package com.valnomex.app

data class Season(val season: Int, val episodes: List<Episode>)
