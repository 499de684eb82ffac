/*
 * Carries a call's outcome: success flag, message, servers and reachability.
 */
package com.cyvato.extreme

internal data class ApiResult(
    val ok: Boolean,
    val message: String,
    val servers: List<Server> = emptyList(),
    val reachable: Boolean = true,
)
