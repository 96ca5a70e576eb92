package de.obvatec.feuerwehr.hydranten.importer

import android.content.Context
import androidx.core.content.edit
import androidx.room.withTransaction
import de.obvatec.feuerwehr.hydranten.data.DbProvider
import de.obvatec.feuerwehr.hydranten.data.HydrantDatasetEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lädt die mitgelieferte Hydranten-Datei aus den Assets in die lokale Datenbank.
 * Enthält die Datenbank bereits Einträge, bleibt sie unverändert, wenn kein
 * [HydrantImportSpec.BUNDLED_DATASET_ID]-Bestand vorhanden ist oder die Prüfsumme des Assets
 * unbekannt bzw. unverändert ist. Sonst wird nur der mitgelieferte Bestand ersetzt; andere
 * Datensätze bleiben erhalten.
 */
object HydrantImportInitializer {
    private const val PREFS = "hydrant_import"
    private const val KEY_BUNDLED_FINGERPRINT = "bundled_asset_sha256"

    suspend fun ensureImported(context: Context) {
        withContext(Dispatchers.IO) {
            val appContext = context.applicationContext
            val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val bundledFingerprint = KmlKmzHydrantImporter.bundledAssetFingerprint(appContext)
            val seenFingerprint = prefs.getString(KEY_BUNDLED_FINGERPRINT, null)
            val db = DbProvider.get(appContext)
            val imported = db.withTransaction {
                val hydrantDao = db.hydrantDao()
                val bundledCount = hydrantDao.countForDataset(HydrantImportSpec.BUNDLED_DATASET_ID)
                val totalCount = hydrantDao.countAll()

                // Vorhandenen Bestand behalten, solange kein neueres Asset vorliegt.
                if (totalCount != 0) {
                    // Rows exist but none belong to the bundled dataset, so only other datasets
                    // are present and nothing is touched. Returning true still stores a differing
                    // fingerprint below.
                    if (bundledCount == 0) return@withTransaction totalCount > 0
                    // A null fingerprint cannot reveal a change, so an existing bundled set is
                    // kept.
                    if (bundledFingerprint == null || bundledFingerprint == seenFingerprint) {
                        return@withTransaction totalCount > 0
                    }
                }

                // Reached only on an empty database or a changed fingerprint.
                val placemarks = KmlKmzHydrantImporter.loadFromAssets(appContext)
                // An empty asset stops before any deletion and stores no fingerprint, so the next
                // start tries again.
                if (placemarks.isEmpty()) return@withTransaction false

                // Deleting first replaces only the bundled rows. Inside the transaction, any
                // failure rolls back to the previous set.
                hydrantDao.deleteByDatasetId(HydrantImportSpec.BUNDLED_DATASET_ID)
                db.hydrantDatasetDao().insert(
                    HydrantDatasetEntity(
                        datasetId = HydrantImportSpec.BUNDLED_DATASET_ID,
                        displayName = "Obvatec (mitgeliefert)",
                        createdAtEpochMs = System.currentTimeMillis(),
                    ),
                )
                hydrantDao.insertAll(
                    placemarks.map { it.toEntity(datasetId = HydrantImportSpec.BUNDLED_DATASET_ID) },
                )
                true
            }
            if (imported && bundledFingerprint != null && bundledFingerprint != seenFingerprint) {
                // Erst nach erfolgreichem Commit als „übernommen" markieren, damit ein Fehlerlauf
                // beim nächsten App-Start dasselbe Asset noch einmal zu laden versucht.
                prefs.edit { putString(KEY_BUNDLED_FINGERPRINT, bundledFingerprint) }
            }
        }
    }
}
