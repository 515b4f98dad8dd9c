/*
 * Wraps an API response's status code, message and JSON payload. It adds a success test that
 * passes only for status 200, and a lookup that walks a dotted key path into the payload and
 * returns the value found there as text.
 */
package com.melvavik.sdk.api.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

public class BaseApiResult {

	public int status;
	public String message;
	public JsonElement data;

	public BaseApiResult(ApiResult result) {

		status = result.getStatus();
		message = result.getMessage();
		data = result.getData();
	}

	public boolean isValidJson() {

		return data != null && data.isJsonObject();
	}

	public String getJsonForPathAsString(String path) {

		if (isValidJson()) {
			// Each dot-separated segment names a key one object level deeper. With data
			// {"card":{"last4":"1234"}}, the path "card.last4" gives 1234 and "card" gives the
			// inner object as JSON text.
			String[] splitPath = path.split("\\.");
			JsonElement target = data.getAsJsonObject().get(splitPath[0]);

			for (int i = 1; i < splitPath.length; i++) {
				// A missing key, or a non-object value before the last segment, ends the walk with
				// an empty string, as does a missing final key.
				if (target == null || !target.isJsonObject()) {
					return "";
				}
				target = target.getAsJsonObject().get(splitPath[i]);
			}
			if (target != null) {
				// Primitives come back unquoted. Objects, arrays and JSON null come back as JSON
				// text, so a null value yields the string null rather than an empty string.
				return target instanceof JsonPrimitive ?
						target.getAsString() : target.toString();
			}
		}
		return "";
	}

	public boolean wasSuccessful() {

		// Only exactly 200 counts; any other status, 201 included, is a failure here.
		return status == 200;
	}

	public int getStatus() {

		return status;
	}

	public void setStatus(int status) {

		this.status = status;
	}

	public String getMessage() {

		return message;
	}

	public void setMessage(String message) {

		this.message = message;
	}

	public JsonElement getData() {

		return data;
	}

	public void setData(JsonElement data) {

		this.data = data;
	}

}
