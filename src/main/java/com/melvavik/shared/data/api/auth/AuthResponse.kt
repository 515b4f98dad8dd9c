/*
 * Response body whose data holds the token, merchant id and a nested integrator name and uuid,
 * each nullable.
 */
package com.melvavik.shared.data.api.auth

import com.melvavik.shared.data.api.BaseResponse

data class AuthResponse(val data: AuthData) : BaseResponse() {

	data class AuthData(
		val apiToken: String?,
		val onoMerchantID: String?,
		val integrator: Integrator?
	)

	data class Integrator(
		val name: String?,
		val uuid: String?
	)
}
