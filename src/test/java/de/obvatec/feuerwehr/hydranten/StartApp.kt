/*
 * Prints the running app's full, unmerged semantics tree after the map has loaded. It then prints
 * one line with the map view's size, its first layer's class and the number of hydrant circles
 * drawn.
 */
package de.obvatec.feuerwehr.hydranten

import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Starts the app in Robolectric, its host here: launches HydrantenMainActivity (with HydrantenApp),
 * waits for the bundled map and hydrants to load, and prints the screen's semantics tree.
 * Run it alone: mvn -B test -Dtest=StartApp
 */
@RunWith(AndroidJUnit4::class)
class StartApp : AppTest() {
    @Test
    fun start() {
        launch()
        awaitMapLoaded()
        println(compose.onRoot(useUnmergedTree = true).printToString(maxDepth = Int.MAX_VALUE))
        val mv = mapView()
        println("Map view ${mv.width}x${mv.height}: ${mv.layerManager.layers.get(0).javaClass.simpleName}, ${hydrantCircles().size} hydrants drawn")
    }
}
