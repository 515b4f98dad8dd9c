/*
 * Centres text lines for a 21-character display by padding on the left. Also reads three named
 * feature flags from the SDK singleton's enabled-feature list.
 */
package com.melvavik.sdk.payments;

import java.util.ArrayList;
import java.util.List;

public final class Utils {

	static final int screenBlockWidth = 21;

	public static String[] prepareLines(String[] lines) {

		List<String> centeredLines = new ArrayList<>(lines.length);
		for (String line : lines) {
			int numberOfPaddingSpaces = screenBlockWidth - line.length();
			// The left side gets the larger half of the spare width. A 4-character line leaves 17
			// spare and gets 9 spaces on the left; lines of 21 or more characters get none and are
			// not trimmed. Each line must be non-null.
			int numberOfLeftPaddingSpaces = numberOfPaddingSpaces - (numberOfPaddingSpaces / 2);
			StringBuilder sb = new StringBuilder(line.length() + numberOfLeftPaddingSpaces);
			for (int i = 0; i < numberOfLeftPaddingSpaces; i++) {
				sb.append(' ');
			}
			// No right padding is added, so centred lines keep their own lengths.
			String centeredLine = sb.append(line).toString();
			centeredLines.add(centeredLine);
		}
		return centeredLines.toArray(new String[0]);
	}

	public static boolean overrideReaderTextEnabled() {
		// Each flag goes through the SDK singleton, so init must already have run or getInstance
		// throws.
		return YocoPaymentSDK.getInstance().isFeatureEnabled("overrideReaderText");
	}

	public static boolean handleInconclusiveResults() {
		return YocoPaymentSDK.getInstance().isFeatureEnabled("handleInconclusiveResults");
	}

	public static boolean disconnectReaderInHalfPairedState() {
		return YocoPaymentSDK.getInstance().isFeatureEnabled("disconnectReaderInHalfPairedState");
	}
}
