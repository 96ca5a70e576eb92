/*
 * Imports hydrant placemarks from a KML or KMZ document into Room as a new dataset, and deletes
 * datasets again. Both operations run on the IO dispatcher. Each writes the dataset row and its
 * hydrant rows in one transaction, so a failure leaves neither half behind.
 */
package de.obvatec.feuerwehr.hydranten.importer

import android.content.Context
import android.net.Uri
import androidx.room.withTransaction
import de.obvatec.feuerwehr.hydranten.data.DbProvider
import de.obvatec.feuerwehr.hydranten.data.HydrantDatasetEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.UUID

object HydrantDatasetImporter {
    /**
     * Liest KML/KMZ und legt die Hydranten als neuen Datensatz an.
     * Liefert die Anzahl der importierten Hydranten.
     */
    suspend fun importFromUri(context: Context, uri: Uri, displayName: String, isKmz: Boolean): Result<Int> =
        withContext(Dispatchers.IO) {
            // Any exception, including the require failures, becomes a failed Result instead of
            // reaching the caller.
            runCatching {
                val parsed = context.contentResolver.openInputStream(uri).use { input ->
                    require(input != null) { "Datei konnte nicht geöffnet werden." }
                    KmlKmzHydrantImporter.loadFromStream(input, isKmz)
                }
                // An empty parse is rejected before anything is written, so no empty dataset is
                // created.
                require(parsed.isNotEmpty()) { "Keine Hydranten (Placemarks) in der Datei." }
                val datasetId = "import-${UUID.randomUUID()}"
                val db = DbProvider.get(context)
                db.withTransaction {
                    db.hydrantDatasetDao().insert(
                        HydrantDatasetEntity(datasetId, displayName, System.currentTimeMillis()),
                    )
                    db.hydrantDao().insertAll(parsed.map { it.toEntity(datasetId) })
                }
                parsed.size
            }
        }

    /** Löscht einen Datensatz inkl. aller Hydranten (Asset-Datensatz ist tabu). */
    suspend fun deleteDataset(context: Context, datasetId: String): Unit = withContext(Dispatchers.IO) {
        // Unlike the import, this throws IllegalArgumentException directly rather than returning a
        // Result.
        require(datasetId != "asset-bundled") { "Mitgelieferten Datensatz kann nicht gelöscht werden." }
        val db = DbProvider.get(context)
        db.withTransaction {
            db.hydrantDao().deleteByDatasetId(datasetId)
            db.hydrantDatasetDao().deleteById(datasetId)
        }
    }
}
