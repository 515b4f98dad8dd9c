/*
 * Holds a title and message text for an alert.
 */
package com.melvavik.sdk.payments;

public class AlertMessage {

	public String title;
	public String message;

	public AlertMessage(String title, String message) {
		this.message = message;
		this.title = title;
	}
}
