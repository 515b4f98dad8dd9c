/*
 * Checks a caller-chosen set of Android permissions one after another and reports one overall
 * outcome through a pair of callbacks. requestPermissions nests the per-permission checks so that
 * each check's granted callback starts the next one, and any failure goes straight to the caller's
 * failure callback. A step that is not yet granted either shows a dialog that points to a settings
 * screen or starts a runtime permission request. When waitForPermissionResult is true, a runtime
 * request stores that step's callbacks in the handler's fields, and onRequestPermissionsResult
 * later takes and clears them to resume or end the chain. When it is false, the step reports
 * failure as soon as the system request has been started.
 */
package com.melvavik.sdk.permissions

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.melvavik.sdk.R

class SDKPermissionHandler: ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Holds the callbacks of the step that most recently started a runtime request while waiting
     * was enabled. Each later request overwrites them, and onRequestPermissionsResult reads and
     * then clears them.
     */
    private var permissionFailedCallback: (() -> Unit)? = null
    private var permissionGrantedCallback: (() -> Unit)? = null
    /**
     * Each check method reads this field, not a parameter, to decide whether a runtime request
     * pauses the chain or fails at once.
     */
    private var waitForPermissionResult = false

    // Checks network state, phone state, location and bluetooth in turn; each step runs only after the previous one is granted.
    fun requestPermissions(permissionCheck: Int,
                           context: Context,
                           permissionGrantedCallback: (() -> Unit)? = null,
                           permissionFailedCallback: (() -> Unit)? = null,
                           waitForPermissionResult: Boolean = false){
        // This is set before the chain starts because the check methods run synchronously from
        // here and read it.
        this.waitForPermissionResult = waitForPermissionResult
        checkAccessNetworkStatePermissions(context,
            permissionCheck,
            {
                checkReadPhoneStatePermissions(context,
                    permissionCheck,
                    {
                        checkLocationPermissions(context,
                            permissionCheck,
                            {
                                checkBluetoothPermissions(context,
                                    permissionCheck,
                                    {
                                        // On API 31 and above, Bluetooth has to pass twice. The
                                        // legacy BLUETOOTH/BLUETOOTH_ADMIN check runs first, then
                                        // the BLUETOOTH_CONNECT/BLUETOOTH_SCAN check, and only
                                        // then does the caller's granted callback run.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                            // The caller's own callbacks are passed through, so
                                            // this is the last step of the chain.
                                            checkBluetoothAPI31Permissions(context, permissionCheck, permissionGrantedCallback, permissionFailedCallback)
                                        } else {
                                            permissionGrantedCallback?.invoke()
                                        }

                                    },
                                    permissionFailedCallback
                                )
                            },
                            permissionFailedCallback
                        )
                    },
                    permissionFailedCallback
                )
            },
            permissionFailedCallback
        )

    }


    fun checkLocationPermissions(context: Context,
                         permissionCheck: Int,
                         permissionGrantedCallback: (() -> Unit)?,
                         permissionFailedCallback: (() -> Unit)?){
        // The bit test groups as (permissionCheck and LOCATION) != 0. For example, LOCATION or
        // BLUETOOTH = 0x11, and 0x11 and 0x10 = 0x10, so the location check runs. A clear bit
        // makes the step count as granted.
        if (permissionCheck and PERMISSION_CHECK.LOCATION != 0) {
            val fineLocation = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
            // Only PERMISSION_GRANTED and PERMISSION_DENIED are matched; any other result invokes neither callback.
            when(fineLocation){
                PackageManager.PERMISSION_GRANTED -> run {
                    // Granting the permission is not enough on its own: the GPS provider must also
                    // be enabled, otherwise a dialog is shown.
                    val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                    if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                        // The settings button only opens location settings and invokes neither
                        // callback, so nothing in this dialog continues the chain. Cancel reports
                        // failure.
                        promptError(context,
                            context.getString(R.string.location_off_title),
                            context.getString(R.string.location_off_message),
                            context.getString(R.string.settings_button),
                            {
                                openLocationSettings(context)
                            },
                            {
                                permissionFailedCallback?.invoke()
                            })
                    }else{
                        permissionGrantedCallback?.invoke()
                    }
                }
                PackageManager.PERMISSION_DENIED -> run {
                    // This branch needs an Activity: the cast throws ClassCastException for any
                    // other Context. Fine and coarse location are requested together with request
                    // code LOCATION (16).
                    ActivityCompat.requestPermissions(
                        context as Activity,
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        ),
                        PERMISSION_CHECK.LOCATION
                    )
                    // Storing this step's callbacks makes the rest of the chain (Bluetooth and the
                    // caller's callback) wait until onRequestPermissionsResult invokes them.
                    if (waitForPermissionResult){
                        this.permissionGrantedCallback = permissionGrantedCallback
                        this.permissionFailedCallback = permissionFailedCallback
                    }else{
                        // Without waiting, failure is reported right after the system prompt is
                        // launched, whatever the user then chooses.
                        permissionFailedCallback?.invoke()
                    }
                }
            }
        }else{
            permissionGrantedCallback?.invoke()
        }
    }

    fun checkReadPhoneStatePermissions(context: Context,
                                 permissionCheck: Int,
                                 permissionGrantedCallback: (() -> Unit)?,
                                 permissionFailedCallback: (() -> Unit)?){
        // READ_PHONE_STATE is checked only when its bit is set and the device runs API 30 (R) or
        // higher. Otherwise this step counts as granted and the chain moves on.
        if (permissionCheck and PERMISSION_CHECK.READ_PHONE_STATE != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val readPhoneState = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
            when(readPhoneState){
                PackageManager.PERMISSION_GRANTED -> run {
                    permissionGrantedCallback?.invoke()
                }
                PackageManager.PERMISSION_DENIED -> run {
                    // The request code READ_PHONE_STATE is 256. The result is handled the same way
                    // as in the other steps because onRequestPermissionsResult does not read it.
                    ActivityCompat.requestPermissions(
                        context as Activity,
                        arrayOf(Manifest.permission.READ_PHONE_STATE),
                        PERMISSION_CHECK.READ_PHONE_STATE
                    )
                    if (waitForPermissionResult){
                        this.permissionGrantedCallback = permissionGrantedCallback
                        this.permissionFailedCallback = permissionFailedCallback
                    }else{
                        permissionFailedCallback?.invoke()
                    }
                }
            }
        }else{
            permissionGrantedCallback?.invoke()
        }
    }

    fun checkAccessNetworkStatePermissions(context: Context,
                                       permissionCheck: Int,
                                       permissionGrantedCallback: (() -> Unit)?,
                                       permissionFailedCallback: (() -> Unit)?){
        // This is the first step of the chain, so a pause or failure here means none of the later
        // checks run.
        if (permissionCheck and PERMISSION_CHECK.ACCESS_NETWORK_STATE != 0) {
            val accessNetworkState = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)
            when(accessNetworkState){
                PackageManager.PERMISSION_GRANTED -> run {
                    permissionGrantedCallback?.invoke()
                }
                PackageManager.PERMISSION_DENIED -> run {
                    // The request code ACCESS_NETWORK_STATE is 4096. It is subject to the same
                    // Activity cast requirement as the other runtime requests.
                    ActivityCompat.requestPermissions(
                        context as Activity,
                        arrayOf(Manifest.permission.ACCESS_NETWORK_STATE),
                        PERMISSION_CHECK.ACCESS_NETWORK_STATE
                    )
                    if (waitForPermissionResult){
                        this.permissionGrantedCallback = permissionGrantedCallback
                        this.permissionFailedCallback = permissionFailedCallback
                    }else{
                        permissionFailedCallback?.invoke()
                    }
                }
            }
        }else{
            permissionGrantedCallback?.invoke()
        }
    }

    fun checkBluetoothPermissions(context: Context,
                          permissionCheck: Int,
                          permissionGrantedCallback: (() -> Unit)?,
                          permissionFailedCallback: (() -> Unit)?){
        if (permissionCheck and PERMISSION_CHECK.BLUETOOTH != 0) {
            // Legacy BLUETOOTH and BLUETOOTH_ADMIN are never requested at runtime. If either one
            // is missing, a dialog offers the Bluetooth settings screen instead.
            when(ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH)){
                PackageManager.PERMISSION_GRANTED -> run {
                    when(ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADMIN)){
                        PackageManager.PERMISSION_GRANTED -> run {
                            permissionGrantedCallback?.invoke()
                        }
                        PackageManager.PERMISSION_DENIED -> run {
                            // As with the location dialog, the settings button does not continue
                            // the chain, and only Cancel reports failure.
                            promptError(context,
                                context.getString(R.string.permission_required_title),
                                context.getString(R.string.bluetooth_permission_required),
                                context.getString(R.string.settings_button),
                                {
                                    openBluetoothSettings(context)
                                },
                                {
                                    permissionFailedCallback?.invoke()
                                })
                        }
                    }
                }
                PackageManager.PERMISSION_DENIED -> run {
                    promptError(context,
                        context.getString(R.string.permission_required_title),
                        context.getString(R.string.bluetooth_permission_required),
                        context.getString(R.string.settings_button),
                        {
                            openBluetoothSettings(context)
                        },
                        {
                            permissionFailedCallback?.invoke()
                        })
                }
            }
        }else{
            permissionGrantedCallback?.invoke()
        }
    }

    fun checkBluetoothAPI31Permissions(context: Context,
                                       permissionCheck: Int,
                                       permissionGrantedCallback: (() -> Unit)?,
                                       permissionFailedCallback: (() -> Unit)?){
        // Repeats the bit test because this method can also be called directly, not only from
        // requestPermissions.
        if (permissionCheck and PERMISSION_CHECK.BLUETOOTH != 0) {
            val connect = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
            when(connect){
                PackageManager.PERMISSION_GRANTED -> run {
                    // CONNECT and SCAN must both be granted. If either one is missing, both are
                    // requested together with request code BLUETOOTH (1).
                    when(ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN)){
                        PackageManager.PERMISSION_GRANTED -> run {
                            permissionGrantedCallback?.invoke()
                        }
                        PackageManager.PERMISSION_DENIED -> run {
                            ActivityCompat.requestPermissions(
                                context as Activity,
                                arrayOf(
                                    Manifest.permission.BLUETOOTH_CONNECT,
                                    Manifest.permission.BLUETOOTH_SCAN),
                                PERMISSION_CHECK.BLUETOOTH
                            )
                            // When waiting, the stored callbacks are the caller's own, so a
                            // successful result finishes the whole request.
                            if (waitForPermissionResult){
                                this.permissionGrantedCallback = permissionGrantedCallback
                                this.permissionFailedCallback = permissionFailedCallback
                            }else{
                                permissionFailedCallback?.invoke()
                            }
                        }
                    }
                }
                PackageManager.PERMISSION_DENIED -> run {
                    ActivityCompat.requestPermissions(
                        context as Activity,
                        arrayOf(
                            Manifest.permission.BLUETOOTH_CONNECT,
                            Manifest.permission.BLUETOOTH_SCAN),
                        PERMISSION_CHECK.BLUETOOTH
                    )
                    if (waitForPermissionResult){
                        this.permissionGrantedCallback = permissionGrantedCallback
                        this.permissionFailedCallback = permissionFailedCallback
                    }else{
                        permissionFailedCallback?.invoke()
                    }
                }
            }
        }else{
            permissionGrantedCallback?.invoke()
        }
    }

    fun promptError(
        context: Context,
        title: String,
        message: String,
        positiveButtonTitle: String,
        positiveButtonAction: () -> Unit,
        negativeButtonAction: () -> Unit){
        val builder = AlertDialog.Builder(context)
        builder.apply {
            // The dialog is not cancelable, so it can only be closed through one of its two
            // buttons, which means one of the two actions always runs.
            setCancelable(false)
            setTitle(title)
            setMessage(message)
            // The action runs before the dialog is dismissed. In every call shown here, the
            // positive action opens a settings screen.
            setPositiveButton(positiveButtonTitle){ dialog, _ ->
                positiveButtonAction.invoke()
                dialog.dismiss()
            }
            // The Cancel label comes from a string resource. Every caller shown here passes the
            // failure callback as this action.
            setNegativeButton(R.string.cancel_button){ dialog, _ ->
                negativeButtonAction.invoke()
                dialog.dismiss()
            }
        }
        builder.show()
    }

    fun openLocationSettings(context: Context){
        // Starts the system location settings screen. Nothing observes the return from it, so the
        // user has to trigger a new request afterwards.
        context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
    }

    fun openBluetoothSettings(context: Context){
        // If the Bluetooth settings screen cannot be started, the general settings screen is
        // tried. If that also throws, the error is swallowed and nothing is shown.
        try {
            context.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
        } catch (e: Exception) {
            try {
                context.startActivity(Intent(Settings.ACTION_SETTINGS))
            } catch (ex: Exception) {
                // Ignore
            }
        }
    }

    /**
     * requestCode is ignored, so the result resumes whichever step last stored its callbacks. A
     * single PERMISSION_DENIED among the results counts as failure for the whole request.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only the number of denied entries is used afterwards, not their values.
        val failedResults = ArrayList<Int>()
        for(result in grantResults){
            if (result == PackageManager.PERMISSION_DENIED){
                failedResults.add(result)
            }
        }
        // The callbacks are copied and the fields cleared before either one is invoked. This way,
        // a resumed step that starts another request can store its own callbacks without them
        // being wiped afterwards.
        val failedCallback = permissionFailedCallback
        val grantedCallback = permissionGrantedCallback

        permissionFailedCallback = null
        permissionGrantedCallback = null

        // An empty result array counts as failure. For example, [GRANTED, DENIED] gives one denied
        // entry and calls the failure callback, while [GRANTED, GRANTED] calls the granted
        // callback.
        if (failedResults.size > 0 || grantResults.isEmpty()){
            failedCallback?.invoke()
        }else{
            grantedCallback?.invoke()
        }
    }

}

/**
 * Uses a fresh handler with waitForPermissionResult false and no failure callback. Any step that
 * has to ask the user or show a dialog therefore ends the chain without reporting anything, and
 * permissionGrantedCallback runs only when every selected check passes immediately. This function
 * keeps no reference to the handler it creates.
 */
fun withPermissionRequest(permissions: Int, context: Context, permissionGrantedCallback: (() -> Unit)?) {
    SDKPermissionHandler().requestPermissions(
        permissionCheck = permissions,
        context = context,
        permissionGrantedCallback = permissionGrantedCallback
    )
}
