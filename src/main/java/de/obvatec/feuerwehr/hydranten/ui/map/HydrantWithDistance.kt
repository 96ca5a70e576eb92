/*
 * Pairs a hydrant point with a Double distance held in meters.
 */
package de.obvatec.feuerwehr.hydranten.ui.map

internal data class HydrantWithDistance(
    val hydrant: HydrantPoint,
    val meters: Double
)
