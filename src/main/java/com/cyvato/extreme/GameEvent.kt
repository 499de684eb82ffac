package com.cyvato.extreme

/** One game of the games guide, with the names of the channels that show it. */
internal data class GameEvent(
    val time: String,
    val championship: String,
    val first: String,
    val second: String,
    val firstLogo: String,
    val secondLogo: String,
    val channels: List<String>,
)
