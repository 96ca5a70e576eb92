/*
 * Room queries for map regions, ordered by sortOrder and then display name, with lookup, count,
 * upsert and two ways to delete.
 */
package de.obvatec.feuerwehr.hydranten.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface MapRegionDao {
    @Query("select * from map_regions order by sortOrder asc, displayName asc")
    fun observeAll(): Flow<List<MapRegionEntity>>

    @Query("select * from map_regions order by sortOrder asc, displayName asc")
    suspend fun getAll(): List<MapRegionEntity>

    @Query("select count(*) from map_regions")
    suspend fun count(): Int

    @Query("select * from map_regions where regionId = :regionId limit 1")
    suspend fun getById(regionId: String): MapRegionEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(region: MapRegionEntity)

    /**
     * Protects built-in regions by returning 0 when the id is built in or absent, so callers can
     * tell whether a user region was removed.
     */
    @Query("delete from map_regions where regionId = :regionId and isBuiltIn = 0")
    suspend fun deleteUserRegion(regionId: String): Int

    /**
     * Deletes the row whatever its isBuiltIn value.
     */
    @Query("delete from map_regions where regionId = :regionId")
    suspend fun deleteByRegionId(regionId: String): Int
}
