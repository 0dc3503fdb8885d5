/*
 * Reads and writes typed values in a SharedPreferences file that belongs to the package named in
 * PRF_PKG_NAME, reached through a package context rather than the caller's own. Every getter
 * returns defValue when that package cannot be resolved. Every setter returns false in that case
 * and otherwise returns the result of commit(). KPIPreferenceProvider is the caller that supplies
 * the defaults.
 */
package jp.co.milarix.jsphoto.kpi.provider;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;

/**
 * 設定値アクセクラス。
 */
class KPIPrefUtil {
	
	private static String PRF_PKG_NAME = "jp.co.milarix.jsphoto";
	/**
	 * The file name is the package name plus ".kpi", which gives "jp.co.milarix.jsphoto.kpi".
	 */
	private static String PREF_FILE_NAME = PRF_PKG_NAME + ".kpi";

	public static String getString(Context context, String key, String defValue) {
		try {
			return getPref(context).getString(key, defValue);
		} catch (NameNotFoundException e) {
		}
		return defValue;
	}

	public static boolean getBoolean(Context context, String key,
			boolean defValue) {
		try {
			return getPref(context).getBoolean(key, defValue);
		} catch (NameNotFoundException e) {
		}
		return defValue;
	}


	public static float getFloat(Context context, String key,
			float defValue) {
		try {
			return getPref(context).getFloat(key, defValue);
		} catch (NameNotFoundException e) {
		}
		return defValue;
	}

	public static int getInt(Context context, String key, int defValue) {
		try {
			return getPref(context).getInt(key, defValue);
		} catch (NameNotFoundException e) {
		}
		return defValue;
	}

	public static long getLong(Context context, String key, long defValue) {
		try {
			return getPref(context).getLong(key, defValue);
		} catch (NameNotFoundException e) {
		}
		return defValue;
	}

	public static boolean putString(Context context, String key, String value) {
		try {
			SharedPreferences pref = getPref(context);
			SharedPreferences.Editor edit = pref.edit();
			edit.putString(key, value);
			// commit() writes to storage before returning and reports whether the write succeeded.
			return edit.commit();
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public static boolean putBoolean(Context context, String key, boolean value) {
		try {
			return getPref(context).edit().putBoolean(key, value).commit();
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return false;
	}	

	public static boolean putFloat(Context context, String key, float value) {
		try {
			return getPref(context).edit().putFloat(key, value).commit();
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return false;
	}


	public static boolean putInt(Context context, String key, int value) {
		try {
			return getPref(context).edit().putInt(key, value).commit();
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public static boolean putLong(Context context, String key, long value) {
		try {
			return getPref(context).edit().putLong(key, value).commit();
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return false;
	}

	public static boolean contains(Context c, String key) {
		try {
			// A missing package also yields false, so callers cannot tell it apart from an absent
			// key.
			return getPref(c).contains(key);
		} catch (NameNotFoundException e) {
			return false;
		}
	}
	
	public static SharedPreferences getPref(Context c) throws NameNotFoundException {
		return getExtPref(c, PRF_PKG_NAME, PREF_FILE_NAME);
    }
	
	public static SharedPreferences getExtPref(Context c, String packageName, String prefKey) throws NameNotFoundException {
		Context ctx = c;
		// When c is a wrapper, the package context is created from its base context instead.
		if (c instanceof ContextWrapper) {
			ctx = ((ContextWrapper)c).getBaseContext();
		}
		// If the package is not installed, NameNotFoundException reaches
		// the callers, which fall back to the default value or false.
		return ctx.createPackageContext(packageName, Context.CONTEXT_RESTRICTED)
				.getSharedPreferences(prefKey, Context.MODE_PRIVATE);
	}
	
}
