package za.co.melvavik

import android.Manifest
import android.provider.Settings
import com.segment.analytics.Analytics
import com.segment.analytics.ConnectionFactory
import com.segment.analytics.integrations.BasePayload
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf
import stubs.keystore.AndroidKeyStoreStandIn

/**
 * The app under Robolectric, which uses this class in place of [MainApplication]: first what every
 * device has and Robolectric lacks (the Android keystore, an Android id, the INTERNET permission
 * granted at install), then the app's own start. Segment's Analytics is built from the app's write
 * key as on first use, but with its hosts pointed at a closed loopback port, so nothing leaves the
 * machine; what it takes is kept in [analyticsPayloads].
 */
class TestMainApplication : MainApplication() {
    companion object {
        /** Every payload Analytics took in this sandbox. */
        val analyticsPayloads = CopyOnWriteArrayList<BasePayload>()
        private var analyticsInstalled = false
    }

    override fun onCreate() {
        AndroidKeyStoreStandIn.install()
        Settings.Secure.putString(contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60708")
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET)
        if (!analyticsInstalled) {
            val closedPort = object : ConnectionFactory() {
                override fun openConnection(url: String): HttpURLConnection =
                    URL("http://127.0.0.1:9/" + url.substringAfter("://").substringAfter('/')).openConnection() as HttpURLConnection
            }
            Analytics.setSingletonInstance(
                Analytics.Builder(this, getString(R.string.analytics_write_key))
                    .connectionFactory(closedPort)
                    .useSourceMiddleware { chain -> analyticsPayloads += chain.payload(); chain.proceed(chain.payload()) }
                    .build()
            )
            analyticsInstalled = true
        }
        super.onCreate()
    }
}
