package com.cyvato.extreme

/**
 * One catalog entry: a live channel, a movie, a series or an episode. A blank streamUrl means the
 * play link is built from the server's access (XtreamCatalog.playUrl).
 */
data class MediaCard(
    val id: String,
    val title: String,
    val poster: String = "",
    val backdrop: String = "",
    val streamUrl: String = "",
    val container: String = "",
    val category: String = "",
)
