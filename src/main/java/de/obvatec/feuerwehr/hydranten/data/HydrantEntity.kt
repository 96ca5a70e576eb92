/*
 * Hydrant row with its coordinates, tagged with its dataset id; the index speeds up the
 * per-dataset delete and count queries.
 */
package de.obvatec.feuerwehr.hydranten.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "hydrants",
    indices = [Index(value = ["datasetId"])],
)
data class HydrantEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val datasetId: String,
    val name: String,
    val description: String?,
    val lat: Double,
    val lon: Double
)
