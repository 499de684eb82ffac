/*
 * Drives the app end to end under Robolectric against the stub. Each test goes through the same
 * steps. It stores a session naming stub servers s1 and s2 and launches MainActivity. It waits for
 * HOME to draw s1's channels, then taps through tabs, search, details, the player, the games guide
 * or the account screen and checks the text shown. The qualifier fixes one screen configuration
 * for every test.
 */
package com.cyvato.extreme

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Catalog, search, details, play, games guide and account from HOME on the stub's Xtream-style server s1,
 * and the search rules.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-mdpi")
class CatalogJobsTest {
    private val stub = StubRule()
    private val rule = createEmptyComposeRule()

    /**
     * The outer rule starts first and finishes last. The stub is up before the compose rule and
     * ClosesApps run, and it outlives any app they close.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stub).around(rule).around(ClosesApps())
    /**
     * Set only by home(), so a test must call home() before it reads the player.
     */
    private lateinit var app: ActivityScenario<MainActivity>

    /**
     * Blocks until "Canal Infantil" is drawn, so callers start from a HOME grid that is already
     * loaded.
     */
    private fun home() {
        saveSession("panel", stub.srv("s1"), stub.srv("s2"))
        app = rule.launchApp()
        rule.awaitText("Canal Infantil")
    }

    /**
     * True only when every text is shown; it stops at the first missing one, so a failed assertion
     * does not say which text was absent.
     */
    private fun all(vararg texts: String) = texts.all { rule.shows(it) }

    /**
     * The field is cleared first, so each call replaces the query. An empty text leaves it clear,
     * which brings back the normal category view.
     */
    private fun search(text: String) {
        rule.onNodeWithText("Buscar").performTextClearance()
        if (text.isNotEmpty()) rule.onNodeWithText("Buscar").performTextInput(text)
        // Moves the test clock 100 ms so the filtered cards are drawn before the caller asserts.
        rule.mainClock.advanceTimeBy(100)
    }

    @Test
    fun j9CatalogByCategoryKeptInTheCache() {
        home()
        assertTrue(all("Esportes", "Notícias", "Infantil", "Canal Esporte 1", "Canal Notícias"))
        rule.tap("Notícias")
        // Picking a category narrows the grid to that category's channels.
        assertTrue(rule.shows("Canal Notícias") && !rule.shows("Canal Infantil"))
        rule.tap("FILMES")
        assertTrue(all("Aventura", "Comédia", "Filme Expedição"))
        // !! fails the test if switching tabs left nothing in the cache for s1.
        val cached = CatalogCache.read(ApplicationProvider.getApplicationContext(), stub.srv("s1"))!!
        // The counts are channels, movies and series, in that order.
        assertEquals(listOf(4, 3, 2), listOf(cached.channels.size, cached.movies.size, cached.series.size))
    }

    @Test
    fun j10SearchNarrowsTheCards() {
        home()
        rule.tap("BUSCAR")
        // An upper-case query still matches "Canal Esporte …", so the match does not depend on
        // case.
        search("ESPORTE")
        assertTrue(all("Canal Esporte 1", "Canal Esporte 2"))
        assertFalse(rule.shows("Canal Notícias") || rule.shows("Canal Infantil"))
    }

    @Test
    fun searchLooksThroughTheWholeTabAndClearingRestoresTheCategory() {
        home()
        // The Infantil category is selected first. The search below finds a Notícias channel, so
        // the search is not limited to the chosen category.
        rule.tap("Infantil")
        rule.tap("BUSCAR")
        search("notícias")
        assertTrue(rule.shows("Canal Notícias") && !rule.shows("Canal Infantil"))
        search("")
        assertTrue(rule.shows("Canal Infantil") && !rule.shows("Canal Notícias"))
        search("nada")
        assertTrue(rule.shows("Nenhum conteúdo encontrado."))
    }

    @Test
    fun j11MovieDetailsAndSeriesSeasons() {
        home()
        rule.tap("FILMES")
        // tapFirst because the title can appear in more than one node.
        rule.tapFirst("Filme Aventura")
        // Hidden strings: a movie's details are asked as get_series_info of "01", which has none.
        rule.awaitText("Sem sinopse.")
        assertTrue(all("ASSISTIR", "BAIXAR"))
        rule.tap("VOLTAR")
        rule.tap("SÉRIES")
        rule.tapFirst("Série Drama")
        rule.awaitText("A vida de uma família em uma cidade pequena.")
        // Hidden optString(""): every episode lacks an id and is skipped.
        assertTrue(all("Gênero: Drama", "Direção: Diretora Quatro", "Nenhum episódio disponível."))
    }

    @Test
    fun j12PlaysAChannelAndVoltarClosesThePlayer() {
        home()
        rule.tap("Canal Notícias")
        // The player view appears asynchronously, so the clock advances until it exists.
        rule.advanceUntil { app.player() != null }
        val player = app.player()!!
        assertEquals("Canal Notícias", player.contentDescription)
        // Hidden strings: every id counts as a prefixed series id (103 -> 03), and the live format is "".
        assertEquals("${stub.server.base()}/series/alice/alice123/03.", shadowOf(player).videoURIString)
        rule.tap("VOLTAR")
        // VOLTAR removes the player and leaves the channel grid behind it.
        assertNull(app.player())
        assertTrue(rule.shows("Canal Notícias"))
    }

    @Test
    fun j13GamesGuidePlaysAGameChannel() {
        home()
        rule.tap("JOGOS")
        // The team names are matched with their surrounding spaces exactly as the guide renders
        // them.
        rule.awaitText(" Time A x Time B ")
        assertTrue(all("JOGOS DE HOJE", "16:00 • Brasileirão", " Time E x Time F "))
        rule.tapFirst("Canal Esporte 2")
        rule.advanceUntil { app.player() != null }
        assertEquals("Canal Esporte 2", app.player()!!.contentDescription)
    }

    @Test
    fun j14AccountShowsUserAndExpiry() {
        // Seeded before home(), so the account reply already carries this expiry. The screen is
        // expected to render it as 01/01/2030.
        stub.account("alice", extra("exp_date" to "1893499200"))
        home()
        rule.tap("CONTA")
        rule.awaitText("Usuário: alice")
        assertTrue(all("MINHA CONTA", "Servidor: Servidor Alfa", "Acesso: Painel", "Vencimento: 01/01/2030"))
    }
}
