/*
 * Holds an authentication token string; CLEAR_AUTHENTICATION carries null, meaning no token.
 */
package com.melvavik.sdk.payments;

public class AuthenticationToken {

	private static final String NO_AUTHENTICATION_TOKEN = null;
	public static final AuthenticationToken CLEAR_AUTHENTICATION = new AuthenticationToken(NO_AUTHENTICATION_TOKEN);

	private final String token;


	public AuthenticationToken(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}

	public boolean isClear() {
		// True exactly when the token is null, for any instance, not only CLEAR_AUTHENTICATION.
		return token == NO_AUTHENTICATION_TOKEN;
	}
}
