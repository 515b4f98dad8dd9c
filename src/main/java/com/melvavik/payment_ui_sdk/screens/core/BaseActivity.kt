/*
 * Base activity for the SDK screens that keeps the system bars hidden and passes printer settings
 * results back into SDK-level state. The immersive flags are applied again on create, on resume
 * and whenever the window regains focus. A visibility listener also restores them if the system
 * shows the status bar in between. onActivityResult acts only on a successful result whose request
 * code matches the configured printer settings request code, and then lets the receipt delegate
 * decide whether to replace the stored printer config. isSpeakerConnected is a separate query over
 * the audio output devices.
 */
package com.melvavik.payment_ui_sdk.screens.core

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.melvavik.payment_ui_sdk.R
import com.melvavik.payment_ui_sdk.YocoSDK

open class BaseActivity : AppCompatActivity() {

    /**
     * Starts as immersive-sticky plus hidden navigation. Because this is a field, the
     * light-status-bar bit that hideNavigationBar may OR in stays set for later calls on this
     * activity.
     */
    private var hideNavigationFlags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    private fun hideNavigationBar() {
        // Does nothing if the activity has no window.
        val window = window ?: return
        val decorView = window.decorView

        val statusColor = window.context.resources.getColor(R.color.status_bar_background)
        window.statusBarColor = statusColor
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = 0
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // A white status bar background needs the light-status-bar flag so that the status icons
        // are drawn dark and stay readable.
        if (statusColor == Color.WHITE) {
            hideNavigationFlags =
                hideNavigationFlags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        // The layout flags let content lay out as if the bars were hidden, so it does not shift
        // when they briefly appear.
        val flags =
            hideNavigationFlags or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_FULLSCREEN

        decorView.systemUiVisibility = flags

        // Re-apply the flags whenever the system brings the bars back
        decorView.setOnSystemUiVisibilityChangeListener { visibility: Int ->
            if ((visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                decorView.systemUiVisibility = flags
            }
        }
        // On API 30 and above, both bars are also hidden through the insets controller, in
        // addition to the legacy visibility flags above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.decorView.windowInsetsController!!.hide(
                WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()
            )
        }
    }

    /**
     * Returns true at the first output device that is Bluetooth A2DP, a USB accessory or a USB
     * device. Any other type does not count. Below API 23 only the Bluetooth A2DP state can be
     * checked.
     */
    fun isSpeakerConnected(): Boolean {
        val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val devices: Array<AudioDeviceInfo> = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            for (device in devices) {
                when (device.type) {
                    AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_USB_ACCESSORY, AudioDeviceInfo.TYPE_USB_DEVICE -> return true
                }
            }
            return false
        } else {
            return am.isBluetoothA2dpOn
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // Continues only when a printer config with a settings request code exists. A null
            // anywhere in this chain ends the handling without any effect.
            YocoSDK.printerConfig?.value?.settingsRequestCode?.let { settingsRequestCode ->
                if (requestCode == settingsRequestCode) {
                    // A missing delegate counts as no update.
                    val shouldUpdate = YocoSDK.paymentParams?.receiptDelegate?.shouldUpdatePrinterConfig(data) ?: false
                    if (shouldUpdate) {
                        // The new config is built by the delegate from the same result Intent it
                        // just approved.
                        YocoSDK.printerConfig?.let { printerConfig ->
                            printerConfig.value = YocoSDK.paymentParams?.receiptDelegate?.updatePrinterConfig(data)
                        }
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        hideNavigationBar()
    }

    override fun onResume() {
        super.onResume()

        hideNavigationBar()
    }

    /**
     * Focus usually comes back after dialogs or system panels close, when the bars may have been
     * shown, so they are hidden again. Losing focus does nothing.
     */
    @SuppressLint("NewApi")
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        if (hasFocus) {
            hideNavigationBar()
        }
    }
}
