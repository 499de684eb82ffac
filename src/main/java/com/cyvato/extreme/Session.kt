/*
 * Holds mode, profile, server list and the optional last-used server id.
 */
package com.cyvato.extreme

internal data class Session(val mode: String, val profile: String, val servers: List<Server>, val lastServerId: String?)
