/*
 * Checks probeServer's verdict on stub accounts in each link form and on replies it must refuse,
 * then checks SessionStore's round trip, origin defaults, empty server lists and broken JSON. The
 * probes need only the stub rule. The store tests write the saved_session preferences directly to
 * feed SessionStore raw JSON.
 */
package com.cyvato.extreme

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** probeServer against the stub's accounts, and SessionStore. */
@RunWith(RobolectricTestRunner::class)
class ProbeAndStoreTest {
    @get:Rule
    val stub = StubRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Wraps a bare link in a Server with a fixed id and name, since only the link matters to the
     * probe.
     */
    private fun probe(link: String) = probeServer(Server("x", "X", link))
    /**
     * Query-parameter link to a stub account whose password is the user name followed by 123.
     */
    private fun account(user: String) = "${stub.server.base()}/get.php?username=$user&password=${user}123"
    /**
     * Writes raw JSON under the key that SessionStore reads, bypassing save; commit writes
     * synchronously, so the next load sees it.
     */
    private fun store(json: String) = ctx.getSharedPreferences("saved_session", 0).edit().putString("session", json).commit()

    @Test
    fun probeAcceptsTheThreeLinkForms() {
        assertTrue(probe(account("alice")))
        assertTrue(probe("${stub.server.base()}/get.php/alice/alice123"))
        // The same account as query parameters, as path segments, and as host:user:pass.
        assertTrue(probe("${stub.server.base()}:alice:alice123"))
    }

    @Test
    fun probeRejectsASuspensionTextInA200Body() = assertFalse(probe(account("davi")))

    @Test
    fun probeRejectsAnExpiredExpDate() = assertFalse(probe(account("carla")))

    @Test
    fun probeRejectsABlockedFlag() = assertFalse(probe(account("eva")))

    @Test
    fun probeRejectsANon2xxReply() = assertFalse(probe("${stub.server.base()}/lists/nenhuma.m3u"))

    @Test
    fun sessionRoundTrip() {
        val s = Session("mixed", "Perfil", listOf(Server("a", "A", "http://a"), Server("b", "B", "http://b", "local")), "b")
        SessionStore.save(ctx, s)
        assertEquals(s, SessionStore.load(ctx))
    }

    @Test
    fun sessionOriginDefaultsByMode() {
        val servers = """"servers":[{"id":"a","name":"A","m3u":"http://a"}]"""
        store("""{"mode":"panel",$servers}""")
        // Rows without an origin take panel under mode panel and local under credentials.
        assertEquals("panel", SessionStore.load(ctx)!!.servers[0].origin)
        store("""{"mode":"credentials",$servers}""")
        assertEquals("local", SessionStore.load(ctx)!!.servers[0].origin)
    }

    @Test
    fun sessionWithoutServersReadsAsNone() {
        SessionStore.save(ctx, Session("panel", "Perfil", emptyList(), null))
        // A session saved with no servers loads as null.
        assertNull(SessionStore.load(ctx))
    }

    @Test
    fun malformedSessionReadsAsNone() {
        store("{\"mode\":")
        assertNull(SessionStore.load(ctx))
    }
}
