/*
 * Drives the whole app under Robolectric against the stub servers to check its flow rules: which
 * server the CHECKING screen settles on, what happens when the panel is unreachable or lists
 * nothing, how login treats a refusal and blank fields, when the offline screen appears and
 * clears, and how HOME reacts to panel edits while it runs. Each test saves a session or sets the
 * device's panel listing, launches, then waits on visible texts while stepping the app's clock by
 * hand.
 */
package com.cyvato.extreme

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules behind the jobs: the CHECKING pass, login, offline and the HOME refresh. */
@RunWith(RobolectricTestRunner::class)
class FlowRulesTest {
    /**
     * Outer rule: its stub and system properties must exist before the app launches, and it stops
     * the stub only after everything inside has finished.
     */
    private val stub = StubRule()
    val rule = createEmptyComposeRule()

    /**
     * ClosesApps sits innermost, so activities that are still polling close before the compose
     * rule waits to go idle.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stub).around(rule).around(ClosesApps())

    /**
     * Saves a panel session over the given stub ids with last as the last used server (the first
     * id by default), then launches, so the app starts on CHECKING.
     */
    private fun start(vararg ids: String, last: String = ids.first()) {
        saveSession("panel", *ids.map { stub.srv(it) }.toTypedArray(), last = last)
        rule.launchApp()
    }

    private fun home(vararg ids: String) {
        start(*ids)
        rule.awaitText("AO VIVO")
    }

    /**
     * An empty device listing opens the app on activation; from there the helper opens the
     * user-and-password form and fills only Usuário.
     */
    private fun loginScreen(user: String) {
        stub.devicePanel()
        rule.launchApp()
        rule.tap("ACESSAR COM USUÁRIO E SENHA")
        rule.onNodeWithText("Usuário").performTextInput(user)
    }

    private fun homeShows(name: String) {
        rule.awaitText("AO VIVO")
        assertTrue(rule.shows(name))
    }

    @Test
    fun checkingProbesTheLastUsedServerFirst() {
        // s2 is listed second but saved as last used, so landing on Servidor Beta shows it was
        // probed first.
        start("s1", "s2", last = "s2")
        homeShows("Servidor Beta")
    }

    @Test
    fun checkingSwitchesWithANoticeWhenTheLastUsedFails() {
        // The panel still lists both ids, so the notice comes from s6 failing its probe, not from
        // a panel removal.
        stub.devicePanel("s6", "s1")
        start("s6", "s1")
        rule.awaitText("Servidor Suspenso está indisponível. Transferindo para Servidor Alfa...")
        homeShows("Servidor Alfa")
    }

    @Test
    fun checkingGoesToErrorWhenThePanelIsUnreachable() {
        // Overrides the panel address that StubRule set in before() with a path that the test
        // expects to fail.
        System.setProperty("extreme.panel", stub.server.base() + "/fora.php")
        start("s1")
        rule.awaitText("Não foi possível validar o cadastro no painel. Tente novamente.")
        assertTrue(rule.shows("TENTAR NOVAMENTE"))
    }

    @Test
    fun checkingReturnsToActivationWhenThePanelListsNothing() {
        // An empty listing counts as not activated: the saved session must be deleted, not just
        // skipped.
        stub.devicePanel()
        start("s1")
        rule.awaitText("ATIVAÇÃO DO APARELHO")
        assertNull(savedSession())
    }

    @Test
    fun refusedLoginKeepsTheScreenWithThePanelMessage() {
        loginScreen("cliente")
        rule.onNodeWithText("Senha").performTextInput("errada")
        rule.tap("LOGAR")
        rule.awaitText("Usuário ou senha inválidos")
        assertTrue(rule.shows("ADICIONAR PERFIL"))
        assertNull(savedSession())
    }

    @Test
    fun blankLoginFieldKeepsTheButtonOff() {
        loginScreen("cliente")
        rule.onNodeWithText("LOGAR").assertIsNotEnabled()
        // Whitespace alone keeps the button off; the 100 ms steps let the screen recompose, since
        // launchApp turned off the clock's auto advance.
        rule.onNodeWithText("Senha").performTextInput("  ")
        rule.mainClock.advanceTimeBy(100)
        rule.onNodeWithText("LOGAR").assertIsNotEnabled()
        rule.onNodeWithText("Senha").performTextInput("x")
        rule.mainClock.advanceTimeBy(100)
        rule.onNodeWithText("LOGAR").assertIsEnabled()
    }

    @Test
    fun offlineShowsOnlyWhenTheNetworkStaysLost3s() {
        stub.devicePanel()
        rule.launchApp()
        // A 1 s loss followed by 6 s online must not bring up the offline screen.
        setNetwork(false)
        rule.advance(1_000)
        setNetwork(true)
        rule.advance(6_000)
        assertFalse(rule.shows("SEM INTERNET"))
        setNetwork(false)
        // At 2.9 s into a second loss the screen is still absent; awaitText then allows 1.7 s
        // more, so it must appear between 2.9 s and 4.6 s after the loss.
        rule.advance(2_900)
        assertFalse(rule.shows("SEM INTERNET"))
        rule.awaitText("SEM INTERNET", maxMillis = 1_700)
    }

    @Test
    fun offlineReturnsToCheckingOnceTheNetworkHolds1s() {
        // Losing the network before launch sends the app to SEM INTERNET even though a session is
        // saved.
        setNetwork(false)
        start("s1")
        rule.awaitText("SEM INTERNET")
        setNetwork(true)
        // The network drops again after 2 s; 3 s into this second loss the offline screen must
        // show, and the final return must lead to the server check.
        rule.advance(2_000)
        setNetwork(false)
        rule.advance(3_000)
        assertTrue(rule.shows("SEM INTERNET"))
        setNetwork(true)
        rule.awaitText("Verificando servidores")
    }

    @Test
    fun homeSwitchesWithANoticeWhenThePanelRemovesTheActiveServer() {
        // The listing drops the active s1 while HOME runs; HOME rereads the panel by itself, so
        // the test only waits.
        home("s1", "s2")
        stub.devicePanel("s2")
        rule.awaitText("Servidor Alfa foi removido do painel. Transferindo para Servidor Beta...")
        homeShows("Servidor Beta")
    }

    @Test
    fun homeReconnectsWhenThePanelChangesTheActiveLink() {
        home("s1", "s2")
        // Appending to s1's link changes it without removing the server, and the saved session
        // must then hold the new link.
        val link = stub.srv("s1").m3u + "&output=ts"
        stub.editData("panel.json") { it.getJSONObject("servers").getJSONObject("s1").put("m3u", link) }
        rule.awaitText("Servidor Alfa foi atualizado no painel. Reconectando...")
        homeShows("Servidor Alfa")
        assertEquals(link, savedSession()!!.servers.first { it.id == "s1" }.m3u)
    }

    @Test
    fun homeReturnsToActivationWhenThePanelListsNothing() {
        home("s1")
        stub.devicePanel()
        rule.awaitText("ATIVAÇÃO DO APARELHO")
        assertNull(savedSession())
    }
}
