/*
 * Holds a server's id, name and m3u value, with origin set to "panel" when omitted.
 */
package com.cyvato.extreme

data class Server(val id: String, val name: String, val m3u: String, val origin: String = "panel")
