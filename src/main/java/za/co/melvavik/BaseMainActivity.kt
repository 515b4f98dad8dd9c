package za.co.melvavik

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactRootView
import com.melvavik.reactmodules.BackButtonBridge
import com.melvavik.reactmodules.PaymentsSDK
import com.melvavik.sdk.bluetooth.BluetoothUtils
import com.melvavik.sdk.payments.YocoPaymentSDK
import com.melvavik.sdk.permissions.LocationHandler
import com.melvavik.sdk.permissions.PermissionHandler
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

    override fun createReactActivityDelegate() = object : ReactActivityDelegate(this, mainComponentName) {
        override fun createRootView(): ReactRootView = YocoRootView(this@BaseMainActivity, null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
        clearCaches(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        clearCaches(intent)
    }

    /** An intent with the boolean extra CLEAR_CACHES clears the app's data. */
    private fun clearCaches(intent: Intent?) {
        val context = reactInstanceManager.currentReactContext
        if (context != null) {
            context.getNativeModule(PaymentsSDK::class.java)?.clearCaches(intent)
        } else {
            var pending = intent
            reactInstanceManager.addReactInstanceEventListener { ctx ->
                pending?.let { ctx.getNativeModule(PaymentsSDK::class.java)?.clearCaches(it) }
                pending = null
            }
        }
    }

    override fun onResume() {
        super.onResume()
        YocoPaymentSDK.getInstance().setCurrentActivity(this)
        BluetoothUtils.getInstance().setAppIsInForeground(true)
        LocationHandler.getInstance().registerForLocation()
    }

    override fun onPause() {
        LocationHandler.getInstance().stopListeningForLocation()
        BluetoothUtils.getInstance().setAppIsInForeground(false)
        super.onPause()
    }

    /**
     * A permission denied with "don't ask again" is marked on the handler that asked for it, so
     * JS hears it is denied and a new request opens the app's settings.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val neverAskAgain = permissions.indices.any {
            grantResults[it] != PackageManager.PERMISSION_GRANTED && !shouldShowRequestPermissionRationale(permissions[it])
        }
        if (!neverAskAgain) return
        when (requestCode) {
            LocationHandler.LOCATION_PERMISSION_CODE -> LocationHandler.getInstance().checkedNeverAskAgain()
            PermissionHandler.CAMERA_PERMISSION_CODE -> PermissionHandler.getInstance().cameraNeverShowChecked = true
            PermissionHandler.IMAGES_PERMISSION_CODE -> PermissionHandler.getInstance().imageNeverShowChecked = true
        }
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
