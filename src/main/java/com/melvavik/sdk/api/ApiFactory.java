package com.melvavik.sdk.api;

import com.squareup.otto.Bus;

/**
 * Builds the API YocoPaymentSDK keeps; results would be posted on the given bus.
 */
public class ApiFactory {

	public static ApiInterface createApi(Bus bus) {

		return new ApiInterface() {
		};
	}
}
