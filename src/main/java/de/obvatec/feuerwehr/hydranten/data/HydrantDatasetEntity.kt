/*
 * Metadata row for one hydrant dataset, keyed by its string id.
 */
package de.obvatec.feuerwehr.hydranten.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "hydrant_datasets")
data class HydrantDatasetEntity(
    @PrimaryKey val datasetId: String,
    val displayName: String,
    val createdAtEpochMs: Long
)
