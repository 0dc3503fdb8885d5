/*
 * Wraps android.util.Log with two process-wide switches held in static fields. The d, i, w and
 * e(tag, msg, tr) methods write only after setLoggingEnabled(true); while the unified tag is on,
 * they move the caller's tag into the message and log under "JSPhoto" instead. The v methods and
 * the Context-based e method format and write on every call, under the unified tag.
 */
package jp.quaretix.android.milarix.jsphoto.v6.util;

import android.content.Context;

public class Log {
	
	public static final String UNIFIED_TAG = "JSPhoto";
	
    /**
     * Off by default, so the tag-based methods stay silent until enabled.
     */
    private static boolean LOGGING = false;
    
    private static boolean USE_UNIFIED_TAG = true;
    
    public static final void setLoggingEnabled(boolean e) {
    	LOGGING = e;
    }
    
    public static final void setUseUnifiedTagEnabled(boolean e) {
    	USE_UNIFIED_TAG = e;
    }
    
    public static void v(final String message) {
    	android.util.Log.v(UNIFIED_TAG, message);
    }
    
    public static void v(final Context context, final int messageResourceId, final Object... args) {
    	final String message = context.getString(messageResourceId, args);
    	android.util.Log.v(UNIFIED_TAG, message);
    }
    
	public static void e(final Context context, final Throwable ex, final int messageResourceId, final Object... args) {
    	final String message = context.getString(messageResourceId, args);
    	android.util.Log.e(UNIFIED_TAG, message, ex);
    }
	
    public static final void d(String tag, String msg) {
        if (LOGGING) {
        	if (USE_UNIFIED_TAG) {
        		// Example: d("Album", "loaded") logs "[Album] loaded" under tag "JSPhoto".
        		msg = "[" + tag + "] " + msg;
        		tag = UNIFIED_TAG;
        	}
        	android.util.Log.d(tag, msg);
        }
    }

    public static final void i(String tag, String msg) {
        if (LOGGING) {
        	if (USE_UNIFIED_TAG) {
        		msg = "[" + tag + "] " + msg;
        		tag = UNIFIED_TAG;
        	}
        	android.util.Log.i(tag, msg);
        }
    }

    public static final void w(String tag, String msg) {
        if (LOGGING) {
        	if (USE_UNIFIED_TAG) {
        		msg = "[" + tag + "] " + msg;
        		tag = UNIFIED_TAG;
        	}
        	android.util.Log.w(tag, msg);
        }
    }

    public static final void e(String tag, String msg, Throwable tr) {
        if (LOGGING) {
        	if (USE_UNIFIED_TAG) {
        		msg = "[" + tag + "] " + msg;
        		tag = UNIFIED_TAG;
        	}
        	android.util.Log.e(tag, msg, tr);
        }
    }
}
