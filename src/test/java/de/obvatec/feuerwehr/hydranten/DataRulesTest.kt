/*
 * Checks the data rules beneath the screens without launching any activity. It covers KML/KMZ
 * parsing and description cleanup, the fingerprint-driven refresh of the bundled hydrant set, the
 * map-file and region bootstrap, and the migration of a version-one database. Room tests get the
 * database through DbProvider and plant rows, preferences or files before calling the code under
 * test. tearDown drops the cached database so the next test opens it anew.
 */
package de.obvatec.feuerwehr.hydranten

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import de.obvatec.feuerwehr.hydranten.data.DbProvider
import de.obvatec.feuerwehr.hydranten.data.HydrantDatasetEntity
import de.obvatec.feuerwehr.hydranten.data.HydrantEntity
import de.obvatec.feuerwehr.hydranten.data.MapRegionEntity
import de.obvatec.feuerwehr.hydranten.importer.HydrantImportInitializer
import de.obvatec.feuerwehr.hydranten.importer.HydrantPlacemark
import de.obvatec.feuerwehr.hydranten.importer.KmlKmzHydrantImporter
import de.obvatec.feuerwehr.hydranten.map.MapActiveRegionStore
import de.obvatec.feuerwehr.hydranten.map.MapRegionBootstrap
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith

/** The import, bootstrap and migration rules that the map jobs rest on. */
@RunWith(AndroidJUnit4::class)
class DataRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @After
    fun tearDown() = resetDatabase()

    @Test
    fun kmlPlacemarksTakeTheFirstLonLatTupleAndSkipUnusableCoordinates() {
        // Each placemark covers one rule. Only the first lon,lat tuple of a coordinate list
        // counts. Latitude 95 is out of range. A blank or non-numeric list is skipped. A nameless
        // point still yields a hydrant.
        val kml = """
            <kml><Document>
              <Placemark><name> A </name>
                <description>Hinweis<br/>Beschreibung: Beschreibung: frei <b>hier<description>innen</description></b></description>
                <Point><coordinates> 7.1,50.6,0 8.2,51.7,0 </coordinates></Point></Placemark>
              <Placemark><name>Außerhalb</name><Point><coordinates>7.1,95.0</coordinates></Point></Placemark>
              <Placemark><name>Leer</name><Point><coordinates> </coordinates></Point></Placemark>
              <Placemark><name>Kaputt</name><Point><coordinates>x,50.0</coordinates></Point></Placemark>
              <Placemark><Point><coordinates>-8.0,-51.0</coordinates></Point></Placemark>
            </Document></kml>
        """.trimIndent()
        // HydrantPlacemark takes latitude before longitude, so 7.1,50.6 becomes (50.6, 7.1). The
        // name is trimmed and <br/> becomes a line break. The doubled label collapses to one, and
        // tags, the nested description included, are stripped to their text. The nameless point
        // gets the name Hydrant and a null description, and its negative coordinates are kept.
        assertEquals(
            listOf(
                HydrantPlacemark("A", "Hinweis\nBeschreibung: frei hierinnen", 50.6, 7.1),
                HydrantPlacemark("Hydrant", null, -51.0, -8.0),
            ),
            KmlKmzHydrantImporter.loadFromStream(kml.byteInputStream(), isKmz = false),
        )
    }

    @Test
    fun normalizeDescriptionDropsRepeatedLabels() {
        // A label with no value gives way to the same label with one. Of two filled lines with one
        // label only the first stays, so 600 l/min wins over 900. Blank text becomes null.
        assertEquals("Durchfluss: 800", KmlKmzHydrantImporter.normalizeDescription("Durchfluss:\n Durchfluss: 800"))
        assertEquals("Durchfluss: 600 l/min", KmlKmzHydrantImporter.normalizeDescription("Durchfluss: 600 l/min\n\nDurchfluss: 900"))
        assertEquals(null, KmlKmzHydrantImporter.normalizeDescription("  "))
    }

    @Test
    fun kmzIsReadFromItsFirstKmlEntry() {
        val kml = "<kml><Placemark><name>Z</name><Point><coordinates>7.0,50.0</coordinates></Point></Placemark></kml>"
        // The KML entry sits in a subfolder, comes after a text entry and has an upper-case
        // extension, yet it is the one read.
        val kmz = zip("doc/readme.txt" to "nichts", "doc/Hydranten.KML" to kml)
        assertEquals(
            listOf(HydrantPlacemark("Z", null, 50.0, 7.0)),
            KmlKmzHydrantImporter.loadFromStream(kmz.inputStream(), isKmz = true),
        )
        // An archive without any KML entry is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) {
            KmlKmzHydrantImporter.loadFromStream(zip("a.txt" to kml).inputStream(), isKmz = true)
        }
    }

    @Test
    fun bundledSetIsReplacedOnlyWhenTheAssetFingerprintChangesAndOtherDatasetsStay() = runBlocking {
        val db = DbProvider.get(context)
        db.hydrantDatasetDao().insert(HydrantDatasetEntity("asset-bundled", "Alt", 1L))
        db.hydrantDatasetDao().insert(HydrantDatasetEntity("user", "Eigene", 2L))
        db.hydrantDao().insertAll(
            listOf(
                HydrantEntity(datasetId = "asset-bundled", name = "Alt", description = null, lat = 50.0, lon = 7.0),
                HydrantEntity(datasetId = "user", name = "Eigener", description = null, lat = 50.1, lon = 7.1),
            ),
        )
        // The stored fingerprint is set to the current asset's, so the first ensureImported sees
        // nothing new and leaves the planted rows alone.
        val prefs = context.getSharedPreferences("hydrant_import", Context.MODE_PRIVATE)
        val assetFingerprint = KmlKmzHydrantImporter.bundledAssetFingerprint(context)
        prefs.edit().putString("bundled_asset_sha256", assetFingerprint).commit()

        HydrantImportInitializer.ensureImported(context)
        assertEquals(listOf("Alt", "Eigener"), db.hydrantDao().getAll().map { it.name })

        // A stale value forces the refresh. The bundled dataset's rows are replaced by the six
        // from the asset, the user dataset keeps its hydrant, and the preference takes the current
        // fingerprint.
        prefs.edit().putString("bundled_asset_sha256", "older").commit()
        HydrantImportInitializer.ensureImported(context)
        assertEquals(6, db.hydrantDao().countForDataset("asset-bundled"))
        assertEquals(listOf("Eigener"), db.hydrantDao().getAll().filter { it.datasetId == "user" }.map { it.name })
        assertEquals(assetFingerprint, prefs.getString("bundled_asset_sha256", null))
    }

    @Test
    fun ensureRenamesTheLegacyMapAndDropsRetiredRegions() = runBlocking {
        val maps = MapRegionBootstrap.mapsDir(context)
        val legacy = byteArrayOf(1, 2, 3)
        // A legacy-named map file and a retired region's file and row are planted, with that
        // region active, so that ensure has all three to migrate.
        File(maps, "obvatec.map").writeBytes(legacy)
        File(maps, "bundled-bonn.map").writeBytes(legacy)
        val dao = DbProvider.get(context).mapRegionDao()
        dao.upsert(MapRegionEntity("builtin-bonn", "Bonn", "bundled-bonn.map", 1, true))
        MapActiveRegionStore.setActiveRegionId(context, "builtin-bonn")

        MapRegionBootstrap.ensure(context)

        // The bytes move unchanged to bundled.map and both old files are gone. Only the built-in
        // region row remains, and the active id is moved onto it.
        assertArrayEquals(legacy, File(maps, "bundled.map").readBytes())
        assertFalse(File(maps, "obvatec.map").exists())
        assertFalse(File(maps, "bundled-bonn.map").exists())
        assertEquals(listOf("builtin-obvatec"), dao.getAll().map { it.regionId })
        assertEquals("builtin-obvatec", MapActiveRegionStore.getActiveRegionId(context))
    }

    @Test
    fun versionOneDatabaseKeepsItsHydrantsUnderTheBundledDataset() = runBlocking {
        // The version-one file is written before the first DbProvider.get in this test. Room
        // therefore opens an existing version-1 database and must migrate it instead of creating a
        // fresh one.
        val file = context.getDatabasePath("hydranten.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { v1 ->
            v1.execSQL("CREATE TABLE hydrants (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT NOT NULL, description TEXT, lat REAL NOT NULL, lon REAL NOT NULL)")
            v1.execSQL("INSERT INTO hydrants (name, description, lat, lon) VALUES ('Alt', 'DN 100', 50.62, 7.09)")
            // Sets SQLite's user_version, which Room reads as the schema version.
            v1.version = 1
        }
        val db = DbProvider.get(context)
        // The migrated row keeps id 1 and all its values and is assigned to asset-bundled, for
        // which a dataset row now exists. No map region rows are created.
        assertEquals(listOf(HydrantEntity(1, "asset-bundled", "Alt", "DN 100", 50.62, 7.09)), db.hydrantDao().getAll())
        assertEquals(listOf("asset-bundled"), db.hydrantDatasetDao().getAll().map { it.datasetId })
        assertEquals(0, db.mapRegionDao().count())
    }

    private fun zip(vararg entries: Pair<String, String>): ByteArray {
        val out = ByteArrayOutputStream()
        // use closes the stream, which writes the archive's central directory, before
        // out.toByteArray reads the bytes; reading inside the block would give an incomplete zip.
        ZipOutputStream(out).use { zip ->
            for ((name, text) in entries) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(text.toByteArray())
            }
        }
        return out.toByteArray()
    }
}
