package za.co.melvavik

import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactRootView
import com.melvavik.reactmodules.BackButtonBridge
import com.melvavik.sdk.bluetooth.BluetoothUtils
import com.melvavik.sdk.payments.YocoPaymentSDK
import com.melvavik.widget.YocoRootView

/**
 * The launcher activity: shows the JS app in a [YocoRootView] and is the activity the native modules
 * start other screens from.
 */
open class BaseMainActivity : ReactActivity() {

    companion object {
        /** Results of the reader's settings screen come back with the printer settings' request code. */
        const val SETTINGS_REQUEST_CODE = 1999

        /** The activity while it is alive, for modules that start screens for a result. */
        var instance: BaseMainActivity? = null
    }

    override fun getMainComponentName(): String = "melvavik"

    override fun createRootView(): ReactRootView = YocoRootView(this, null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
    }

    override fun onResume() {
        super.onResume()
        YocoPaymentSDK.getInstance().setCurrentActivity(this)
        BluetoothUtils.getInstance().setAppIsInForeground(true)
    }

    override fun onPause() {
        BluetoothUtils.getInstance().setAppIsInForeground(false)
        super.onPause()
    }

    /** A back press that JS left to the default goes to JS as "backButtonPressed" instead of closing the app. */
    override fun invokeDefaultOnBackPressed() {
        reactInstanceManager.currentReactContext?.getNativeModule(BackButtonBridge::class.java)?.backButtonPressed()
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }
}
