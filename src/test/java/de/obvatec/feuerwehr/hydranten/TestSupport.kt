/*
 * Base class and helpers for the app tests. launch starts HydrantenMainActivity under a compose
 * rule that owns no activity; closeApp ends it and drops the database after each test. await,
 * advance and sendFix move Robolectric's clocks, because app coroutines, location updates and
 * dialogs only progress when time moves. The map helpers find the MapView in the view tree and
 * read its layers by radius: 6 for hydrants, 22 for selection rings.
 */
package de.obvatec.feuerwehr.hydranten

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import de.obvatec.feuerwehr.hydranten.data.AppDatabase
import de.obvatec.feuerwehr.hydranten.data.DbProvider
import de.obvatec.feuerwehr.hydranten.standalone.HydrantenMainActivity
import java.time.Duration
import org.junit.After
import org.junit.Rule
import org.mapsforge.core.model.LatLong
import org.mapsforge.map.android.view.MapView
import org.mapsforge.map.layer.overlay.Circle
import org.robolectric.Shadows.shadowOf

/** The app as README starts it: HydrantenMainActivity under Robolectric, driven through its screen. */
abstract class AppTest {
    /**
     * createEmptyComposeRule launches nothing itself; it attaches to the activity that launch
     * starts.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Set inside onActivity during launch; reading it before launch throws.
     */
    lateinit var activity: HydrantenMainActivity
    private var scenario: ActivityScenario<HydrantenMainActivity>? = null

    fun launch() {
        scenario = ActivityScenario.launch(HydrantenMainActivity::class.java).onActivity { activity = it }
    }

    @After
    fun closeApp() {
        // Skipped when launch was never called. The activity closes before resetDatabase closes
        // the database it used.
        scenario?.close()
        resetDatabase()
    }

    /**
     * Waits for [condition], a frame at a time: a coroutine of the app that resumes after Room
     * answers only runs when the test clock moves, and with no frame pending nothing moves it.
     */
    fun await(timeoutMs: Long = 10_000, condition: () -> Boolean) =
        compose.waitUntil(timeoutMs) { compose.mainClock.advanceTimeByFrame(); condition() }

    fun awaitMapLoaded(circles: Int = 1) {
        val missing = context.getString(R.string.hydranten_map_missing)
        // First the missing-map text must be gone and a MapView present, with 20 s allowed for
        // start-up.
        await(20_000) { compose.onAllNodesWithText(missing).fetchSemanticsNodes().isEmpty() && findMapView() != null }
        // The renderer is layer 0; the hydrant circles follow once the hydrants are loaded.
        await(20_000) { hydrantCircles().size >= circles }
    }

    fun findMapView(): MapView? = findMapView(activity.window.decorView)

    fun mapView(): MapView = findMapView()!!

    /**
     * drop(1) skips the renderer at layer 0, so only overlay circles are filtered.
     */
    private fun circles() = findMapView()?.layerManager?.layers?.drop(1)?.filterIsInstance<Circle>().orEmpty()

    fun hydrantCircles(): List<LatLong> = circles().filter { it.radius == 6f }.map { it.position }

    fun selectionRings(): List<LatLong> = circles().filter { it.radius == 22f }.map { it.position }

    /** Runs the main looper's tasks that are due within [millis]. */
    fun advance(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        compose.waitForIdle()
    }

    /** Grants location through the card's own button and the permission dialog's answer. */
    fun grantLocation() {
        shadowOf(context.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        compose.onNodeWithText("Standort freigeben").performClick()
        // No dialog is answered on screen. The request the button made is read back, granted in
        // the shadow application, and answered by calling onRequestPermissionsResult directly with
        // every permission granted.
        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(
            request.requestCode,
            request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED },
        )
        compose.waitForIdle()
    }

    /** A GPS fix; the clock moves past the 20 s update interval first. */
    fun sendFix(lat: Double, lon: Double, accuracy: Float = 10f, ageMs: Long = 0L) {
        advance(21_000)
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lon
            this.accuracy = accuracy
            // time is wall-clock, so ageMs makes the fix older and a negative ageMs dates it in
            // the future. elapsedRealtimeNanos is always the current moment.
            time = System.currentTimeMillis() - ageMs
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        compose.waitForIdle()
    }

    /** A single tap on the map view at [point], confirmed after the double-tap timeout. */
    fun tapMap(point: LatLong) {
        val mv = mapView()
        // Robolectric draws no views: draw the map as the screen would, so its last frame is current.
        val screen = Canvas(Bitmap.createBitmap(mv.width, mv.height, Bitmap.Config.ARGB_8888))
        // Draws repeatedly until the frame buffer's position matches the view model's, so the
        // pixel projection below agrees with what was drawn.
        await {
            mv.draw(screen)
            mv.model.frameBufferModel.mapPosition == mv.model.mapViewPosition.mapPosition
        }
        val p = mv.mapViewProjection.toPixels(point)
        val down = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // DOWN and UP share one downTime, an event time 50 ms later and the same pixel, so the
            // view sees a tap without movement.
            mv.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, action, p.x.toFloat(), p.y.toFloat(), 0))
        }
        advance(400)
    }
}

/** DbProvider keeps its database across Robolectric tests in one class loader; each test starts afresh. */
fun resetDatabase() {
    // DbProvider is a Kotlin object, so its private instance field is read and cleared by
    // reflection with the object itself as receiver. A null instance means no database was opened.
    val field = DbProvider::class.java.getDeclaredField("instance").apply { isAccessible = true }
    (field.get(DbProvider) as AppDatabase?)?.close()
    field.set(DbProvider, null)
}

/**
 * Searches depth-first and returns the first MapView found in child order, or null when the tree
 * holds none.
 */
private fun findMapView(view: View): MapView? = when (view) {
    is MapView -> view
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findMapView(view.getChildAt(it)) }
    else -> null
}
