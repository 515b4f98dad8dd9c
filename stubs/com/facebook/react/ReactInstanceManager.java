// Stand-in for React Native (host program, not served in a form that runs here): only what this app calls.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What the host does for native modules: creates each package's modules and view managers, calls
 * initialize() on the modules, and hands lifecycle, activity results, new intents and the back button on.
 */
public class ReactInstanceManager {
    private final ReactApplicationContext context;
    private final Map<String, NativeModule> modules = new LinkedHashMap<>();
    private final List<ViewManager<?, ?>> viewManagers = new ArrayList<>();

    ReactInstanceManager(Application application, List<ReactPackage> packages) {
        // The host's image module sets Fresco up at start; native views such as Fresco's SimpleDraweeView need it.
        if (!Fresco.hasBeenInitialized()) {
            Fresco.initialize(application);
        }
        context = new ReactApplicationContext(application);
        for (ReactPackage reactPackage : packages) {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                modules.put(module.getName(), module);
            }
            viewManagers.addAll(reactPackage.createViewManagers(context));
        }
        context.setNativeModules(modules.values());
        for (NativeModule module : modules.values()) {
            module.initialize();
        }
    }

    public ReactContext getCurrentReactContext() {
        return context;
    }

    /** The context is made in the constructor here, so a listener added later has nothing to wait for. */
    public void addReactInstanceEventListener(ReactInstanceEventListener listener) {
    }

    /** The modules by their JS names, as JS reaches them through NativeModules. */
    public Map<String, NativeModule> getNativeModules() {
        return Collections.unmodifiableMap(modules);
    }

    public List<ViewManager<?, ?>> getViewManagers() {
        return Collections.unmodifiableList(viewManagers);
    }

    public void onHostResume(Activity activity) {
        context.onHostResume(activity);
    }

    public void onHostPause(Activity activity) {
        context.onHostPause();
    }

    public void onHostDestroy(Activity activity) {
        context.onHostDestroy();
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        context.onActivityResult(activity, requestCode, resultCode, data);
    }

    public void onNewIntent(Intent intent) {
        context.onNewIntent(intent);
    }

    /** Hands the back button to JS ("hardwareBackPress"); JS calls the default handler when it doesn't consume it. */
    public void onBackPressed(Runnable defaultBackButtonHandler) {
        if (!context.emitBackPress()) {
            defaultBackButtonHandler.run();
        }
    }
}
