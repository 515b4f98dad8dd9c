/*
 * Shared status and message for responses, set only inside the class.
 */
package com.melvavik.shared.data.api

abstract class BaseResponse {
	var status: Int? = null
		private set
	var message: String? = null
		private set
}

fun BaseResponse.isSuccessful(): Boolean {
	// Only 200 to 209 count, so a null status or 210 returns false.
	val range = 200..209
	return status in range
}
