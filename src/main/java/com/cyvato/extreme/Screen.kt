/*
 * Seven distinct screen states, from activation and login through home, downloads, offline and
 * error.
 */
package com.cyvato.extreme

internal enum class Screen { ACTIVATION, LOGIN, CHECKING, HOME, DOWNLOADS, OFFLINE, ERROR }
