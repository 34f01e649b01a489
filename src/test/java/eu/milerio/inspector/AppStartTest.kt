/*
 * Launches MainActivity under Robolectric and checks the first screen: the home screen and the
 * simulation banner are displayed, and the discover button is present.
 */
package eu.milerio.inspector

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsHomeAndSimulationBanner() {
        compose.onNodeWithTag("screen_home").assertIsDisplayed()
        compose.onNodeWithText("SIMULATION — no RF transmission").assertIsDisplayed()
        // assertExists only needs the node in the tree, not visible on screen.
        compose.onNodeWithText("Discover reader").assertExists()
    }
}
