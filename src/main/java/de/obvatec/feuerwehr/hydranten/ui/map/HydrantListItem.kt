/*
 * Renders one tappable row for each hydrant in a lazy list. The row shows the hydrant's name and
 * its distance. Tapping it hides the overlay card, stores the hydrant's id as selected and passes
 * its coordinates to focusHydrantOnMap. The row shares MutableState holders and two AtomicLong
 * counters with whoever built it. The click lambda reads mapViewRef.value only at tap time, so it
 * uses whatever map view is attached at that moment.
 */
package de.obvatec.feuerwehr.hydranten.ui.map

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import java.util.concurrent.atomic.AtomicLong

import org.mapsforge.core.model.LatLong
import org.mapsforge.map.android.view.MapView

private class HydrantListItem(
    private val items: List<HydrantWithDistance>,
    private val focusSequence: AtomicLong,
    private val overlayOffsetCompletedForGen: AtomicLong,
    private val goodEnough: Boolean,
    private val overlayVisible: MutableState<Boolean>,
    private val selectedHydrantId: MutableState<String?>,
    private val mapViewRef: MutableState<MapView?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val h = items[index]
        // The button stays disabled while goodEnough is false. The click lambda is remembered per
        // hydrant and counter pair, so recomposition reuses it rather than rebuilding it.
        TextButton(
            modifier = Modifier.fillMaxWidth(),
            enabled = goodEnough,
            onClick = remember(h, focusSequence, overlayOffsetCompletedForGen) {
                HydrantClickAction(
                    overlayVisible = overlayVisible,
                    selectedHydrantId = selectedHydrantId,
                    h = h,
                    mapViewRef = mapViewRef,
                    focusSequence = focusSequence,
                    overlayOffsetCompletedForGen = overlayOffsetCompletedForGen,
                )
            },
        ) {
            HydrantButtonLabel(h = h)
        }
    }
}

/** Collapses the card, selects [h] and focuses the map on it, as the card's list rows do. */
private fun HydrantClickAction(
    overlayVisible: MutableState<Boolean>,
    selectedHydrantId: MutableState<String?>,
    h: HydrantWithDistance,
    mapViewRef: MutableState<MapView?>,
    focusSequence: AtomicLong,
    overlayOffsetCompletedForGen: AtomicLong,
): () -> Unit = {
    overlayVisible.value = false
    selectedHydrantId.value = h.hydrant.id.toString()
    focusHydrantOnMap(
        mapViewRef.value,
        LatLong(h.hydrant.lat, h.hydrant.lon),
        false,
        focusSequence,
        overlayOffsetCompletedForGen,
    )
}

@Composable
private fun HydrantButtonLabel(h: HydrantWithDistance) {
    Text(text = h.hydrant.name)
    // Only the raw meters value is handed on, and the distance column shows it beside the name
    // inside the button's row content.
    DistanceAndBSchlaeucheColumn(h.meters)
}
