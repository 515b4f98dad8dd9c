package za.co.melvavik

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage

/**
 * The app's start: the React Native host with the app's packages, and the SDKs its modules need.
 */
class MainApplication : Application(), ReactApplication {

    private val reactNativeHost = object : ReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> = listOf()
    }

    override fun getReactNativeHost(): ReactNativeHost = reactNativeHost
}
