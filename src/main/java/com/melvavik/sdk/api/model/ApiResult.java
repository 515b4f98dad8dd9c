package com.melvavik.sdk.api.model;

import com.google.gson.JsonElement;

/**
 * An API response as Gson reads it: the status code, the message and the JSON payload.
 */
public class ApiResult {

	private int status;
	private String message;
	private JsonElement data;

	public int getStatus() {

		return status;
	}

	public String getMessage() {

		return message;
	}

	public JsonElement getData() {

		return data;
	}
}
