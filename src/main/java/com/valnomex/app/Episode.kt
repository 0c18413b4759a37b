/*
 * Holds one episode's data; the still image and duration may be null.
 */
package com.valnomex.app

data class Episode(val id: String, val episode: Int, val title: String, val overview: String, val still: String?, val duration: String?)
