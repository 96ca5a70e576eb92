/*
 * Room database at schema version 2 that holds hydrants, the datasets they belong to, and map
 * regions, with each table reached through its own DAO.
 */
package de.obvatec.feuerwehr.hydranten.data

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [HydrantEntity::class, HydrantDatasetEntity::class, MapRegionEntity::class], version = 2)
abstract class AppDatabase : RoomDatabase() {
    abstract fun hydrantDao(): HydrantDao
    abstract fun hydrantDatasetDao(): HydrantDatasetDao
    abstract fun mapRegionDao(): MapRegionDao
}
