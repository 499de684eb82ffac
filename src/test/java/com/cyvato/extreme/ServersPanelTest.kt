/*
 * Opens the servers panel on HOME from a saved session and checks its rows, health and expiry
 * lines, picking, editing and removing a server, adding one with a user and password, closing, and
 * copying the MAC. The tall screen keeps the panel's form laid out so that its fields and buttons
 * can be found by text. panel waits until no row still shows Verificando..., so each test starts
 * after the health checks finish.
 */
package com.cyvato.extreme

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The servers panel on HOME. The panel is taller than 540dp: a tall screen keeps its form on screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h1400dp-mdpi")
class ServersPanelTest {
    private val stub = StubRule()
    private val rule = createEmptyComposeRule()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stub).around(rule).around(ClosesApps())
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use builds a fresh copy of the stub's current s3 entry, marked local under
     * its own id and name.
     */
    private val gama get() = stub.srv("s3", "local").copy(id = "local_1", name = "Meu Gama")

    private fun panel(mode: String, vararg servers: Server) {
        saveSession(mode, *servers)
        rule.launchApp()
        rule.awaitText("AO VIVO")
        rule.tap("SERVIDORES")
        rule.advanceUntil { !rule.shows("Verificando...") }
    }

    /**
     * Clears first, because performTextInput adds to the text already in the field.
     */
    private fun type(field: String, text: String) {
        rule.onNodeWithText(field).performTextClearance()
        rule.onNodeWithText(field).performTextInput(text)
        rule.mainClock.advanceTimeBy(100)
    }

    /**
     * Rows count in the order of their USAR buttons; picking one reruns the server check before
     * HOME returns.
     */
    private fun use(row: Int) {
        rule.onAllNodesWithText("USAR")[row].performClick()
        rule.awaitText("Verificando servidores")
        rule.awaitText("AO VIVO")
    }

    @Test
    fun listsEachServerWithItsHealthAndExpiry() {
        // alice expires on 01/01/2030; bob is set to Expired, with an expiry 365 days later that
        // reads 01/01/2031.
        stub.account("alice", extra("exp_date" to "1893499200"))
        stub.account("bob", "status" to "Expired", extra("exp_date" to "1925035200"))
        // Gama's link gets a wrong password, so its row must show the invalid-credentials reason
        // and no expiry.
        panel("mixed", stub.srv("s1"), gama.copy(m3u = gama.m3u.replace("gama123", "errada")))
        listOf(
            "Servidor Alfa • EM USO", "Online", "Vencimento: 01/01/2030",
            "Servidor Beta", "Indisponível", "Vencimento: 01/01/2031",
            "Meu Gama", "Acesso inválido: credenciais inválidas", "Vencimento: —",
        ).forEach { assertTrue(it, rule.shows(it)) }
    }

    @Test
    fun picksALocalServer() {
        panel("mixed", stub.srv("s1"), gama)
        use(2) // rows: s1, s2 (the panel's), Meu Gama
        assertTrue(rule.shows("Meu Gama"))
        assertEquals("local_1", savedSession()!!.lastServerId)
    }

    @Test
    fun picksAPanelServerThePanelStillLists() {
        panel("panel", stub.srv("s1"), stub.srv("s2"))
        use(1)
        assertTrue(rule.shows("Servidor Beta"))
        assertEquals("s2", savedSession()!!.lastServerId)
    }

    @Test
    fun editsALocalServer() {
        panel("mixed", gama, stub.srv("s1"))
        // onNodeWithText needs exactly one match, so the panel is expected to show EDITAR on the
        // local row alone.
        rule.tap("EDITAR")
        type("Nome", "Gama Casa")
        rule.tap("Salvar")
        assertTrue(rule.shows("Gama Casa • EM USO"))
        assertEquals("Gama Casa", savedSession()!!.servers.single { it.id == "local_1" }.name)
    }

    @Test
    fun removingTheLastServerGoesToActivation() {
        stub.devicePanel() // nothing to activate again
        panel("credentials", gama)
        // Waits until gama's catalog is cached, so the last assert shows that removal cleared it.
        rule.advanceUntil { CatalogCache.updatedAt(ctx, gama) > 0 }
        rule.tap("REMOVER")
        // The second, lower-case Remover confirms the removal.
        rule.tap("Remover")
        rule.awaitText("ATIVAÇÃO DO APARELHO")
        assertNull(savedSession())
        assertEquals(0L, CatalogCache.updatedAt(ctx, gama))
    }

    @Test
    fun addsAServerWithUserAndPassword() {
        panel("panel", stub.srv("s1"), stub.srv("s2"))
        type("Usuário", "cliente")
        // A refused login keeps the add form open with the panel's message; the corrected password
        // then adds the server and reruns the check.
        type("Senha", "errada")
        rule.tap("ADICIONAR")
        rule.awaitText("Usuário ou senha inválidos")
        assertTrue(rule.shows("ADICIONAR SERVIDOR"))
        type("Senha", "senha123")
        rule.tap("ADICIONAR")
        rule.awaitText("Verificando servidores")
        rule.awaitText("AO VIVO")
        assertTrue(rule.shows("Servidor Gama"))
    }

    @Test
    fun closesThePanel() {
        panel("panel", stub.srv("s1"), stub.srv("s2"))
        rule.tap("FECHAR")
        assertFalse(rule.shows("SERVIDORES DO ACESSO"))
        assertTrue(rule.shows("AO VIVO"))
    }

    @Test
    fun copiesTheMacFromTheFooter() {
        panel("panel", stub.srv("s1"), stub.srv("s2"))
        assertTrue(rule.shows("MAC: $TEST_MEC"))
        rule.tap("COPIAR")
        assertEquals(TEST_MEC, ctx.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        assertEquals("MAC copiado", ShadowToast.getTextOfLatestToast())
    }
}
