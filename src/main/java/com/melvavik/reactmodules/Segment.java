/*
 * Sends analytics to Segment through its Analytics client. JavaScript identifies the merchant,
 * resets identity and tracks screens, button presses and events, while SegmentEvent objects posted
 * by the SDK arrive through its bus. Each tracking path merges a JS metadata map into Segment
 * Properties with mergeMetadataIntoProperties, adds os=android and prefixes the name with "[POS]
 * ". Registration on the bus happens in initialize and is undone in onCatalystInstanceDestroy, so
 * bus events are tracked only between those calls.
 */
package com.melvavik.reactmodules;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.segment.analytics.Traits;
import com.squareup.otto.Subscribe;
import com.melvavik.ono.common.logging.Logger;
import com.melvavik.printing.extensions.ConversionExtensionsKt;
import com.melvavik.sdk.payments.SegmentEvent;
import com.melvavik.sdk.payments.YocoPaymentSDK;

import java.util.Arrays;
import java.util.HashMap;

public class Segment extends ReactContextBaseJavaModule {

    public Segment(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public void initialize() {
        super.initialize();
        YocoPaymentSDK.getInstance().getDefaultBus().register(this);
    }

    @Override
    public void onCatalystInstanceDestroy() {
        YocoPaymentSDK.getInstance().getDefaultBus().unregister(this);
        super.onCatalystInstanceDestroy();
    }

    @Override
    public String getName() {
        return "YocoSegment";
    }

    @ReactMethod
    public void setIdentifier(String merchantId, String businessName, String name, String email, String userId, ReadableArray enabledFeatureNames) {
        // The custom merchant traits are always set; the standard email trait and merchantName are
        // added only when email contains an @, so "a@b" qualifies while "" or null does not.
        Traits traits = new Traits();
        traits.put("merchantIdentifier", merchantId);
        traits.put("merchantBusinessName", businessName);
        traits.put("merchantEmail", email);
        traits.put("userIdentifier", userId);
        traits.putName(name);

        if (email != null && email.contains("@")) {
            traits.putEmail(email);
            traits.put("merchantName", name);
        }

        // The same userId passed to identify becomes the Segment user id for later calls.
        traits.put("enabledFeatureNames", Arrays.asList(ConversionExtensionsKt.toArray(enabledFeatureNames)));
        Analytics.with(getReactApplicationContext()).identify(userId, traits, null);
    }

    @ReactMethod
    public void clearMerchantDetails() {
        // Clears the identity and traits stored by identify, so later events stay anonymous until
        // setIdentifier runs again.
        Analytics.with(getReactApplicationContext()).reset();
    }

    /**
     * Copies each metadata entry into properties according to its bridge type and returns the same
     * Properties object; null metadata leaves it unchanged, and Null-typed values are skipped
     * because no case handles them. JS numbers always become doubles, so 3 is stored as 3.0.
     */
    private Properties mergeMetadataIntoProperties(ReadableMap metadata, Properties properties) {
        if (metadata != null) {
            for(ReadableMapKeySetIterator iterator = metadata.keySetIterator(); iterator.hasNextKey(); ) {
                String key = iterator.nextKey();
                ReadableType type = metadata.getType(key);

                switch (type) {
                    case String:
                        properties.putValue(key, metadata.getString(key));
                        break;
                    case Map:
                        properties.putValue(key, ConversionExtensionsKt.toMap(metadata.getMap(key)));
                        break;
                    case Array:
                        properties.putValue(key, Arrays.asList(ConversionExtensionsKt.toArray(metadata.getArray(key))));
                        break;
                    case Number:
                        properties.putValue(key, metadata.getDouble(key));
                        break;
                    case Boolean:
                        properties.putValue(key, metadata.getBoolean(key));
                        break;
                }
            }
        }

        return properties;
    }

    @ReactMethod
    public void trackScreen(String category, String name, ReadableMap metadata) {
        Properties properties = new Properties();
        // screenName and os are written after the metadata, so they overwrite metadata keys of the
        // same name; category "Checkout" becomes the screen "[POS] Checkout".
        properties = mergeMetadataIntoProperties(metadata, properties).putValue("screenName", name).putValue("os", "android");
        Analytics.with(getReactApplicationContext()).screen(String.format("[POS] %s", category), properties);
    }

    @ReactMethod
    public void trackButtonPress(String category, String name, ReadableMap metadata) {
        Properties properties = new Properties();
        // As with screens, buttonName and os override any metadata keys of the same name.
        properties = mergeMetadataIntoProperties(metadata, properties).putValue("buttonName", name).putValue("os", "android");
        Analytics.with(getReactApplicationContext()).track(String.format("[POS] %s", category), properties);
    }

    @Subscribe
    public void trackEvent(SegmentEvent event) {
        Logger.INSTANCE.i("YocoPaymentSDK> Segment>", "Track event: " + event.eventName);
        trackEvent(event.eventName, toWriteableMap(event.metadata));
    }

    /**
     * Each value is stored as a string, so numbers sent this way reach Segment as text rather than
     * as doubles.
     */
    public ReadableMap toWriteableMap(HashMap<String, String> map) {
        WritableMap writeableMap = Arguments.createMap();
        for(String key : map.keySet()) {
            writeableMap.putString(key, map.get(key));
        }
        return writeableMap;
    }

    @ReactMethod
    public void trackEvent(String eventName, ReadableMap metadata) {
        Properties properties = new Properties();
        properties = mergeMetadataIntoProperties(metadata, properties).putValue("os", "android");
        Analytics.with(getReactApplicationContext()).track(String.format("[POS] %s", eventName), properties);
    }
}
