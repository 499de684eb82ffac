/*
 * Tests the Downloads screen and the offline player. Files are first downloaded from the stub with
 * the real service. Then the network is marked down and the app launched, so it offers ABRIR
 * DOWNLOADS instead of the catalog. One test covers listing, a missing file's message, deletion
 * with confirmation and going back; the other checks that the offline player opens the downloaded
 * file and that back closes it. DownloadStore is reset before and after each test.
 */
package com.cyvato.extreme

import android.app.Application
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The Downloads screen and the offline player, with files downloaded from the stub, opened from OFFLINE. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-mdpi")
class DownloadsScreenTest {
    private val stub = StubRule()
    private val rule = createEmptyComposeRule()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stub).around(rule).around(ClosesApps())

    @Before @After
    fun fresh() = newDownloadProcess()

    /**
     * Ids 201, 202, … match the stub's movie links, so each title is fetched from a real stream.
     * One service start is followed by a wait until every task has completed.
     */
    private fun openDownloadsOffline(vararg titles: String): ActivityController<MainActivity> {
        val app = ApplicationProvider.getApplicationContext<Application>()
        titles.forEachIndexed { i, title ->
            DownloadStore.enqueue(MediaCard("20${i + 1}", title, container = "mp4"), "${stub.server.base()}/movie/alice/alice123/20${i + 1}.mp4", app)
        }
        startRequestedService()
        waitFor { DownloadStore.tasks.all { it.status == DownloadStatus.COMPLETED } }
        // The network goes down only after the downloads finish and before launch, so the app
        // starts offline.
        setNetwork(false)
        rule.mainClock.autoAdvance = false
        val activity = startApp()
        rule.awaitText("ABRIR DOWNLOADS")
        rule.onNodeWithText("ABRIR DOWNLOADS").performClick()
        rule.awaitText("Séries")
        return activity
    }

    /**
     * Clicking a row opens its dialog, recognised by the "Episódio baixado" text.
     */
    private fun open(title: String) {
        rule.onNodeWithText(title).performClick()
        rule.awaitText("Episódio baixado", substring = true)
    }

    @Test
    fun listsDeletesWithConfirmationReportsAMissingFileAndReturns() {
        val activity = openDownloadsOffline("Filme Aventura", "Filme Comédia")
        assertTrue(rule.shows("Modo offline", substring = true))
        // Every download counts as a series (hidden strings): no movie list.
        assertFalse(rule.shows("Filmes e outros conteúdos"))
        // Only the file on disk is removed; the store still lists the task, so Assistir reports
        // the file as missing.
        File(DownloadStore.tasks[1].filePath).delete()
        open("Filme Comédia")
        rule.onNodeWithText("Assistir").performClick()
        rule.awaitText("Arquivo não encontrado no aparelho.")
        rule.onNodeWithText("OK").performClick()
        // The path is read before deletion removes the task from the store.
        val file = File(DownloadStore.tasks[0].filePath)
        open("Filme Aventura")
        // A completed series row offers "Excluir" while its dialog is open.
        rule.onNodeWithText("Excluir").performClick()
        rule.awaitText("Excluir download")
        // Two nodes read "Excluir". The one inside the dialog is the confirmation button, not the
        // row's.
        rule.onNode(hasText("Excluir") and hasAnyAncestor(isDialog())).performClick()
        rule.onNodeWithText("OK").performClick()
        rule.advanceUntil { !rule.shows("Filme Aventura") }
        assertFalse(file.exists())
        // Only the other download remains.
        assertEquals(listOf("Filme Comédia"), DownloadStore.tasks.map { it.title })
        // Back leaves the Downloads screen for the offline start screen.
        activity.get().onBackPressedDispatcher.onBackPressed()
        rule.awaitText("ABRIR DOWNLOADS")
    }

    @Test
    fun offlinePlayerPlaysTheFileAndBackClosesIt() {
        val activity = openDownloadsOffline("Filme Aventura")
        open("Filme Aventura")
        rule.onNodeWithText("Assistir").performClick()
        rule.awaitText("VOLTAR")
        // Depth-first search of the view tree for the first VideoView.
        fun View.video(): VideoView? = this as? VideoView
            ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).video() } }
        val uri = shadowOf(activity.get().window.decorView.video()).videoURIString
        // The player must be playing the downloaded file's path.
        assertEquals(DownloadStore.tasks.single().filePath, Uri.parse(uri).path)
        // Back closes only the player and returns to the Downloads list.
        activity.get().onBackPressedDispatcher.onBackPressed()
        rule.awaitText("Séries")
        assertFalse(rule.shows("VOLTAR"))
    }
}
