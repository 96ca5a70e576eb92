/*
 * Prepares the on-device map files and their database rows, then makes sure the stored active
 * region points at an existing row. ensure fills the maps folder, registers regions, drops retired
 * ones and repairs the active ID. activeMapFile runs ensure first, then resolves that ID to a
 * non-empty file.
 */
package de.obvatec.feuerwehr.hydranten.map

import android.content.Context
import de.obvatec.feuerwehr.hydranten.data.DbProvider
import de.obvatec.feuerwehr.hydranten.data.MapRegionEntity
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.mapsforge.map.reader.MapFile

object MapRegionBootstrap {

    /** Nur Obvatec wird mitgeliefert; ersetzt vorherige Datei [LEGACY_MAP_FILENAME]. */
    const val BUILTIN_REGION_ID = "builtin-obvatec"

    private const val LEGACY_MAP_FILENAME = "obvatec.map"

    /** Einheitlicher interner Dateiname für die mitgelieferte Karte. */
    const val BUNDLED_MAP_FILENAME = "bundled.map"

    private const val ASSET_OBVATEC = "maps/obvatec.map"

    /** Frühere mitgelieferte Regionen; werden in [ensure] aus der Datenbank entfernt. */
    private val RETIRED_BUILTIN_REGION_IDS = listOf("builtin-bonn", "builtin-koeln")

    /** Alte feste Dateinamen; werden in [ensure] gelöscht, falls noch vorhanden. */
    private val RETIRED_MAP_FILES = listOf("bundled-bonn.map", "bundled-koeln.map")

    /**
     * The folder is created on each call, so callers can write into it directly.
     */
    fun mapsDir(context: Context): File =
        File(context.filesDir, "maps").apply { mkdirs() }

    suspend fun ensure(context: Context) = withContext(Dispatchers.IO) {
        val mapsDir = mapsDir(context)
        val dao = DbProvider.get(context).mapRegionDao()
        val bundledDest = File(mapsDir, BUNDLED_MAP_FILENAME)
        val legacyDest = File(mapsDir, LEGACY_MAP_FILENAME)

        // A missing or zero-length bundled file is refilled. A non-empty legacy file is renamed
        // into place; otherwise the asset is copied. After a successful rename the legacy file is
        // gone, so the legacy region below is not added.
        if (!bundledDest.exists() || bundledDest.length() == 0L) {
            if (legacyDest.exists() && legacyDest.length() > 0L) {
                legacyDest.renameTo(bundledDest)
            } else {
                copyAssetToFileIfNeeded(context, ASSET_OBVATEC, bundledDest)
            }
        }

        // The built-in row is written only when the file has content, so a failed copy leaves no
        // row pointing at an empty file.
        if (bundledDest.exists() && bundledDest.length() > 0L) {
            dao.upsert(
                MapRegionEntity(
                    regionId = BUILTIN_REGION_ID,
                    displayName = "Obvatec (mitgeliefert)",
                    mapFileName = BUNDLED_MAP_FILENAME,
                    sortOrder = 0,
                    isBuiltIn = true,
                ),
            )
        }

        // This branch runs only when the legacy file still exists, for example when the bundled
        // file was already present. The row is written once, and an existing row is left
        // untouched.
        if (legacyDest.exists() && legacyDest.length() > 0L) {
            if (dao.getById("legacy-obvatec") == null) {
                dao.upsert(
                    MapRegionEntity(
                        regionId = "legacy-obvatec",
                        displayName = "Obvatec (ältere Datei)",
                        mapFileName = LEGACY_MAP_FILENAME,
                        sortOrder = 10,
                        isBuiltIn = false,
                    ),
                )
            }
        }

        for (id in RETIRED_BUILTIN_REGION_IDS) {
            dao.deleteByRegionId(id)
        }
        for (name in RETIRED_MAP_FILES) {
            File(mapsDir, name).delete()
        }

        // A stored ID is kept only while its row exists. Otherwise the first region from getAll
        // becomes active, or the key is cleared when no region remains.
        val activeId = MapActiveRegionStore.getActiveRegionId(context)
        if (activeId != null && dao.getById(activeId) != null) {
            return@withContext
        }
        val first = dao.getAll().firstOrNull()
        if (first != null) {
            MapActiveRegionStore.setActiveRegionId(context, first.regionId)
        } else {
            MapActiveRegionStore.clearActiveRegionId(context)
        }
    }

    /**
     * Any open or copy failure yields false instead of throwing; ensure ignores the result and
     * checks the file length itself.
     */
    private fun copyAssetToFileIfNeeded(context: Context, assetPath: String, dest: File): Boolean =
        runCatching {
            context.assets.open(assetPath).use { input ->
                dest.outputStream().use { output -> input.copyTo(output) }
            }
            dest.length() > 0L
        }.getOrDefault(false)

    /**
     * Returns null when no ID is stored, its row is missing, or its file is missing or empty.
     */
    suspend fun activeMapFile(context: Context): File? = withContext(Dispatchers.IO) {
        ensure(context)
        val activeId = MapActiveRegionStore.getActiveRegionId(context) ?: return@withContext null
        val dao = DbProvider.get(context).mapRegionDao()
        val region = dao.getById(activeId) ?: return@withContext null
        val file = File(mapsDir(context), region.mapFileName)
        if (file.exists() && file.length() > 0L) file else null
    }

    /**
     * Opening the file and reading its bounding box must both succeed. close runs even if the read
     * throws, and any exception gives false.
     */
    fun validateMapsforgeMap(file: File): Boolean =
        runCatching {
            val mf = MapFile(file)
            try {
                mf.boundingBox()
            } finally {
                mf.close()
            }
            true
        }.getOrDefault(false)
}
