// Stand-in for React Native (host program, not served in a form that runs here): only what this app calls.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The context native modules share: the current activity, lifecycle and activity-event listeners,
 * and the JS modules native code sends events through. There is no JS engine here: what is sent to
 * JS reaches the listeners added with addDeviceEventListener / addViewEventListener.
 */
public class ReactContext extends ContextWrapper {

    /** Hears the device events modules emit through RCTDeviceEventEmitter, as JS listeners would. */
    public interface DeviceEventListener {
        /** Returns true when it handled the event (this is what counts for "hardwareBackPress"). */
        boolean onDeviceEvent(String eventName, @Nullable Object data);
    }

    /** Hears the events views send through RCTEventEmitter (targetTag is the view's id). */
    public interface ViewEventListener {
        void onViewEvent(int targetTag, String eventName, @Nullable WritableMap event);
    }

    private final Set<LifecycleEventListener> lifecycleEventListeners = new CopyOnWriteArraySet<>();
    private final Set<ActivityEventListener> activityEventListeners = new CopyOnWriteArraySet<>();
    private final List<DeviceEventListener> deviceEventListeners = new CopyOnWriteArrayList<>();
    private final List<ViewEventListener> viewEventListeners = new CopyOnWriteArrayList<>();
    @Nullable
    private WeakReference<Activity> currentActivity;
    private Collection<NativeModule> nativeModules = Collections.emptyList();

    private final DeviceEventManagerModule.RCTDeviceEventEmitter deviceEventEmitter = this::emitDeviceEvent;
    private final RCTEventEmitter eventEmitter = (targetTag, eventName, event) -> {
        for (ViewEventListener listener : viewEventListeners) {
            listener.onViewEvent(targetTag, eventName, event);
        }
    };

    public ReactContext(Context base) {
        super(base);
    }

    /** The host hands the context the modules it created. */
    public void setNativeModules(Collection<NativeModule> modules) {
        nativeModules = modules;
    }

    /** The app's module of that class, or null when it has none. */
    @Nullable
    public <T extends NativeModule> T getNativeModule(Class<T> moduleClass) {
        for (NativeModule module : nativeModules) {
            if (moduleClass.isInstance(module)) {
                return moduleClass.cast(module);
            }
        }
        return null;
    }

    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        if (jsInterface == DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            return jsInterface.cast(deviceEventEmitter);
        } else if (jsInterface == RCTEventEmitter.class) {
            return jsInterface.cast(eventEmitter);
        }
        throw new IllegalArgumentException("No JS module " + jsInterface.getName());
    }

    public void addDeviceEventListener(DeviceEventListener listener) {
        deviceEventListeners.add(listener);
    }

    public void addViewEventListener(ViewEventListener listener) {
        viewEventListeners.add(listener);
    }

    /** Every listener hears the event; true if any of them handled it. */
    private boolean emitDeviceEvent(String eventName, @Nullable Object data) {
        boolean handled = false;
        for (DeviceEventListener listener : deviceEventListeners) {
            handled |= listener.onDeviceEvent(eventName, data);
        }
        return handled;
    }

    /** Sends the back button to JS as "hardwareBackPress"; true if a JS-side handler consumed it. */
    public boolean emitBackPress() {
        return emitDeviceEvent("hardwareBackPress", null);
    }

    public void addLifecycleEventListener(LifecycleEventListener listener) {
        lifecycleEventListeners.add(listener);
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        activityEventListeners.add(listener);
    }

    @Nullable
    public Activity getCurrentActivity() {
        return currentActivity == null ? null : currentActivity.get();
    }

    public void onHostResume(@Nullable Activity activity) {
        currentActivity = new WeakReference<>(activity);
        for (LifecycleEventListener listener : lifecycleEventListeners) {
            listener.onHostResume();
        }
    }

    public void onHostPause() {
        for (LifecycleEventListener listener : lifecycleEventListeners) {
            listener.onHostPause();
        }
    }

    public void onHostDestroy() {
        for (LifecycleEventListener listener : lifecycleEventListeners) {
            listener.onHostDestroy();
        }
        currentActivity = null;
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, @Nullable Intent data) {
        for (ActivityEventListener listener : activityEventListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public void onNewIntent(Intent intent) {
        for (ActivityEventListener listener : activityEventListeners) {
            listener.onNewIntent(intent);
        }
    }
}
