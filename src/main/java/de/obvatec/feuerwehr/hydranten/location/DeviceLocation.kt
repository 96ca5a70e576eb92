/*
 * Immutable record of one position fix: coordinates, optional accuracy, source provider and
 * timestamp.
 */
package de.obvatec.feuerwehr.hydranten.location

data class DeviceLocation(
    val lat: Double,
    val lon: Double,
    val accuracyMeters: Float?,
    val provider: String?,
    val timeMs: Long,
)
