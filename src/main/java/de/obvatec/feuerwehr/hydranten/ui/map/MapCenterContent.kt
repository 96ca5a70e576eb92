/*
 * Provides a button that recenters the map on the device's position. If no position fix exists
 * yet, or the fix lies outside the offline map bounds, it shows a transient message instead of
 * moving the map.
 */
package de.obvatec.feuerwehr.hydranten.ui.map

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import de.obvatec.feuerwehr.hydranten.location.DeviceLocation

import org.mapsforge.core.model.LatLong
import org.mapsforge.map.android.view.MapView

private class MapCenterContent(
    private val locationState: MutableState<DeviceLocation?>,
    private val mapBounds: MutableState<MapBounds?>,
    private val transientInfo: MutableState<String?>,
    private val mapViewRef: MutableState<MapView?>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // The lambda is remembered without keys, but it reads the state values on each tap, so it
        // always sees the current position and bounds.
        IconButton(
            onClick = remember {
                {
                    val loc = locationState.value
                    val bounds = mapBounds.value
                    if (loc == null) {
                        showTransient(
                            transientInfo,
                            "Position noch nicht verfügbar.",
                        )
                    } else if (bounds != null && !bounds.contains(loc.lat, loc.lon)) {
                        // A null bounds skips this check, so the map recenters whenever a position
                        // is known.
                        showTransient(
                            transientInfo,
                            "Du bist außerhalb des Offline-Kartenbereichs.",
                            )
                    } else {
                        // With no map view attached, the safe calls make the tap do nothing.
                        mapViewRef.value?.model?.mapViewPosition?.center = LatLong(loc.lat, loc.lon)
                    }
                }
            },
        ) {
            centerIcon()
        }
    }
}

@Composable
private fun centerIcon() = DeviceIcon()
