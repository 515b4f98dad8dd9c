/*
 * Reads the device manufacturer, model, OS name and OS version from the logger's global metadata
 * and exposes them as a fixed four-entry string map.
 */
package com.melvavik.ono.common.api.bodies.models

import com.melvavik.ono.common.logging.Logger

internal data class DeviceInfo(
	val manufacturer: String,
	val model: String,
	val os: String,
	val osVersion: String
) {

	companion object {

		/**
		 * Each cast throws if its key is absent or is not a String.
		 */
		fun construct() = Logger.globalMetadata.run {
			DeviceInfo(
				manufacturer = get(Logger.KEY_DEVICE_MANUFACTURER) as String,
				model = get(Logger.KEY_DEVICE_MODEL) as String,
				os = get(Logger.KEY_OS_NAME) as String,
				osVersion = get(Logger.KEY_OS_VERSION) as String,
			)
		}
	}

	fun getMappedData(): Map<String, String> = mapOf(
		"manufacturer" to manufacturer,
		"model" to model,
		"os" to os,
		"osVersion" to osVersion,
	)
}
