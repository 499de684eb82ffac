package com.cyvato.extreme

/** Details of a movie or series; absent values read as blank. */
internal data class MediaDetails(
    val duration: String = "",
    val genre: String = "",
    val director: String = "",
    val cast: String = "",
    val plot: String = "",
)
