/*
 * Connects JavaScript to the payment SDK singleton for feature flags and permissions, and relays
 * SDK bus events back to JavaScript. Calls from JS go to the SDK, LocationHandler and
 * PermissionHandler. In the other direction, initialize registers this module on the SDK's default
 * bus, so the @Subscribe methods receive PermissionUpdated and Location events and re-emit them as
 * permissionsUpdated and locationUpdated device events. initialize also adds the module as a
 * lifecycle listener, so each host resume triggers a permission check, and
 * onCatalystInstanceDestroy removes it from the bus.
 */
package com.melvavik.reactmodules;

import android.location.Location;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.squareup.otto.Subscribe;
import com.melvavik.ono.common.logging.Logger;
import com.melvavik.sdk.payments.YocoPaymentSDK;
import com.melvavik.sdk.permissions.LocationHandler;
import com.melvavik.sdk.permissions.PermissionHandler;
import com.melvavik.sdk.permissions.PermissionUpdated;

import java.util.ArrayList;

public class SDKBridge extends ReactContextBaseJavaModule implements LifecycleEventListener {
    private final static String tag = "YocoPaymentSDK";

    public SDKBridge(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void setFeatures(ReadableArray features) {
        // Copies the JS array element by element into a Java list for the SDK.
        ArrayList<String> featureArray = new ArrayList<>();
        for(int i = 0; i < features.size(); i++) {
            featureArray.add(features.getString(i));
        }
        YocoPaymentSDK.getInstance().setEnabledFeatures(featureArray);
    }

    @ReactMethod
    public void supportedFeatures(Promise promise) {
        // A fixed list of the feature names this native side supports, independent of what
        // setFeatures enabled.
        WritableArray supportedFeature = Arguments.createArray();
        supportedFeature.pushString("registerLocal");
        supportedFeature.pushString("paymentIdentifier");
        promise.resolve(supportedFeature);
    }

    @ReactMethod
    public void checkPermissions() {
        // Passes true, whereas the resume hook passes false.
        YocoPaymentSDK.getInstance().checkPermissions(true);
    }

    @ReactMethod
    public void requestPermission(String permissionIdentifier) {
        // Location has its own handler; every other identifier goes to PermissionHandler
        // unchanged. A null identifier throws NullPointerException here.
        if (permissionIdentifier.equals("YCPermissionLocation")) {
            LocationHandler.getInstance().requestPermission();
        }
        else {
            PermissionHandler.getInstance().requestPermission(permissionIdentifier);
        }
    }

    @ReactMethod
    public void showPermissionSettings(String permissionIdentifier) {
        // Only the location identifier has any effect, reusing the same request call as
        // requestPermission; other identifiers are ignored.
        if (permissionIdentifier.equals("YCPermissionLocation")) {
            LocationHandler.getInstance().requestPermission();
        }
    }

    /**
     * The bus calls this on the posting thread; the emitted map has a single entry keyed by the
     * permission type, with the permission state as its value.
     */
    @Subscribe
    public void permissionsUpdated(PermissionUpdated updated) {
        Logger.INSTANCE.d(tag, "Permission updated: " + updated.permissionType + " enabled: " + updated.permissionState);
        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("permissionsUpdated", toWritableMap(updated));
    }

    @Subscribe
    public void locationUpdated(Location location) {
        getReactApplicationContext()
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
        .emit("locationUpdated", toWritableMap(location));
    }

    private WritableMap toWritableMap(PermissionUpdated updated) {
        WritableMap map = Arguments.createMap();
        map.putString(updated.permissionType, updated.permissionState);
        return map;
    }

    private WritableMap toWritableMap(Location location) {
        WritableMap map = Arguments.createMap();
        // Accuracy is a float widened to double; no other Location fields are sent.
        map.putDouble("accuracy", location.getAccuracy());
        map.putDouble("longitude", location.getLongitude());
        map.putDouble("latitude", location.getLatitude());
        return map;
    }

    private void addNullableStringToMap(WritableMap map, String fieldName, String value) {
        if (value != null) {
            map.putString(fieldName, value);
        }
    }

    private void addNullableDoubleToMap(WritableMap map, String fieldName, Double value) {
        if (value != null) {
            map.putDouble(fieldName, value);
        }
    }

    @Override
    public String getName() {
        return "YocoSDKBridge";
    }

    @Override
    public void initialize() {
        super.initialize();
        getReactApplicationContext().addLifecycleEventListener(this);
        // Registration lets the @Subscribe methods receive events and is paired with the
        // unregister in onCatalystInstanceDestroy, so the bus stops posting to the module once it
        // is torn down.
        YocoPaymentSDK.getInstance().getDefaultBus().register(this);
    }

    @Override
    public void onCatalystInstanceDestroy() {
        YocoPaymentSDK.getInstance().getDefaultBus().unregister(this);
        super.onCatalystInstanceDestroy();
    }

    @Override
    public void onHostResume() {
        // Runs on every return to the foreground, so permissions changed while the app was away
        // are checked again.
        YocoPaymentSDK.getInstance().checkPermissions(false);
    }

    @Override
    public void onHostPause() {

    }

    @Override
    public void onHostDestroy() {

    }
}
