/*
 * Pairs a series' details with lists of episode cards keyed by integer, both optional with
 * defaults.
 */
package com.cyvato.extreme

internal data class SeriesInfo(
    val details: MediaDetails = MediaDetails(),
    val episodes: Map<Int, List<MediaCard>> = emptyMap(),
)
