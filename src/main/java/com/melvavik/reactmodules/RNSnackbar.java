/*
 * Shows a Material snackbar from JavaScript with custom colours and an optional action button.
 * show picks a host view: the activity content view when it has window focus, otherwise the first
 * child found inside a React Native modal host, falling back to the content view if it is visible.
 * showSnackbar then hides the stock snackbar text and inserts an inflated custom layout carrying
 * the message, colours and action. getConstants exports the Snackbar length values so JS can pass
 * them back as duration.
 */
package com.melvavik.reactmodules;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import za.co.melvavik.R;

public class RNSnackbar extends ReactContextBaseJavaModule {
    /**
     * Static and reassigned by every constructor call; it holds the resolved transparent colour
     * used to clear the snackbar and action backgrounds.
     */
    private static int transparentColor;

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        constants.put("LENGTH_LONG", Snackbar.LENGTH_LONG);
        constants.put("LENGTH_SHORT", Snackbar.LENGTH_SHORT);
        constants.put("LENGTH_INDEFINITE", Snackbar.LENGTH_INDEFINITE);
        return constants;
    }

    public RNSnackbar(ReactApplicationContext reactContext) {
        super(reactContext);
        transparentColor = ContextCompat.getColor(reactContext, android.R.color.transparent);
    }

    @Override
    public String getName() {
        return "RNSnackbar";
    }


    @ReactMethod
    public void show(final ReadableMap md, final Callback callback) {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            Log.w("RNSnackbar", "No current activity to show snackbar");
            return;
        }
        final View rootView = activity.getWindow().getDecorView().findViewById(android.R.id.content);

        // Without focus, the search below looks for content inside a modal host instead of
        // attaching to the content view directly.
        if (!rootView.hasWindowFocus()) {
            final ArrayList<View> topLevelViews = recursiveLoopChildren((ViewGroup)rootView, new ArrayList<View>());

            // An entry is null when a modal host has no child; the first non-null entry is used
            // and the method returns at once.
            for(View view : topLevelViews) {
                if (view == null) {
                    continue;
                }
                showSnackbar(view, md, callback);
                return;
            }

            // No modal content was found, so the content view is used if visible; otherwise
            // nothing is shown and callback is never invoked.
            if (rootView.getVisibility() == View.VISIBLE) {
                showSnackbar(rootView, md, callback);
            }
            else {
                Log.w("RNSnackbar", "Content view is not in focus or not visible");
            }
        }
        else {
            showSnackbar(rootView, md, callback);
        }
    }

    /**
     * Expects md to hold message, backgroundColor, messageColor and duration, and optionally
     * action with label and color. Colours go through Color.parseColor, so a string it cannot
     * parse throws IllegalArgumentException back to show.
     */
    private void showSnackbar(View view, ReadableMap md, final Callback callback) {
        final String message = md.getString("message");
        String backgroundColor = md.getString("backgroundColor");
        String messageColor = md.getString("messageColor");

        Snackbar snackbar = Snackbar.make(view, message, md.getInt("duration"));

        Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout)snackbar.getView();
        TextView textView = snackbarLayout.findViewById(R.id.snackbar_text);
        // The stock message view is hidden; the custom layout added below displays the text
        // instead.
        textView.setVisibility(View.INVISIBLE);

        // Inflated without a parent; it is attached to snackbarLayout at index 0 further down.
        View snackView = getCurrentActivity().getLayoutInflater().inflate(R.layout.snackbar, null);

        snackView.findViewById(R.id.snackbar_background).getBackground().setTint(Color.parseColor(backgroundColor));

        Button snackbarAction = snackView.findViewById(R.id.snackbar_action);
        // The button background is cleared whether or not an action is supplied.
        snackbarAction.setBackgroundColor(transparentColor);
        if (md.hasKey("action")) {
            final ReadableMap action = md.getMap("action");
            String actionTitle = action.getString("label");
            String actionColor = action.getString("color");
            snackbarAction.setTextColor(Color.parseColor(actionColor));
            snackbarAction.setText(actionTitle);

            snackbarAction.setOnClickListener(new View.OnClickListener() {
                // Per-listener flag so repeated taps invoke the callback at most once, as a React
                // Native callback may only be invoked once.
                boolean callbackWasCalled = false;
                @Override
                public void onClick(View view) {
                    if (callbackWasCalled) return;
                    callbackWasCalled = true;
                    callback.invoke();
                }
            });
        }

        TextView snackTextView = snackView.findViewById(R.id.snackbar_text);
        snackTextView.setText(message);
        snackTextView.setTextColor(Color.parseColor(messageColor));

        // Index 0 places the custom layout before the snackbar's existing children, and the
        // layout's own background is then cleared so only the custom tinted background shows.
        snackbarLayout.addView(snackView, 0);
        snackbarLayout.setBackgroundColor(transparentColor);

        snackbar.show();
    }

    /**
     * Depth-first search that visits children from last to first; each view whose simple class
     * name is ReactModalHostView has its first child (possibly null) appended before its own
     * children are searched. With modal hosts at root children 1 and 3, the host at 3 is recorded
     * first, and show uses it.
     */
    private ArrayList<View> recursiveLoopChildren(ViewGroup parent, ArrayList<View> childList) {
        if (parent.getClass().getSimpleName().equalsIgnoreCase("ReactModalHostView")) {
            childList.add(parent.getChildAt(0));
        }
        for (int i = parent.getChildCount() - 1; i >= 0; i--) {
            final View child = parent.getChildAt(i);
            if (child instanceof ViewGroup) {
                recursiveLoopChildren((ViewGroup) child, childList);
            }
        }

        return childList;
    }
}
