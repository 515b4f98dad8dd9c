package com.melvavik.reactmodules

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.facebook.react.ReactApplication
import com.facebook.react.ReactInstanceManager
import com.facebook.react.bridge.NativeModule
import com.melvavik.ono.common.OnoSDK
import com.melvavik.ono.common.modules.terminal.TerminalActions
import com.melvavik.ono.common.modules.terminal.enums.Manufacturer
import com.melvavik.ono.common.modules.transaction.models.TerminalError
import com.melvavik.shared.data.extensions.API_BASE_URL_PROPERTY
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.server.ApiStandIn

/**
 * The JS side for the module tests: the API stand-in every base URL points at (set before the
 * Application starts: touch [server] from a @BeforeClass), the modules the package registered at
 * the app's start, and the device events they emit.
 */
internal object JsHost {
    val server: ApiStandIn = ApiStandIn.start(0).also {
        System.setProperty(API_BASE_URL_PROPERTY, it.baseUrl())
        // The device's keystore, which the core SDK's encrypted storage needs to start.
        AndroidKeyStoreStandIn.install()
    }

    val app: Application get() = ApplicationProvider.getApplicationContext()

    val instanceManager: ReactInstanceManager
        get() = (app as ReactApplication).reactNativeHost.reactInstanceManager

    @Suppress("UNCHECKED_CAST")
    fun <T : NativeModule> module(name: String): T = instanceManager.nativeModules[name] as T

    /** Every device event from now on, as (name, payload). */
    fun events(): MutableList<Pair<String, Any?>> {
        val events = CopyOnWriteArrayList<Pair<String, Any?>>()
        instanceManager.currentReactContext.addDeviceEventListener { name, data -> events += name to data; false }
        return events
    }

    /** The reader being connected to (with no reader module to answer) reports it is connected, as its module would. */
    fun readerConnected() {
        OnoSDK.store().dispatchAction(TerminalActions.TerminalConnected(), "reader")
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A connected or connecting reader (with no reader module to answer) reports it has gone, as its module would. */
    fun readerDisconnected() {
        OnoSDK.store().dispatchAction(TerminalActions.TerminalDisconnected(Manufacturer.DATECS, TerminalError.Disconnected(null)), "reader")
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun grantPermissions() {
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN,
        )
    }
}
