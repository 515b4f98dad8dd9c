/*
 * Builds an app descriptor from the logger's global metadata and flattens it into a string map for
 * request bodies, leaving out integratorAppVersion when it is null.
 */
package com.melvavik.ono.common.api.bodies.models

import com.melvavik.ono.common.logging.Logger

internal data class AppInfo(
	val appName: String,
	val appVersion: String,
	val sdkName: String,
	val sdkVersion: String,
	val integratorAppVersion: String?
) {

	companion object {

		/**
		 * Each non-null cast throws if its key is absent or holds a non-String value; only the
		 * integrator version may be missing.
		 */
		fun construct() = Logger.globalMetadata.run {
			AppInfo(
				appName = get(Logger.KEY_APP_PACKAGE_NAME) as String,
				appVersion = get(Logger.KEY_APP_VERSION) as String,
				sdkName = "OnoSDK",
				sdkVersion = get(Logger.KEY_ONO_SDK_VERSION) as String,
				integratorAppVersion = get(Logger.KEY_INTEGRATOR_APP_VERSION) as String?
			)
		}
	}

	fun getMappedData(): Map<String, String> = mapOf(
		"appName" to appName,
		"appVersion" to appVersion,
		"sdkName" to sdkName,
		"sdkVersion" to sdkVersion
	).let { map ->
		integratorAppVersion?.let { integratorAppVersion ->
			map + ("integratorAppVersion" to integratorAppVersion)
		} ?: map
	}
}
