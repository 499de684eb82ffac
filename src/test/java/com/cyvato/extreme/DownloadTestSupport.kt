package com.cyvato.extreme

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** A local HTTP server on a free port answering with [reply]; [log] keeps "path Range If-Range" of each request. */
class TestHttp(var reply: TestHttp.(HttpExchange) -> Unit) {
    val log = CopyOnWriteArrayList<String>()
    @Volatile private var stopped = false
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        createContext("/") { ex ->
            log += listOf(ex.requestURI.path, ex.requestHeaders.getFirst("Range"), ex.requestHeaders.getFirst("If-Range")).joinToString(" ")
            runCatching { reply(this@TestHttp, ex) }
            runCatching { ex.close() }
        }
        start()
    }
    val base = "http://127.0.0.1:${server.address.port}"

    /** Sends [body]; the connection drops after [cut] bytes or once [gate] is negative, and waits while [gate] allows no more. */
    fun answer(ex: HttpExchange, code: Int, body: ByteArray, vararg headers: Pair<String, String?>, cut: Int = body.size, gate: () -> Long = { Long.MAX_VALUE }) {
        headers.forEach { (k, v) -> if (v != null) ex.responseHeaders.set(k, v) }
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        var sent = 0
        while (sent < cut) {
            val open = gate()
            if (open < 0) return
            if (sent >= open) { if (stopped) return; Thread.sleep(5); continue }
            val n = minOf(16_384L, cut - sent.toLong(), open - sent).toInt()
            ex.responseBody.write(body, sent, n)
            ex.responseBody.flush()
            sent += n
        }
    }

    fun stop() { stopped = true; server.stop(0) }
}

/**
 * DownloadStore lives as long as the JVM (Robolectric keeps one sandbox): this leaves it as a new
 * process finds it (its saved queue kept) by stopping its download and clearing its fields.
 */
@Suppress("UNCHECKED_CAST")
fun newDownloadProcess() {
    val c = DownloadStore::class.java
    fun f(name: String) = c.getDeclaredField(name).apply { isAccessible = true }
    f("appContext").set(null, null)
    f("serviceAttached").setBoolean(null, false)
    val job = f("activeJob").get(null) as Job?
    job?.cancel()
    // The JDK's disconnect waits for a blocked read: off this thread, as the app does it.
    (f("activeConnection").get(null) as HttpURLConnection?)?.let { Thread { it.disconnect() }.start() }
    job?.let { runBlocking { withTimeout(10_000) { it.join() } } }
    f("activeJob").set(null, null)
    (f("tasks\$delegate").get(null) as MutableState<List<DownloadTask>>).value = emptyList()
}

/** Starts DownloadService from the intent the app sent, as the system would (Robolectric only records it). */
fun startRequestedService(): DownloadService? =
    shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedService?.let {
        Robolectric.buildService(DownloadService::class.java, it).create().startCommand(0, 1).get()
    }

/** Waits in real time for the download coroutine (Dispatchers.IO). */
fun waitFor(millis: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + millis
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out: ${DownloadStore.tasks}" }
        Thread.sleep(10)
    }
}
