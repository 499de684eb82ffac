package com.cyvato.extreme

import android.content.Context
import coil.ImageLoader

/** The one image loader of the catalog, shared so its memory and disk caches are too. */
internal object CatalogImages {
    @Volatile private var loader: ImageLoader? = null

    fun get(context: Context): ImageLoader = loader ?: synchronized(this) {
        loader ?: ImageLoader.Builder(context.applicationContext).build().also { loader = it }
    }
}
