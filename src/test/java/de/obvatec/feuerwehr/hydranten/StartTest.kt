/*
 * Checks the first screen: the title, the search field and a clickable settings button are
 * displayed right after launch, before the map is awaited, which must then still load.
 */
package de.obvatec.feuerwehr.hydranten

import androidx.compose.ui.test.assertHasClickAction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest : AppTest() {
    @Test
    fun opensOnTheMapDestination() {
        launch()
        compose.onNodeWithText("Hydranten").assertIsDisplayed()
        compose.onNodeWithText("Adresse oder Hydranten-ID").assertIsDisplayed()
        compose.onNodeWithContentDescription("Einstellungen").assertHasClickAction()
        awaitMapLoaded()
    }
}
