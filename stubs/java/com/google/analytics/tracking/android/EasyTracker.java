package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for Google Analytics v3's EasyTracker, which no registry here serves: it sends nothing and keeps
 * the hits in memory.
 */
public class EasyTracker {
	private static EasyTracker sInstance;
	private final List<Map<String, String>> mHits = new ArrayList<Map<String, String>>();

	public static synchronized EasyTracker getInstance(Context pContext) {
		if (sInstance == null) {
			sInstance = new EasyTracker();
		}
		return sInstance;
	}

	/**
	 * Empty here; the real EasyTracker tracks the activity's start and stop.
	 */
	public void activityStart(Activity pActivity) {
	}

	public void activityStop(Activity pActivity) {
	}

	public synchronized void send(Map<String, String> pParams) {
		mHits.add(pParams);
	}
}
