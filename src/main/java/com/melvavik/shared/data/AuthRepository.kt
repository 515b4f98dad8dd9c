package com.melvavik.shared.data

import com.melvavik.shared.data.api.auth.Auth
import com.melvavik.shared.data.api.auth.EmailAuthRequest
import com.melvavik.shared.data.api.auth.MobileAuthRequest

/**
 * Both calls return a nullable Auth, so callers must handle a null result.
 */
interface AuthRepository {
	fun authenticateWithMobile(request: MobileAuthRequest): Auth?
	fun authenticateWithEmail(request: EmailAuthRequest): Auth?
}
