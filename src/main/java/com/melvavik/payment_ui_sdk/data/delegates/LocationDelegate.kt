/*
 * On construction, starts delivering device locations to locationCallback, provided fine location
 * permission is granted and location is switched on. It picks the first usable provider from GPS,
 * network and passive, and passes on the last known fix right away if there is one. It then
 * registers a listener that forwards each new fix. The listener is kept so that
 * stopLocationUpdates can unregister it. If permission is missing, location is off or no provider
 * is usable, it only logs, registers nothing and never calls the callback.
 */
package com.melvavik.payment_ui_sdk.data.delegates

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.melvavik.shared.extensions.TAG
import timber.log.Timber

class LocationDelegate(
    private val context: Context,
    val locationCallback: (Location) -> Unit,
) {

    /**
     * Set only after the fine-permission check passes. On an instance where that check failed,
     * isProviderEnabled hits the uninitialized access, and its catch returns false.
     */
    private lateinit var locationManager: LocationManager
    /**
     * Non-null only once a listener has been registered.
     */
    private var locationListener: LocationListener? = null

    init {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            if (LocationManagerCompat.isLocationEnabled(locationManager)) {
                // Providers are tried in order GPS, network, passive; the network one is checked
                // against the coarse permission instead of the fine one.
                val locationProvider = if (isProviderEnabled(LocationManager.GPS_PROVIDER, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    LocationManager.GPS_PROVIDER
                } else if (isProviderEnabled(
                        LocationManager.NETWORK_PROVIDER, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    LocationManager.NETWORK_PROVIDER
                } else if (isProviderEnabled(LocationManager.PASSIVE_PROVIDER, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    LocationManager.PASSIVE_PROVIDER
                } else {
                    null
                }
                locationProvider?.let {
                    // May be null, for example when the provider has no cached fix yet; only a
                    // non-null fix is delivered.
                    val lastKnownLocation = locationManager.getLastKnownLocation(it)
                    Timber.tag(TAG()).d("Last known location $lastKnownLocation")
                    if (lastKnownLocation != null) {
                        locationCallback.invoke(lastKnownLocation)
                    }
                    Timber.tag(TAG()).d("Request location udpates with provider $it")
                    // A minimum time of 0 ms and a minimum distance of 100 m: fixes arrive as
                    // often as the provider offers them, but only after the device has moved at
                    // least 100 metres. This overload delivers on the calling thread's Looper.
                    locationManager.requestLocationUpdates(it, 0L, 100f, object : LocationListener {
                        override fun onLocationChanged(location: Location) {
                            Timber.tag(TAG()).d("Location changed $location")
                            locationCallback.invoke(location)
                        }

                        override fun onProviderEnabled(provider: String) {
                            Timber.tag(TAG()).d("Provider enabled $provider")
                        }

                        override fun onProviderDisabled(provider: String) {
                            Timber.tag(TAG()).d("Provider disabled $provider")
                        }

                        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
                            Timber.tag(TAG()).d("Provider status changed $provider $status")
                        }
                    }.also { listener -> locationListener = listener })
                }
            } else {
                Timber.tag(TAG()).d("Location services disabled")
            }
        } else {
            Timber.tag(TAG()).d("Location permissions missing")
        }
    }

    /**
     * Stops the updates requested by the constructor, if it requested any.
     */
    fun stopLocationUpdates() {
        // The listener field is not cleared, so a second call passes the same listener to
        // removeUpdates again.
        locationListener?.let { locationManager.removeUpdates(it) }
    }

    /**
     * True only when the permission is granted and the provider is enabled; any exception thrown
     * during the check is logged and treated as false.
     */
    fun isProviderEnabled(provider: String, permission: String): Boolean {
        return try {
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED &&
                locationManager.isProviderEnabled(provider)
        } catch (e: Exception) {
            Timber.tag(TAG()).d("Provider disabled $provider")
            false
        }
    }
}
