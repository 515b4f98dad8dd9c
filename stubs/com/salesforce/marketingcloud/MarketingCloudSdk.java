// Stand-in for the Salesforce Marketing Cloud SDK (push messages; not served here): only what this app calls.
package com.salesforce.marketingcloud;

import android.content.Context;

import androidx.annotation.Nullable;

import com.salesforce.marketingcloud.messages.push.PushMessageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK instance: set going with init(context) (a later init binds it to the new context);
 * requestSdk hands it to a listener as soon as it is ready (at once after init, or at init for
 * listeners that asked earlier).
 */
public final class MarketingCloudSdk {

    public interface WhenReadyListener {
        void ready(MarketingCloudSdk sdk);
    }

    @Nullable
    private static MarketingCloudSdk instance;
    private static final List<WhenReadyListener> waiting = new ArrayList<>();

    private final PushMessageManager pushMessageManager;

    private MarketingCloudSdk(Context context) {
        pushMessageManager = new PushMessageManager(context.getApplicationContext());
    }

    public static void init(Context context) {
        List<WhenReadyListener> ready;
        MarketingCloudSdk sdk;
        synchronized (MarketingCloudSdk.class) {
            instance = new MarketingCloudSdk(context);
            sdk = instance;
            ready = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (WhenReadyListener listener : ready) {
            listener.ready(sdk);
        }
    }

    public static void requestSdk(WhenReadyListener listener) {
        MarketingCloudSdk sdk;
        synchronized (MarketingCloudSdk.class) {
            if (instance == null) {
                waiting.add(listener);
                return;
            }
            sdk = instance;
        }
        listener.ready(sdk);
    }

    public PushMessageManager getPushMessageManager() {
        return pushMessageManager;
    }
}
