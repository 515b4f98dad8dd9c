/*
 * Broadcast receiver that, for any intent it receives, has the LocationHandler singleton recheck
 * location access and post the result; LocationHandler must already be initialized.
 */
package com.melvavik.sdk.permissions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LocationProviderChangeListener extends BroadcastReceiver {
    private static final String TAG = "LocationProviderChangeListener";

    @Override
    public void onReceive(Context context, Intent intent) {
        LocationHandler locationHandler = LocationHandler.getInstance();
        locationHandler.checkIfLocationIsEnabled();
    }
}
