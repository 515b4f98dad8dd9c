package za.co.melvavik

import android.provider.Settings
import stubs.keystore.AndroidKeyStoreStandIn

/**
 * The app under Robolectric, which uses this class in place of [MainApplication]: first what every
 * device has and Robolectric lacks (the Android keystore, an Android id), then the app's own start.
 */
class TestMainApplication : MainApplication() {
    override fun onCreate() {
        AndroidKeyStoreStandIn.install()
        Settings.Secure.putString(contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60708")
        super.onCreate()
    }
}
