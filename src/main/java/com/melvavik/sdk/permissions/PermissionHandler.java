/*
 * Reports and requests camera and external storage permissions, posting each result as a
 * PermissionUpdated on the SDK's default bus. init stores the application context once, and
 * getInstance throws until then; requestPermission uses the Activity given to setCurrentActivity.
 * Each report combines the runtime check with two public flags that callers set once the user
 * chose never to be asked again. A set flag turns a non-granted result into DENIED rather than
 * NEVER_REQUESTED.
 */
package com.melvavik.sdk.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.melvavik.ono.common.logging.Logger;
import com.melvavik.sdk.payments.YocoPaymentSDK;

public class PermissionHandler {
    /**
     * Request codes sent with the system dialog or settings screen so the Activity can tell the
     * results apart; LocationHandler uses 1.
     */
    public static final int CAMERA_PERMISSION_CODE = 2;
    public static final int IMAGES_PERMISSION_CODE = 3;
    private static final String TAG = "PermissionHandler";

    private static PermissionHandler INSTANCE;


    private Context context;

    private Activity currentActivity;

    /**
     * Set by callers: cameraNeverShowChecked affects all three permission types here and sends
     * requestPermission to the settings screen, while imageNeverShowChecked affects only read
     * storage.
     */
    public boolean cameraNeverShowChecked = false;
    public boolean imageNeverShowChecked = false;

    private PermissionHandler(Context context) {
        this.context = context;
    }

    public static PermissionHandler getInstance() {
        if (INSTANCE == null)
            throw new IllegalStateException("PermissionHandler has not been initialized, please call LocationHandler.init(this) inside your application.onCreate");

        return INSTANCE;
    }

    public static void init(Context context) {
        if (INSTANCE != null)
            return;

        INSTANCE = new PermissionHandler(context.getApplicationContext());

        Logger.INSTANCE.d(TAG, "PermissionHandler instantiated");
    }

    public void setCurrentActivity(Activity activity) {
        this.currentActivity = activity;
    }


    public void checkForPermission(String permissionType) {

        // This covers every type, including an unrecognised one, and posts without any check.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            //We will assume permission is granted for older versions
            YocoPaymentSDK.getInstance().getDefaultBus().post(new PermissionUpdated(permissionType, PermissionState.GRANTED));
            return;
        }

        // On API 23 and above, an unrecognised type matches no case and nothing is posted.
        switch (permissionType) {
            case PermissionType.CAMERA:

                int cameraPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA);

                YocoPaymentSDK.getInstance().getDefaultBus().post(new PermissionUpdated(permissionType,
                        cameraPermission == PackageManager.PERMISSION_GRANTED ? PermissionState.GRANTED :
                                cameraNeverShowChecked ? PermissionState.DENIED : PermissionState.NEVER_REQUESTED));
                break;
            case PermissionType.READ_STORAGE:

                // Read storage counts as denied if either flag is set, for example when the camera
                // was refused with never-ask-again while storage was never asked.
                int readStoragePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);

                YocoPaymentSDK.getInstance().getDefaultBus().post(new PermissionUpdated(permissionType,
                        readStoragePermission == PackageManager.PERMISSION_GRANTED ? PermissionState.GRANTED :
                                (imageNeverShowChecked || cameraNeverShowChecked) ? PermissionState.DENIED : PermissionState.NEVER_REQUESTED));
                break;
            case PermissionType.WRITE_STORAGE:

                int writeStoragePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);

                YocoPaymentSDK.getInstance().getDefaultBus().post(new PermissionUpdated(permissionType,
                        writeStoragePermission == PackageManager.PERMISSION_GRANTED ? PermissionState.GRANTED : cameraNeverShowChecked ? PermissionState.DENIED : PermissionState.NEVER_REQUESTED));
                break;

        }
    }

    /**
     * Ignores permissionType: it either asks for camera, read and write storage together, or opens
     * the app settings once the camera flag is set; setCurrentActivity must have been called
     * first.
     */
    public void requestPermission(String permissionType) {
        if (this.cameraNeverShowChecked) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", this.currentActivity.getPackageName(), null);
            intent.setData(uri);
            this.currentActivity.startActivityForResult(intent, CAMERA_PERMISSION_CODE);
        } else {
            ActivityCompat.requestPermissions(this.currentActivity, new String[]{Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, CAMERA_PERMISSION_CODE);
        }
    }


}
