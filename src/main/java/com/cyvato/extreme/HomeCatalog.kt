package com.cyvato.extreme

/** A server's catalog: the three lists and, for each, category id -> category name. */
internal data class HomeCatalog(
    val channels: List<MediaCard> = emptyList(),
    val movies: List<MediaCard> = emptyList(),
    val series: List<MediaCard> = emptyList(),
    val liveCategories: Map<String, String> = emptyMap(),
    val movieCategories: Map<String, String> = emptyMap(),
    val seriesCategories: Map<String, String> = emptyMap(),
)
