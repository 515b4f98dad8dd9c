/*
 * Checks SDKBridge, registered as YocoSDKBridge, through its methods called from JS and the
 * permissionsUpdated events it sends. A listener added in init merges every permissionsUpdated
 * payload into the permissions map. Tests therefore read the latest state for each permission key,
 * however many events carried it. Permissions are granted through the Application's shadow, and
 * requests are read from the activity shadow's last requested permission.
 */
package com.melvavik.reactmodules

import android.Manifest
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import za.co.melvavik.BaseMainActivity

/** YocoSDKBridge as JS calls it: features, permissions and the permissionsUpdated events. */
@RunWith(RobolectricTestRunner::class)
class SDKBridgeTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val host = (app as ReactApplication).reactNativeHost.reactInstanceManager
    private val bridge = host.nativeModules["YocoSDKBridge"] as SDKBridge

    /** The permissionsUpdated payloads, merged into one map: permission → state. */
    private val permissions = linkedMapOf<String, String?>()

    /**
     * JUnit makes a new instance for each test, so this listener and its map start fresh per test.
     * A later payload overwrites an earlier value for the same key.
     */
    init {
        host.currentReactContext.addDeviceEventListener { name, data ->
            if (name == "permissionsUpdated") {
                val map = data as ReadableMap
                val iterator = map.keySetIterator()
                while (iterator.hasNextKey()) {
                    val key = iterator.nextKey()
                    // States are kept as the strings sent, such as YCGranted.
                    permissions[key] = map.getString(key)
                }
            }
            false
        }
    }

    @Test
    fun supportedFeaturesResolvesTheFeaturesTheAppSupports() {
        // Setting registerLocal alone still resolves two features: paymentIdentifier follows the
        // ones set.
        bridge.setFeatures(JavaOnlyArray.of("registerLocal"))
        val promise = PromiseImpl()
        bridge.supportedFeatures(promise)

        assertTrue(promise.isResolved)
        val features = promise.value as com.facebook.react.bridge.ReadableArray
        assertArrayEquals(arrayOf("registerLocal", "paymentIdentifier"), Array(features.size()) { features.getString(it) })
    }

    @Test
    fun checkPermissionsEmitsTheStateOfEachPermission() {
        // Camera and fine location are granted, and the storage permissions are not, so those
        // report YCNeverRequested. Location reads YCGranted with fine location granted and coarse
        // location not.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)

        // The map is read right after this call with no looper idling, so the states arrive before
        // checkPermissions returns.
        bridge.checkPermissions()

        assertEquals("YCGranted", permissions["YCPermissionCamera"])
        assertEquals("YCNeverRequested", permissions["YCPermissionReadStorage"])
        assertEquals("YCNeverRequested", permissions["YCPermissionWriteStorage"])
        assertEquals("YCGranted", permissions["YCPermissionLocation"])
    }

    @Test
    fun theAppComingToTheForegroundEmitsThePermissionStates() {
        // Starting the activity alone fills the map, with no bridge call. Camera isn't granted in
        // this test, so it reads YCNeverRequested.
        Robolectric.buildActivity(BaseMainActivity::class.java).setup()

        assertEquals("YCNeverRequested", permissions["YCPermissionCamera"])
    }

    @Test
    fun requestPermissionAsksAndroidForTheCameraAndStorageOrForLocation() {
        val activity = Robolectric.buildActivity(BaseMainActivity::class.java).setup().get()

        // YCPermissionCamera asks for the camera together with both storage permissions, in that
        // order.
        bridge.requestPermission("YCPermissionCamera")
        val camera = shadowOf(activity).lastRequestedPermission
        assertEquals(
            listOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
            camera.requestedPermissions.toList()
        )

        // YCPermissionLocation asks for fine and coarse location together.
        bridge.requestPermission("YCPermissionLocation")
        val location = shadowOf(activity).lastRequestedPermission
        assertEquals(
            listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            location.requestedPermissions.toList()
        )
    }
}
