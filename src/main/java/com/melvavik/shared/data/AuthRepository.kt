package com.melvavik.shared.data

import com.melvavik.shared.data.api.auth.Auth
import com.melvavik.shared.data.api.auth.EmailAuthRequest
import com.melvavik.shared.data.api.auth.MobileAuthRequest

/**
 * Both calls return an Auth whose fields may still be null; a failed call throws.
 */
interface AuthRepository {
	fun authenticateWithMobile(request: MobileAuthRequest): Auth
	fun authenticateWithEmail(request: EmailAuthRequest): Auth
}
