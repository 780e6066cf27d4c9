/*
 * This stub keeps one session in static fields and only writes its start and end to the log under
 * the FlurryAgent tag, which the tests read back. onEndSession closes the session only when given
 * the same Context object that opened it.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Flurry analytics agent, which the registry serves with no
 * onStartSession(Context, String). It keeps the session that a caller opened, logs its start and
 * end, and sends nothing anywhere.
 */
public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	private static Context sessionContext;
	private static String sessionKey;

	private FlurryAgent() {
	}

	public static synchronized void onStartSession(Context context, String apiKey) {
		sessionContext = context;
		sessionKey = apiKey;
		Log.i(TAG, "session started for " + context.getPackageName() + " with key " + apiKey);
	}

	public static synchronized void onEndSession(Context context) {
		if (sessionContext != context) {
			Log.w(TAG, "no session open for " + context.getPackageName());
			return;
		}
		Log.i(TAG, "session ended with key " + sessionKey);
		sessionContext = null;
		sessionKey = null;
	}
}
