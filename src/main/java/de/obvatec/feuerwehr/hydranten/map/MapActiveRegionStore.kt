/*
 * Keeps the selected map region ID as one string in private shared preferences so it survives
 * restarts; reading returns null until an ID is set, and again after clearing.
 */
package de.obvatec.feuerwehr.hydranten.map

import android.content.Context

object MapActiveRegionStore {

    private const val PREFS = "hydranten_map_nav"
    private const val KEY_ACTIVE = "active_region_id"

    fun getActiveRegionId(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_ACTIVE, null)

    /**
     * apply changes the in-memory value at once and writes to disk in the background.
     */
    fun setActiveRegionId(context: Context, regionId: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_ACTIVE, regionId)
            .apply()
    }

    fun clearActiveRegionId(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_ACTIVE)
            .apply()
    }
}
