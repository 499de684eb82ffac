package com.cyvato.extreme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.withTimeoutOrNull

/**
 * A focus requester that tracks whether its target is placed and focused,
 * and can wait, re-requesting each frame, until focus lands.
 */
internal class CatalogFocusTarget {
    val requester = FocusRequester()
    var placed by mutableStateOf(false)
    var focused by mutableStateOf(false)

    fun requestFocus(): Boolean {
        if (!placed) return false
        // If the request throws, for example when the requester is not attached, it counts as
        // false.
        return runCatching { requester.requestFocus() }.isSuccess
    }

    suspend fun awaitFocus(): Boolean {
        // Returns false after 1.5 s without focus.
        return withTimeoutOrNull(1_500L) {
            while (!focused) {
                // Requests again each frame, because the target may only be placed on a later
                // frame.
                if (placed) requestFocus()
                // Waits for the next frame so the loop does not spin and state can change.
                withFrameNanos {}
            }
            true
        } ?: false
    }
}
