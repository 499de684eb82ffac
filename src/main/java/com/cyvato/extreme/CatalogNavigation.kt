package com.cyvato.extreme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Holds the catalog screen's "where am I" state as Compose state.
 */
class CatalogNavigation {
    // The open category, or null.
    var selectedCategory by mutableStateOf<String?>(null)

    // Whether search is open, and its current text.
    var searching by mutableStateOf(false)
    var query by mutableStateOf("")

    /**
     * Both start null. Nothing in this class sets or clears them.
     */
    var originCategory by mutableStateOf<String?>(null)
    var returnToMore by mutableStateOf<String?>(null)
}
