package za.co.melvavik

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactMethod
import com.melvavik.shared.data.extensions.API_BASE_URL_PROPERTY
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.ApiStandIn

/**
 * The README's example. It does the JS side's part and no more: the app starts as Android starts
 * it (against the API stand-in), then it calls native modules by name as JS would, through the
 * React Native stand-in host, and prints every event they emit.
 *
 *     mvn test -Dtest=ReadmeExample
 */
@RunWith(RobolectricTestRunner::class)
class ReadmeExample {

    companion object {
        private val server = ApiStandIn.start(0)
        private val baseUrlBefore = System.getProperty(API_BASE_URL_PROPERTY)

        /** Before the app starts: its API base URLs point at the stand-in. */
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandIn() {
            System.setProperty(API_BASE_URL_PROPERTY, server.baseUrl())
        }

        @AfterClass
        @JvmStatic
        fun stopTheStandIn() {
            baseUrlBefore?.let { System.setProperty(API_BASE_URL_PROPERTY, it) } ?: System.clearProperty(API_BASE_URL_PROPERTY)
            server.stop()
        }
    }

    private val host = (ApplicationProvider.getApplicationContext<Application>() as ReactApplication)
        .reactNativeHost.reactInstanceManager

    /** NativeModules[module][method](...args): calls the module's @ReactMethod of that name. */
    private fun js(module: String, method: String, vararg args: Any?) {
        val target = host.nativeModules.getValue(module)
        target.javaClass.methods
            .single { it.name == method && it.isAnnotationPresent(ReactMethod::class.java) }
            .invoke(target, *args)
    }

    @Test
    fun callModulesAndPrintTheirEvents() {
        val events = mutableListOf<String>()
        host.currentReactContext.addDeviceEventListener { name, data ->
            println("event  $name  $data")
            events += name
            false
        }
        val activity = Robolectric.buildActivity(BaseMainActivity::class.java).setup().get()

        val features = PromiseImpl()
        js("YocoSDKBridge", "supportedFeatures", features)
        println("YocoSDKBridge.supportedFeatures -> ${features.value}")
        js("YocoSDKBridge", "checkPermissions")

        js("OnoSDKBridge", "setCoreBaseURL", server.baseUrl())
        js("OnoSDKBridge", "setOnoBaseURL", server.baseUrl())
        js("OnoSDKBridge", "retrieveCurrentState")

        activity.onBackPressed()

        // The SDK answers on the main looper, as on a device.
        val end = System.currentTimeMillis() + 10_000
        while ("currentTerminalUpdated" !in events && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(events.containsAll(listOf("permissionsUpdated", "currentTerminalUpdated", "backButtonPressed")))
    }
}
