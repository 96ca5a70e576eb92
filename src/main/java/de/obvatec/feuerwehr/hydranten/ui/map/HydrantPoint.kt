/*
 * Holds one hydrant's numeric id, name, optional description and latitude/longitude position.
 */
package de.obvatec.feuerwehr.hydranten.ui.map

internal data class HydrantPoint(
    val id: Long,
    val name: String,
    val description: String?,
    val lat: Double,
    val lon: Double
)
