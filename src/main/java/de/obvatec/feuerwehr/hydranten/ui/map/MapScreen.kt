/*
 * Shows an offline vector map with hydrant markers, the device position and a card listing the
 * hydrants nearest to a good-enough location. MapScreen loads the map file and the hydrant list,
 * filters the list by the search query and ranks it by distance to a filtered location. It builds
 * a MapView whose tap and viewport callbacks run outside composition, so it reads the current
 * list, location, selection and nearest id from atomic references that each composition refreshes.
 * Overlay circles are rebuilt both from the AndroidView update block and from a debounced viewport
 * observer. Focusing a hydrant posts zoom and centre steps that drop out when a newer focus
 * starts.
 */
package de.obvatec.feuerwehr.hydranten.ui.map

import android.Manifest
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.MotionEvent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.doOnLayout
import de.obvatec.feuerwehr.hydranten.R
import de.obvatec.feuerwehr.hydranten.data.DbProvider
import de.obvatec.feuerwehr.hydranten.geo.Distance
import de.obvatec.feuerwehr.hydranten.importer.HydrantImportInitializer
import de.obvatec.feuerwehr.hydranten.location.DeviceLocation
import de.obvatec.feuerwehr.hydranten.location.LocationRepository
import de.obvatec.feuerwehr.hydranten.map.MapRegionBootstrap
import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.mapsforge.core.model.BoundingBox
import org.mapsforge.core.model.LatLong
import org.mapsforge.map.android.graphics.AndroidGraphicFactory
import org.mapsforge.map.android.util.AndroidUtil
import org.mapsforge.map.android.view.MapView
import org.mapsforge.map.layer.overlay.Circle
import org.mapsforge.map.layer.renderer.TileRendererLayer
import org.mapsforge.map.model.common.Observer
import org.mapsforge.map.reader.MapFile
import org.mapsforge.map.rendertheme.InternalRenderTheme

/**
 * Builds the whole map screen; reloadKey restarts the map and hydrant loading, and query filters
 * both the markers and the nearest ranking, for example a blank query keeps every hydrant.
 */
@Composable
fun MapScreen(
    modifier: Modifier = Modifier,
    query: String,
    controlsYOffset: Dp = 0.dp,
    reloadKey: Int = 0
) {
    val context = LocalContext.current
    val density = LocalDensity.current

    // Null until the loading effect finishes or when no map file is active; the screen then shows
    // only the missing-map text.
    val mapFile = remember { mutableStateOf<File?>(null) }
    // Full hydrant list from the database, empty until loaded on the IO dispatcher.
    val hydrants = remember { mutableStateOf<List<HydrantPoint>>(emptyList()) }

    // raw GPS for UI
    val locationRaw = remember { mutableStateOf<DeviceLocation?>(null) }
    // GPS shown on the map
    val locationMap = remember { mutableStateOf<DeviceLocation?>(null) }
    // GPS filtered for nearest ranking
    val locationRank = remember { mutableStateOf<DeviceLocation?>(null) }

    // Id of the tapped or chosen hydrant; when set it takes precedence over the nearest hydrant
    // for the highlight ring.
    val selectedHydrantId = remember { mutableStateOf<Long?>(null) }
    // Set inside the AndroidView factory; tap, button and focus handlers return early while it is
    // still null.
    val mapViewHolder = remember { mutableStateOf<MapView?>(null) }
    // Starts expanded and controls both the nearby list and whether focusing shifts the map
    // upward.
    val infoCardExpanded = remember { mutableStateOf(true) }
    // Bounds read from the map file header, used by the locate button when no location is known.
    val mapBounds = remember { mutableStateOf<MapBounds?>(null) }
    // Text of the transient message card; showTransient sets it and clears it after a delay.
    val toastText = remember { mutableStateOf<String?>(null) }

    // popup selection
    val selectedHydrantPopup = remember { mutableStateOf<HydrantPoint?>(null) }
    // Tap point in MapView pixels, used as the anchor for placing the popup card.
    val popupAnchorPx = remember { mutableStateOf<Pair<Float, Float>?>(null) }

    // Snapshots for callbacks running outside composition (tap handling, viewport refresh).
    val hydrantsForSearchRef = remember { AtomicReference(emptyList<HydrantPoint>()) }
    /** Bumped after each debounced viewport refresh of the hydrant overlays. */
    val overlayRefreshTick = remember { mutableIntStateOf(0) }
    /** Bumps on each new focus; stale delayed refreshes from a previous tap must not run. */
    val focusSequence = remember { AtomicLong(0L) }
    // Starts at -1 so it never equals a focus generation, which starts at 1 after the first
    // increment.
    val overlayOffsetCompletedForGen = remember { AtomicLong(-1L) }
    // The Ref copies below are written in SideEffect and read by the Runnable and gesture
    // callbacks, which would otherwise capture values from the first composition only.
    val locationMapRef = remember { AtomicReference<DeviceLocation?>(null) }
    val selectedHydrantIdRef = remember { AtomicReference<Long?>(null) }
    val nearestHydrantIdRef = remember { AtomicReference<Long?>(null) }

    // location updates
    val repo = remember { LocationRepository(context) }
    // Initialised from the current grant state and later overwritten by the permission launcher
    // result.
    var permissionGranted by remember { mutableStateOf(repo.hasPermission()) }
    // Counts the permission as granted when either fine or coarse location is granted, for example
    // coarse only still enables location updates.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { perms ->
        permissionGranted = perms.values.any { it }
    }

    // Load map file and hydrants; re-runs when reloadKey changes.
    LaunchedEffect(reloadKey) {
        // Runs ensure before asking for the active file, so activeMapFile sees whatever ensure
        // prepared; a null result leaves the missing-map text on screen.
        MapRegionBootstrap.ensure(context)
        mapFile.value = MapRegionBootstrap.activeMapFile(context)

        // Make sure the hydrants are imported before loading them.
        HydrantImportInitializer.ensureImported(context)

        // The database read runs on the IO dispatcher; the state is assigned back on the effect's
        // own context.
        hydrants.value = withContext(Dispatchers.IO) {
            loadHydrants(context)
        }
    }

    // observe location only while granted
    LaunchedEffect(permissionGranted) {
        // When permission flips, this effect is cancelled and restarted, so collection stops as
        // soon as permission is no longer granted.
        if (!permissionGranted) return@LaunchedEffect

        // Every raw fix goes to both the UI value and the map dot, without the quality check that
        // ranking applies.
        repo.observeLocation().collect { loc ->
            locationRaw.value = loc
            locationMap.value = loc
        }
    }

    // periodic ranking refresh from the latest good location
    LaunchedEffect(permissionGranted) {
        // Re-runs the quality check every interval, so a stored fix is re-tested as it ages; a fix
        // that has become too old is simply not copied again, and the last accepted one stays.
        if (!permissionGranted) return@LaunchedEffect
        while (isActive) {
            val display = locationRaw.value
            // Only fixes with known accuracy of at most 50 m and at most 30 s old replace the
            // ranking location.
            if (display != null && isLocationGoodEnough(display)) {
                locationRank.value = display
            }
            delay(LOCATION_UPDATE_INTERVAL_MS)
        }
    }

    // take over a new good location for ranking right away
    LaunchedEffect(locationRaw.value) {
        // Reacts immediately to each new raw fix so ranking need not wait up to the 10 s polling
        // interval.
        val display = locationRaw.value ?: return@LaunchedEffect
        if (isLocationGoodEnough(display)) {
            locationRank.value = display
        }
    }

    // Hydrants matching the search query.
    val hydrantsForSearch = remember(hydrants.value, query) {
        // The query is trimmed first, so a query of only spaces counts as blank and shows every
        // hydrant.
        val q = query.trim()
        if (q.isBlank()) {
            hydrants.value
        } else {
            // Case-insensitive substring match on name or description; a null description never
            // matches.
            hydrants.value.filter { h ->
                h.name.contains(q, ignoreCase = true) ||
                    h.description?.contains(q, ignoreCase = true) == true
            }
        }
    }

    // Runs after every successful composition, so the callback snapshots always hold the values of
    // the latest composed frame.
    SideEffect {
        hydrantsForSearchRef.set(hydrantsForSearch)
        locationMapRef.set(locationMap.value)
        selectedHydrantIdRef.set(selectedHydrantId.value)
    }

    // a new query closes the popup
    LaunchedEffect(query) {
        // Keyed on the query, so the popup closes whenever the query text changes, including on
        // the first composition.
        selectedHydrantPopup.value = null
        popupAnchorPx.value = null
    }

    // Picks the single closest filtered hydrant by Distance.meters; null when there is no ranking
    // location, it fails the quality check, or the filtered list is empty.
    val nearest = remember(locationRank.value, hydrantsForSearch) {
        val loc = locationRank.value
        if (loc == null || !isLocationGoodEnough(loc)) null
        else hydrantsForSearch.minByOrNull { Distance.meters(loc.lat, loc.lon, it.lat, it.lon) }
    }

    // Published separately because nearest is computed after the first SideEffect block.
    SideEffect {
        nearestHydrantIdRef.set(nearest?.id)
    }

    // Computes the distance to every filtered hydrant, sorts ascending and keeps the first five;
    // with three hydrants all three are listed.
    val nearbyList = remember(locationRank.value, hydrantsForSearch) {
        val loc = locationRank.value
        if (loc == null || !isLocationGoodEnough(loc)) emptyList()
        else hydrantsForSearch
            .map { h -> HydrantWithDistance(h, Distance.meters(loc.lat, loc.lon, h.lat, h.lon)) }
            .sortedBy { it.meters }
            .take(5)
    }

    // Children are stacked in order, so later cards draw above the map and the popup draws last.
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        val f = mapFile.value
        if (f == null) {
            Text(
                text = stringResource(R.string.hydranten_map_missing),
                modifier = Modifier.align(Alignment.Center),
                style = MaterialTheme.typography.bodyLarge
            )
        } else {
            // Keyed on the file path, so switching to another map file disposes the old MapView
            // through onRelease and runs the factory again for the new file.
            key(f.absolutePath) {
                AndroidView(
                    modifier = Modifier.fillMaxSize(),
                    factory = { ctx ->
                        val mv = MapView(ctx).apply {
                            // The built-in scale bar is shown as part of the map view itself.
                            isClickable = true
                            // built-in scale indicator
                            mapScaleBar.isVisible = true
                        }
                        mapViewHolder.value = mv

                        val touchRadiusPx = with(density) { 20.dp.toPx() }
                        val detector = GestureDetector(
                            ctx,
                            object : GestureDetector.SimpleOnGestureListener() {
                                // Returning true from onDown lets the detector keep tracking the
                                // gesture so it can later report a confirmed single tap.
                                override fun onDown(e: MotionEvent): Boolean = true

                                // A confirmed single tap arrives only after the double-tap
                                // timeout, so double taps used for zooming do not select a
                                // hydrant.
                                override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                                    // Uses the Ref snapshot because this callback runs outside
                                    // composition and must see the current filtered list.
                                    val mapView = mapViewHolder.value ?: return false
                                    val hit = findHydrantNearTap(
                                        mapView = mapView,
                                        tapX = e.x.toDouble(),
                                        tapY = e.y.toDouble(),
                                        tapRadiusPx = touchRadiusPx,
                                        hydrants = hydrantsForSearchRef.get()
                                    )

                                    // A tap beside every hydrant clears selection and popup
                                    // together, so the highlight falls back to the nearest
                                    // hydrant.
                                    if (hit == null) {
                                        selectedHydrantPopup.value = null
                                        popupAnchorPx.value = null
                                        selectedHydrantId.value = null
                                    } else {
                                        // Popup, anchor and selected id are set together so the
                                        // popup and the highlight ring show the same hydrant.
                                        selectedHydrantPopup.value = hit
                                        popupAnchorPx.value = e.x to e.y
                                        selectedHydrantId.value = hit.id
                                    }
                                    // Returning true marks the tap as consumed by the detector;
                                    // the touch listener below still returns false to the MapView.
                                    return true
                                }
                            }
                        )

                        mv.setOnTouchListener { _, ev ->
                            detector.onTouchEvent(ev)
                            // Returning false lets the MapView handle panning and zooming itself;
                            // the detector only observes the touch stream.
                            false
                        }

                        val refresh = Runnable {
                            // Reads all inputs from the Ref snapshots since this Runnable runs on
                            // the main looper after the viewport moved.
                            val mapView = mapViewHolder.value ?: return@Runnable
                            // The overlays need the new bounding box after a pan or zoom, which
                            // neither selection nor list changes would trigger.
                            refreshHydrantOverlays(
                                mapView = mapView,
                                hydrants = hydrantsForSearchRef.get(),
                                mapLocation = locationMapRef.get(),
                                selectedId = selectedHydrantIdRef.get(),
                                nearestId = nearestHydrantIdRef.get()
                            )
                            // Bumping the tick makes the AndroidView update block run again with
                            // the newest composed state.
                            overlayRefreshTick.intValue = overlayRefreshTick.intValue + 1
                        }

                        val handler = Handler(Looper.getMainLooper())
                        val observer = object : Observer {
                            // Called on each position change; removing the pending Runnable before
                            // re-posting means a continuous pan yields one refresh 50 ms after the
                            // last change.
                            override fun onChange() {
                                // debounce overlay refresh while the viewport moves
                                handler.removeCallbacks(refresh)
                                handler.postDelayed(refresh, VIEWPORT_DEBOUNCE_MS)
                            }
                        }

                        mv.model.mapViewPosition.addObserver(observer)

                        // initial overlay refresh, once the view has its size (without one the
                        // overlays have no bounding box and draw nothing)
                        mv.doOnLayout { refresh.run() }

                        // Keep references for clean removal.
                        mv.setTag(
                            R.id.hydranten_map_observer_hooks,
                            MapPositionObserverHooks(observer, handler, refresh)
                        )

                        val cache = AndroidUtil.createTileCache(
                            ctx,
                            "mapcache-" + f.name,
                            mv.model.displayModel.tileSize,
                            1f,
                            mv.model.frameBufferModel.overdrawFactor,
                            true
                        )

                        val mapFile = MapFile(f)
                        mapBounds.value = mapFile.boundingBox()?.let {
                            // Copied into MapBounds so the locate button can centre on the map
                            // area when no location is known.
                            MapBounds(it.minLatitude, it.minLongitude, it.maxLatitude, it.maxLongitude)
                        }

                        val renderer = TileRendererLayer(
                            cache,
                            mapFile,
                            mv.model.mapViewPosition,
                            AndroidGraphicFactory.INSTANCE
                        )
                        renderer.setXmlRenderTheme(InternalRenderTheme.OSMARENDER)
                        renderer.textScale = 1.2f

                        mv.layerManager.layers.add(renderer)

                        val center = mapFile.boundingBox()?.let { bb ->
                            LatLong(
                                (bb.minLatitude + bb.maxLatitude) / 2.0,
                                (bb.minLongitude + bb.maxLongitude) / 2.0
                            )
                        } ?: LatLong(50.6240, 7.0950)

                        mv.model.mapViewPosition.apply {
                            // Centres on the middle of the file bounds, or on fixed coordinates
                            // when the file has no bounding box, at zoom 14.
                            setCenter(center)
                            setZoomLevel(14)
                        }

                        mv
                    },
                    update = { mv ->
                        // Read the tick so viewport refreshes recompose this update.
                        overlayRefreshTick.intValue

                        // update overlays when selection or filtered hydrant list changes
                        refreshHydrantOverlays(
                            mapView = mv,
                            hydrants = hydrantsForSearch,
                            mapLocation = locationMap.value,
                            selectedId = selectedHydrantId.value,
                            nearestId = nearest?.id
                        )
                    },
                    onRelease = { mv ->
                        // Detach the position observer before destroying the MapView.
                        (mv.getTag(R.id.hydranten_map_observer_hooks) as? MapPositionObserverHooks)?.let { hooks ->
                            hooks.handler.removeCallbacks(hooks.debounce)
                            // Removing the pending debounce first keeps a queued refresh from
                            // running against a destroyed view.
                            mv.model.mapViewPosition.removeObserver(hooks.observer)
                        }
                        // Also removes the layers: the renderer stops its workers, closes its map
                        // file and destroys its tile cache.
                        mv.destroyAll()
                    }
                )
            }

            // bottom card with nearest hydrant + nearest list
            Card(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(12.dp)
                    .fillMaxWidth(),
                colors = CardDefaults.cardColors()
            ) {
                // Content goes top to bottom: optional permission button, nearest hydrant row,
                // then the nearby list.
                Column(modifier = Modifier.padding(12.dp)) {
                    // The permission button appears only while neither location permission is
                    // granted and asks for both at once.
                    if (!permissionGranted) {
                        TextButton(onClick = {
                            permLauncher.launch(
                                arrayOf(
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION
                                )
                            )
                        }) {
                            // Label comes from the string resource; the launcher result updates
                            // permissionGranted and restarts the location effects.
                            Text(stringResource(R.string.hydranten_location_permission))
                        }
                        // Spacing separates the permission button from the nearest hydrant row
                        // below it.
                        Spacer(Modifier.height(8.dp))
                    }

                    // The none text covers both no usable location and a query that matches no
                    // hydrant.
                    if (nearest == null) {
                        Text(stringResource(R.string.hydranten_nearest_none))
                    } else {
                        // The distance is taken again from the ranking location, the same one
                        // nearest was chosen with.
                        val loc = locationRank.value
                        val meters =
                            if (loc == null) null
                            else Distance.meters(loc.lat, loc.lon, nearest.lat, nearest.lon)

                        // Name on the left, distance and hose count right-aligned.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Tapping the name selects the hydrant and zooms the map to it.
                            Text(
                                text = nearest.name,
                                modifier = Modifier
                                    .clickable {
                                        // Setting the id before focusing moves the highlight ring
                                        // to this hydrant on the next overlay refresh.
                                        selectedHydrantId.value = nearest.id
                                        // Passes whether the info card is expanded, which decides
                                        // if the map is shifted after centring.
                                        focusHydrantOnMap(
                                            mapView = mapViewHolder.value,
                                            target = LatLong(nearest.lat, nearest.lon),
                                            overlayVisible = infoCardExpanded.value,
                                            focusSequence = focusSequence,
                                            overlayOffsetCompletedForGen = overlayOffsetCompletedForGen
                                        )
                                    },
                                style = MaterialTheme.typography.titleMedium
                            )

                            // Meters is null only without a ranking location; nearest being
                            // non-null already implies one, so this mostly guards the type.
                            if (meters != null) {
                                // Shows the formatted distance and the number of B hoses needed to
                                // bridge it.
                                DistanceAndBSchlaeucheColumn(meters)
                            }
                        }

                        // The list is hidden when the info card is collapsed or no ranking
                        // location gives distances.
                        if (infoCardExpanded.value && nearbyList.isNotEmpty()) {
                            // Spacing and title sit above the list only when it is shown.
                            Spacer(Modifier.height(8.dp))
                            Text(
                                text = stringResource(R.string.hydranten_nearby_list),
                                style = MaterialTheme.typography.titleSmall
                            )
                            // Small gap between the title and the first list row.
                            Spacer(Modifier.height(4.dp))
                            // Rows keep the ascending distance order from nearbyList.
                            nearbyList.forEach { h ->
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable {
                                            // Same select-and-focus action as on the nearest name,
                                            // for this list entry.
                                            selectedHydrantId.value = h.hydrant.id
                                            // Each call increments the focus sequence, so tapping
                                            // two rows quickly leaves only the second focus
                                            // running.
                                            focusHydrantOnMap(
                                                mapView = mapViewHolder.value,
                                                target = LatLong(h.hydrant.lat, h.hydrant.lon),
                                                overlayVisible = infoCardExpanded.value,
                                                focusSequence = focusSequence,
                                                overlayOffsetCompletedForGen = overlayOffsetCompletedForGen
                                            )
                                        },
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // Name at the start of the row; distance column at the end.
                                    Text(text = h.hydrant.name)
                                    // Shows the distance and hose count from the value already
                                    // computed for this row.
                                    DistanceAndBSchlaeucheColumn(h.meters)
                                }
                                // Fixed gap after every row, the last one included.
                                Spacer(Modifier.height(6.dp))
                            }
                        }
                    }
                }
            }

            // Map controls (top-right): locate + zoom
            Column(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(y = controlsYOffset)
                    .padding(top = 8.dp, end = 10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.End
            ) {
                // Locate button; its card is slightly less transparent than the zoom cards.
                Card(
                    modifier = Modifier.size(48.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.65f))
                ) {
                    // Resolved during composition because stringResource cannot be called inside
                    // the click lambda.
                    val noLocationText = stringResource(R.string.hydranten_location_unavailable)
                    IconButton(
                        onClick = {
                            mapViewHolder.value?.let { mv ->
                                val loc = locationRaw.value
                                // Uses the raw location, so the button centres on any fix, even
                                // one too inaccurate for ranking, without changing the zoom.
                                if (loc != null) {
                                    mv.model.mapViewPosition.setCenter(LatLong(loc.lat, loc.lon))
                                } else {
                                    // Without a fix, centres on the middle of the map file bounds
                                    // at zoom 14 and shows the unavailable message.
                                    val bb = mapBounds.value
                                    if (bb != null) {
                                        val center = LatLong(
                                            (bb.minLat + bb.maxLat) / 2.0,
                                            (bb.minLon + bb.maxLon) / 2.0
                                        )
                                        mv.model.mapViewPosition.apply {
                                            setCenter(center)
                                            setZoomLevel(14)
                                        }
                                    }
                                    // The message is shown whenever there is no fix, whether or
                                    // not bounds were known.
                                    showTransient(toastText, noLocationText)
                                }
                            }
                        }
                    ) {
                        DeviceIcon()
                    }
                }

                // Zoom-in button.
                Card(
                    modifier = Modifier.size(48.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.6f))
                ) {
                    IconButton(
                        onClick = {
                            mapViewHolder.value?.let { mv ->
                                val pos = mv.model.mapViewPosition
                                // Clamps to 10..18, so pressing at zoom 18 keeps 18; mapsforge
                                // takes the zoom level as a byte.
                                val z = (pos.zoomLevel + 1).coerceIn(ZOOM_MIN, ZOOM_MAX)
                                pos.setZoomLevel(z.toByte())
                            }
                        }
                    ) {
                        ZoomInIcon()
                    }
                }

                // Zoom-out button.
                Card(
                    modifier = Modifier.size(48.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.6f))
                ) {
                    IconButton(
                        onClick = {
                            mapViewHolder.value?.let { mv ->
                                val pos = mv.model.mapViewPosition
                                // At zoom 10 the value stays 10 because of the clamp.
                                val z = (pos.zoomLevel - 1).coerceIn(ZOOM_MIN, ZOOM_MAX)
                                pos.setZoomLevel(z.toByte())
                            }
                        }
                    ) {
                        // Shows the minus-sign text defined below instead of an icon.
                        ZoomOutIcon()
                    }
                }
            }

            // transient message (top)
            toastText.value?.let { msg ->
                Card(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = 10.dp)
                        .padding(horizontal = 12.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.92f))
                ) {
                    // Shows the transient text until showTransient clears it.
                    Text(
                        text = msg,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }

            // Selected hydrant popup card, placed next to the tap point
            val popup = selectedHydrantPopup.value
            // Both popup and anchor must be present; the tap handler and the query effect always
            // set or clear them together.
            val anchorPx = popupAnchorPx.value
            if (popup != null && anchorPx != null) {
                // Measured popup size; zero until the first layout pass
                val popupSize = remember(popup.id) { mutableStateOf(IntSize.Zero) }

                val pad = 8.dp
                val offset = 12.dp // gap between tap point and popup
                // Padding and gap are turned into pixels because the anchor and the view size are
                // in pixels.
                val padPx = with(density) { pad.toPx() }
                val offsetPx = with(density) { offset.toPx() }

                // Estimated size until the real measurement is available
                var w = with(density) { 260.dp.toPx() }
                // Estimates keep the position math working on the first frame, when the real size
                // is still zero.
                var h = with(density) { 120.dp.toPx() }

                // Both dimensions must be positive, which only happens after onSizeChanged has
                // reported a layout.
                val hasRealSize = popupSize.value.height > 0 && popupSize.value.width > 0
                if (hasRealSize) {
                    w = popupSize.value.width.toFloat()
                    h = popupSize.value.height.toFloat()
                }

                // Zero when there is no MapView or it has no size yet; the clamps below then fall
                // back to simpler rules.
                val vw = mapViewHolder.value?.width?.toFloat() ?: 0f
                val vh = mapViewHolder.value?.height?.toFloat() ?: 0f

                // Anchor comes from the tap event and is in MapView pixels.
                val anchorX = anchorPx.first
                val anchorY = anchorPx.second

                // X: keep inside the map width
                val xRaw = anchorX - (w / 2f)
                // coerceAtLeast keeps the range valid when the view is narrower than popup plus
                // padding, since coerceIn needs max at least min.
                val xMax = if (vw > 0f) (vw - w - padPx).coerceAtLeast(padPx) else xRaw
                // Example with vw 1080, w 700, padPx 21: xMax is 359, a tap at x 100 gives xRaw
                // -250, clamped to 21.
                val xClamped = if (vw > 0f) xRaw.coerceIn(padPx, xMax) else xRaw

                // Y: above the anchor; below it if there is no room above.
                val yAbove = anchorY - h - offsetPx
                // Example at density 1 with h 120 and offset 12: a tap at y 100 gives yAbove -32,
                // below pad 8, so yBelow 112 is used if 232 fits within vh minus 8.
                val yBelow = anchorY + offsetPx
                // Order of preference is above, then below, then pinned to the bottom, and without
                // a known height just the top padding.
                val yClamped = when {
                    yAbove >= padPx -> yAbove
                    vh > 0f && (yBelow + h <= vh - padPx) -> yBelow
                    // When neither side fits, the card sits at the bottom edge but never above
                    // padPx.
                    vh > 0f -> (vh - h - padPx).coerceAtLeast(padPx)
                    else -> padPx
                }

                // Drawn fully transparent until measured so it does not flash at the estimated
                // position, then shown at the clamped spot.
                Card(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .offset { IntOffset(x = xClamped.roundToInt(), y = yClamped.roundToInt()) }
                        .widthIn(min = 200.dp, max = 280.dp)
                        .heightIn(max = 200.dp)
                        .alpha(if (hasRealSize) 1f else 0f)
                        .onSizeChanged { size ->
                            popupSize.value = size
                        },
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.95f)
                    )
                ) {
                    // Content column: name, then the description only when it has text.
                    Column(
                        modifier = Modifier.padding(12.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Name is always shown in the title style.
                        Text(text = popup.name, style = MaterialTheme.typography.titleMedium)
                        // A blank description counts as missing, so no empty gap is drawn.
                        val desc = popup.description?.takeIf { it.isNotBlank() }
                        if (desc != null) {
                            // The gap appears only together with a description.
                            Spacer(Modifier.height(6.dp))
                            // Shown with HTML line breaks turned into newlines.
                            Text(
                                text = normalizeHydrantDescriptionForDisplay(desc),
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                }
            }
        }
    }
}

// ------------------------------
// UI helpers
// ------------------------------
/** Every hydrant of every dataset, as drawn on the map. */
private suspend fun loadHydrants(context: Context): List<HydrantPoint> =
    DbProvider.get(context).hydrantDao().getAll().map { HydrantPoint(it.id, it.name, it.description, it.lat, it.lon) }

/**
 * Icon for the locate button, with a German content description for accessibility.
 */
@Composable
internal fun DeviceIcon() {
    // LocationOn icon from the filled Material set.
    Icon(imageVector = Icons.Filled.LocationOn, contentDescription = "Mein Standort")
}

/**
 * Icon for the zoom-in button.
 */
@Composable
private fun ZoomInIcon() {
    // Material Add icon with a German content description.
    Icon(imageVector = Icons.Filled.Add, contentDescription = "Vergrößern")
}

/**
 * Zoom-out uses a text minus sign, with the accessibility description set through semantics
 * instead.
 */
@Composable
private fun ZoomOutIcon() {
    // The description is attached via semantics because Text has no contentDescription parameter.
    Text(text = "−", modifier = Modifier.semantics { contentDescription = "Verkleinern" }, style = MaterialTheme.typography.titleLarge)
}

/**
 * Right-aligned pair of distance text and hose count, used by the nearest row and each list row.
 */
@Composable
internal fun DistanceAndBSchlaeucheColumn(meters: Double) {
    // Both lines are right-aligned in one column.
    Column(horizontalAlignment = Alignment.End) {
        // Distance text from formatDistance.
        Text(text = formatDistance(meters), style = MaterialTheme.typography.bodyLarge)
        // Count text comes from a formatted string resource with the number of hoses.
        Text(
            text = stringResource(R.string.hydranten_b_schlaeuche_count, bSchlaeucheCount(meters)),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/**
 * Rounds up so a partial hose counts whole, for example 45 m gives 45 / 20 = 2.25 and thus 3
 * hoses; 0 m gives 0.
 */
private fun bSchlaeucheCount(meters: Double): Int {
    // The division uses the 20 m hose length from B_SCHLAUCH_METER.
    return ceil(meters / B_SCHLAUCH_METER).toInt()
}

/**
 * Below 1000 m the meters are truncated, so 999.7 shows 999 m; from 1000 m the German locale gives
 * a comma, so 1234 m shows 1,23 km.
 */
private fun formatDistance(meters: Double): String =
    if (meters < 1000) "${meters.toInt()} m" else "%.2f km".format(Locale.GERMANY, meters / 1000.0)

/** HTML line breaks become newlines for Compose [Text]. */
private fun normalizeHydrantDescriptionForDisplay(text: String): String =
    text.replace(Regex("(?i)<br\\s*/?>"), "\n")

/**
 * Zooms to [target] and centers it. When [overlayVisible] is true, the map is then shifted
 * so the target sits in the upper part of the map view.
 */
internal fun focusHydrantOnMap(
    mapView: MapView?,
    target: LatLong,
    overlayVisible: Boolean,
    /** Incremented per focus; delayed steps only run for the latest value. */
    focusSequence: AtomicLong,
    /** Holds the focus generation whose overlay offset has already been applied. */
    overlayOffsetCompletedForGen: AtomicLong
) {
    // Without a MapView there is nothing to move, and the sequence is not incremented.
    val mv = mapView ?: return
    // Incremented before posting, so a later focus makes every pending step of this one return
    // early.
    val gen = focusSequence.incrementAndGet()
    // Deferred to the view's message queue so it runs after the current click handling.
    mv.post {
        // Checks that no newer focus started between posting and running.
        if (gen != focusSequence.get()) return@post
        // Fixed zoom 15 for every focus, regardless of the current zoom.
        val targetZoom: Byte = 15
        val pos = mv.model.mapViewPosition
        // Zoom is set without animation, so the centre and later pixel checks are not fighting a
        // running zoom.
        pos.setZoomLevel(targetZoom, false)
        pos.setCenter(target)
        // Only when the info card is expanded is the target shifted upward; otherwise it stays
        // centred.
        if (overlayVisible) {
            // Allows up to eight re-posts while waiting for layout, animation or projection to
            // settle.
            applyMapOverlayOffsetOnce(mv, target, focusSequence, overlayOffsetCompletedForGen, gen, 8)
        }
    }
}

/**
 * Waits (up to [awaitFrames] posts) until the map is laid out, not animating and centered on [target],
 * then moves the center down by 20 % of the view height once per focus generation.
 */
private fun applyMapOverlayOffsetOnce(
    mv: MapView,
    target: LatLong,
    focusSequence: AtomicLong,
    overlayOffsetCompletedForGen: AtomicLong,
    gen: Long,
    awaitFrames: Int
) {
    // Every check runs in a later post so the map can apply the zoom and centre set by the caller
    // first.
    mv.post {
        // Stops when a newer focus has begun.
        if (gen != focusSequence.get()) return@post
        // Stops when this generation's offset was already applied, so the shift never happens
        // twice.
        if (overlayOffsetCompletedForGen.get() == gen) return@post

        val pos = mv.model.mapViewPosition
        // While an animation runs, the call re-posts with one frame fewer; at zero frames left it
        // gives up without shifting.
        if (pos.animationInProgress()) {
            if (awaitFrames > 0) {
                applyMapOverlayOffsetOnce(mv, target, focusSequence, overlayOffsetCompletedForGen, gen, awaitFrames - 1)
            }
            return@post
        }

        // Width and height are read again on every attempt, as the first layout may arrive between
        // posts.
        val w = mv.width
        val h = mv.height
        // An unmeasured view has no usable pixel centre, so the check waits while frames remain.
        if ((w <= 0 || h <= 0) && awaitFrames > 0) {
            applyMapOverlayOffsetOnce(mv, target, focusSequence, overlayOffsetCompletedForGen, gen, awaitFrames - 1)
            return@post
        }
        // With no frames left and still no size, the offset is skipped.
        if (w <= 0 || h <= 0) return@post

        // Example: a view 1000 px tall gives a 200 px shift.
        val dyOffset = h * 0.2
        // Projects the target to pixels to check whether the map really shows it centred yet.
        val pointAfter = mv.mapViewProjection.toPixels(target)
        val diffCenterX = abs(pointAfter.x - w / 2.0)
        // The centre is taken as half the width and height in pixels.
        val diffCenterY = abs(pointAfter.y - (h / 2.0))
        val epsilon = 2.0
        // More than 2 px away from the centre means the new centre has not been drawn yet, so
        // another frame is awaited.
        if ((diffCenterX > epsilon || diffCenterY > epsilon) && awaitFrames > 0) {
            applyMapOverlayOffsetOnce(mv, target, focusSequence, overlayOffsetCompletedForGen, gen, awaitFrames - 1)
            return@post
        }
        // Still off-centre after all frames means no shift is applied for this focus.
        if (diffCenterX > epsilon || diffCenterY > epsilon) return@post

        // Checked again right before moving, in the same way as at the start of this post.
        if (gen != focusSequence.get() || overlayOffsetCompletedForGen.get() == gen) return@post

        // Moved on the map position itself: the projection's fromPixels reads the last drawn frame,
        // which has not caught up yet with the zoom and centre set just before.
        pos.moveCenter(0.0, -dyOffset, false)
        // Recording the generation blocks any other pending post of this focus from shifting
        // again.
        overlayOffsetCompletedForGen.set(gen)
    }
}

/**
 * Accepts a fix only when accuracy is known, its age is between 0 and 30 s, and accuracy is at
 * most 50 m.
 */
internal fun isLocationGoodEnough(loc: DeviceLocation): Boolean {
    // Age is measured against the wall clock, so loc.timeMs must be in epoch milliseconds.
    val now = System.currentTimeMillis()
    val age = now - loc.timeMs

    val acc = loc.accuracyMeters
    // A fix without accuracy is always rejected, even if it is fresh.
    if (acc == null) return false

    // A negative age means a timestamp ahead of the clock and is rejected like a too-old fix.
    if (age < 0L || age > LOCATION_MAX_AGE_MS) return false
    // The boundary is inclusive, so exactly 50 m passes.
    return acc <= LOCATION_MAX_ACCURACY_METERS
}

/**
 * Shows message now and clears it after 2.5 s on the main looper.
 */
internal fun showTransient(state: MutableState<String?>, message: String) {
    // Setting the state shows the message card at once.
    state.value = message
    // A new message set before the delay ends is not cleared by this older timer, because the
    // values no longer match.
    Handler(Looper.getMainLooper()).postDelayed({
        // only clear if still same message
        if (state.value == message) state.value = null
    }, TRANSIENT_MESSAGE_DURATION_MS)
}

/**
 * Rebuilds all overlay layers: location accuracy circle and dot, then one dot per drawable
 * hydrant, with a ring on the highlighted one.
 */
private fun refreshHydrantOverlays(
    mapView: MapView,
    hydrants: List<HydrantPoint>,
    mapLocation: DeviceLocation?,
    selectedId: Long?,
    nearestId: Long?
) {
    // keep renderer (index 0) and drop previous overlays (index 1+)
    val layers = mapView.layerManager.layers
    // Relies on the renderer being the first layer, added in the factory before any refresh;
    // everything after it is removed.
    while (layers.size() > 1) {
        layers.remove(layers.get(layers.size() - 1))
    }

    // location: accuracy area + small dot
    mapLocation?.let { loc ->
        val ll = LatLong(loc.lat, loc.lon)
        // Unknown accuracy uses 25 m, and the radius is clamped to 15..120 m, so 200 m draws 120 m
        // and 5 m draws 15 m.
        val circleR = (loc.accuracyMeters ?: 25f).coerceIn(15f, 120f)
        // Added before the hydrants, so hydrant dots draw on top of the accuracy area.
        layers.add(
            Circle(ll, circleR, MapPaintCache.locationFill, MapPaintCache.locationStroke)
        )
        // Small dot at the position itself, on top of the accuracy circle.
        layers.add(
            Circle(ll, 4f, MapPaintCache.locationDotFill, MapPaintCache.locationStroke)
        )
    }

    // The selected hydrant wins; without a selection the nearest one is highlighted.
    val highlightId = selectedId ?: nearestId

    // The map bounding box is read only once the view has a size; a null box makes the helper
    // return no hydrants.
    val bbox = if (mapView.width > 0 && mapView.height > 0) mapView.boundingBox else null
    hydrantsForMapOverlay(hydrants, bbox, selectedId, nearestId).forEach { h ->
        val ll = LatLong(h.lat, h.lon)
        // At most one hydrant matches because ids are compared to a single highlight id.
        val isHi = highlightId != null && h.id == highlightId
        // Every drawn hydrant gets the same small dot.
        layers.add(
            Circle(ll, 6f, MapPaintCache.hydrantFill, MapPaintCache.hydrantStroke)
        )
        // The ring is added right after the dot so it draws above it.
        if (isHi) {
            // The 22 m ring has a transparent fill, so the dot stays visible inside it.
            layers.add(
                Circle(
                    ll,
                    22f,
                    MapPaintCache.highlightTransparentFill,
                    MapPaintCache.highlightStroke
                )
            )
        }
    }
}

/** Hydrants around [bbox], capped at [MAX_HYDRANT_CIRCLES_ON_MAP], plus the selected and nearest ones. */
private fun hydrantsForMapOverlay(
    filtered: List<HydrantPoint>,
    bbox: BoundingBox?,
    selectedId: Long?,
    nearestId: Long?
): List<HydrantPoint> {
    // No bounding box or no hydrants gives an empty list, which draws no hydrant dots at all.
    if (bbox == null || filtered.isEmpty()) return emptyList()
    // Includes hydrants slightly outside the view, so markers are already present at the edges
    // during small pans.
    val inView = hydrantsInBoundingBox(filtered, bbox, paddingFraction = 0.12)
    // Thins the visible set before the highlighted ones are added, so those can never be removed
    // by the cap.
    val capped = capHydrantListForDrawing(inView, MAX_HYDRANT_CIRCLES_ON_MAP)
    // Adds selected and nearest even when they are outside the view or were thinned out.
    return appendHighlightHydrants(capped, filtered, selectedId, nearestId)
}

private fun hydrantsInBoundingBox(
    hydrants: List<HydrantPoint>,
    bbox: BoundingBox,
    paddingFraction: Double
): List<HydrantPoint> {
    // A minimum span keeps the padding positive when the box has zero width or height.
    val latSpan = (bbox.maxLatitude - bbox.minLatitude).coerceAtLeast(1e-9)
    val lonSpan = (bbox.maxLongitude - bbox.minLongitude).coerceAtLeast(1e-9)
    // Example: a span of 0.1 degrees with fraction 0.12 adds 0.012 degrees on each side.
    val padLat = latSpan * paddingFraction
    val padLon = lonSpan * paddingFraction
    val minLat = bbox.minLatitude - padLat
    val maxLat = bbox.maxLatitude + padLat
    val minLon = bbox.minLongitude - padLon
    val maxLon = bbox.maxLongitude + padLon
    // Bounds are inclusive, so points exactly on the padded edge are kept.
    return hydrants.filter { h ->
        h.lat in minLat..maxLat && h.lon in minLon..maxLon
    }
}

/** Keeps every n-th hydrant so that at most about [max] remain. */
private fun capHydrantListForDrawing(inside: List<HydrantPoint>, max: Int): List<HydrantPoint> {
    // Lists at or under the limit are returned unchanged.
    if (inside.size <= max) return inside
    val n = inside.size
    // Example: 7000 points with max 3000 give step ceil(2.33) = 3, keeping indices 0, 3, 6 and so
    // on, 2334 points in all.
    val step = ceil(n.toDouble() / max).toInt().coerceAtLeast(1)
    // The kept points depend on list order, so spacing on the map follows the order of the input
    // list.
    return inside.filterIndexed { i, _ -> i % step == 0 }
}

private fun appendHighlightHydrants(
    base: List<HydrantPoint>,
    allFiltered: List<HydrantPoint>,
    selectedId: Long?,
    nearestId: Long?
): List<HydrantPoint> {
    // Without any highlight ids the base list is returned as is.
    if (selectedId == null && nearestId == null) return base
    // The id set prevents duplicates, so selected and nearest being the same hydrant adds it once.
    val inIds = base.mapTo(HashSet()) { it.id }
    val extra = ArrayList<HydrantPoint>()
    // Selected is handled before nearest, so it comes first among the extra entries.
    for (id in listOfNotNull(selectedId, nearestId)) {
        if (id in inIds) continue
        // Looks only in the filtered list, so a hydrant hidden by the query is not added back.
        val h = allFiltered.firstOrNull { it.id == id }
        if (h != null) {
            extra.add(h)
            inIds.add(id)
        }
    }
    // The base list is reused when nothing was added; otherwise a new combined list is returned.
    return if (extra.isEmpty()) base else base + extra
}

/**
 * Returns the hydrant whose projected point is closest to the tap, or null when the closest one is
 * farther than tapRadiusPx.
 */
private fun findHydrantNearTap(
    mapView: MapView,
    tapX: Double,
    tapY: Double,
    tapRadiusPx: Float,
    hydrants: List<HydrantPoint>
): HydrantPoint? {
    // An empty list means nothing can be hit.
    if (hydrants.isEmpty()) return null
    // No geographic point for the tap pixel means no hit.
    val tapped = mapView.mapViewProjection.fromPixels(tapX, tapY) ?: return null
    // Pre-filter candidates with a coarse lat/lon box around the tap
    val cosLat = cos(tapped.latitude * PI / 180.0).coerceAtLeast(0.2)
    // Example: a 60 px radius gives 150, inside the 25..400 clamp, so dLat is 150 / 111320, about
    // 0.00135 degrees.
    val searchMeters = (tapRadiusPx * 2.5).coerceIn(25.0, 400.0)
    // Degree windows are derived from the 111320 factor; longitude is widened by dividing by the
    // cosine of the latitude.
    val dLat = searchMeters / 111_320.0
    val dLon = searchMeters / (cosLat * 111_320.0)
    // Coarse box test before the per-point pixel projection, which is the costlier step.
    var candidates = hydrants.filter { h ->
        abs(h.lat - tapped.latitude) <= dLat && abs(h.lon - tapped.longitude) <= dLon
    }
    // Widen the box (up to 32x) while there are fewer than 8 candidates
    var mult = 2.0
    // Stops once eight candidates exist or after the 32x box.
    while (candidates.size < 8 && mult <= 32.0) {
        val lat = dLat * mult
        val lon = dLon * mult
        candidates = hydrants.filter { h ->
            abs(h.lat - tapped.latitude) <= lat && abs(h.lon - tapped.longitude) <= lon
        }
        // Breaks before the multiplier doubles, so the last box with enough candidates is kept.
        if (candidates.isNotEmpty() && candidates.size >= 8) break
        // Doubling the box on each pass.
        mult *= 2.0
    }
    // If even the widest box is empty, every hydrant is checked; the pixel radius test still
    // decides the result.
    if (candidates.isEmpty()) candidates = hydrants
    // Pick the closest candidate in screen pixels, within the tap radius
    var nearest: HydrantPoint? = null
    // Running minimum of squared pixel distance over all candidates.
    var min = Double.MAX_VALUE
    // Squared radius, so distances are compared without a square root.
    val maxSq = tapRadiusPx * tapRadiusPx
    for (h in candidates) {
        // Candidates that cannot be projected to pixels are skipped.
        val p = mapView.mapViewProjection.toPixels(LatLong(h.lat, h.lon)) ?: continue
        val dx = p.x - tapX
        val dy = p.y - tapY
        // Squared distance in screen pixels between marker and tap.
        val distSq = dx * dx + dy * dy
        // A strict less-than keeps the first of two equally close hydrants.
        if (distSq < min) { min = distSq; nearest = h }
    }
    // Only the single closest candidate is tested against the radius.
    return if (nearest != null && min <= maxSq) nearest else null
}

/**
 * How long the transient message stays visible.
 */
private const val TRANSIENT_MESSAGE_DURATION_MS = 2500L

/** Debounce for overlay refresh after map position changes. */
private const val VIEWPORT_DEBOUNCE_MS = 50L
/**
 * Interval at which the latest raw fix is re-checked for ranking.
 */
private const val LOCATION_UPDATE_INTERVAL_MS = 10_000L
/**
 * Largest reported accuracy radius a fix may have to be used for ranking.
 */
private const val LOCATION_MAX_ACCURACY_METERS = 50f
/**
 * Oldest a fix may be, measured from its timestamp, to be used for ranking.
 */
private const val LOCATION_MAX_AGE_MS = 30_000L

/** Length of one B hose in meters. */
private const val B_SCHLAUCH_METER = 20.0

/**
 * Lowest and highest zoom the buttons allow; panning and pinching are not clamped here.
 */
private const val ZOOM_MIN = 10
/**
 * Upper zoom limit for the zoom-in button.
 */
private const val ZOOM_MAX = 18

/** Upper bound for hydrant circles drawn at once. */
private const val MAX_HYDRANT_CIRCLES_ON_MAP = 3000
