/*
 * Map region that points to a map file, where sortOrder sets its place in lists and isBuiltIn
 * guards it against deletion.
 */
package de.obvatec.feuerwehr.hydranten.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "map_regions")
data class MapRegionEntity(
    @PrimaryKey val regionId: String,
    val displayName: String,
    val mapFileName: String,
    val sortOrder: Int,
    val isBuiltIn: Boolean
)
