package com.melvavik.ono.common.utils

import android.content.Context
import com.melvavik.ono.common.OnoSDKModule
import com.melvavik.ono.common.constants.OnoSdkModuleConstants
import com.melvavik.ono.common.enums.Environment

object OnoSdkModuleLoader {
    fun loadModule(
        moduleInfo: OnoSdkModuleConstants.ModuleInfo,
        context: Context,
        environment: Environment,
    ): OnoSDKModule? {
        // Order matters: the provider object's getService result becomes the module constructor's
        // argument. If either class is missing, instance stays null and null is returned, so the
        // module is skipped.
        val helper = ReflectionHelper(moduleInfo.serviceProviderClass)
        val serviceProvider = helper.loadObject().invoke("getService", context, environment)
        val moduleHelper = ReflectionHelper(moduleInfo.moduleClass).loadInstance(serviceProvider)
        return moduleHelper.getInstance() as? OnoSDKModule
    }
}
