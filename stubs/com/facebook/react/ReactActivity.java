// Stand-in for React Native (host program, not served in a form that runs here): only what this app calls.
package com.facebook.react;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** Activity that shows the JS app in a ReactRootView and passes its events to the instance manager. */
public abstract class ReactActivity extends AppCompatActivity {
    private ReactRootView rootView;

    protected abstract String getMainComponentName();

    protected ReactActivityDelegate createReactActivityDelegate() {
        return new ReactActivityDelegate(this, getMainComponentName());
    }

    protected ReactInstanceManager getReactInstanceManager() {
        return ((ReactApplication) getApplication()).getReactNativeHost().getReactInstanceManager();
    }

    public ReactRootView getRootView() {
        return rootView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = createReactActivityDelegate().createRootView();
        rootView.startReactApplication(getReactInstanceManager(), getMainComponentName());
        setContentView(rootView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getReactInstanceManager().onHostResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getReactInstanceManager().onHostPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getReactInstanceManager().onHostDestroy(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getReactInstanceManager().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        getReactInstanceManager().onNewIntent(intent);
    }

    @Override
    public void onBackPressed() {
        getReactInstanceManager().onBackPressed(this::invokeDefaultOnBackPressed);
    }

    /** What back does when JS leaves it to the default: closes the activity. */
    public void invokeDefaultOnBackPressed() {
        super.onBackPressed();
    }
}
