/*
 * Keeps a persistent queue of offline video downloads and runs at most one at a time on an IO
 * coroutine scope. The list is published as Compose state, so the UI follows each change. Every
 * change replaces the whole list under the object's lock and is written to shared preferences as a
 * JSON array; initialize reads it back and pauses any work that was in flight. enqueue, resume and
 * retry mark tasks queued and call requestExecution, which either calls startNext when a service
 * is attached or asks DownloadService to start. download resumes from the local file length,
 * retries transient errors with a growing delay, and when it ends clears activeJob and starts the
 * next queued task.
 */
package com.cyvato.extreme

import android.content.Context
import android.os.Environment
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

object DownloadStore {
    private const val PREF = "offline_downloads"
    private const val KEY = "queue"
    /**
     * SupervisorJob keeps one failed download coroutine from cancelling the scope, and
     * Dispatchers.IO suits the blocking socket and file calls in download.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var appContext: Context? = null
    /**
     * Non-null while a download coroutine exists; startNext refuses to launch another until
     * download's final block sets it back to null, which keeps downloads strictly one at a time.
     */
    private var activeJob: Job? = null
    /**
     * Written by download on an IO thread and read by pause and detachService on the caller's
     * thread, so it is volatile; they disconnect it to unblock a read that coroutine cancellation
     * alone cannot interrupt.
     */
    @Volatile private var activeConnection: HttpURLConnection? = null
    /**
     * Set by attachService and cleared by the detach methods; startNext launches nothing while it
     * is false, so queued tasks wait.
     */
    private var serviceAttached = false

    /**
     * Always replaced by a new list rather than mutated, so any reader holds a consistent snapshot
     * and each assignment notifies Compose.
     */
    var tasks by mutableStateOf<List<DownloadTask>>(emptyList())
        private set

    @Synchronized
    fun initialize(context: Context) {
        // Later calls return at once, which lets enqueue call this on every request without
        // reloading or overwriting the in-memory list.
        if (appContext != null) return
        appContext = context.applicationContext
        tasks = load(context).map {
            // After a fresh load nothing is running yet, so downloading or queued entries become
            // paused with a tap-to-continue message, and persist writes that state back.
            if (it.status == DownloadStatus.DOWNLOADING || it.status == DownloadStatus.QUEUED) {
                it.copy(status = DownloadStatus.PAUSED, error = "Interrompido. Toque para continuar.")
            } else {
                it
            }
        }
        persist()
    }

    @Synchronized
    fun deleteCompleted(id: String): Boolean {
        // An unknown id counts as already deleted. A task that is not completed, or whose file
        // exists but cannot be deleted, stays in the list and the call returns false.
        val task = tasks.firstOrNull { it.id == id } ?: return true
        if (task.status != DownloadStatus.COMPLETED) return false
        val file = File(task.filePath)
        if (file.exists() && !runCatching { file.delete() }.getOrDefault(false)) return false
        tasks = tasks.filter { it.id != id }
        persist()
        return true
    }

    // Drops a paused or failed download together with its partial file.
    @Synchronized
    fun delete(id: String) {
        val task = tasks.firstOrNull { it.id == id } ?: return
        // A failed file deletion is ignored here; the entry is removed and saved either way.
        runCatching { File(task.filePath).delete() }
        tasks = tasks.filter { it.id != id }
        persist()
    }

    /**
     * Not synchronized; it reads whatever list reference is current, which is enough for the
     * boolean checks made by resume and detachIfIdle.
     */
    fun hasActive(): Boolean = tasks.any {
        it.status == DownloadStatus.DOWNLOADING || it.status == DownloadStatus.QUEUED
    }

    @Synchronized
    fun enqueue(card: MediaCard, url: String, context: Context): Boolean {
        // Makes sure appContext is set, because persist and requestExecution do nothing without
        // it.
        initialize(context)
        val cleanUrl = url.trim()
        if (cleanUrl.isBlank() || runCatching {
                URL(cleanUrl).protocol.lowercase(Locale.ROOT) !in setOf("http", "https")
            }.getOrDefault(true)
        ) return false
        tasks.firstOrNull { it.id == card.id }?.let { existing ->
            if (existing.status == DownloadStatus.COMPLETED && File(existing.filePath).isFile) return true
            // A running download goes on as it is: relabelled queued, pause would no longer cancel it.
            if (existing.status == DownloadStatus.DOWNLOADING) return true
            // Reuses the existing entry and requeues it. downloaded is taken from the partial file
            // on disk, so the shown progress starts at the point the next request will resume
            // from.
            update(card.id) {
                it.copy(
                    title = card.title,
                    poster = card.poster,
                    url = cleanUrl,
                    category = card.category,
                    isSeries = card.id.startsWith("") || card.id.startsWith(""),
                    downloaded = File(it.filePath).length(),
                    status = DownloadStatus.QUEUED,
                    error = "",
                    speed = 0L
                )
            }
            // The queued entry was just saved by update, so only execution still has to be
            // requested.
            requestExecution()
            return true
        }
        // Files go into a downloads folder under the app-specific external Movies directory, or
        // under internal storage when external storage is unavailable.
        val directory = File(
            context.getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: context.filesDir,
            "downloads"
        ).apply { mkdirs() }
        val safeTitle = card.title.replace(Regex(""), "_").trim(*charArrayOf())
        val extension = card.container.trimStart(*charArrayOf()).ifBlank { "" }
        // The card id is always part of the name, so two cards with the same title get separate
        // files.
        val file = File(directory, "${safeTitle.ifBlank { card.id }}_${card.id}.$extension")
        // New tasks are appended at the end, and startNext takes the first queued entry, so tasks
        // start in the order they were added.
        tasks = tasks + DownloadTask(
            id = card.id,
            title = card.title,
            poster = card.poster,
            url = cleanUrl,
            category = card.category,
            isSeries = card.id.startsWith("") || card.id.startsWith(""),
            filePath = file.absolutePath
        )
        persist()
        requestExecution()
        return true
    }

    @Synchronized
    fun pause(id: String) {
        val task = tasks.firstOrNull { it.id == id } ?: return
        if (task.status == DownloadStatus.DOWNLOADING) {
            // Cancelling stops the coroutine at its next check. The captured connection is
            // disconnected in a separate coroutine, so a blocked read fails and the caller does
            // not wait on the socket.
            activeJob?.cancel()
            val connection = activeConnection
            scope.launch { runCatching { connection?.disconnect() } }
        }
        if (task.status == DownloadStatus.DOWNLOADING || task.status == DownloadStatus.QUEUED) {
            // Completed or failed tasks are left unchanged. A queued task is only relabelled
            // paused, so startNext will skip it.
            update(id) { it.copy(status = DownloadStatus.PAUSED, error = "", speed = 0L) }
        }
    }

    @Synchronized
    fun resume(id: String) {
        update(id) {
            if (it.status == DownloadStatus.PAUSED || it.status == DownloadStatus.FAILED) {
                it.copy(status = DownloadStatus.QUEUED, error = "")
            } else {
                it
            }
        }
        // Execution is requested only if something is still queued or downloading after the
        // change. An id that is not paused or failed leaves the list unchanged.
        if (hasActive()) requestExecution()
    }

    /**
     * A retry takes the same path as a resume: a failed task goes back to queued and keeps its
     * partial file.
     */
    fun retry(id: String) = resume(id)

    @Synchronized
    fun attachService() {
        serviceAttached = true
        // Starts the first queued task as soon as the flag allows it.
        startNext()
    }

    @Synchronized
    fun detachIfIdle(): Boolean {
        // Returns false while work remains, keeping the flag set. A true result means nothing is
        // queued or downloading and the flag has been cleared.
        if (hasActive()) return false
        serviceAttached = false
        return true
    }

    @Synchronized
    fun detachService(message: String) {
        serviceAttached = false
        // The cancelled coroutine's final block still calls startNext, but the flag was cleared
        // above, so no new task is started.
        activeJob?.cancel()
        val connection = activeConnection
        scope.launch { runCatching { connection?.disconnect() } }
        tasks = tasks.map {
            if (it.status == DownloadStatus.DOWNLOADING || it.status == DownloadStatus.QUEUED) {
                // Every running or waiting task is paused with the caller's message, so the user
                // can resume it later.
                it.copy(status = DownloadStatus.PAUSED, error = message, speed = 0L)
            } else {
                it
            }
        }
        persist()
    }

    @Synchronized
    private fun requestExecution() {
        // With a service attached, the next task can start at once; otherwise starting
        // DownloadService is requested.
        if (serviceAttached) {
            startNext()
            return
        }
        val context = appContext ?: return
        try {
            DownloadService.start(context)
        } catch (_: Exception) {
            // If the service cannot be started, everything is paused with a message telling the
            // user how to continue, rather than left queued with nothing running it.
            detachService("Não foi possível iniciar o download. Abra Downloads e toque em continuar.")
        }
    }

    @Synchronized
    private fun startNext() {
        // Does nothing without an attached service or while a job is already running; the running
        // job calls this again when it finishes.
        if (!serviceAttached || activeJob != null) return
        val task = tasks.firstOrNull { it.status == DownloadStatus.QUEUED } ?: return
        // The task is marked downloading under the lock before launch, so a second call cannot
        // pick the same task.
        update(task.id) { it.copy(status = DownloadStatus.DOWNLOADING) }
        // The job is created lazily and started only after activeJob holds it, so the reference is
        // in place before download begins.
        activeJob = scope.launch(start = CoroutineStart.LAZY) {
            download(task)
        }
        activeJob?.start()
    }

    private suspend fun awaitNetwork(id: String) {
        var waitingShown = false
        // Polls every 2 s until the network is reported online. ensureActive lets a pause end the
        // wait, and the waiting message is written only once.
        while (appContext?.let(NetworkState::online) != true) {
            coroutineContext.ensureActive()
            if (!waitingShown) {
                update(id) {
                    it.copy(error = "Aguardando conexão com a internet…", speed = 0L)
                }
                waitingShown = true
            }
            delay(2_000L)
        }
    }

    private suspend fun download(snapshot: DownloadTask) {
        val file = File(snapshot.filePath)
        // Counts consecutive transient failures; 30 s of steady data resets it, and a thirteenth
        // failure marks the task failed.
        var transientFailures = 0
        try {
            while (true) {
                coroutineContext.ensureActive()
                awaitNetwork(snapshot.id)
                var connection: HttpURLConnection? = null
                try {
                    update(snapshot.id) {
                        it.copy(status = DownloadStatus.DOWNLOADING, error = "", speed = 0L)
                    }
                    // The resume point is the real file length, not the stored counter, so the
                    // request matches the bytes on disk.
                    var downloaded = file.length()
                    // Reread to get the validator saved by an earlier attempt, which If-Range and
                    // the change check below depend on.
                    val current = tasks.first { it.id == snapshot.id }
                    connection = (URL(snapshot.url).openConnection() as HttpURLConnection).apply {
                        connectTimeout = 15_000
                        readTimeout = 30_000
                        // Asks for no compression, so byte offsets and Content-Length refer to the
                        // raw bytes written to the file.
                        setRequestProperty("Accept-Encoding", "identity")
                        if (downloaded > 0L) {
                            // For example, with 1048576 bytes on disk this sends "bytes=1048576-".
                            // With If-Range, a server whose file has changed answers 200 with the
                            // whole body.
                            setRequestProperty("Range", "bytes=$downloaded-")
                            if (current.validator.isNotBlank()) {
                                setRequestProperty("If-Range", current.validator)
                            }
                        }
                    }
                    // Published so pause and detachService can disconnect this attempt.
                    activeConnection = connection
                    coroutineContext.ensureActive()
                    val code = connection.responseCode
                    if (code != 200 && code != 206) {
                        // 408, 429 and 5xx responses go through the retry path, while other codes
                        // fail at once; for example 503 is retried and 404 is not.
                        if (code == 408 || code == 429 || code >= 500) throw IOException("HTTP $code")
                        throw PermanentFailure("Servidor recusou o download (HTTP $code).")
                    }
                    val type = connection.contentType.orEmpty().lowercase(Locale.ROOT)
                    // HTML, JSON or playlist bodies are not a playable file, so retrying would not
                    // help.
                    if (type.contains("text/html") || type.contains("json") || type.contains("mpegurl")) {
                        throw PermanentFailure("O servidor não enviou um arquivo de vídeo compatível.")
                    }
                    val validator = connection.getHeaderField("ETag")
                        ?.takeUnless { it.startsWith("") }
                        ?: connection.getHeaderField("Last-Modified")
                        ?: ""
                    // -1 means the length is unknown, and the completeness check below then
                    // accepts any non-zero size.
                    var total = connection.getHeaderField("Content-Length")
                        ?.toLongOrNull()
                        ?: -1L
                    if (code == 206) {
                        // A partial response must start exactly at the local file size and refer to the same file.
                        val match = Regex("""bytes (\d+)-(\d+)/(\d+|\*)""")
                            .matchEntire(connection.getHeaderField("Content-Range").orEmpty())
                            ?: throw PermanentFailure("Resposta de retomada inválida. Arquivo parcial preservado.")
                        // For example, "bytes 1048576-2097151/2097152" must start at the local
                        // size 1048576, and total becomes 2097152. A "*" total gives -1.
                        if (match.groupValues[1].toLong() != downloaded) {
                            throw PermanentFailure("Servidor retornou uma posição incorreta. Arquivo parcial preservado.")
                        }
                        if (downloaded > 0L && current.validator.isNotBlank() &&
                            validator.isNotBlank() && current.validator != validator
                        ) {
                            throw PermanentFailure("O arquivo mudou no servidor. Arquivo parcial preservado.")
                        }
                        total = match.groupValues[3].toLongOrNull() ?: -1L
                    } else {
                        // A 200 carries the whole body, so counting restarts at zero and the file
                        // is opened without append, which truncates it.
                        downloaded = 0L
                    }
                    update(snapshot.id) {
                        it.copy(
                            downloaded = downloaded,
                            total = total,
                            error = if (code == 200 && file.length() > 0L) {
                                "Servidor não aceitou retomada; reiniciando."
                            } else {
                                ""
                            },
                            validator = validator
                        )
                    }
                    // Appends only when continuing a 206 with data already on disk; in every other
                    // case the file is overwritten from the start.
                    connection.inputStream.use { input ->
                        FileOutputStream(file, code == 206 && downloaded > 0L).use { output ->
                            val buffer = ByteArray(256 * 1024)
                            var lastUi = SystemClock.elapsedRealtime()
                            var lastSave = lastUi
                            var lastBytes = downloaded
                            var lastProgress = lastUi
                            var lastChunk = lastUi
                            var speed = 0L
                            while (true) {
                                coroutineContext.ensureActive()
                                val read = input.read(buffer)
                                if (read < 0) break
                                if (read == 0) continue
                                coroutineContext.ensureActive()
                                output.write(buffer, 0, read)
                                downloaded += read
                                val now = SystemClock.elapsedRealtime()
                                // A gap of more than 5 s restarts the stable period; 30 s of steady data resets the retry count.
                                if (now - lastChunk > 5_000L) lastProgress = now
                                lastChunk = now
                                if (now - lastProgress >= 30_000L) {
                                    transientFailures = 0
                                    lastProgress = now
                                }
                                // Progress is published at most every 500 ms and saved to
                                // preferences at most every 3 s; reads in between only advance the
                                // counters.
                                if (now - lastUi < 500L) continue
                                val elapsed = now - lastUi
                                // For example, 2000000 bytes in 500 ms gives 4000000 B/s. With a
                                // previous speed of 4000000 and a new reading of 2000000, the
                                // smoothed value is (12000000 + 2000000) / 4 = 3500000.
                                val measured = (downloaded - lastBytes) * 1_000L / elapsed
                                speed = if (speed == 0L) measured else (speed * 3L + measured) / 4L
                                val shouldSave = now - lastSave >= 3_000L
                                update(snapshot.id, save = shouldSave) {
                                    it.copy(downloaded = downloaded, total = total, speed = speed)
                                }
                                if (shouldSave) lastSave = now
                                lastUi = now
                                lastBytes = downloaded
                            }
                        }
                    }
                    coroutineContext.ensureActive()
                    // An empty result, or a size different from a known total, counts as a
                    // transient error and goes through the retry path.
                    if (downloaded == 0L || (total >= 0L && downloaded != total)) {
                        throw IOException("Transferência incompleta")
                    }
                    // On success total is set to the bytes actually written, so it is correct even
                    // when the length was unknown.
                    update(snapshot.id) {
                        it.copy(
                            downloaded = downloaded,
                            total = downloaded,
                            status = DownloadStatus.COMPLETED,
                            error = ""
                        )
                    }
                    return
                } catch (cancelled: CancellationException) {
                    // Rethrown so the generic handler below cannot swallow cancellation; the outer
                    // catch records progress instead.
                    throw cancelled
                } catch (error: Exception) {
                    // When pause disconnects the socket, the read fails with an IOException while
                    // the job is already cancelled; this check turns that into cancellation, so it
                    // is not counted as a failure.
                    coroutineContext.ensureActive()
                    val networkReady = appContext?.let(NetworkState::online) == true
                    // While offline, transient errors are not counted; the loop returns to
                    // awaitNetwork.
                    if (error !is PermanentFailure && !networkReady) continue
                    transientFailures++
                    if (error is PermanentFailure || transientFailures > 12) {
                        // downloaded is taken from the file, so the partial data is kept and a
                        // later retry resumes from it.
                        update(snapshot.id) {
                            it.copy(
                                downloaded = file.length(),
                                status = DownloadStatus.FAILED,
                                error = when (error) {
                                    is PermanentFailure -> error.message.orEmpty()
                                    else -> "Conexão interrompida. Toque em reconectar para continuar."
                                },
                                speed = 0L
                            )
                        }
                        return
                    }
                    update(snapshot.id) {
                        it.copy(
                            downloaded = file.length(),
                            error = "Conexão interrompida. Reconectando ($transientFailures",
                            speed = 0L
                        )
                    }
                    connection?.disconnect()
                    connection = null
                    // The delay grows by 2 s per failure and is capped at 15 s: 2 s, 4 s, up to 14
                    // s, then 15 s from the eighth failure on.
                    delay(minOf(2_000L * transientFailures, 15_000L))
                } finally {
                    // Runs after every attempt, whether it succeeded or failed, so the connection
                    // is closed and no stale connection remains for pause to disconnect.
                    connection?.disconnect()
                    activeConnection = null
                }
            }
        } catch (cancelled: CancellationException) {
            // Cancellation leaves the status set by pause or detachService and only records the
            // bytes on disk.
            update(snapshot.id) { it.copy(downloaded = file.length(), speed = 0L) }
        } finally {
            // Under the lock: the final save covers progress written with save=false, clearing
            // activeJob lets startNext launch the next queued task.
            synchronized(this) {
                persist()
                activeJob = null
                startNext()
            }
        }
    }

    /**
     * Subclasses IOException so it uses the same handler, which checks for it to skip retries.
     */
    private class PermanentFailure(message: String) : IOException(message)

    @Synchronized
    private fun update(
        id: String,
        save: Boolean = true,
        transform: (DownloadTask) -> DownloadTask
    ) {
        /**
         * An unknown id leaves the list unchanged. save=false skips the preferences write for
         * frequent progress updates.
         */
        tasks = tasks.map { if (it.id == id) transform(it) else it }
        if (save) persist()
    }

    @Synchronized
    private fun persist() {
        // Does nothing before initialize has set appContext.
        val context = appContext ?: return
        val array = JSONArray()
        tasks.forEach {
            array.put(
                JSONObject()
                    .put("", it.id)
                    .put("title", it.title)
                    .put("poster", it.poster)
                    .put("url", it.url)
                    .put("category", it.category)
                    .put("series", it.isSeries)
                    .put("path", it.filePath)
                    .put("downloaded", it.downloaded)
                    .put("total", it.total)
                    .put("status", it.status.name)
                    .put("error", it.error)
                    .put("validator", it.validator)
            )
        }
        // apply writes asynchronously, so callers holding the lock do not wait on disk.
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit().putString(KEY, array.toString()).apply()
    }

    /**
     * Any malformed entry makes the whole load fail, and the queue starts empty. Optional fields
     * default to total -1, and an unknown status becomes paused.
     */
    private fun load(context: Context): List<DownloadTask> = runCatching {
        val array = JSONArray(
            context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .getString(KEY, "[]") ?: "[]"
        )
        buildList {
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                add(
                    DownloadTask(
                        id = item.getString(""),
                        title = item.getString("title"),
                        poster = item.optString("poster"),
                        url = item.getString("url"),
                        category = item.optString("category"),
                        isSeries = item.optBoolean("series"),
                        filePath = item.getString("path"),
                        downloaded = item.optLong("downloaded"),
                        total = item.optLong("total", -1L),
                        status = runCatching {
                            DownloadStatus.valueOf(item.optString("status"))
                        }.getOrDefault(DownloadStatus.PAUSED),
                        error = item.optString("error"),
                        validator = item.optString("validator")
                    )
                )
            }
        }
    }.getOrDefault(emptyList())
}
