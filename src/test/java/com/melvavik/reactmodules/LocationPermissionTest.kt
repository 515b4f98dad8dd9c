package com.melvavik.reactmodules

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import za.co.melvavik.BaseMainActivity

/**
 * The launcher activity joins the location handler to Android: a permanent denial reaches JS as
 * YCDenied, and once granted, a location fix reaches JS as locationUpdated. The handler keeps the
 * first start's Android, so this test has a sandbox of its own (the config no other test uses).
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.melvavik.sdk.permissions"])
class LocationPermissionTest {

    @Test
    fun aPermanentDenialReachesJsAndOnceGrantedLocationFixesDo() {
        val events = JsHost.events()
        val bridge: SDKBridge = JsHost.module("YocoSDKBridge")
        val main = Robolectric.buildActivity(BaseMainActivity::class.java).setup()
        val location = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

        // The user denies location and ticks "don't ask again".
        bridge.requestPermission("YCPermissionLocation")
        events.clear()
        main.get().onRequestPermissionsResult(1, location, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        assertEquals("YCDenied", (events.await("permissionsUpdated") as ReadableMap).getString("YCPermissionLocation"))
        bridge.requestPermission("YCPermissionLocation")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main.get()).nextStartedActivityForResult.intent.action)

        // Granted in the settings, the app comes back and listens for location.
        shadowOf(JsHost.app).grantPermissions(*location)
        val manager = JsHost.app.getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        main.pause().resume()
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -33.92; longitude = 18.42; accuracy = 12f; time = System.currentTimeMillis()
        })
        val fix = events.await("locationUpdated") as ReadableMap
        assertEquals(-33.92, fix.getDouble("latitude"), 1e-9)
        assertEquals(18.42, fix.getDouble("longitude"), 1e-9)
    }
}
