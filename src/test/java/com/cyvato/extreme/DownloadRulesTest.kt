/*
 * Tests DownloadStore's rules directly, without screens. A TestHttp server serves a fixed
 * 200,000-byte body, and each test swaps its reply to script the server mid-test. enqueue followed
 * by startRequestedService runs the download on real threads, and waitFor polls the store until
 * the expected state. The store is reset and the network marked up before each test; after it, the
 * store is reset again and the server stopped.
 */
package com.cyvato.extreme

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.cyvato.extreme.DownloadStatus.COMPLETED
import com.cyvato.extreme.DownloadStatus.DOWNLOADING
import com.cyvato.extreme.DownloadStatus.FAILED
import com.sun.net.httpserver.HttpExchange
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Full body length; HALF is where downloads are held or cut, and LM is the Last-Modified every
 * video reply sends.
 */
private const val SIZE = 200_000
private const val HALF = 100_000
private const val LM = "Mon, 01 Jan 2024 00:00:00 GMT"

/** DownloadStore's rules, against a local server scripted per test. */
@RunWith(RobolectricTestRunner::class)
class DownloadRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A position-dependent pattern, so a byte written at the wrong offset changes the file and
     * assertArrayEquals catches it.
     */
    private val body = ByteArray(SIZE) { (it * 31 + it / 997).toByte() }
    /**
     * Bytes 100,000 to 199,999: what a correct resume reply carries.
     */
    private val rest = body.copyOfRange(HALF, SIZE)
    private val video = arrayOf("Content-Type" to "video/mp4", "Last-Modified" to LM, "ETag" to "\"v1\"")
    /**
     * "bytes 100000-199999/200000", matching `rest`.
     */
    private val range = "Content-Range" to "bytes $HALF-${SIZE - 1}/$SIZE"
    private val http = TestHttp { ok(it) }
    /**
     * Gate for replies that use it: the server holds at this many bytes, and -1 drops the
     * connection.
     */
    @Volatile private var hold = Long.MAX_VALUE
    private val card = MediaCard("7", "Filme Sete", container = "mp4")
    /**
     * single() also asserts that the store holds exactly one task.
     */
    private val task get() = DownloadStore.tasks.single()
    private val file get() = File(task.filePath)

    private fun TestHttp.ok(ex: HttpExchange, cut: Int = SIZE, gate: () -> Long = { Long.MAX_VALUE }) =
        answer(ex, 200, body, *video, cut = cut, gate = gate)

    private fun download() {
        assertTrue(DownloadStore.enqueue(card, "${http.base}/movie/u/p/7.mp4", app))
        startRequestedService()
    }

    @Before fun start() { newDownloadProcess(); setNetwork(true) }
    @After fun end() { newDownloadProcess(); http.stop() }

    @Test fun enqueueRefusesBadLinksLeavesARunningDownloadAndKeepsACompletedFile() {
        // Blank and ftp links are refused, and neither adds a task.
        assertFalse(DownloadStore.enqueue(card, "  ", app))
        assertFalse(DownloadStore.enqueue(card, "ftp://127.0.0.1/7.mp4", app))
        assertTrue(DownloadStore.tasks.isEmpty())
        hold = HALF.toLong()
        http.reply = { ok(it, gate = { hold }) }
        download()
        waitFor { file.length() == HALF.toLong() }
        // Enqueuing the same card while it runs still returns true, and the running task is kept;
        // single() proves no second task was added.
        assertTrue(DownloadStore.enqueue(card, "${http.base}/movie/u/p/7.mp4", app))
        assertEquals(DOWNLOADING, task.status)
        hold = Long.MAX_VALUE
        waitFor { task.status == COMPLETED }
        // A completed download is kept as is, not fetched again.
        assertTrue(DownloadStore.enqueue(card, "${http.base}/movie/u/p/7.mp4", app))
        assertEquals(COMPLETED, task.status)
    }

    @Test fun refusedRepliesToAResumeFailKeepingThePartialFileAndA200Restarts() {
        hold = HALF.toLong()
        http.reply = { ok(it, gate = { hold }) }
        download()
        waitFor { file.length() == HALF.toLong() }
        DownloadStore.pause(task.id)
        // Ends the reply the pause left open; each scripted reply below is then the only one.
        hold = -1L
        listOf<Pair<String, TestHttp.(HttpExchange) -> Unit>>(
            "Servidor retornou uma posição incorreta. Arquivo parcial preservado." to
                { answer(it, 206, body, *video, "Content-Range" to "bytes 0-${SIZE - 1}/$SIZE") },
            // The server ignored If-Range: same ETag, but the Last-Modified the app keeps has changed.
            "O arquivo mudou no servidor. Arquivo parcial preservado." to
                { answer(it, 206, rest, *video, range, "Last-Modified" to "Tue, 02 Jan 2024 00:00:00 GMT") },
            "O servidor não enviou um arquivo de vídeo compatível." to
                { answer(it, 200, "<html></html>".toByteArray(), "Content-Type" to "text/html") },
            "Servidor recusou o download (HTTP 404)." to { answer(it, 404, ByteArray(0)) },
        ).forEach { (message, reply) ->
            http.reply = reply
            DownloadStore.resume(task.id)
            waitFor { task.status == FAILED }
            assertEquals(message, task.error)
            // After every refused reply, the partial file stays at exactly 100,000 bytes.
            assertEquals(HALF.toLong(), file.length())
        }
        // If-Range carries Last-Modified: the hidden ETag filter (startsWith("")) drops every ETag.
        assertEquals("/movie/u/p/7.mp4 bytes=$HALF- $LM", http.log[1])
        // A plain 200 restarts from byte 0, and the file ends equal to the whole body.
        http.reply = { ok(it) }
        DownloadStore.resume(task.id)
        waitFor { task.status == COMPLETED }
        assertArrayEquals(body, file.readBytes())
    }

    // Real time: the retries wait 2 s and 4 s.
    @Test fun aDroppedConnectionAndA5xxAreRetried() {
        // Counts requests. The first is cut at half, the second gets a 503, and later ones get the
        // correct partial reply.
        var n = 0
        http.reply = {
            when (n++) {
                0 -> ok(it, cut = HALF)
                1 -> answer(it, 503, ByteArray(0))
                else -> answer(it, 206, rest, *video, range)
            }
        }
        download()
        waitFor { task.status == COMPLETED }
        assertArrayEquals(body, file.readBytes())
        // Exactly three requests: one download and two retries.
        assertEquals(3, http.log.size)
    }

    @Test fun deleteCompletedRemovesOnlyACompletedDownload() {
        assertTrue(DownloadStore.enqueue(card, "${http.base}/movie/u/p/7.mp4", app))
        // Before the service runs the task is not complete, so nothing is deleted.
        assertFalse(DownloadStore.deleteCompleted(card.id))
        startRequestedService()
        waitFor { task.status == COMPLETED }
        // Taken before deletion, because `file` goes through the task, which deletion removes.
        val completed = file
        assertTrue(DownloadStore.deleteCompleted(card.id))
        assertFalse(completed.exists())
        assertTrue(DownloadStore.tasks.isEmpty())
    }
}
