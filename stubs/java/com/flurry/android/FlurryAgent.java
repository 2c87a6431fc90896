// Stand-in for the Flurry analytics SDK (no served version has the called members): it keeps
// what it was given, so that it can be seen, and sends nothing.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {
	public static boolean logEnabled;
	public static boolean captureUncaughtExceptions;
	public static String userId;
	public static String apiKey;
	/** "log NAME", "timed NAME" or "end NAME", oldest first; the parameters of the last one. */
	public static final List<String> events = new ArrayList<String>();
	public static Map<String, String> lastParams;

	public static void setLogEnabled(boolean enabled) {
		logEnabled = enabled;
	}

	public static void setCaptureUncaughtExceptions(boolean capture) {
		captureUncaughtExceptions = capture;
	}

	public static void setUserId(String id) {
		userId = id;
	}

	/**
	 * Only keeps the key; the real init starts the Flurry agent, which later sends the events.
	 */
	public static void init(Context context, String key) {
		apiKey = key;
	}

	public static void logEvent(String eventName, Map<String, String> params, boolean timed) {
		events.add((timed ? "timed " : "log ") + eventName);
		lastParams = params;
	}

	public static void endTimedEvent(String eventName) {
		events.add("end " + eventName);
	}
}
