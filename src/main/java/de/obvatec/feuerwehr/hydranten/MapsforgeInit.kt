/*
 * Creates the Mapsforge Android graphic factory from the application, which Mapsforge needs before
 * it can render maps.
 */
package de.obvatec.feuerwehr.hydranten

import android.app.Application
import org.mapsforge.map.android.graphics.AndroidGraphicFactory

object MapsforgeInit {
    fun install(application: Application) {
        AndroidGraphicFactory.createInstance(application)
    }
}
