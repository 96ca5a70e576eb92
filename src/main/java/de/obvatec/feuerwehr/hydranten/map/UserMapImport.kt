/*
 * Imports user-supplied Mapsforge map files as map regions and deletes such user regions again,
 * both on the IO dispatcher. An import copies the URI's stream into the maps directory under a
 * fresh random region id, validates the copy, stores a region row sorted after all existing ones
 * and makes it active. Deletion refuses built-in regions, removes the row and the file, clears the
 * active selection if it pointed at that region, then calls MapRegionBootstrap.ensure.
 */
package de.obvatec.feuerwehr.hydranten.map

import android.content.Context
import android.net.Uri
import de.obvatec.feuerwehr.hydranten.data.DbProvider
import de.obvatec.feuerwehr.hydranten.data.MapRegionEntity
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object UserMapImport {

    /**
     * Kopiert eine extern erzeugte Mapsforge-Karte ins Kartenverzeichnis, legt dafür eine
     * Benutzer-Region an und setzt sie als aktive Region.
     */
    suspend fun importMapCopyFromUri(
        context: Context,
        uri: Uri,
        displayName: String,
    ): Result<String> =
        withContext(Dispatchers.IO) {
            // The random UUID gives each import its own region id and file name, so existing map
            // files are not overwritten.
            val regionId = "import-${UUID.randomUUID()}"
            val mapFileName = "$regionId.map"
            val mapsDir = MapRegionBootstrap.mapsDir(context)
            val target = File(mapsDir, mapFileName)
            // Any failure, including a null stream, an empty or invalid file, or a database error,
            // comes back as Result.failure instead of being thrown, and leaves no copied file.
            runCatching {
                context.contentResolver.openInputStream(uri).use { input ->
                    requireNotNull(input) { "Karte konnte nicht gelesen werden." }
                    FileOutputStream(target).use { out -> input.copyTo(out) }
                }
                require(target.length() > 0L) { "Leere Datei." }
                require(MapRegionBootstrap.validateMapsforgeMap(target)) {
                    "Keine gültige Mapsforge-.map-Datei (extern erzeugt)."
                }
                val db = DbProvider.get(context)
                val dao = db.mapRegionDao()
                // Places the new region after all others: with sort orders 1 and 4 it gets 5, and
                // with no regions it gets 1.
                val sort = (dao.getAll().maxOfOrNull { it.sortOrder } ?: 0) + 1
                val label = displayName.ifBlank { "Import" }
                dao.upsert(
                    MapRegionEntity(
                        regionId = regionId,
                        displayName = label,
                        mapFileName = mapFileName,
                        sortOrder = sort,
                        isBuiltIn = false,
                    )
                )
                // Set only after the upsert, so the active id names a stored region.
                MapActiveRegionStore.setActiveRegionId(context, regionId)
                regionId
            }.onFailure { target.delete() }
        }

    suspend fun deleteRegion(context: Context, regionId: String) =
        withContext(Dispatchers.IO) {
            val db = DbProvider.get(context)
            val dao = db.mapRegionDao()
            // An unknown id returns without changing anything.
            val region = dao.getById(regionId) ?: return@withContext
            // Unlike the import, this is not wrapped in runCatching, so the IllegalStateException
            // reaches the caller.
            if (region.isBuiltIn) error("Mitgelieferte Region kann nicht gelöscht werden.")
            val file = File(MapRegionBootstrap.mapsDir(context), region.mapFileName)
            dao.deleteUserRegion(regionId)
            if (file.exists()) {
                file.delete()
            }
            // Clearing the active id before ensure runs keeps a deleted region from staying
            // selected.
            if (MapActiveRegionStore.getActiveRegionId(context) == regionId) {
                MapActiveRegionStore.clearActiveRegionId(context)
            }
            MapRegionBootstrap.ensure(context)
            Unit
        }
}
