/*
 * Drives the settings screen, reached through the map screen's gear, and checks its effects on the
 * database, the maps folder, the active-region preference and the map shown afterwards. show
 * scrolls the list until a node exists, and inCard finds a control beside a card's text. pickFile
 * answers the document picker that Robolectric recorded, and confirm presses a button inside the
 * open dialog. Map files come from smallMap, whose narrowed box gives a centre unlike the bundled
 * map's, so awaitMapCentre can see a reload.
 */
package de.obvatec.feuerwehr.hydranten

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import de.obvatec.feuerwehr.hydranten.data.DbProvider
import de.obvatec.feuerwehr.hydranten.data.HydrantDatasetEntity
import de.obvatec.feuerwehr.hydranten.data.HydrantEntity
import de.obvatec.feuerwehr.hydranten.data.MapRegionEntity
import de.obvatec.feuerwehr.hydranten.map.MapActiveRegionStore
import de.obvatec.feuerwehr.hydranten.map.MapRegionBootstrap
import java.io.File
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Jobs 9 to 15: from the map screen's gear into the settings screen. */
@RunWith(AndroidJUnit4::class)
class SettingsScreenTest : AppTest() {
    private val db get() = DbProvider.get(context)
    private val mapsDir get() = MapRegionBootstrap.mapsDir(context)

    /** The bundled map with its bounding box narrowed to 50.605..50.615 N, 7.05..7.06 E. */
    private fun smallMap(file: File): File = file.apply {
        val bytes = context.assets.open("maps/obvatec.map").readBytes()
        // ByteBuffer writes big-endian ints. The four values are the box edges in millionths of a
        // degree, so 50_605_000 is 50.605, put in the order min lat, min lon, max lat, max lon.
        ByteBuffer.wrap(bytes, 44, 16).putInt(50_605_000).putInt(7_050_000).putInt(50_615_000).putInt(7_060_000)
        writeBytes(bytes)
    }

    /**
     * circles is passed to awaitMapLoaded; 0 makes its second wait succeed at once, for tests that
     * expect no hydrant circle.
     */
    private fun openSettings(circles: Int = 6) {
        launch()
        awaitMapLoaded(circles)
        compose.onNodeWithContentDescription("Einstellungen").performClick()
        compose.waitForIdle()
    }

    private fun backToMap() {
        compose.onNodeWithContentDescription("Zurück").performClick()
        compose.waitForIdle()
    }

    /** Scrolls the settings list to the node and returns it. */
    private fun show(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        // performScrollToNode throws while the node is not in the list yet. It is therefore
        // retried frame by frame through await until it succeeds or the 10 s default runs out.
        await { runCatching { compose.onNode(hasScrollAction()).performScrollToNode(matcher) }.isSuccess }
        return compose.onNode(matcher)
    }

    private fun show(text: String) = show(hasText(text))

    /** The control of the card that shows [cardText]. */
    private fun inCard(cardText: String, control: SemanticsMatcher) = show(control and hasParent(hasAnyChild(hasText(cardText))))

    private fun pickFile(file: File) {
        // Only the next activity started for result is taken, so the button that opens the picker
        // must be pressed first. Its intent must be ACTION_OPEN_DOCUMENT, and it is answered with
        // RESULT_OK and the file's Uri.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Moves the clock to the name dialog's first frame: once, waitForIdle waited forever here
        // for a dialog whose frame was not yet due.
        advance(16)
    }

    /**
     * Restricting the match to dialog descendants keeps the dialog's Löschen apart from the card
     * buttons with the same text.
     */
    private fun confirm(button: String) = compose.onNode(hasText(button) and hasAnyAncestor(isDialog())).performClick()

    private fun awaitMapCentre(lat: Double, lon: Double) = await {
        findMapView()?.model?.mapViewPosition?.center?.let { it.latitude == lat && it.longitude == lon } == true
    }

    @Test
    fun settingsListRegionsAndDatasetsAndBackKeepsTheSearch() {
        launch()
        awaitMapLoaded(6)
        compose.onNodeWithText("Adresse oder Hydranten-ID").performTextInput("H-10")
        compose.onNodeWithContentDescription("Einstellungen").performClick()
        compose.onNodeWithText("Einstellungen").assertExists()
        // The released map view has stopped its renderer's worker threads.
        await { Thread.getAllStackTraces().values.none { trace -> trace.any { it.className.contains("MapWorkerPool") } } }
        show("Datei: bundled.map")
        show("Aktiv")
        // The bundled dataset was imported during this launch, so its date is today's, in
        // day.month.year form.
        val today = SimpleDateFormat("dd.MM.yyyy").format(Date())
        show("6 Hydranten, Stand $today")
        show("Mitgelieferter Bestand")
        backToMap()
        compose.onNodeWithText("H-10").assertExists()
        compose.onNodeWithText("Adresse oder Hydranten-ID").assertExists()
    }

    @Test
    fun starMakesARegionActiveAndTheMapReloadsWithIt() {
        smallMap(File(mapsDir, "zweite.map"))
        runBlocking { db.mapRegionDao().upsert(MapRegionEntity("user-2", "Zweite Karte", "zweite.map", 5, false)) }
        openSettings()
        // inCard matches a sibling of the card's text. Starring makes the region active at once;
        // the stored id changes before leaving the screen.
        inCard("Zweite Karte", hasContentDescription("Als aktiv setzen")).performClick()
        assertEquals("user-2", MapActiveRegionStore.getActiveRegionId(context))
        inCard("Zweite Karte", hasText("Aktiv"))
        inCard("Datei: bundled.map", hasText("Als aktiv setzen"))
        backToMap()
        // 50.61, 7.055 is the middle of smallMap's box, (50.605 + 50.615) / 2 and (7.05 + 7.06) /
        // 2, so the reload shows in the map's centre.
        awaitMapCentre(50.61, 7.055)
    }

    @Test
    fun addedMapIsCopiedRegisteredAndShown() {
        openSettings()
        show("Karte hinzufügen").performClick()
        pickFile(smallMap(File(context.cacheDir, "Nord.map")))
        compose.onNodeWithText("Name der Karte").performTextInput("Nordkarte")
        confirm("Speichern")
        show("Nordkarte")
        // An added map gets an id starting with import- and a copy named after that id, and it
        // becomes the active region.
        val active = MapActiveRegionStore.getActiveRegionId(context)!!
        assertTrue(active.startsWith("import-"))
        assertTrue(File(mapsDir, "$active.map").length() > 0)
        backToMap()
        awaitMapCentre(50.61, 7.055)
    }

    @Test
    fun emptyOrInvalidMapFilesShowTheirMessageAndChangeNothing() {
        openSettings()
        // Each round picks a bad file, confirms and expects its message: first an empty file, then
        // one that is not a map file.
        for ((bytes, message) in listOf(
            ByteArray(0) to "Leere Datei.",
            "keine Karte".toByteArray() to "Keine gültige Mapsforge-.map-Datei (extern erzeugt).",
        )) {
            show("Karte hinzufügen").performClick()
            pickFile(File(context.cacheDir, "falsch.map").apply { writeBytes(bytes) })
            confirm("Speichern")
            show(message)
        }
        // Neither failure leaves a region row or a file in the maps folder behind, and neither
        // changes the active region.
        assertEquals(listOf("builtin-obvatec"), runBlocking { db.mapRegionDao().getAll() }.map { it.regionId })
        assertEquals(listOf("bundled.map"), mapsDir.list()!!.toList())
        assertEquals("builtin-obvatec", MapActiveRegionStore.getActiveRegionId(context))
    }

    @Test
    fun deletingAMapRemovesRowAndFileAndTheBuiltInOneIsRefused() {
        val file = smallMap(File(mapsDir, "zweite.map"))
        runBlocking { db.mapRegionDao().upsert(MapRegionEntity("user-2", "Zweite Karte", "zweite.map", 5, false)) }
        // The region to delete is made active first, so deleting it must move the active id back
        // to the built-in region. openSettings waits for no hydrant circle with this map active.
        MapActiveRegionStore.setActiveRegionId(context, "user-2")
        openSettings(circles = 0)
        inCard("Zweite Karte", hasText("Löschen")).performClick()
        confirm("Löschen")
        show("Gelöscht.")
        assertFalse(file.exists())
        assertNull(runBlocking { db.mapRegionDao().getById("user-2") })
        assertEquals("builtin-obvatec", MapActiveRegionStore.getActiveRegionId(context))

        // Deleting the built-in region is refused after confirmation with a message, and its row
        // and file stay.
        inCard("Datei: bundled.map", hasText("Löschen")).performClick()
        confirm("Löschen")
        show("Mitgelieferte Region kann nicht gelöscht werden.")
        assertNotNull(runBlocking { db.mapRegionDao().getById("builtin-obvatec") })
        assertTrue(File(mapsDir, "bundled.map").exists())
    }

    @Test
    fun importedKmzDatasetIsListedAndDrawnOnTheMap() {
        val kml = """<kml><Document>
            <Placemark><name>Ost 1</name><Point><coordinates>7.0930,50.6230</coordinates></Point></Placemark>
            <Placemark><name>Ost 2</name><Point><coordinates>7.0970,50.6250</coordinates></Point></Placemark>
            </Document></kml>"""
        // The save goes through without typing a name. The dataset therefore keeps its default,
        // the file name without its last extension, Ost.Hydranten, which the list shows.
        val kmz = File(context.cacheDir, "Ost.Hydranten.kmz")
        ZipOutputStream(kmz.outputStream()).use { it.putNextEntry(ZipEntry("doc.kml")); it.write(kml.toByteArray()) }
        openSettings()
        show("Hydranten importieren (KML/KMZ)").performClick()
        pickFile(kmz)
        confirm("Speichern")
        show("2 Hydranten importiert.")
        show("Ost.Hydranten")
        backToMap()
        // Two imported plus six bundled hydrants make eight circles.
        await { hydrantCircles().size == 8 }
    }

    @Test
    fun kmlWithoutPlacemarksShowsItsMessageAndAddsNoDataset() {
        openSettings()
        show("Hydranten importieren (KML/KMZ)").performClick()
        pickFile(File(context.cacheDir, "leer.kml").apply { writeText("<kml><Document/></kml>") })
        // This uses replacement rather than input because the name field already holds a default,
        // as the KMZ test's untyped save shows.
        compose.onNodeWithText("Name des Datensatzes").performTextReplacement("Leer")
        confirm("Speichern")
        show("Keine Hydranten (Placemarks) in der Datei.")
        assertEquals(listOf("asset-bundled"), runBlocking { db.hydrantDatasetDao().getAll() }.map { it.datasetId })
    }

    @Test
    fun deletingADatasetRemovesItsHydrantsButTheBundledOneHasNoDeleteButton() {
        launch()
        awaitMapLoaded(6)
        runBlocking {
            db.hydrantDatasetDao().insert(HydrantDatasetEntity("user", "Eigene", 1L))
            db.hydrantDao().insertAll(listOf(HydrantEntity(datasetId = "user", name = "Eigener", description = null, lat = 50.623, lon = 7.093)))
        }
        compose.onNodeWithContentDescription("Einstellungen").performClick()
        show("Mitgelieferter Bestand")
        // The bundled dataset's card has no Löschen button at all, unlike the built-in map region,
        // which has one and refuses.
        compose.onNode(hasText("Löschen") and hasParent(hasAnyChild(hasText("Mitgelieferter Bestand")))).assertDoesNotExist()
        inCard("Eigene", hasText("Löschen")).performClick()
        confirm("Löschen")
        show("Gelöscht.")
        compose.onNode(hasText("Eigene")).assertDoesNotExist()
        runBlocking {
            assertEquals(listOf("asset-bundled"), db.hydrantDatasetDao().getAll().map { it.datasetId })
            assertEquals(0, db.hydrantDao().countForDataset("user"))
        }
        backToMap()
        await { hydrantCircles().size == 6 }
    }

    @Test
    fun helpLinkOpensTheOfficialMapsPage() {
        openSettings()
        show("Download-Seite öffnen").performClick()
        // The link starts an ACTION_VIEW activity whose data is the URL configured in BuildConfig.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(BuildConfig.HYDRANTEN_OFFICIAL_MAPS_HELP_URL, intent.dataString)
    }
}
