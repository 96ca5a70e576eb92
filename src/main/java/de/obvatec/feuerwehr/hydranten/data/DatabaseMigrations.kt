/*
 * Upgrades a version 1 database to version 2 by adding dataset tracking for hydrants and creating
 * a new map region table.
 */
package de.obvatec.feuerwehr.hydranten.data

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object DatabaseMigrations {
    val MIGRATION_1_2 = object : Migration(1, 2) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL(
                """
CREATE TABLE IF NOT EXISTS hydrant_datasets (
    datasetId TEXT NOT NULL PRIMARY KEY,
    displayName TEXT NOT NULL,
    createdAtEpochMs INTEGER NOT NULL
)
                """.trimIndent()
            )

            // Seeds the dataset that the next step assigns every existing hydrant to; OR IGNORE
            // skips it if that id already exists, and seconds times 1000 gives epoch milliseconds.
            db.execSQL(
                """
INSERT OR IGNORE INTO hydrant_datasets(datasetId, displayName, createdAtEpochMs)
VALUES (
    'asset-bundled',
    'Mitgeliefert (bestehender Bestand)',
    (CAST(strftime('%s','now') AS INTEGER) * 1000)
)
                """.trimIndent()
            )

            // A NOT NULL column added to a table that already has rows needs a default, and that
            // default also tags the old rows.
            db.execSQL("ALTER TABLE hydrants ADD COLUMN datasetId TEXT NOT NULL DEFAULT 'asset-bundled'")
            db.execSQL("CREATE INDEX IF NOT EXISTS index_hydrants_datasetId ON hydrants(datasetId)")

            db.execSQL(
                """
CREATE TABLE IF NOT EXISTS map_regions (
    regionId TEXT NOT NULL PRIMARY KEY,
    displayName TEXT NOT NULL,
    mapFileName TEXT NOT NULL,
    sortOrder INTEGER NOT NULL,
    isBuiltIn INTEGER NOT NULL
)
                """.trimIndent()
            )
        }
    }
}
