/*
 * Carries a tip amount as a BigDecimal with the client transaction UUID it belongs to.
 */
package com.melvavik.sdk.payments;

import java.math.BigDecimal;

public class TipAmountEntered {

	public BigDecimal tipAmount;
	public String clientTransactionUUID;

	public TipAmountEntered(BigDecimal tipAmount, String clientTransactionUUID) {
		this.tipAmount = tipAmount;
		this.clientTransactionUUID = clientTransactionUUID;
	}
}
