package com.melvavik.ono.common.modules.core

import com.melvavik.ono.common.store.Command

/**
 * Device data is free-form string pairs; no keys are fixed here.
 */
data class AssociateThisDeviceWithBusiness(val deviceData: Map<String, String>) : Command.ContentOmittedOnLogCommand()
