package com.zenladex.ddot.glucose

import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.navigation.compose.rememberNavController
import com.zenladex.ddot.AIReportsScreen
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AIReportsScreenTest {
    private val compose = createComposeRule()

    @get:Rule
    val rules = withComposeHost(compose)

    private fun openTab(label: String) = compose.onAllNodesWithText(label)[0].performScrollTo().performClick()

    @Test
    fun eachTabComposesItsSection() {
        compose.setContent { AIReportsScreen(rememberNavController()) }
        // Timeline first: its search and category filter narrow the events.
        compose.onNodeWithText("Metformin increased").assertExists()
        compose.onNodeWithText("Medication").performClick()
        compose.onNodeWithText("HbA1c 7.8 %").assertDoesNotExist()
        compose.onNodeWithText("Search").performTextInput("dose")
        compose.onNodeWithText("Metformin increased").assertDoesNotExist()

        openTab("Summary")
        compose.onNodeWithText("• Kidney function and lipids are within their reference ranges.").assertExists()
        openTab("Case Overview")
        compose.onNodeWithText("Fasting glucose").assertExists()
        openTab("Clinical Data")
        compose.onNodeWithText("Creatinine").assertExists()
        compose.onNodeWithText("Medications").performClick()
        compose.onNodeWithText("Glimepiride 1 mg, Once daily").assertExists()
        openTab("Missing Info")
        compose.onNodeWithText("• No eye examination on record").assertExists()
        openTab("Notes")
        compose.onNodeWithText("Take metformin with meals.").assertExists()
    }
}
