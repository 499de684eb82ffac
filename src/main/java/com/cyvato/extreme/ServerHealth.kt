/*
 * Decides whether a server entry is reachable and its account usable by probing its m3u URL over
 * HTTP. isWorking sends servers whose origin is "panel" to a single Boolean probe and all others
 * to check. check returns a Result, asking the player_api endpoint first when the URL carries a
 * username and password and falling back to fetching the playlist. Online outcomes of check are
 * remembered per trimmed URL in a process-wide set, so later calls skip the network. Both probe
 * paths store any formatted exp_date in a shared map, so cachedExpiration has a value only after a
 * probe has read one for that URL.
 */
package com.cyvato.extreme

import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

object ServerHealth {
    /**
     * Trimmed URLs that check has found Online. Entries are only ever added, so once a URL
     * succeeds, check answers Online for it without a request for as long as this object lives.
     */
    private val successfulUrls = ConcurrentHashMap.newKeySet<String>()
    /**
     * Keyed by trimmed m3u URL and filled by both the panel and the Xtream API checks.
     */
    private val expirationCache = ConcurrentHashMap<String, String>()

    /**
     * Offline carries the HTTP status when one was received and null when the request failed or
     * the URL was blank. InvalidAccess carries a reason text when the server rejected the account.
     */
    sealed interface Result {
        data object Online : Result
        data class Offline(val httpCode: Int? = null) : Result
        data class InvalidAccess(val reason: String? = null) : Result
    }

    /**
     * Panel servers skip successfulUrls and are probed on every call. For the rest, only Online
     * counts, so both InvalidAccess and Offline give false.
     */
    fun isWorking(server: Server): Boolean {
        return if (server.origin == "panel") {
            checkPanelServer(server)
        } else {
            check(server) is Result.Online
        }
    }

    // Formatted expiration date cached during earlier checks
    fun cachedExpiration(server: Server): String? {
        return expirationCache[server.m3u.trim()]
    }

    /**
     * Check used for panel servers: a GET with Range bytes=0-1023.
     * Without credentials any 2xx response counts as working; with credentials
     * the player_api user_info is parsed, its expiration cached and the account
     * must be authenticated and active.
     */
    private fun checkPanelServer(server: Server): Boolean {
        var connection: HttpURLConnection? = null
        return try {
            val uri = Uri.parse(server.m3u)
            val username = uri.getQueryParameter("username")
            val password = uri.getQueryParameter("password")
            val base = server.m3u.substringBefore("/get.php").trimEnd('/')
            val testUrl = if (!username.isNullOrBlank() && !password.isNullOrBlank()) {
                "$base/player_api.php?username=${Uri.encode(username)}&password=${Uri.encode(password)}"
            } else {
                server.m3u
            }

            // Opened directly rather than through openHealthConnection, so it gets 6 s timeouts
            // and none of the Accept, User-Agent or Connection headers.
            connection = (URL(testUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 6000
                readTimeout = 6000
                useCaches = false
                instanceFollowRedirects = true
                setRequestProperty("Range", "bytes=0-1023")
            }

            // Reading responseCode sends the request. A malformed URL or an IOException is caught
            // below and reported as not working.
            val code = connection.responseCode
            when {
                code !in 200..299 -> false
                // Without credentials any 2xx response is enough
                username.isNullOrBlank() -> true
                // With credentials: cache the expiration and check the account state
                else -> {
                    run {
                        val body = connection.inputStream.bufferedReader().use { it.readText() }
                        // The return false exits checkPanelServer itself; the finally block
                        // still disconnects.
                        val userInfo = runCatching { JSONObject(body) }
                            .getOrNull()
                            ?.optJSONObject("user_info")
                            ?: return false
                        // optString gives "" when exp_date is missing; formatExpiration maps that
                        // to null, which leaves the cache untouched.
                        val rawExpDate = userInfo.optString("exp_date").trim()
                        val expFormatted = formatExpiration(rawExpDate)
                        if (expFormatted != null) {
                            expirationCache[server.m3u.trim()] = expFormatted
                        }
                        // auth must be exactly 1. A missing status defaults to "Active", and the
                        // comparison ignores case.
                        userInfo.optInt("auth", 0) == 1 &&
                            userInfo.optString("status", "Active").equals("Active", true)
                    }
                }
            }
        } catch (_: Exception) {
            false
        } finally {
            connection?.disconnect()
        }
    }

    fun check(server: Server): Result {
        val m3uUrl = server.m3u.trim()
        // A blank URL gives Offline with no code and makes no request.
        if (m3uUrl.isBlank()) return Result.Offline()
        // The check and cachedExpiration both key on the trimmed URL.
        if (successfulUrls.contains(m3uUrl)) return Result.Online

        return try {
            val uri = Uri.parse(m3uUrl)
            val username = uri.getQueryParameter("username")
            val password = uri.getQueryParameter("password")
            val base = m3uUrl.substringBefore("/get.php").trimEnd('/')

            // Both credentials must be non-blank to use the API. A URL with only one of them is
            // probed as a plain playlist.
            val result = if (!username.isNullOrBlank() && !password.isNullOrBlank()) {
                checkXtream(base, username, password, m3uUrl)
            } else {
                checkPlaylist(m3uUrl)
            }

            // Only Online is cached, so Offline and InvalidAccess results are retried on the next
            // call.
            if (result is Result.Online) successfulUrls += m3uUrl
            result
        } catch (_: Exception) {
            Result.Offline()
        }
    }

    private fun checkXtream(base: String, username: String, password: String, m3uUrl: String): Result {
        val apiUrl = "$base/player_api.php?username=${Uri.encode(username)}&password=${Uri.encode(password)}"
        val apiResult = checkXtreamApi(apiUrl, m3uUrl)
        // Online and InvalidAccess are final. Any Offline from the API (non-2xx, empty or
        // unparseable body, no user_info, unclear account state) leads to a playlist request.
        if (apiResult is Result.Online) return apiResult
        if (apiResult is Result.InvalidAccess) return apiResult

        // Fall back to the playlist when the API gives no clear answer
        return checkPlaylist(m3uUrl)
    }

    private fun checkXtreamApi(apiUrl: String, m3uUrl: String): Result {
        var connection: HttpURLConnection? = null
        return try {
            connection = openHealthConnection(apiUrl)
            val code = connection.responseCode
            when (code) {
                // 401 is treated as rejected credentials, while 403 becomes Offline, which makes
                // checkXtream fall back to the playlist.
                401 -> return Result.InvalidAccess("credenciais inválidas")
                403 -> return Result.Offline(code)
            }
            if (code !in 200..299) return Result.Offline(code)

            // The body is capped at 16 * 1024 chars. A larger JSON document cut off there fails to
            // parse and yields Offline.
            val body = connection.readLimited(16 * 1024).trim()
            if (body.isBlank()) return Result.Offline(code)
            val json = runCatching { JSONObject(body) }.getOrNull() ?: return Result.Offline(code)
            val userInfo = json.optJSONObject("user_info") ?: return Result.Offline(code)

            val rawExpDate = userInfo.optString("exp_date").trim()
            val expFormatted = formatExpiration(rawExpDate)
            if (expFormatted != null) {
                // The date is cached before the account state is judged, so an expired account
                // still records its expiration.
                expirationCache[m3uUrl] = expFormatted
            }
            val expirationEpoch = rawExpDate.toLongOrNull()
            val now = System.currentTimeMillis() / 1000L
            // exp_date is read as Unix seconds and compared with now in seconds. A value of 0 or a
            // non-numeric one skips this test.
            if (expirationEpoch != null && expirationEpoch > 0L && expirationEpoch <= now) {
                return Result.InvalidAccess("acesso expirado")
            }

            // Only an explicit auth of 0 rejects here; a missing auth falls through to the status
            // checks.
            if (userInfo.has("auth") && userInfo.optInt("auth", -1) == 0) {
                return Result.InvalidAccess("credenciais inválidas")
            }

            val status = userInfo.optString("status").trim().lowercase()
            if (status in setOf("expired", "banned", "disabled", "inactive")) {
                return Result.InvalidAccess(if (status == "expired") "acesso expirado" else "acesso indisponível")
            }

            // Either auth 1 or an active/enabled status is enough. With auth missing and an empty
            // status the result is Offline, which sends checkXtream to the playlist.
            return if (userInfo.optInt("auth", -1) == 1 || status in setOf("active", "enabled")) {
                Result.Online
            } else {
                Result.Offline(code)
            }
        } catch (_: Exception) {
            Result.Offline()
        } finally {
            connection?.disconnect()
        }
    }

    private fun checkPlaylist(m3uUrl: String): Result {
        var connection: HttpURLConnection? = null
        return try {
            connection = openHealthConnection(m3uUrl).apply {
                // The Range header asks for the first 16 KiB, and identity encoding keeps the
                // bytes plain text. If the server ignores Range and sends the whole file,
                // readLimited still stops at 16 * 1024 chars.
                setRequestProperty("Range", "bytes=0-16383")
                setRequestProperty("Accept-Encoding", "identity")
            }
            val code = connection.responseCode
            when (code) {
                401 -> return Result.InvalidAccess("credenciais inválidas")
                403 -> return Result.Offline(code)
            }
            if (code !in 200..299) return Result.Offline(code)

            // A playlist counts as real if the sample has an #EXTINF tag or a stream URL
            val sample = connection.readLimited(16 * 1024)
            // A body containing only "#EXTM3U" has neither marker, so it gives Offline with its
            // 2xx code.
            val hasRealData = sample.contains("#EXTINF", ignoreCase = true) ||
                sample.lineSequence().any { line ->
                    val value = line.trim()
                    value.startsWith("http://", ignoreCase = true) ||
                        value.startsWith("https://", ignoreCase = true)
                }
            if (hasRealData) Result.Online else Result.Offline(code)
        } catch (_: Exception) {
            Result.Offline()
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Shared by the API and playlist probes. Callers may add headers before responseCode sends the
     * request, as checkPlaylist does.
     */
    private fun openHealthConnection(url: String): HttpURLConnection {
        return (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 4500
            readTimeout = 5500
            useCaches = false
            instanceFollowRedirects = true
            setRequestProperty("Accept", "application/json, application/x-mpegURL, text/plain, */*")
            setRequestProperty("User-Agent", "IBO-Web-Player/1.0")
            setRequestProperty("Connection", "close")
        }
    }

    /**
     * Counts chars decoded as UTF-8, not bytes. Each read asks only for the remaining room, so the
     * result never exceeds limit; a limit of 16384 takes at least eight reads of up to 2048 chars.
     * Reading stops early at end of stream.
     */
    private fun HttpURLConnection.readLimited(limit: Int): String {
        return inputStream.bufferedReader().use { reader ->
            val buffer = StringBuilder(minOf(limit, 8 * 1024))
            val chars = CharArray(2048)
            while (buffer.length < limit) {
                val requested = minOf(chars.size, limit - buffer.length)
                val read = reader.read(chars, 0, requested)
                if (read <= 0) break
                buffer.appendRange(chars, 0, read)
            }
            buffer.toString()
        }
    }

    private fun formatExpiration(rawValue: String?): String? {
        val value = rawValue?.trim().orEmpty()
        // A blank value, the text "null" or a non-numeric value gives null, and callers then skip
        // caching. "0" returns a fixed no-expiry label.
        if (value.isBlank() || value.equals("null", true)) return null
        if (value == "0") return "SEM VENCIMENTO"
        val timestamp = value.toLongOrNull() ?: return null
        // Seconds are multiplied by 1000 for Date, then formatted as day/month/year in the
        // device's default time zone.
        return SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR")).format(Date(timestamp * 1000L))
    }
}
