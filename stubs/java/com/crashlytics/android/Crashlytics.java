package com.crashlytics.android;

import android.content.Context;

/**
 * Stand-in for the Crashlytics crash-reporting SDK, which no registry here serves: it reports nothing.
 */
public class Crashlytics {
	/**
	 * Empty, where the real SDK's start sets up crash reporting.
	 */
	public static void start(Context pContext) {
	}
}
