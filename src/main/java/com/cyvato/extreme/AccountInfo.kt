/*
 * Pairs an account's username with its expiration, both stored as text.
 */
package com.cyvato.extreme

internal data class AccountInfo(
    val username: String = "",
    val expiration: String = "",
)
