package com.zenladex.ddot

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat

/**
 * Platform "current device location" source for Android. Returns null instead of crashing
 * if location permission isn't granted.
 *
 * [currentCoordinate] returns the device's best-guess last-known location (GPS/network/passive,
 * whichever was most recently fixed) — a plain last-known-location read, not a continuous live
 * tracking subscription.
 */
object BloodDonorLocationProvider {
    fun hasLocationPermission(context: Context): Boolean {
        val fine = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        // Either fine or coarse permission is enough; coarse-only grants still allow a last-known
        // read.
        return fine || coarse
    }

    fun currentCoordinate(context: Context): BloodDonorCoordinate? {
        if (!hasLocationPermission(context)) return null
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            ?: return null
        val providers = listOf(
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.PASSIVE_PROVIDER,
        )
        // A provider that throws (for example, one absent on the device) is dropped rather than
        // failing the whole lookup.
        val locations = providers.mapNotNull { provider ->
            runCatching { locationManager.getLastKnownLocation(provider) }.getOrNull()
        }
        // The newest fix by timestamp wins, not the most accurate one. Returns null when no
        // provider has any fix.
        val best = locations.maxByOrNull { it.time } ?: return null
        return best.toCoordinate()
    }

    private fun Location.toCoordinate(): BloodDonorCoordinate =
        BloodDonorCoordinate(latitude = latitude, longitude = longitude)
}
