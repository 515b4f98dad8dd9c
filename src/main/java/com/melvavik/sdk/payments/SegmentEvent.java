/*
 * Pairs an event name with a string-to-string metadata map, held by reference.
 */
package com.melvavik.sdk.payments;

import java.util.HashMap;

public class SegmentEvent {

	public String eventName;
	public HashMap<String, String> metadata;

	public SegmentEvent(String eventName, HashMap<String, String> metadata) {

		this.eventName = eventName;
		this.metadata = metadata;
	}
}
