/*
 * Declares the SDK contract, with two authenticate overloads (one adding a secret) plus
 * initialise, configure and refreshState.
 */
package com.melvavik.shared.data

import com.melvavik.shared.data.params.InitialiseParams

interface OnoSDKRepository {
	fun authenticate(apiToken: String, merchantId: String)
	fun authenticate(secret: String, apiToken: String, merchantId: String)
	fun initialise(initialiseParams: InitialiseParams)
	fun refreshState()
	fun configure(initialiseParams: InitialiseParams)
}
