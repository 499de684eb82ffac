/*
 * Runs a movie download through the UI. The panel's M3U link for s1 points at a local proxy, link,
 * which forwards every request to the stub and meters the bytes of /series/ streams through
 * `allowed`. The test goes from HOME to BAIXAR, starts the service as the system would, and raises
 * `allowed` in steps. It checks file length, progress text, pause and resume with a Range request,
 * and recovery after the download process is reset. fresh() resets DownloadStore before and after
 * each test, and stop() shuts the proxy down.
 */
package com.cyvato.extreme

import android.Manifest
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

/** A movie downloaded from HOME through a link to the stub whose stream files the test meters out. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-mdpi")
class DownloadJobTest {
    /** Bytes each stream reply may send so far (-1: the connection drops). */
    @Volatile private var allowed = Long.MAX_VALUE
    /**
     * Range and If-Range are forwarded, so the stub can answer a resume with a partial reply.
     * Replies of 400 and above are read from the error stream. Headers the stub did not send
     * arrive as null, and answer skips them.
     */
    private val link: TestHttp = TestHttp { ex ->
        val c = URL(stub.server.base() + ex.requestURI).openConnection() as HttpURLConnection
        listOf("Range", "If-Range").forEach { h -> ex.requestHeaders.getFirst(h)?.let { c.setRequestProperty(h, it) } }
        val code = c.responseCode
        val body = (if (code >= 400) c.errorStream else c.inputStream)?.readBytes() ?: ByteArray(0)
        val headers = listOf("Content-Type", "Content-Range", "ETag", "Last-Modified").map { it to c.getHeaderField(it) }
        // Every id counts as prefixed (hidden strings): the movie's link is /series/u/p/01.mp4.
        answer(ex, code, body, *headers.toTypedArray(), gate = { if (ex.requestURI.path.startsWith("/series/")) allowed else Long.MAX_VALUE })
    }
    /**
     * link is declared above, so the proxy is already running when this block reads link.base.
     */
    private val stub: StubRule = StubRule {
        editData("panel.json") {
            it.getJSONObject("servers").getJSONObject("s1").put("m3u", "${link.base}/get.php?username=alice&password=alice123&type=m3u_plus")
        }
    }
    private val rule = createEmptyComposeRule()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stub).around(rule).around(ClosesApps())

    /**
     * Runs both before and after, so no download from another test leaks in or out.
     */
    @Before @After
    fun fresh() = newDownloadProcess()

    @After
    fun stop() = link.stop()

    /**
     * Integer percent, truncated. For a total of 1,000,000 bytes, 262,144 gives 26.
     */
    private fun pct(bytes: Long) = bytes * 100 / DownloadStore.tasks.single().total

    @Test
    fun downloadsAMovieFromHomePausesResumesAndSurvivesARestart() {
        rule.mainClock.autoAdvance = false
        var activity = startApp()
        rule.awaitText("FILMES")
        rule.onNodeWithText("FILMES").performClick()
        rule.awaitText("Filme Aventura")
        rule.onNodeWithText("Filme Aventura").performClick()
        rule.awaitText("BAIXAR")
        // Set before BAIXAR, so the first reply stops after 128 KiB and the download stays
        // mid-way.
        allowed = 131_072
        rule.onNodeWithText("BAIXAR").performClick()
        rule.awaitText("Filme Aventura adicionado aos downloads.")
        rule.advanceUntil { shadowOf(activity.get()).lastRequestedPermission != null }
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity.get()).lastRequestedPermission.requestedPermissions.single())

        val service = startRequestedService()!!
        // Delivers the foreground notification's tap intent to the running activity; the Downloads
        // screen must then appear.
        activity.newIntent(shadowOf(shadowOf(service).lastForegroundNotification.contentIntent).savedIntent)
        rule.awaitText("Séries")
        val task = DownloadStore.tasks.single()
        val file = File(task.filePath)
        rule.advanceUntil { file.length() == 131_072L }
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        allowed = 262_144
        // The store must record the bytes too, not just the file on disk, before progress is read.
        rule.advanceUntil { file.length() == 262_144L && DownloadStore.tasks.single().downloaded > 0 }
        val progress = DownloadStore.tasks.single().progress
        assertTrue(progress in 1..99)
        // 262,144 bytes is a quarter of a megabyte and shows as "0 MB".
        rule.awaitText("$progress% • 0 MB")

        // A series row offers no pause or resume (every download counts as a series): the store's calls.
        DownloadStore.pause(task.id)
        // A negative gate drops the connection, ending the transfer the pause left open.
        allowed = -1
        rule.awaitText("${pct(262_144)}% Pausado")
        // One 16,384-byte chunk, so the resumed file reaches 262,144 + 16,384 = 278,528.
        allowed = 16_384
        DownloadStore.resume(task.id)
        startRequestedService()
        rule.advanceUntil { file.length() == 278_528L }
        // Proxy log fields are path, Range and If-Range. Field 1 shows the resume asking from byte
        // 262,144.
        assertEquals("bytes=262144-", link.log.last { it.startsWith("/series/") }.split(" ")[1])

        // The process dies mid-download; the app starts again.
        allowed = -1
        activity.pause().stop().destroy()
        // The download process is reset while its saved queue stays, as after a process death.
        newDownloadProcess()
        activity = startApp()
        rule.awaitText("FILMES")
        rule.onNodeWithText("DOWNLOADS").performClick()
        val interrupted = DownloadStore.tasks.single()
        assertEquals("Interrompido. Toque para continuar.", interrupted.error)
        rule.awaitText("${interrupted.progress}% Pausado")

        allowed = 16_384
        DownloadStore.resume(task.id)
        startRequestedService()
        rule.awaitText("Aguarde este download terminar", substring = true)
        rule.mainClock.advanceTimeBy(1_000)
        // The restarted activity does not request the notification permission within that second.
        assertNull(shadowOf(activity.get()).lastRequestedPermission)
        allowed = Long.MAX_VALUE
        rule.awaitText("1 Temp. • 1 Eps.")
        // The finished file must match the stub's bytes exactly.
        assertArrayEquals(URL("${stub.server.base()}/series/alice/alice123/01.mp4").readBytes(), file.readBytes())
    }
}
