/*
 * Stand-in for the BugSense crash-reporting SDK (com.bugsense.trace.BugSenseHandler): no report
 * leaves the device; what the app hands over is written to the log.
 */
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

public class BugSenseHandler {

	private static final String TAG = "BugSense";

	public static void initAndStartSession(Context context, String apiKey) {
		Log.i(TAG, "session started for " + context.getPackageName() + ", key " + apiKey);
	}

	public static void setLogging(int level) {
		Log.i(TAG, "logging level " + level);
	}

	public static void sendException(Exception e) {
		Log.i(TAG, "exception", e);
	}

	public static void sendExceptionMap(HashMap<String, String> extraData, Exception e) {
		Log.i(TAG, "exception " + extraData, e);
	}

	public static void flush(Context context) {
		Log.i(TAG, "flushed");
	}
}
