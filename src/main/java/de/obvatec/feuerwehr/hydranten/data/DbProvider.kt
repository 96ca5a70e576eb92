/*
 * Hands out one shared Room database per process, built lazily with double-checked locking on the
 * volatile field, and registers the 1-to-2 migration.
 */
package de.obvatec.feuerwehr.hydranten.data

import android.content.Context
import androidx.room.Room

object DbProvider {
    @Volatile
    private var instance: AppDatabase? = null

    fun get(context: Context): AppDatabase {
        return instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(
                context.applicationContext,
                AppDatabase::class.java,
                "hydranten.db"
            ).addMigrations(DatabaseMigrations.MIGRATION_1_2).build().also { instance = it }
        }
    }
}
