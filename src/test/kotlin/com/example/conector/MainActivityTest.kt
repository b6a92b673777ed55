package com.example.conector

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsWithFiveTabs() {
        compose.onNodeWithText("Hecho", substring = false).assertExists()
        for (t in listOf("Comida", "Entrena", "Agenda", "Ajustes", "Hoy")) {
            compose.onAllNodesWithText(t).onFirst().performClick()
            compose.waitForIdle()
        }
    }
}
