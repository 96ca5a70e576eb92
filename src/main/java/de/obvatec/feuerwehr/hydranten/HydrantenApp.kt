/*
 * Starts the app process by installing the Mapsforge graphics factory first.
 */
package de.obvatec.feuerwehr.hydranten

import android.app.Application

class HydrantenApp : Application() {
    override fun onCreate() {
        super.onCreate()
        MapsforgeInit.install(this)
    }
}
