package com.cyvato.extreme

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    // The panel does not know this device yet.
    private val stub = StubRule { devicePanel() }
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stub).around(rule)

    @Test
    fun startsOnActivationShowingTheMec() {
        rule.mainClock.autoAdvance = false
        rule.mainClock.advanceTimeBy(100)
        rule.onNodeWithText("ATIVAÇÃO DO APARELHO").assertIsDisplayed()
        rule.onNodeWithText(TEST_MEC).assertIsDisplayed()
    }
}
