/*
 * Starts the app as Robolectric does and checks that the Application has initialised OnoSDK and
 * registered the PaymentsSDK, TerminalBridge and BackButtonBridge modules. It then starts
 * BaseMainActivity and checks that the activity sets BaseMainActivity.instance, uses a
 * YocoRootView and becomes React's current activity, and that destroying it sets instance back to
 * null.
 */
package za.co.melvavik

import androidx.test.core.app.ApplicationProvider
import com.facebook.react.ReactApplication
import com.melvavik.ono.common.OnoSDK
import com.melvavik.widget.YocoRootView
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun startsApplicationThenLauncherActivity() {
        val app = ApplicationProvider.getApplicationContext<MainApplication>()
        assertTrue(OnoSDK.isInitialized())
        val modules = (app as ReactApplication).reactNativeHost.reactInstanceManager.nativeModules
        assertTrue(modules.keys.containsAll(listOf("PaymentsSDK", "TerminalBridge", "BackButtonBridge")))

        val controller = Robolectric.buildActivity(BaseMainActivity::class.java).setup()
        val activity = controller.get()

        assertSame(activity, BaseMainActivity.instance)
        assertTrue(activity.rootView is YocoRootView)
        assertSame(activity, app.reactNativeHost.reactInstanceManager.currentReactContext.currentActivity)

        controller.destroy()
        assertNull(BaseMainActivity.instance)
    }
}
