/*
 * Runs each of the app's main jobs end to end under Robolectric, with the stub rule supplying
 * panel and account data and the tests editing that data mid-run to steer the app. Most tests set
 * the device listing or a saved session, launch through launchApp, then wait on visible texts
 * while stepping the app's clock; some also read the clipboard, the latest toast or the saved
 * session to check side effects.
 */
package com.cyvato.extreme

import android.content.ClipboardManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * Activation, copied codes, login, server check, offline, error screen and home refresh, each run from the
 * app's start against the stub.
 */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val stub = StubRule()
    val rule = createEmptyComposeRule()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stub).around(rule).around(ClosesApps())

    /**
     * Saves a panel session over s1 and s2 (s1 last used, by saveSession's default) and waits
     * until HOME shows.
     */
    private fun home() {
        saveSession("panel", stub.srv("s1"), stub.srv("s2"))
        rule.launchApp()
        rule.awaitText("AO VIVO")
    }

    /**
     * Returns the current clip as label to text; the non-null assertions throw if nothing was
     * copied.
     */
    private fun clip() = ApplicationProvider.getApplicationContext<android.content.Context>()
        .getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        .let { it.description.label.toString() to it.getItemAt(0).text.toString() }

    @Test
    fun j2ActivationPollsUntilThePanelListsServers() {
        stub.devicePanel()
        rule.launchApp()
        // The retry hint shows first, so s1 is listed while activation is already polling; the 6 s
        // limit bounds how soon the next poll must notice it.
        rule.awaitText("Verifique a ativação e tente novamente")
        stub.devicePanel("s1")
        rule.awaitText("Verificando servidores", maxMillis = 6_000)
        rule.awaitText("AO VIVO")
        assertTrue(rule.shows("Servidor Alfa"))
        assertEquals("panel", savedSession()!!.mode)
    }

    @Test
    fun j3CopiesTheMecAndTheMac() {
        stub.devicePanel()
        rule.launchApp()
        rule.tap("COPIAR CÓDIGO")
        // Both copies hold TEST_MEC as text, so only the clip label tells them apart.
        assertEquals("MEC" to TEST_MEC, clip())
        // Listing s6 moves the app off activation; the test then waits for the Copiar MAC action
        // on the screen that follows.
        stub.devicePanel("s6")
        rule.awaitText("Copiar MAC")
        rule.tap("Copiar MAC")
        assertEquals("MAC do aparelho" to TEST_MEC, clip())
        assertEquals("MAC copiado", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun j4LoginWithUserAndPassword() {
        stub.devicePanel()
        rule.launchApp()
        rule.tap("ACESSAR COM USUÁRIO E SENHA")
        // Leaving through INÍCIO and reopening the form checks that the login form can be entered
        // again.
        rule.tap("INÍCIO")
        rule.tap("ACESSAR COM USUÁRIO E SENHA")
        rule.onNodeWithText("Usuário").performTextInput("cliente")
        rule.onNodeWithText("Senha").performTextInput("senha123")
        rule.tap("LOGAR")
        rule.awaitText("AO VIVO")
        assertTrue(rule.shows("Servidor Gama"))
        val s = savedSession()!!
        // A credentials login must save mode credentials and mark every server it adds as local.
        assertEquals("credentials" to listOf("local"), s.mode to s.servers.map { it.origin })
    }

    @Test
    fun j5ServerCheckSyncsThePanelAndKeepsLocalServers() {
        // The saved rows are a panel row the panel no longer lists (old) and a local row; the
        // check must drop old, put the panel's s1 and s2 first, keep local_1 last, and settle on
        // s1.
        saveSession("mixed", stub.srv("s1").copy(id = "old", name = "Antigo"), stub.srv("s3", "local").copy(id = "local_1"), last = "old")
        rule.launchApp()
        rule.awaitText("AO VIVO")
        assertTrue(rule.shows("Servidor Alfa"))
        assertEquals(listOf("s1", "s2", "local_1"), savedSession()!!.servers.map { it.id })
    }

    @Test
    fun j6OfflineScreen() {
        home()
        setNetwork(false)
        rule.awaitText("SEM INTERNET")
        // Retrying while still offline runs the server check, then falls back to the offline
        // screen.
        rule.tap("TENTAR CONECTAR")
        rule.awaitText("Verificando servidores")
        rule.awaitText("SEM INTERNET")
        rule.tap("ABRIR DOWNLOADS")
        rule.awaitText("DOWNLOADS")
    }

    @Test
    fun j7ErrorScreen() {
        // A credentials session whose only server, s6, is expected to fail leads to the error
        // screen.
        saveSession("credentials", stub.srv("s6", "local"))
        val app = rule.launchApp()
        rule.awaitText("Os servidores estão indisponíveis no momento.")
        rule.tap("BAIXAR VPN PARA IB PRO READER")
        rule.awaitText("DOWNLOADS")
        // Back from DOWNLOADS must return to the error screen.
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.awaitText("TENTAR NOVAMENTE")
        // Sets status Active on the fifth account in iptv.json, the one the test expects behind
        // s6, so the retry succeeds.
        stub.editData("iptv.json") { it.getJSONArray("accounts").getJSONObject(4).put("status", "Active") }
        rule.tap("TENTAR NOVAMENTE")
        rule.awaitText("AO VIVO")
    }

    @Test
    fun j8HomeRereadsThePanelEvery10s() {
        home()
        rule.advance(2_000)
        // The next read, at most 10 s later, saves the changed list; HOME stays on its server.
        stub.devicePanel("s1", "s2", "s3")
        // Allows up to 11 s of app time, one step more than the 10 s period, for the saved list to
        // grow to three servers.
        rule.advanceUntil(11_000) { savedSession()!!.servers.size == 3 }
        assertTrue(rule.shows("AO VIVO") && rule.shows("Servidor Alfa"))
    }
}
