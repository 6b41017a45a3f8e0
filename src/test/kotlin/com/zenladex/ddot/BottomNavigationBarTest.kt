/*
 * Renders BottomNavigationBar alone inside the compose rule's host activity. The test checks that
 * the tabs show their labels and that clicking one reports that tab through the callback. A rule
 * chain first registers the host activity with the package manager, and only then runs the compose
 * rule.
 */
package com.zenladex.ddot

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BottomNavigationBarTest {
    /**
     * The rule is not annotated itself. It runs only through the chain below.
     */
    private val compose = createComposeRule()

    // The host activity of createComposeRule comes from a library manifest that isn't merged here.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val app = ApplicationProvider.getApplicationContext<Application>()
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }).around(compose)

    @Test
    fun tabsShowTheirStringResourcesAndSelect() {
        // selected is a plain variable, not state. The test checks only the callback, so no
        // recomposition is needed.
        var selected = HomeTab.Home
        compose.setContent { BottomNavigationBar(selectedTab = selected, onTabSelected = { selected = it }) }
        compose.onNodeWithText("Home").assertExists()
        compose.onNodeWithText("Profile").performClick()
        assertEquals(HomeTab.Profile, selected)
    }
}
