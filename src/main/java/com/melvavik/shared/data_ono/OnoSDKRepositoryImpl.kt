/*
 * Wraps the setup calls of the OnoSDK singleton. initialise starts the SDK through its Android
 * wrapper and then runs configure, which sets the core and Ono base URLs, an optional locale and
 * logger metadata. The two authenticate overloads set either a core token or integration
 * credentials, and each then sets the merchant id. All state lives in the SDK, not in this class.
 */
package com.melvavik.shared.data_ono

import com.melvavik.ono.android.logging.logger.AndroidHelper
import com.melvavik.ono.common.OnoSDK
import com.melvavik.ono.common.OnoSdkAndroidWrapper
import com.melvavik.ono.common.localisation.Localise
import com.melvavik.ono.common.logging.Logger
import com.melvavik.ono.common.models.SensitiveString
import com.melvavik.shared.data.OnoSDKRepository
import com.melvavik.shared.data.extensions.mapEnvToCoreBaseUrl
import com.melvavik.shared.data.extensions.mapEnvToOnoBaseUrl
import com.melvavik.shared.data.extensions.mapEnvToOnoEnv
import com.melvavik.shared.data.params.InitialiseParams
import com.melvavik.shared.extensions.TAG
import timber.log.Timber

class OnoSDKRepositoryImpl : OnoSDKRepository {

    override fun refreshState() {
        Timber.tag(TAG()).i("refreshing all listener states")
        OnoSDK.updateAllListenersWithCurrentState()
    }

    override fun authenticate(apiToken: String, merchantId: String) {
        Timber.tag(TAG()).i("authenticating app [Yoco] with the OnoSDK")
        // The token is wrapped in SensitiveString before it is handed to the SDK.
        OnoSDK.setCoreAuthenticationToken(SensitiveString(apiToken))
        OnoSDK.setOnoMerchantDetails(merchantId)
    }

    override fun authenticate(secret: String, apiToken: String, merchantId: String) {
        Timber.tag(TAG()).i("authenticating 3rd party app with the OnoSDK")
        OnoSDK.setIntegrationAuthentication(secret, apiToken)
        OnoSDK.setOnoMerchantDetails(merchantId)
    }

    override fun initialise(params: InitialiseParams) {
        Timber.tag(TAG()).i("initialising the OnoSDK")
        OnoSdkAndroidWrapper.initializeSdk(
            params.context,
            params.environment.mapEnvToOnoEnv(),
            params.onoDoTransactionLogging
        )
        // configure is public too, so base URLs, locale and metadata can be reapplied without
        // initialising the SDK again.
        configure(params)
    }

    override fun configure(params: InitialiseParams) {
        Timber.tag(TAG()).i("initialising the OnoSDK")
        OnoSDK.apply {
            setCoreBaseURL(params.environment.mapEnvToCoreBaseUrl())
            setOnoBaseUrl(params.environment.mapEnvToOnoBaseUrl())
            params.locale?.let {
                Localise.setLocale(it)
            }
        }
        // The package name comes from logger metadata and may be unset. A null value falls through
        // to the else branch.
        val packageName = Logger.globalMetadata[Logger.KEY_APP_PACKAGE_NAME] as String?
        if (packageName != null && packageName.startsWith("za.co.melvavik", ignoreCase = true)) {
            //We do not want to override integrator details
            Logger.setMetaValue(Logger.KEY_YOCO_SDK_VERSION, "1.13.16-PAYMENT-SDK")
        } else {
            // For other host apps the app-version key gets the SDK version string, and the host
            // app's own version is stored under the integrator key.
            Logger.setMetaValue(Logger.KEY_APP_VERSION, "1.13.16-PAYMENT-SDK")
            Logger.setMetaValue(Logger.KEY_YOCO_SDK_VERSION, "1.13.16-PAYMENT-SDK")
            Logger.setMetaValue(Logger.KEY_INTEGRATOR_APP_VERSION, AndroidHelper.getAppVersion(params.context))
        }
    }
}
