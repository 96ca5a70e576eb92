package de.obvatec.feuerwehr.hydranten

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import de.obvatec.feuerwehr.hydranten.data.AppDatabase
import de.obvatec.feuerwehr.hydranten.data.DbProvider
import de.obvatec.feuerwehr.hydranten.standalone.HydrantenMainActivity
import org.junit.rules.TestRule
import org.mapsforge.map.android.view.MapView

typealias AppRule = AndroidComposeTestRule<*, HydrantenMainActivity>

/** DbProvider keeps its database across Robolectric tests in one class loader; each test starts afresh. */
fun resetDatabase() {
    val field = DbProvider::class.java.getDeclaredField("instance").apply { isAccessible = true }
    (field.get(DbProvider) as AppDatabase?)?.close()
    field.set(DbProvider, null)
}

fun AppRule.awaitMapLoaded() {
    val missing = activity.getString(R.string.hydranten_map_missing)
    waitUntil(20_000) { onAllNodesWithText(missing).fetchSemanticsNodes().isEmpty() && findMapView() != null }
    // The renderer is layer 0; the hydrant circles follow once the hydrants are loaded.
    waitUntil(20_000) { mapView().layerManager.layers.size() > 1 }
}

fun AppRule.findMapView(): MapView? = findMapView(activity.window.decorView)

fun AppRule.mapView(): MapView = findMapView()!!

private fun findMapView(view: View): MapView? = when (view) {
    is MapView -> view
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findMapView(view.getChildAt(it)) }
    else -> null
}
