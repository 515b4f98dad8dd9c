/*
 * Holds the token, merchant id and integrator identity, each of which may be null.
 */
package com.melvavik.shared.data.api.auth

data class Auth(
	val apiToken: String?,
	val onoMerchantId: String?,
	val integratorName: String?,
	val integratorUUID: String?
)
