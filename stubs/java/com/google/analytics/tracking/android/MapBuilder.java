package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics v3's MapBuilder, which no registry here serves: builds an event's fields.
 */
public class MapBuilder {
	private final Map<String, String> mMap = new HashMap<String, String>();

	public static MapBuilder createEvent(String pCategory, String pAction, String pLabel, Long pValue) {
		MapBuilder lBuilder = new MapBuilder();
		lBuilder.mMap.put("&ec", pCategory);
		lBuilder.mMap.put("&ea", pAction);
		lBuilder.mMap.put("&el", pLabel);
		lBuilder.mMap.put("&ev", pValue == null ? null : pValue.toString());
		return lBuilder;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(mMap);
	}
}
