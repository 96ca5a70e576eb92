/*
 * Drives the launched app through its map screen. The tests cover the bundled map and hydrants at
 * start, a missing map file, search, nearest-hydrant ranking from GPS fixes, selection from the
 * list or by a map tap, and the locate and zoom buttons. Every test starts with launch, and most
 * wait in awaitMapLoaded for the six bundled hydrant circles before acting. Location tests call
 * grantLocation before sendFix. The LatLong fields are bundled hydrant positions, compared exactly
 * with the drawn circles.
 */
package de.obvatec.feuerwehr.hydranten

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import de.obvatec.feuerwehr.hydranten.data.DbProvider
import de.obvatec.feuerwehr.hydranten.data.MapRegionEntity
import de.obvatec.feuerwehr.hydranten.map.MapActiveRegionStore
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mapsforge.core.model.LatLong
import org.mapsforge.map.layer.renderer.TileRendererLayer
import org.robolectric.annotation.Config

/** Jobs 2 to 8 of the map screen, from the app's start, on a phone-sized screen that fits the card's list. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class MapScreenTest : AppTest() {
    private val h101 = LatLong(50.6240, 7.0950)
    private val h102 = LatLong(50.6218, 7.0912)
    private val h103 = LatLong(50.6265, 7.0987)
    private val h104 = LatLong(50.6193, 7.0861)

    /** 45.5 m north of H-101. */
    private val nearH101 = LatLong(50.6244091913307, 7.0950)
    /**
     * The card shows this text while no fix qualifies for ranking; tests assert it to prove a fix
     * was ignored.
     */
    private val noNearest = "Kein nächster Hydrant: keine genaue Position oder kein Treffer."

    @Test
    fun bundledMapIsCopiedRegisteredAndRendered() {
        launch()
        awaitMapLoaded()
        val bundled = File(context.filesDir, "maps/bundled.map")
        assertArrayEquals(context.assets.open("maps/obvatec.map").readBytes(), bundled.readBytes())
        assertEquals("builtin-obvatec", MapActiveRegionStore.getActiveRegionId(context))
        assertTrue(mapView().layerManager.layers.get(0) is TileRendererLayer)
    }

    @Test
    fun activeRegionWithoutItsFileShowsTheMissingMapText() {
        runBlocking { DbProvider.get(context).mapRegionDao().upsert(MapRegionEntity("import-x", "X", "gone.map", 5, false)) }
        MapActiveRegionStore.setActiveRegionId(context, "import-x")
        launch()
        // Waiting for all six hydrants to be imported shows that start-up has finished before the
        // missing-map text and the absent MapView are checked.
        await(20_000) { runBlocking { DbProvider.get(context).hydrantDao().countAll() } == 6 }
        compose.waitForIdle()
        compose.onNodeWithText(context.getString(R.string.hydranten_map_missing)).assertIsDisplayed()
        assertNull(findMapView())
    }

    @Test
    fun bundledHydrantsAreImportedAndDrawn() {
        launch()
        awaitMapLoaded(6)
        val db = DbProvider.get(context)
        runBlocking {
            assertEquals(listOf("asset-bundled"), db.hydrantDatasetDao().getAll().map { it.datasetId })
            assertEquals(6, db.hydrantDao().countForDataset("asset-bundled"))
        }
        assertEquals(6, hydrantCircles().size)
    }

    @Test
    fun searchFiltersByNameOrDescriptionIgnoringCase() {
        launch()
        awaitMapLoaded(6)
        val field = compose.onNodeWithText("Adresse oder Hydranten-ID")
        // Lower-case dn 150 still finds H-104 by its description, and h-103 finds H-103 by name.
        // Only matching hydrants stay drawn.
        field.performTextInput("dn 150")
        await { hydrantCircles() == listOf(h104) }
        field.performTextClearance()
        field.performTextInput("h-103")
        await { hydrantCircles() == listOf(h103) }
    }

    @Test
    fun locationGivesTheNearestHydrantsWithDistanceAndHoses() {
        launch()
        awaitMapLoaded(6)
        compose.onNodeWithText(noNearest).assertIsDisplayed()
        grantLocation()
        sendFix(nearH101.latitude, nearH101.longitude)
        // From 45.5 m away, the nearest hydrant's name, distance and hose count each appear in two
        // places. The nearby list reaches H-105 but leaves out H-106.
        compose.onAllNodesWithText("H-101").assertCountEquals(2)
        compose.onAllNodesWithText("45 m").assertCountEquals(2)
        compose.onAllNodesWithText("3 B-Schläuche").assertCountEquals(2)
        compose.onNodeWithText("Hydranten in der Nähe").assertIsDisplayed()
        for (name in listOf("H-102", "H-103", "H-104", "H-105")) compose.onNodeWithText(name).assertIsDisplayed()
        compose.onNodeWithText("H-106").assertDoesNotExist()

        // 1234.5 m north of H-101, with the search narrowed to it.
        compose.onNodeWithText("Adresse oder Hydranten-ID").performTextInput("H-101")
        sendFix(50.63510212522507, 7.0950)
        // The kilometre format uses two decimals and a decimal comma: 1234.5 m reads 1,23 km.
        compose.onAllNodesWithText("1,23 km").assertCountEquals(2)
        compose.onAllNodesWithText("62 B-Schläuche").assertCountEquals(2)
    }

    @Test
    fun onlyAccurateFreshFixesRankHydrants() {
        launch()
        awaitMapLoaded(6)
        grantLocation()
        // These fixes pin the limits. Accuracy of 50.5 m, a fix 31 s old and a fix dated 5 s in
        // the future are each ignored. A fix with 50 m accuracy that is 25 s old still ranks.
        sendFix(50.6250, 7.0950, accuracy = 50.5f)
        compose.onNodeWithText(noNearest).assertIsDisplayed()
        sendFix(50.6260, 7.0950, ageMs = 31_000)
        compose.onNodeWithText(noNearest).assertIsDisplayed()
        sendFix(50.6270, 7.0950, ageMs = -5_000)
        compose.onNodeWithText(noNearest).assertIsDisplayed()
        sendFix(nearH101.latitude, nearH101.longitude, accuracy = 50f, ageMs = 25_000)
        compose.onAllNodesWithText("45 m").assertCountEquals(2)
    }

    @Test
    fun tappingAListedHydrantSelectsAndCentresIt() {
        launch()
        awaitMapLoaded(6)
        grantLocation()
        sendFix(nearH101.latitude, nearH101.longitude)
        compose.onNodeWithText("H-102").performClick()
        advance(100)
        val mv = mapView()
        // Selecting from the list sets zoom level 15. The pixel checks below allow 2 px of
        // tolerance.
        assertEquals(15, mv.model.mapViewPosition.zoomLevel.toInt())
        // Centred, then moved down so the target sits at 30 % of the height above the expanded card.
        val p = mv.mapViewProjection.toPixels(h102)
        assertEquals(mv.width / 2.0, p.x, 2.0)
        assertEquals(mv.height * 0.3, p.y, 2.0)
        assertEquals(listOf(h102), selectionRings())
    }

    @Test
    fun tappingAHydrantOpensItsPopupAndTappingElsewhereClosesIt() {
        launch()
        awaitMapLoaded(6)
        tapMap(h101)
        compose.onNodeWithText("H-101").assertIsDisplayed()
        // The popup shows the description with its line break kept.
        compose.onNodeWithText("Unterflurhydrant DN 100\nDurchfluss: 800 l/min").assertIsDisplayed()
        assertEquals(listOf(h101), selectionRings())
        // A tap on an empty spot, away from every hydrant, closes the popup and removes the ring.
        tapMap(LatLong(50.6320, 7.0800))
        compose.onNodeWithText("H-101").assertDoesNotExist()
        assertEquals(emptyList<LatLong>(), selectionRings())
    }

    @Test
    fun mapControlsLocateAndZoomWithinBounds() {
        launch()
        awaitMapLoaded(6)
        val pos = mapView().model.mapViewPosition
        // Without any fix, the locate button recentres on 50.625, 7.09 and shows a notice that is
        // gone after 2.6 s.
        pos.center = LatLong(50.61, 7.06)
        compose.onNodeWithContentDescription("Mein Standort").performClick()
        assertEquals(50.625, pos.center.latitude, 1e-9)
        assertEquals(7.09, pos.center.longitude, 1e-9)
        compose.onNodeWithText("Standort nicht verfügbar.").assertIsDisplayed()
        advance(2_600)
        compose.onNodeWithText("Standort nicht verfügbar.").assertDoesNotExist()

        // Six zoom-in presses end at level 18. Ten zoom-out presses starting from 18 end at 10,
        // not 8, so zooming out stops there.
        repeat(6) { compose.onNodeWithContentDescription("Vergrößern").performClick() }
        assertEquals(18, pos.zoomLevel.toInt())
        repeat(10) { compose.onNodeWithContentDescription("Verkleinern").performClick() }
        assertEquals(10, pos.zoomLevel.toInt())

        grantLocation()
        // An 80 m fix is too coarse for ranking, yet the locate button still centres on it.
        sendFix(50.6200, 7.0900, accuracy = 80f)
        compose.onNodeWithContentDescription("Mein Standort").performClick()
        assertEquals(LatLong(50.6200, 7.0900), pos.center)
    }
}
