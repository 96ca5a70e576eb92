/*
 * Groups a mapsforge Observer with a Handler and a debounce Runnable as one value.
 */
package de.obvatec.feuerwehr.hydranten.ui.map

import android.os.Handler
import org.mapsforge.map.model.common.Observer

internal data class MapPositionObserverHooks(
    val observer: Observer,
    val handler: Handler,
    val debounce: Runnable
)
