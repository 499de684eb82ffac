/*
 * Saves a server's home catalog as JSON in app-private storage and reads it back while it is
 * fresh. Each server maps to its own file through a hash of its M3U URL. Writing encodes the
 * channels, movies and series plus three category maps. Reading checks that the file exists and is
 * new enough, then decodes it. Any failure on read, including a schema mismatch, returns null, so
 * callers treat it the same as having no cache.
 */
package com.cyvato.extreme

import android.content.Context
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * A server's parsed catalog kept on disk.
 * Each server gets its own file in internal storage, and anything a day old
 * or older is treated as absent.
 */
internal object CatalogCache {
    // A day. From this age on, the list is treated as missing.
    private const val MAX_AGE = 24 * 60 * 60 * 1000L

    // Each server's M3U URL hashes to its own file name.
    private fun file(context: Context, server: Server): File {
        // Only the first 8 digest bytes are kept, and each formats as two hex digits, so the name
        // holds 16 characters; for example, byte 0x0a becomes "0a".
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(server.m3u.toByteArray())
            .take(8).joinToString("") { "%02x".format(it) }
        return File(context.filesDir, "catalog_$digest.json")
    }

    fun read(context: Context, server: Server): HomeCatalog? {
        // Every exception here, whether from I/O, malformed JSON or decode's schema check, becomes
        // null.
        return try {
            val file = file(context, server)
            if (!file.exists()) return null
            // Age comes from the file's modification time, so an entry that is exactly 24 hours
            // old already counts as expired.
            if (System.currentTimeMillis() - file.lastModified() >= MAX_AGE) return null
            decode(JSONObject(file.readText()))
        } catch (e: Exception) {
            null
        }
    }

    fun write(context: Context, server: Server, catalog: HomeCatalog) {
        // Writing replaces the whole file and refreshes its modification time, which restarts the
        // freshness window; unlike read, failures propagate to the caller.
        file(context, server).writeText(encode(catalog).toString())
    }

    // Drops this server's cached catalog.
    fun delete(context: Context, server: Server) {
        // The Boolean from File.delete is ignored, so deleting a file that does not exist is not
        // an error.
        file(context, server).delete()
    }

    // When the on-disk list for this server was written, or 0 if there is none.
    fun updatedAt(context: Context, server: Server): Long =
        file(context, server).takeIf { it.exists() }?.lastModified() ?: 0L

    /**
     * The schema number 9 must match the check in decode, otherwise every stored file reads back
     * as null.
     */
    private fun encode(catalog: HomeCatalog): JSONObject = JSONObject()
        .put("schema", 9)
        .put("channels", array(catalog.channels))
        .put("movies", array(catalog.movies))
        .put("series", array(catalog.series))
        .put("liveCategories", JSONObject(catalog.liveCategories))
        .put("movieCategories", JSONObject(catalog.movieCategories))
        .put("seriesCategories", JSONObject(catalog.seriesCategories))

    /**
     * Each card becomes a flat object with seven fields, kept in list order.
     */
    private fun array(items: List<MediaCard>): JSONArray = JSONArray().also { out ->
        items.forEach { item ->
            out.put(
                JSONObject()
                    .put("id", item.id)
                    .put("title", item.title)
                    .put("poster", item.poster)
                    .put("backdrop", item.backdrop)
                    .put("streamUrl", item.streamUrl)
                    .put("container", item.container)
                    .put("category", item.category)
            )
        }
    }

    private fun decode(root: JSONObject): HomeCatalog {
        // A file with any other or absent schema value throws here, and read turns that into null.
        require(root.optInt("schema") == 9)
        // A missing category object decodes as an empty map rather than failing.
        val liveCategories = root.optJSONObject("liveCategories") ?: JSONObject()
        val movieCategories = root.optJSONObject("movieCategories") ?: JSONObject()
        val seriesCategories = root.optJSONObject("seriesCategories") ?: JSONObject()
        return HomeCatalog(
            channels = root.optJSONArray("channels").toCards(),
            movies = root.optJSONArray("movies").toCards(),
            series = root.optJSONArray("series").toCards(),
            liveCategories = buildMap {
                liveCategories.keys().forEach { key -> put(key, liveCategories.optString(key)) }
            },
            movieCategories = buildMap {
                movieCategories.keys().forEach { key -> put(key, movieCategories.optString(key)) }
            },
            seriesCategories = buildMap {
                seriesCategories.keys().forEach { key -> put(key, seriesCategories.optString(key)) }
            },
        )
    }

    private fun JSONArray?.toCards(): List<MediaCard> = buildList {
        // A null array, as from a missing key, yields an empty list.
        if (this@toCards == null) return@buildList
        for (index in 0 until length()) {
            // Entries that are not objects are skipped, so one bad entry does not fail the whole
            // decode.
            val item = optJSONObject(index) ?: continue
            add(
                MediaCard(
                    id = item.optString("id"),
                    title = item.optString("title"),
                    poster = item.optString("poster"),
                    backdrop = item.optString("backdrop"),
                    streamUrl = item.optString("streamUrl"),
                    container = item.optString("container"),
                    category = item.optString("category")
                )
            )
        }
    }
}
