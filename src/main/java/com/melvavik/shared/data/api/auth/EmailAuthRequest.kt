/*
 * Request body for email login, with the password and secret both required.
 */
package com.melvavik.shared.data.api.auth

data class EmailAuthRequest(
	val email: String,
	val password: String,
	val secret: String,
)
