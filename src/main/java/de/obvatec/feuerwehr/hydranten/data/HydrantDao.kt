/*
 * Room queries for hydrant rows: a name-sorted stream and snapshot, bulk insert, and deletes and
 * counts for either all rows or a single dataset id.
 */
package de.obvatec.feuerwehr.hydranten.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface HydrantDao {
    @Query("select * from hydrants order by name asc")
    fun observeAll(): Flow<List<HydrantEntity>>

    @Query("select * from hydrants order by name asc")
    suspend fun getAll(): List<HydrantEntity>

    /**
     * Conflicts arise only on id, so rows left at id 0 get fresh keys and a repeated import adds
     * rows rather than replacing them.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(items: List<HydrantEntity>)

    @Query("delete from hydrants")
    suspend fun deleteAll()

    @Query("select count(*) from hydrants")
    suspend fun countAll(): Int

    @Query("delete from hydrants where datasetId = :datasetId")
    suspend fun deleteByDatasetId(datasetId: String): Int

    @Query("select count(*) from hydrants where datasetId = :datasetId")
    suspend fun countForDataset(datasetId: String): Int
}
