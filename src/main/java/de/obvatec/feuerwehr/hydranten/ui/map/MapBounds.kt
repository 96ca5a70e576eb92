/*
 * Axis-aligned latitude/longitude box with an inclusive point-in-box test.
 */
package de.obvatec.feuerwehr.hydranten.ui.map

internal data class MapBounds(
    val minLat: Double,
    val minLon: Double,
    val maxLat: Double,
    val maxLon: Double
) {
    fun contains(lat: Double, lon: Double): Boolean {
        // Points on an edge count as inside; a min above its max matches nothing.
        return lat in minLat..maxLat && lon in minLon..maxLon
    }
}
