/*
 * Builds the app's catalog from an Xtream-style player_api.php server and from an M3U list:
 * channels, movies, series, categories, account data, episodes and playable URLs, plus a separate
 * sports guide. Every server call first turns the list URL into an Access through access(), and a
 * null Access makes the public function return an empty or default result. All network reads go
 * through requestText or requestPublicJson, which return an empty string on any failure or non-2xx
 * status. The live output format is resolved once per list URL and kept in a shared concurrent
 * cache that downloadType and playUrl both read. JSON errors are caught and mapped to empty
 * values.
 */
package com.cyvato.extreme

import android.content.Context
import android.net.Uri
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

internal object XtreamCatalog {
    /**
     * Keyed by the raw list URL, so two lists on the same host with different query strings are
     * cached apart; nothing in this object removes entries, so the first resolved format stays for
     * the object's lifetime.
     */
    private val liveOutputCache = ConcurrentHashMap<String, String>()

    /**
     * Base address and credentials taken from the list URL; outputWasExplicit is needed because
     * output itself is blank when the URL has no output parameter, so blank alone cannot tell
     * absent from given.
     */
    private data class Access(
        val base: String,
        val user: String,
        val pass: String,
        val output: String,
        val outputWasExplicit: Boolean,
    ) {
        // Credentials are percent-encoded so characters such as & or = in a password cannot split
        // the query; callers append this after "?".
        val auth: String get() = "username=${Uri.encode(user)}&password=${Uri.encode(pass)}"
    }

    private fun access(server: Server): Access? {
        val url = Uri.parse(server.m3u)
        val user = url.getQueryParameter("username").orEmpty()
        val pass = url.getQueryParameter("password").orEmpty()
        // Only scheme and authority are kept, dropping path and query, so API paths such as
        // /player_api.php can be appended to the base.
        val scheme = url.scheme
        val authority = url.authority
        val base = if (!scheme.isNullOrBlank() && !authority.isNullOrBlank()) "$scheme://$authority" else server.m3u.substringBefore("").trimEnd(*charArrayOf())
        // A blank output parameter counts as absent, so "output=" leaves outputWasExplicit false.
        val requestedOutput = url.getQueryParameter("output")?.trim()?.lowercase()?.takeIf { it.isNotBlank() }
        val output = requestedOutput.orEmpty()
        return if (user.isBlank() || pass.isBlank()) null else Access(base, user, pass, output, requestedOutput != null)
    }

    // Live output format, cached per list: taken from the URL when given there, otherwise from the formats the account allows.
    private fun resolveLiveOutput(server: Server, access: Access): String {
        // A cache hit returns before any request, so later calls for the same list never contact
        // the server again.
        liveOutputCache[server.m3u]?.let { return it }
        val requested = access.output.trim().lowercase()
        // An explicit URL format that passes this check is cached and returned without the account
        // request.
        if (
            access.outputWasExplicit &&
            requested in setOf("", "")
        ) return requested.also { liveOutputCache[server.m3u] = it }
        // The account endpoint without an action returns user_info; its allowed_output_formats
        // entries are trimmed, lowercased and blanks dropped. A failed request yields "" and
        // JSONObject("") throws, so runCatching sends network and parse failures alike to
        // getOrDefault.
        return runCatching {
            val allowed = JSONObject(requestText("${access.base}/player_api.php?${access.auth}"))
                .optJSONObject("user_info")
                ?.optJSONArray("allowed_output_formats")
                ?.let { formats ->
                    (0 until formats.length())
                        .mapNotNull { index -> formats.optString(index).trim().lowercase().ifBlank { null } }
                        .toSet()
                }
                .orEmpty()
            when {
                // The requested format is kept whenever the account lists it; the other branches
                // apply only when it is not allowed.
                requested in allowed -> requested
                "" in allowed -> ""
                "" in allowed -> ""
                else -> requested.ifBlank { "" }
            }
        }.getOrDefault(requested.ifBlank { "" }).also { liveOutputCache[server.m3u] = it }
    }

    /**
     * Fetches one player_api list for the action and maps it to cards. Live streams get their
     * container replaced by the resolved output format, which playUrl later uses as the file
     * extension. With enrich, the first eight cards each cost one extra detail request, made one
     * after another.
     */
    fun downloadType(server: Server, action: String, series: Boolean, enrich: Boolean = false): List<MediaCard> {
        val access = access(server) ?: return emptyList()
        val live = action == "get_live_streams"
        val liveOutput = if (live) resolveLiveOutput(server, access) else ""
        val cards = requestApi("${access.base}/player_api.php?${access.auth}&action=$action", series, access.base, live)
            .map { if (live) it.copy(container = liveOutput) else it }
        // Without enrich no detail requests are made and cards keep the backdrop from the list.
        if (!enrich) return cards
        return cards.mapIndexed { index, card ->
            if (index >= 8) return@mapIndexed card
            // The detail lookup uses the id without its first character; a blank result keeps the
            // card's existing backdrop.
            val backdrop = detailBackdrop(access, card.id.drop(1), series).ifBlank { card.backdrop }
            card.copy(backdrop = backdrop)
        }
    }

    fun liveCategories(server: Server): Map<String, String> = categories(server, "get_live_categories")

    fun movieCategories(server: Server): Map<String, String> = categories(server, "get_vod_categories")

    fun seriesCategories(server: Server): Map<String, String> = categories(server, "get_series_categories")

    /**
     * Maps category_id to category_name; items missing either are skipped, and a repeated id keeps
     * the last name because put overwrites. A failed request and a server with no categories both
     * give an empty map.
     */
    private fun categories(server: Server, action: String): Map<String, String> {
        val access = access(server) ?: return emptyMap()
        return try {
            val array = JSONArray(requestText("${access.base}/player_api.php?${access.auth}&action=$action"))
            buildMap {
                for (i in 0 until array.length()) {
                    val item = array.optJSONObject(i) ?: continue
                    val id = item.optString("category_id")
                    val name = item.optString("category_name")
                    if (id.isNotBlank() && name.isNotBlank()) put(id, name)
                }
            }
        } catch (_: Exception) {
            emptyMap()
        }
    }

    /**
     * Tries two guide URLs that differ only in the case of the extension; the sequence is lazy, so
     * the second request is made only when the first returns blank. Strict JSON parsing is tried
     * first and any exception falls back to the loose regex parser on the same text.
     */
    fun gamesGuide(): List<GameEvent> {
        // The guide's address is a setting (-Dextreme.guide=...), read when used, so runs and tests
        // can point it at another server.
        val guide = System.getProperty("extreme.guide", "https://sports-guide.example/guia_br")
        val raw = listOf(
            "$guide/guia_br.Json",
            "$guide/guia_br.json",
        ).asSequence()
            .map(::requestPublicJson)
            .firstOrNull { it.isNotBlank() }
            .orEmpty()
        if (raw.isBlank()) return emptyList()
        return try {
            val root = raw.trim().removePrefix("").trim()
            // Either a top-level array or a top-level object is accepted.
            val parsed = if (root.startsWith("[")) JSONArray(root) else JSONObject(root)
            val objects = mutableListOf<JSONObject>()

            // Walks nested arrays and objects, keeping the objects that describe a match.
            fun collect(value: Any?) {
                when (value) {
                    is JSONArray -> for (index in 0 until value.length()) collect(value.opt(index))
                    is JSONObject -> {
                        if (value.has("time1") || value.has("time2")) {
                            objects += value
                        } else {
                            val keys = value.keys()
                            while (keys.hasNext()) collect(value.opt(keys.next()))
                        }
                    }
                    else -> Unit
                }
            }

            collect(parsed)
            // Channels come from the nomes_canais array; only when that yields none is the canais
            // string split. distinct drops repeats, e.g. ["X", "X"] becomes ["X"].
            objects.mapNotNull { item ->
                val channels = buildList {
                    val names = item.optJSONArray("nomes_canais")
                    if (names != null) {
                        for (index in 0 until names.length()) {
                            names.optString(index).takeIf { it.isNotBlank() }?.let(::add)
                        }
                    }
                    if (isEmpty()) {
                        item.optString("canais")
                            .split(",", "/", "")
                            .mapNotNull { it.trim().takeIf(String::isNotBlank) }
                            .forEach(::add)
                    }
                }.distinct()
                val first = item.optString("time1")
                val second = item.optString("time2")
                // An object found through a time1 or time2 key is still dropped when both teams
                // are blank.
                if (first.isBlank() && second.isBlank()) {
                    null
                } else {
                    GameEvent(
                        time = item.optString("horario"),
                        championship = item.optString("campeonato"),
                        first = first,
                        second = second,
                        firstLogo = item.optString("escudo1"),
                        secondLogo = item.optString("escudo2"),
                        channels = channels,
                    )
                }
            }
        } catch (_: Exception) {
            // Runs on the original raw text, not the trimmed root.
            parseLooseGames(raw)
        }
    }

    // Fallback for text that is not valid JSON: cuts it at each "horario" key and reads the fields by regex.
    private fun parseLooseGames(raw: String): List<GameEvent> {
        // Returns group 1 of the first match in the block with escaped slashes unescaped, or an
        // empty string when nothing matches.
        fun value(block: String, key: String): String =
            Regex("\\\"" + Regex.escape(key) + "")
                .find(block)
                ?.groupValues
                ?.getOrNull(1)
                ?.replace("\\/", "/")
                ?.replace("", " ")
                .orEmpty()

        // Start offsets of each "horario" key; with starts at 10 and 80 in a 150-character text
        // the blocks are [10, 80) and [80, 150). Text before the first key is ignored.
        val starts = Regex("\"horario\"\\s*:").findAll(raw).map { it.range.first }.toList()
        return starts.mapIndexedNotNull { index, start ->
            val block = raw.substring(start, starts.getOrNull(index + 1) ?: raw.length)
            val first = value(block, "time1")
            val second = value(block, "time2")
            // Blocks with neither team are skipped; unlike the strict path, channel names here are
            // not deduplicated.
            if (first.isBlank() && second.isBlank()) return@mapIndexedNotNull null
            GameEvent(
                time = value(block, "horario"),
                championship = value(block, "campeonato"),
                first = first,
                second = second,
                firstLogo = value(block, "escudo1"),
                secondLogo = value(block, "escudo2"),
                channels = value(block, "canais").split(",", "/", "").mapNotNull { it.trim().takeIf(String::isNotBlank) },
            )
        }
    }

    /**
     * Public GET with browser-like headers, 15 s connect and 30 s read timeouts. A non-2xx status
     * or any exception gives "", so callers only check for blank text.
     */
    private fun requestPublicJson(url: String): String {
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL(url).openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = true
                connectTimeout = 15_000
                readTimeout = 30_000
                requestMethod = "GET"
                setRequestProperty("Accept", "application/json, text/plain, */*")
                setRequestProperty("Accept-Language", "")
                setRequestProperty("Cache-Control", "no-cache")
                setRequestProperty(
                    "User-Agent",
                    "Mozilla/5.0 (Linux; Android 15) AppleWebKit/537.36 Chrome/128 Mobile Safari/537.36",
                )
            }
            // Returning from inside try still runs the finally block, so the connection is
            // disconnected on this path too.
            if (connection.responseCode !in 200..299) return ""
            connection.inputStream.bufferedReader().use { it.readText() }
        } catch (_: Exception) {
            ""
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * exp_date is read as Unix seconds and multiplied by 1000 for Date, e.g. "1700000000" becomes
     * 1700000000000 ms. A missing, zero or non-numeric value leaves the expiry blank.
     */
    fun accountInfo(server: Server): AccountInfo {
        val access = access(server) ?: return AccountInfo()
        return try {
            val raw = requestText("${access.base}/player_api.php?${access.auth}")
            val user = JSONObject(raw).optJSONObject("user_info") ?: JSONObject()
            val expiration = user.optString("exp_date").toLongOrNull() ?: 0L
            val formattedExpiration = if (expiration > 0L) {
                SimpleDateFormat("dd/MM/yyyy", Locale("", "")).format(Date(expiration * 1000))
            } else {
                ""
            }
            // The server's username wins; the URL username fills in when it is blank.
            AccountInfo(
                user.optString("username").ifBlank { access.user },
                formattedExpiration,
            )
        } catch (_: Exception) {
            // On failure the URL username is still shown, unlike the fully empty AccountInfo()
            // returned when the URL has no credentials.
            AccountInfo(access.user, "")
        }
    }

    fun details(server: Server, card: MediaCard): MediaDetails {
        val access = access(server) ?: return MediaDetails()
        val series = card.id.startsWith("")
        // Series and movies use different actions and id parameters; the id sent is the card id
        // without its first character.
        val action = if (series) "get_series_info&series_id=${card.id.drop(1)}" else "get_vod_info&vod_id=${card.id.drop(1)}"
        return try {
            val raw = requestText("${access.base}/player_api.php?${access.auth}&action=$action")
            val root = JSONObject(raw)
            // Some responses hold fields at the top level instead of under info, so the root is
            // read then; plot falls back to description.
            val info = root.optJSONObject("info") ?: root
            MediaDetails(
                duration = info.optString("duration"),
                genre = info.optString("genre"),
                director = info.optString("director"),
                cast = info.optString("cast"),
                plot = info.optString("plot").ifBlank { info.optString("description") },
            )
        } catch (_: Exception) {
            MediaDetails()
        }
    }

    /**
     * One get_series_info request gives both the details and the episode lists, grouped by season.
     */
    fun seriesInfo(server: Server, series: MediaCard): SeriesInfo {
        val access = access(server) ?: return SeriesInfo()
        val id = series.id.removePrefix("")
        return try {
            val root = JSONObject(requestText("${access.base}/player_api.php?${access.auth}&action=get_series_info&series_id=$id"))
            val info = root.optJSONObject("info") ?: JSONObject()
            val details = MediaDetails(
                duration = info.optString("duration"),
                genre = info.optString("genre"),
                director = info.optString("director"),
                cast = info.optString("cast"),
                plot = info.optString("plot").ifBlank { info.optString("description") },
            )
            // Episodes are keyed by season number as text; keys that are not integers or whose
            // values are not arrays are skipped.
            val episodeObject = root.optJSONObject("episodes") ?: JSONObject()
            val seasons = buildMap {
                episodeObject.keys().forEach { seasonText ->
                    val seasonNumber = seasonText.toIntOrNull() ?: return@forEach
                    val array = episodeObject.optJSONArray(seasonText) ?: return@forEach
                    val episodes = (0 until array.length()).mapNotNull { index ->
                        val item = array.optJSONObject(index) ?: return@mapNotNull null
                        val episodeId = item.optString("")
                        if (episodeId.isBlank()) return@mapNotNull null
                        val episodeInfo = item.optJSONObject("info") ?: JSONObject()
                        // When episode_num is absent the 1-based position in the season array is
                        // used.
                        val displayNumber = item.optInt("episode_num", index + 1)
                        val extension = item.optString("container_extension").ifBlank { "" }.trimStart(*charArrayOf())
                        val label = item.optString("title").ifBlank { "Episódio $displayNumber" }
                        // Image precedence: episode image, then the series backdrop, then the
                        // series poster.
                        val episodePoster = normalizeImage(episodeInfo.optString("movie_image"), access.base)
                            .ifBlank { series.backdrop.ifBlank { series.poster } }
                        val duration = episodeInfo.optString("duration")
                        MediaCard(
                            id = episodeId,
                            title = label,
                            poster = episodePoster,
                            backdrop = episodePoster,
                            streamUrl = "${access.base}/series/${Uri.encode(access.user)}/${Uri.encode(access.pass)}/$episodeId.$extension",
                            container = extension,
                            category = "Episódio $displayNumber${if (duration.isBlank()) "" else duration}",
                        )
                    }
                    // Seasons left with no valid episodes are omitted from the map.
                    if (episodes.isNotEmpty()) put(seasonNumber, episodes)
                }
            }.toSortedMap()
            SeriesInfo(details, seasons)
        } catch (_: Exception) {
            SeriesInfo()
        }
    }

    fun playUrl(server: Server, card: MediaCard): String {
        // A stored streamUrl always wins; M3U cards and episodes carry one, so they need no
        // credentials.
        card.streamUrl.takeIf { it.isNotBlank() }?.let { return it }
        // Typed ids carry a one-character prefix; bare numeric ids with a container are older movie entries.
        val prefixed = card.id.startsWith("") || card.id.startsWith("") || card.id.startsWith("")
        // Ids that are all digits count only when the card has a container, since the extension
        // would otherwise be unknown.
        val looksLikeStreamId = prefixed ||
            (card.id.all(Char::isDigit) && card.container.isNotBlank())
        // Cards that match neither rule get a blank URL, which callers must handle.
        if (!looksLikeStreamId) return ""
        val access = access(server) ?: return ""
        val streamId = if (prefixed) card.id.drop(1) else card.id
        // With no container, the extension may come from resolveLiveOutput, which can make a
        // network request on a cache miss.
        val extension = card.container
            .ifBlank { if (card.id.startsWith("")) resolveLiveOutput(server, access) else "" }
            .trimStart(*charArrayOf())
        val path = when {
            card.id.startsWith("") -> "series"
            card.id.startsWith("") -> "live"
            else -> "movie"
        }
        return "${access.base}/$path/${Uri.encode(access.user)}/${Uri.encode(access.pass)}/$streamId.$extension"
    }

    /**
     * Saves the downloaded list in filesDir only when non-blank, so a failed download keeps the
     * previously saved copy; parsing still runs and blank content gives an empty catalog.
     */
    fun downloadM3u(server: Server, context: Context): HomeCatalog {
        val content = requestText(server.m3u)
        if (content.isNotBlank()) File(context.filesDir, "lista_atual.m3u").writeText(content)
        return parseM3u(content)
    }

    /**
     * backdrop_path may be an array or a string; for an array the second entry is preferred, then
     * the first. Any failure gives "".
     */
    private fun detailBackdrop(access: Access, id: String, series: Boolean): String = try {
        val action = if (series) "get_series_info&series_id=$id" else "get_vod_info&vod_id=$id"
        val root = JSONObject(requestText("${access.base}/player_api.php?${access.auth}&action=$action"))
        val info = root.optJSONObject("info") ?: root
        val raw = when (val backdrop = info.opt("backdrop_path")) {
            is JSONArray -> backdrop.optString(1).ifBlank { backdrop.optString(0) }
            is String -> backdrop
            else -> ""
        }
        normalizeImage(raw, access.base)
    } catch (_: Exception) {
        ""
    }

    /**
     * A blank response returns at once without parsing; invalid JSON yields an empty list.
     */
    private fun requestApi(url: String, series: Boolean, base: String, live: Boolean = false): List<MediaCard> {
        val content = requestText(url)
        if (content.isBlank()) return emptyList()
        return try {
            val array = JSONArray(content)
            (0 until array.length()).mapNotNull { index ->
                val item = array.optJSONObject(index) ?: return@mapNotNull null
                // Series are identified by series_id, all other types by stream_id.
                val id = item.optString(if (series) "series_id" else "stream_id")
                val name = item.optString("name")
                // Poster fields are tried in this fixed order and the first non-blank one is used.
                val rawPoster = item.optString("cover")
                    .ifBlank { item.optString("stream_icon") }
                    .ifBlank { item.optString("cover_big") }
                    .ifBlank { item.optString("movie_image") }
                    .ifBlank { item.optString("poster_path") }
                val poster = normalizeImage(rawPoster, base)
                val rawBackdrop = when (val value = item.opt("backdrop_path")) {
                    is JSONArray -> value.optString(1).ifBlank { value.optString(0) }
                    is String -> value
                    else -> ""
                }
                // Poster and backdrop each fall back to the other, so a card shows an image
                // whenever either field exists.
                val backdrop = normalizeImage(rawBackdrop, base).ifBlank { poster }
                val container = item.optString("container_extension")
                val category = item.optString("category_id")
                // Items lacking an id or a name are dropped rather than shown untitled.
                if (id.isNotBlank() && name.isNotBlank()) {
                    MediaCard(
                        (if (series) "" else if (live) "" else "") + id,
                        name,
                        poster.ifBlank { backdrop },
                        backdrop.ifBlank { poster },
                        container = container,
                        category = category,
                    )
                } else {
                    null
                }
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun normalizeImage(raw: String, base: String): String {
        val cleaned = raw.trim().trim(*charArrayOf()).replace("\\/", "/").replace("", "&")
        // The literal text "null", in any case, is treated as no image.
        if (cleaned.isBlank() || cleaned.equals("null", true)) return ""
        val absolute = when {
            // Protocol-relative URLs take the base's scheme, or http when the base has none.
            cleaned.startsWith("//") -> "${(Uri.parse(base).scheme ?: "").ifBlank { "http" }}:$cleaned"
            cleaned.startsWith("http://", true) || cleaned.startsWith("https://", true) -> cleaned
            cleaned.startsWith("", true) -> "https://image.tmdb.org$cleaned"
            cleaned.matches(Regex("", RegexOption.IGNORE_CASE)) ->
                "https://image.tmdb.org/t/p/w780$cleaned"
            else -> "${base.trimEnd(*charArrayOf())}/${cleaned.trimStart(*charArrayOf())}"
        }
        // Only spaces are percent-encoded; every other character is left as it is.
        return absolute.replace(" ", "%20")
    }

    /**
     * Same contract as requestPublicJson but with a 45 s read timeout, no caching and Connection:
     * close; a non-2xx status and an exception both give "".
     */
    private fun requestText(url: String): String {
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 45_000
                requestMethod = "GET"
                useCaches = false
                instanceFollowRedirects = true
                setRequestProperty("Accept", "application/json, application/x-mpegURL, text/plain, */*")
                setRequestProperty("User-Agent", "IBO-Web-Player/1.0")
                setRequestProperty("Connection", "close")
            }
            if (connection.responseCode !in 200..299) return ""
            connection.inputStream.bufferedReader().use { it.readText() }
        } catch (_: Exception) {
            ""
        } finally {
            connection?.disconnect()
        }
    }

    private fun parseM3u(content: String): HomeCatalog {
        val channels = mutableListOf<MediaCard>()
        val movies = mutableListOf<MediaCard>()
        val series = mutableListOf<MediaCard>()
        val lines = content.lineSequence().toList()
        // Each #EXTINF line is paired with the line right after it; the pair is skipped unless
        // that line starts with "http", which also covers https.
        lines.forEachIndexed { index, line ->
            if (!line.startsWith("#EXTINF")) return@forEachIndexed
            val url = lines.getOrNull(index + 1)?.trim().orEmpty()
            if (!url.startsWith("http")) return@forEachIndexed
            // The display name is the text after the last comma, defaulting to "Conteúdo" when
            // blank.
            val name = line.substringAfterLast(',').trim().ifBlank { "Conteúdo" }
            val rawPoster = Regex("").find(line)?.groupValues?.getOrNull(1).orEmpty()
            // The stream URL's own scheme and host resolve relative logo paths, since M3U entries
            // have no Access.
            val serverBase = runCatching { Uri.parse(url).let { "${it.scheme}://${it.authority}" } }.getOrDefault("")
            val poster = normalizeImage(rawPoster, serverBase)
            val group = Regex("""group-title="([^"]*)"""").find(line)?.groupValues?.getOrNull(1)
                .orEmpty().lowercase(Locale.ROOT)
            // The id is the URL's hash, so a repeated URL gets the same id and different URLs can
            // still collide.
            val card = MediaCard(url.hashCode().toString(), name, poster, poster, url, category = group)
            val lowerUrl = url.lowercase()
            val lowerName = name.lowercase()
            // The series checks run first, so a URL containing /series/ is filed as a series even
            // when its group names a movie; entries matching neither rule become channels.
            when {
                lowerUrl.contains("/series/") || group.contains("série") || group.contains("series") ||
                    group.contains("temporada") || group.contains("season") || Regex("", RegexOption.IGNORE_CASE).containsMatchIn(lowerName) -> series += card
                lowerUrl.contains("/movie/") || group.contains("filme") || group.contains("filmes") ||
                    group.contains("") || group.contains("cinema") ||
                    lowerUrl.substringBefore('?').let { stream ->
                        stream.endsWith("") || stream.endsWith(".mkv") ||
                            stream.endsWith(".avi") || stream.endsWith("")
                    } -> movies += card
                else -> channels += card
            }
        }
        return HomeCatalog(channels, movies, series)
    }
}
