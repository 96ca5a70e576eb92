package de.obvatec.feuerwehr.hydranten

import androidx.compose.ui.test.assertHasClickAction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import de.obvatec.feuerwehr.hydranten.standalone.HydrantenMainActivity
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule
    val app = createAndroidComposeRule<HydrantenMainActivity>()

    @After
    fun tearDown() = resetDatabase()

    @Test
    fun opensOnTheMapDestination() {
        app.onNodeWithText("Hydranten").assertIsDisplayed()
        app.onNodeWithText("Adresse oder Hydranten-ID").assertIsDisplayed()
        app.onNodeWithContentDescription("Einstellungen").assertHasClickAction()
        app.awaitMapLoaded()
    }
}
