/*
 * Computes the great-circle distance in meters between two latitude/longitude points given in
 * degrees, using the haversine formula on a sphere.
 */
package de.obvatec.feuerwehr.hydranten.geo

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** Luftlinie zwischen zwei WGS84-Koordinaten in Metern (Haversine). */
object Distance {
    fun meters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val radEarth = 6371000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        // a is the squared half-chord length, and c turns it into the central angle in radians.
        val a =
            sin(dLat / 2.0).pow(2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                sin(dLon / 2.0).pow(2)
        val c = 2.0 * atan2(sqrt(a), sqrt(1.0 - a))
        return radEarth * c
    }
}
