/*
 * Renders the status card over the hydrant map, picking one of four states in order: location
 * permission missing, no fix yet, a nearest hydrant known, or nothing to show. All state lives in
 * MutableState holders owned by the caller. The card reads them and writes back only
 * overlayVisible and selectedHydrantId. Taps that focus a hydrant go through focusHydrantOnMap,
 * and the card hands on the shared focusSequence and overlayOffsetCompletedForGen counters without
 * touching them.
 */
package de.obvatec.feuerwehr.hydranten.ui.map

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.obvatec.feuerwehr.hydranten.R
import de.obvatec.feuerwehr.hydranten.geo.Distance
import de.obvatec.feuerwehr.hydranten.location.DeviceLocation
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.roundToInt
import org.mapsforge.core.model.LatLong
import org.mapsforge.map.android.view.MapView

/**
 * As a ColumnScope extension it can sit inside the caller's Column. Its own content goes in a
 * padded inner Column, so a branch that returns early leaves only that padding.
 */
@Composable
internal fun ColumnScope.MapScreenCardContent(
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    locationState: MutableState<DeviceLocation?>,
    nearest: HydrantPoint?,
    rankingLocationState: MutableState<DeviceLocation?>,
    hydrantsFiltered: List<HydrantPoint>,
    focusSequence: AtomicLong,
    overlayOffsetCompletedForGen: AtomicLong,
    overlayVisible: MutableState<Boolean>,
    nearestTop5: List<HydrantWithDistance>,
    permissionGranted: MutableState<Boolean>,
    selectedHydrantId: MutableState<Long?>,
    mapViewRef: MutableState<MapView?>,
) {
    Column(
        modifier = Modifier.padding(12.dp),
    ) {
        // Branch order matters: a remembered location still shows the permission prompt while
        // permissionGranted is false, and the nearest-hydrant view needs both permission and a
        // fix.
        if (!permissionGranted.value) {
            Text(
                text = stringResource(R.string.hydranten_permission_missing),
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(8.dp))
            // Both fine and coarse location are requested in one launch; the granted map goes to
            // the caller's launcher callback, and this card never sets permissionGranted itself.
            Button(
                onClick = {
                    permissionLauncher.launch(
                        arrayOf(
                            "android.permission.ACCESS_FINE_LOCATION",
                            "android.permission.ACCESS_COARSE_LOCATION",
                        )
                    )
                },
            ) {
                Text(stringResource(R.string.hydranten_request_permission))
            }
        } else if (locationState.value == null) {
            Text(
                text = stringResource(R.string.hydranten_waiting_gps),
                style = MaterialTheme.typography.bodyMedium,
            )
        } else if (nearest != null) {
            // Distance is measured from the location the ranking was computed for.
            val rankingLocation = rankingLocationState.value ?: return@Column
            // The earlier null check on locationState cannot smart-cast a MutableState read, so
            // the value is read again and guarded here.
            val location = locationState.value ?: return@Column
            // Using the ranking location rather than the live one keeps this number consistent
            // with the order of nearestTop5 after the device moves.
            val meters = Distance.meters(rankingLocation.lat, rankingLocation.lon, nearest.lat, nearest.lon)
            Row {
                Text(
                    text = stringResource(R.string.hydranten_nearest_label, nearest.name),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyLarge,
                )
                Spacer(Modifier.width(12.dp))
                DistanceAndBSchlaeucheColumn(meters)
            }
            Spacer(Modifier.height(4.dp))
            Text(
                text = stringResource(R.string.hydranten_results_count, hydrantsFiltered.size),
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(8.dp))
            // Computed once per composition and used for both the zoom button and every list row,
            // so all focus actions are enabled or disabled together.
            val goodEnough = isLocationGoodEnough(location)
            // The tap collapses the overlay and marks the nearest hydrant as selected before
            // asking the map to focus on its coordinates.
            Button(
                onClick = {
                    overlayVisible.value = false
                    selectedHydrantId.value = nearest.id
                    focusHydrantOnMap(
                        mapViewRef.value,
                        LatLong(nearest.lat, nearest.lon),
                        false,
                        focusSequence,
                        overlayOffsetCompletedForGen,
                    )
                },
                enabled = goodEnough,
            ) {
                Text(stringResource(R.string.hydranten_ref_zoom))
            }
            if (!goodEnough) {
                Spacer(Modifier.height(6.dp))
                // Accuracy is rounded for display: 12.6 becomes "13 m", and a missing accuracy
                // shows as "?".
                val accuracyText = location.accuracyMeters?.roundToInt()?.let { "$it m" } ?: "?"
                Text(
                    text = stringResource(R.string.hydranten_gps_not_stable, accuracyText),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Ranked list of the nearest hydrants, only shown while the overlay is expanded.
            if (overlayVisible.value && nearestTop5.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                HorizontalDivider()
                Spacer(Modifier.height(8.dp))
                Text(
                    text = stringResource(R.string.hydranten_nearest_hydrants),
                    style = MaterialTheme.typography.titleMedium,
                )
                Spacer(Modifier.height(4.dp))
                // The fixed 160 dp height makes the list scroll inside the card instead of pushing
                // the card taller as entries are added.
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().height(160.dp),
                ) {
                    // Keying rows by hydrant id keeps each row's identity when the ranking
                    // reorders. LazyColumn rejects duplicate keys, so ids in nearestTop5 must be
                    // unique.
                    items(nearestTop5, key = { it.hydrant.id }) { item ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(enabled = goodEnough) {
                                    // A row tap does the same three steps as the zoom button, but
                                    // for that row's hydrant.
                                    overlayVisible.value = false
                                    selectedHydrantId.value = item.hydrant.id
                                    focusHydrantOnMap(
                                        mapViewRef.value,
                                        LatLong(item.hydrant.lat, item.hydrant.lon),
                                        false,
                                        focusSequence,
                                        overlayOffsetCompletedForGen,
                                    )
                                }
                                .padding(vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = item.hydrant.name,
                                modifier = Modifier.weight(1f),
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
            ) {
                Spacer(Modifier.weight(1f))
                // Toggles the overlay. The arrow points up while the list is shown and down while
                // it is hidden.
                IconButton(
                    onClick = { overlayVisible.value = !overlayVisible.value },
                ) {
                    Icon(
                        imageVector = if (overlayVisible.value) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                        contentDescription = null,
                    )
                }
            }
        } else {
            // Reached only when no nearest hydrant is known. The location is read again because
            // this branch runs after the earlier null check.
            val location = locationState.value
            // While a fix exists but isLocationGoodEnough rejects it, the card says the position
            // is still being determined instead of reporting that no hydrant was found. A null
            // location also falls through to the no-hydrant message.
            if (location != null && !isLocationGoodEnough(location)) {
                val accuracyText = location.accuracyMeters?.roundToInt()?.let { "$it m" } ?: "?"
                Text(
                    text = stringResource(R.string.hydranten_determining_position, accuracyText),
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                Text(
                    text = stringResource(R.string.hydranten_no_hydrant_found),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
