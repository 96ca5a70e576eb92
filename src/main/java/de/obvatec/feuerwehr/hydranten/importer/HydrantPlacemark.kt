/*
 * Holds one hydrant point: its name, an optional description, and latitude/longitude coordinates.
 */
package de.obvatec.feuerwehr.hydranten.importer

data class HydrantPlacemark(
    val name: String,
    val description: String?,
    val lat: Double,
    val lon: Double,
)
