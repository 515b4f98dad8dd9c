/*
 * Immutable carrier for a single base URL string.
 */
package com.melvavik.sdk.payments;

public class ApiUrlEvent {

	private final String baseUrl;

	public ApiUrlEvent(String url) {
		baseUrl = url;
	}

	public String getBaseUrl() {
		return baseUrl;
	}
}
