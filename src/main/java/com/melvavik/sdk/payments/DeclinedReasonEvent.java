/*
 * Immutable pairing of a client transaction UUID with the reason its payment was declined.
 */
package com.melvavik.sdk.payments;

public class DeclinedReasonEvent {

	private final String clientTransactionUUID;
	private final String reason;

	public DeclinedReasonEvent(String clientTransactionUUID, String declinedReason) {
		this.clientTransactionUUID = clientTransactionUUID;
		this.reason = declinedReason;
	}

	public String getClientTransactionUUID() {
		return clientTransactionUUID;
	}

	public String getDeclinedReason() {
		return reason;
	}
}
