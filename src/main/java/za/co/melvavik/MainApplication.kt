package za.co.melvavik

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.melvavik.YocoBridgePackage
import com.melvavik.payment_ui_sdk.YocoSDK
import com.melvavik.sdk.payments.YocoPaymentSDK
import com.salesforce.marketingcloud.MarketingCloudSdk
import java.util.Locale

/**
 * The app's start: the SDKs the native modules need, then the React Native host with the app's
 * package. Segment builds itself from the `analytics_write_key` resource on first use.
 */
open class MainApplication : Application(), ReactApplication {

    private val reactNativeHost = object : ReactNativeHost(this) {
        override fun getUseDeveloperSupport() = false

        override fun getPackages(): List<ReactPackage> = listOf(YocoBridgePackage())
    }

    override fun getReactNativeHost(): ReactNativeHost = reactNativeHost

    override fun onCreate() {
        super.onCreate()
        YocoPaymentSDK.init(this)
        YocoSDK.initialise(this, Locale.getDefault().language)
        MarketingCloudSdk.init(this)
    }
}
