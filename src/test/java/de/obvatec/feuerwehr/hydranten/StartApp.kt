package de.obvatec.feuerwehr.hydranten

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import de.obvatec.feuerwehr.hydranten.standalone.HydrantenMainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Starts the app in Robolectric, its host here: launches HydrantenMainActivity (with HydrantenApp),
 * waits for the bundled map and hydrants to load, and prints the screen's semantics tree.
 * Run it alone: mvn -B test -Dtest=StartApp
 */
@RunWith(AndroidJUnit4::class)
class StartApp {
    @get:Rule
    val app = createAndroidComposeRule<HydrantenMainActivity>()

    @Test
    fun start() {
        app.awaitMapLoaded()
        println(app.onRoot(useUnmergedTree = true).printToString(maxDepth = Int.MAX_VALUE))
        println("Map view: " + app.mapView().let { "${it.width}x${it.height}, layers ${it.layerManager.layers.size()}" })
    }
}
