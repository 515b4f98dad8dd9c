/*
 * Initializes the Ono SDK on Android at most once. Under a mutex, it checks whether the SDK is
 * already initialized; if not, it loads the modules listed in OnoSdkModuleConstants. It then
 * builds Android implementations of the logger, storage, API services, timers and localisation,
 * and passes them with the loaded modules to OnoSDK.instantiate. A repeat call and any exception
 * from these steps are reported through OnoSDK.logInitError rather than thrown to the caller.
 */
package com.melvavik.ono.common

import android.content.Context

import com.melvavik.ono.android.localisation.AndroidLocalise
import com.melvavik.ono.android.logging.logger.AndroidLogger
import com.melvavik.ono.android.modules.core.service.CoreApiService
import com.melvavik.ono.android.modules.ono.service.OnoApiService
import com.melvavik.ono.android.modules.tlv.TLVDecoderService
import com.melvavik.ono.android.persist.AndroidPersistentStorage
import com.melvavik.ono.android.timer.AndroidTimerFactory
import com.melvavik.ono.common.constants.OnoSdkModuleConstants
import com.melvavik.ono.common.enums.Environment
import com.melvavik.ono.common.models.OnoSdkInitializationException
import com.melvavik.ono.common.persist.PersistenceService
import com.melvavik.ono.common.utils.Messages
import com.melvavik.ono.common.utils.OnoSdkModuleLoader

import kotlinx.coroutines.sync.Mutex

@Suppress("EXPERIMENTAL_API_USAGE")
object OnoSdkAndroidWrapper {

    val tag = OnoSDK.loggingTag("android", "OnoSdkAndroidWrapper")

    /**
     * This mutex is held for the whole of initializeSdk, so the initialized check and instantiate
     * happen together and concurrent calls run one after another.
     */
    private val wrapperMutex = Mutex()

    fun initializeSdk(context: Context, environment: Environment, doTransactionLogging: Boolean) {

        runWithLock(wrapperMutex, tag, { OnoSDK.logInitError(it, tag) }) {

            // A repeat call only logs an initialization error; in this branch it neither throws
            // nor builds anything new.
            if (OnoSDK.isInitialized()) {
                OnoSDK.logInitError(
                    OnoSdkInitializationException(
                        Messages.Internal.SDK_ALREADY_INSTANTIATED
                    ), tag
                )
            } else {

                val sdkModules = mutableListOf<OnoSDKModule>()

                // loadModule may return null; a null result leaves that module out of sdkModules
                // without stopping initialization.
                OnoSdkModuleConstants.values.forEach { moduleInfo ->
                    OnoSdkModuleLoader.loadModule(moduleInfo, context, environment)
                        ?.let { sdkModules.add(it) }
                }

                // This single instance is passed as both coreApiService and segmentService.
                // Likewise, localise doubles as formatter.
                val coreApiService = CoreApiService(context, OnoSDK.getDispatch("CoreApiService"))
                val localise = AndroidLocalise(context)

                // Any exception thrown while building the services or inside instantiate reaches
                // runWithLock's onError and is logged through logInitError with this tag.
                OnoSDK.instantiate(
                    environment = environment,
                    logger = AndroidLogger(context),
                    persistenceService = PersistenceService(
                        AndroidPersistentStorage(context),
                        OnoSDK.getDispatch("PersistenceService")
                    ),
                    onoApiService = OnoApiService(OnoSDK.getDispatch("OnoApiService")),
                    coreApiService = coreApiService,
                    segmentService = coreApiService,
                    timerFactory = AndroidTimerFactory(),
                    translator = localise,
                    formatter = localise,
                    tlvDecoderService = TLVDecoderService(),
                    onoSDKModules = sdkModules,
                    doTransactionLogging = doTransactionLogging
                )
            }
        }
    }
}
