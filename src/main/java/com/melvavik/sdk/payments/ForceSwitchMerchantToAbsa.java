/*
 * Carries a single public boolean, shouldSwitch, set at construction.
 */
package com.melvavik.sdk.payments;

public class ForceSwitchMerchantToAbsa {

	public boolean shouldSwitch;

	public ForceSwitchMerchantToAbsa(boolean shouldSwitch) {

		this.shouldSwitch = shouldSwitch;

	}
}
