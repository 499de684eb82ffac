/*
 * Checks ServerHealth's verdicts on stub accounts whose API fields each test edits, then the
 * session rules of addServerFlow and confirmFlow. Both flows take the session, the active server
 * and the screen as Compose mutable states and write their outcome into them, with no screen
 * shown; the tests read those states and the stored session back. A shared counter gives every
 * case its own link, because ServerHealth keeps Online results.
 */
package com.cyvato.extreme

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.cyvato.extreme.ServerHealth.Result.InvalidAccess
import com.cyvato.extreme.ServerHealth.Result.Offline
import com.cyvato.extreme.ServerHealth.Result.Online
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** ServerHealth against the stub's accounts, addServerFlow's modes and confirmFlow's merge. */
@RunWith(RobolectricTestRunner::class)
class ServerRulesTest {
    @get:Rule
    val stub = StubRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    // ServerHealth remembers Online links for the process: each case gets its own link.
    private fun server(user: String, pass: String = "${user}123", origin: String = "local") =
        Server(user, user, "${stub.server.base()}/get.php?username=$user&password=$pass&type=m3u_plus&case=${cases++}", origin)
    private fun check(user: String, pass: String = "${user}123") = ServerHealth.check(server(user, pass))
    /**
     * Marks the server as the panel's, the origin for which the test below expects auth and an
     * Active status to be required.
     */
    private fun working(user: String) = ServerHealth.isWorking(server(user, origin = "panel"))


    @Test
    fun onlineCachesTheFormattedExpiry() {
        // 1893499200 seconds is noon UTC on 1 January 2030, so the date reads 01/01/2030 in any
        // zone from UTC-12 to UTC+11.
        stub.account("alice", extra("exp_date" to "1893499200"))
        val s = server("alice")
        assertEquals(Online, ServerHealth.check(s))
        assertEquals("01/01/2030", ServerHealth.cachedExpiration(s))
    }

    @Test
    fun refusedAccess() {
        // bob's API is set to auth 0 and gama's to status Banned; each kind of refusal maps to its
        // own reason text.
        stub.account("bob", extra("auth" to 0))
        stub.account("gama", extra("status" to "Banned"))
        assertEquals(InvalidAccess("credenciais inválidas"), check("alice", "errada")) // 401
        assertEquals(InvalidAccess("acesso expirado"), check("carla"))
        assertEquals(InvalidAccess("credenciais inválidas"), check("bob"))
        assertEquals(InvalidAccess("acesso indisponível"), check("gama"))
    }

    @Test
    fun anUnclearApiLeavesItToThePlaylist() {
        // auth 2 with status Pending is neither a clear pass nor a clear refusal, so the verdict
        // is left to the playlist, which still answers.
        stub.account("alice", extra("auth" to 2, "status" to "Pending"))
        assertEquals(Online, check("alice"))
        stub.account("alice", "status" to "Trial") // the playlist now answers 403
        assertEquals(Offline(403), check("alice"))
    }

    @Test
    fun panelServerCheckNeedsAuthAndActiveStatus() {
        stub.account("bob", extra("auth" to 0))
        // alice passes on her stub data, while carla is expected to be expired and bob now has
        // auth 0.
        assertTrue(working("alice"))
        assertFalse(working("carla"))
        assertFalse(working("bob"))
    }

    @Test
    fun addServerKeepsCredentialsOnlyWithoutPanelRows() = runBlocking {
        val local = server("alice")
        listOf(
            Session("credentials", "P", listOf(local), local.id) to "credentials",
            Session("credentials", "P", listOf(local, stub.srv("s1")), local.id) to "mixed",
            null to "mixed",
        ).forEach { (start, mode) ->
            val session = mutableStateOf(start)
            val active = mutableStateOf<Server?>(null)
            val screen = mutableStateOf(Screen.HOME)
            // The first argument is a no-op callback; the flow reports through session, active and
            // screen.
            addServerFlow({ _, _ -> }, ctx, TEST_MEC, "cliente", "senha123", session, active, screen)
            assertEquals(mode, session.value!!.mode)
            // The added server must come after the existing rows, which keep their order.
            assertEquals((start?.servers.orEmpty() + active.value!!).map { it.id }, session.value!!.servers.map { it.id })
            assertEquals("Servidor Gama" to "local", active.value!!.name to active.value!!.origin)
        }
    }

    /**
     * Saves start so confirmFlow finds it in the store as well as in the state, then returns the
     * three states the flow writes to.
     */
    private fun confirm(chosen: Server, start: Session) = Triple(mutableStateOf<Session?>(start), mutableStateOf<Server?>(null), mutableStateOf(Screen.HOME)).also { (session, active, screen) ->
        SessionStore.save(ctx, start)
        runBlocking { confirmFlow(chosen, ctx, mutableStateOf(""), TEST_MEC, session, active, screen, notice) }
    }
    /**
     * Declared after confirm but set at construction, before any test calls confirm; it keeps the
     * last notice that confirmFlow wrote.
     */
    private val notice = mutableStateOf<String?>("")

    @Test
    fun confirmPutsPanelRowsFirstKeepsLocalRowsAndMovesOffADroppedServer() {
        // The chosen s9 is in the session but not among the panel's ids, so confirmFlow must move
        // off it.
        val local = stub.srv("s3", "local").copy(id = "local_1")
        val dropped = stub.srv("s2").copy(id = "s9", name = "Servidor Zeta")
        val (session, active, screen) = confirm(dropped, Session("mixed", "P", listOf(local, dropped), "s9"))
        assertEquals(listOf("s1", "s2", "local_1"), session.value!!.servers.map { it.id })
        // Moving off the dropped server picks the first panel row and records it as last used.
        assertEquals("s1" to "s1", active.value!!.id to session.value!!.lastServerId)
        assertEquals("Servidor Zeta foi removido do painel. Transferindo para Servidor Alfa...", notice.value)
        assertEquals(Screen.CHECKING, screen.value)
        assertEquals(session.value, SessionStore.load(ctx))
    }

    @Test
    fun confirmWithNothingLeftGoesToActivation() {
        // An empty listing leaves confirmFlow nothing to keep.
        stub.devicePanel()
        val (session, active, screen) = confirm(stub.srv("s1"), Session("panel", "P", listOf(stub.srv("s1")), "s1"))
        assertEquals(Screen.ACTIVATION, screen.value)
        // The elvis chain is null only if the state, the active server and the store are all
        // empty.
        assertNull(session.value ?: active.value ?: SessionStore.load(ctx))
    }

    /**
     * Kept in the companion because JUnit builds a new test object for each test, so links stay
     * unique across the whole run.
     */
    private companion object { var cases = 0 }
}
