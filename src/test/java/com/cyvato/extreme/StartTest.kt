/*
 * Checks which screen the app opens on: activation with the MEC for an unlisted device, CHECKING
 * with a saved session, and SEM INTERNET with no network. Each test asserts right after
 * launchApp's single 100 ms step, so each first screen must appear without further waiting.
 */
package com.cyvato.extreme

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The first screen. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val stub = StubRule()
    val rule = createEmptyComposeRule()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stub).around(rule).around(ClosesApps())

    @Test
    fun startsOnActivationShowingTheMec() {
        stub.devicePanel()
        rule.launchApp()
        rule.onNodeWithText("ATIVAÇÃO DO APARELHO").assertIsDisplayed()
        rule.onNodeWithText(TEST_MEC).assertIsDisplayed()
    }

    @Test
    fun savedSessionStartsOnChecking() {
        saveSession("panel", stub.srv("s1"))
        rule.launchApp()
        rule.onNodeWithText("Verificando servidores").assertIsDisplayed()
    }

    @Test
    fun noNetworkStartsOffline() {
        // Set before launch, over the online network that StubRule set, so the very first screen
        // already sees no network.
        setNetwork(false)
        rule.launchApp()
        rule.onNodeWithText("SEM INTERNET").assertIsDisplayed()
    }
}
