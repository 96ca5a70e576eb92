/*
 * Streams device position fixes as a cold Flow, drawing on Google Play services' fused provider
 * when it is available and on every enabled platform LocationManager provider at the same time.
 * Each fix from any source is converted to DeviceLocation and offered to the flow without
 * blocking, so collectors may receive interleaved fixes from both sources. Callers should confirm
 * hasPermission before collecting. When the collector cancels, awaitClose unregisters both kinds
 * of listener.
 */
package de.obvatec.feuerwehr.hydranten.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.util.Log

import androidx.core.content.ContextCompat

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.Granularity
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

private const val TAG = "LocationRepository"

class LocationRepository(private val context: Context) {
    /**
     * True when either precise or approximate location is granted; observeLocation depends on this
     * check because its permission lint warning is suppressed.
     */
    fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    @SuppressLint("MissingPermission")
    fun observeLocation(): Flow<DeviceLocation> = callbackFlow {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Fused updates are used only when Play services reports SUCCESS; otherwise only
        // LocationManager feeds the flow.
        val usePlayServices =
            GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
        val fusedClient = if (usePlayServices) LocationServices.getFusedLocationProviderClient(context) else null

        var fusedCallback: LocationCallback? = null
        if (fusedClient != null) {
            try {
                // Asks for a fix every 20 seconds, no more often, and only after at least 5 metres
                // of movement; permission-level granularity yields coarse fixes when only
                // approximate access is granted.
                val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 20_000L)
                    .setMinUpdateIntervalMillis(20_000L)
                    .setMinUpdateDistanceMeters(5f)
                    .setGranularity(Granularity.GRANULARITY_PERMISSION_LEVEL)
                    .build()

                fusedCallback = object : LocationCallback() {
                    override fun onLocationResult(result: LocationResult) {
                        val loc = result.lastLocation ?: return
                        // trySend does not suspend, so it can be called from this main-looper
                        // callback; a value it cannot deliver is dropped.
                        trySend(loc.toDeviceLocation())
                    }
                }

                fusedClient.requestLocationUpdates(request, fusedCallback, context.mainLooper)
                // Emits the cached last fix right away, so collectors need not wait for the first
                // interval; that fix may be old, which its timeMs shows.
                fusedClient.lastLocation.addOnSuccessListener { loc ->
                    if (loc != null) trySend(loc.toDeviceLocation())
                }
            } catch (e: Exception) {
                Log.w(TAG, "Failed to request fused location updates", e)
                // Cleared so that awaitClose does not try to remove a callback whose registration
                // failed.
                fusedCallback = null
            }
        }

        val listener = LocationListener { location -> trySend(location.toDeviceLocation()) }
        val providers = listOf(
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.PASSIVE_PROVIDER,
        ).filter { locationManager.isProviderEnabled(it) }

        providers.forEach { provider ->
            try {
                // A failure here, such as a missing permission, is logged and skips only this
                // provider.
                locationManager.requestLocationUpdates(provider, 20_000L, 5f, listener)
                locationManager.getLastKnownLocation(provider)?.let { trySend(it.toDeviceLocation()) }
            } catch (e: Exception) {
                Log.w(TAG, "Failed to request location updates from provider: $provider", e)
            }
        }

        // Runs when the collector cancels or the flow closes; each removal error is logged
        // separately so the second cleanup still runs.
        awaitClose {
            if (fusedClient != null && fusedCallback != null) {
                try {
                    fusedClient.removeLocationUpdates(fusedCallback)
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to remove fused location updates", e)
                }
            }

            try {
                locationManager.removeUpdates(listener)
            } catch (e: Exception) {
                Log.w(TAG, "Failed to remove location manager updates", e)
            }
        }
    }

    private fun Location.toDeviceLocation(): DeviceLocation =
        DeviceLocation(
            lat = latitude,
            lon = longitude,
            accuracyMeters = if (hasAccuracy()) accuracy else null,
            provider = provider,
            timeMs = time,
        )
}
