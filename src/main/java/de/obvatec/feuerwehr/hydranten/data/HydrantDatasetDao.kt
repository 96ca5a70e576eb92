/*
 * Room access to hydrant dataset metadata, listed newest first by creation time, with
 * insert-or-replace and deletion by id.
 */
package de.obvatec.feuerwehr.hydranten.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface HydrantDatasetDao {
    @Query("select * from hydrant_datasets order by createdAtEpochMs desc")
    fun observeAll(): Flow<List<HydrantDatasetEntity>>

    @Query("select * from hydrant_datasets order by createdAtEpochMs desc")
    suspend fun getAll(): List<HydrantDatasetEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: HydrantDatasetEntity): Long

    /**
     * Removes only the dataset row; its hydrants stay unless HydrantDao.deleteByDatasetId is also
     * called. Returns the number of rows deleted, which is 0 for an unknown id.
     */
    @Query("delete from hydrant_datasets where datasetId = :datasetId")
    suspend fun deleteById(datasetId: String): Int
}
