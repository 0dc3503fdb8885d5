/*
 * Reads and writes settings in a SharedPreferences file that belongs to the package named in
 * PRF_PKG_NAME, reached by creating a context for that package. Each getter takes the caller's
 * default and returns it unchanged when the package context cannot be created. Each setter commits
 * synchronously and returns the commit result, or false after printing the stack trace when the
 * package is missing. Doubles are kept as strings, because SharedPreferences has no double type.
 */
package jp.co.milarix.jsphoto.geo.provider;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;

/**
 * 共通設定値の各種取り出し／保存ユーティリティクラスです。
 *
 */

class PrefUtil {

    // パッケージ名（共有プリファレンス取り出しの際に必要）
    private static String PRF_PKG_NAME = "jp.co.milarix.jsphoto";
    // プリファレンスのファイル名称
    private static String PREF_FILE_NAME = "jp.co.milarix.geo";

    /**
     * The value parameter doubles as the default and is replaced only by a successful read. For
     * example, if the package is not installed, getString(ctx, "k", "x") returns "x".
     */
    public static String getString(Context context, String key, String value) {
        try {
            SharedPreferences pref = getPref(context);
            value = pref.getString(key, value);
        } catch (NameNotFoundException e) {
        }
        return value;
    }
    
    public static boolean getBoolean(Context context, String key, boolean value) {
        try {
            SharedPreferences pref = getPref(context);
            value = pref.getBoolean(key, value);
        } catch (NameNotFoundException e) {
        }
        return value;
    }
    
    public static float getFloat(Context context, String key, float value) {
        try {
            SharedPreferences pref = getPref(context);
            value = pref.getFloat(key, value);
        } catch (NameNotFoundException e) {
        }
        return value;
    }
    
    public static double getDouble(Context context, String key, double value) {
        try {
            SharedPreferences pref = getPref(context);
            // The default is turned into text, so a missing key parses back to the same number:
            // 0.0 becomes "0.0" and then 0.0.
            String textValue = pref.getString(key, String.valueOf(value));
            value = Double.parseDouble(textValue);
        } catch (NameNotFoundException e) {
        }
        return value;
    }

    public static int getInt(Context context, String key, int value) {
        try {
            SharedPreferences pref = getPref(context);
            value = pref.getInt(key, value);
        } catch (NameNotFoundException e) {
        }
        return value;
    }
    
    public static long getLong(Context context, String key, long value) {
        try {
            SharedPreferences pref = getPref(context);
            value = pref.getLong(key, value);
        } catch (NameNotFoundException e) {
        }
        return value;
    }

    /**
     * プリファレンスに共通設定情報(文字列型)を保存する
     *
     * @param context
     * @param key
     * @param value
     */
    public static boolean putString(Context context, String key, String value) {
        try {
            SharedPreferences pref = getPref(context);
            // commit writes to disk before returning and reports success, which is the boolean the
            // provider turns into its row count.
            return pref.edit().putString(key, value).commit();
        } catch (NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean putBoolean(Context context, String key, boolean value) {
        try {
            SharedPreferences pref = getPref(context);
            return pref.edit().putBoolean(key, value).commit();
        } catch (NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean putFloat(Context context, String key, float value) {
        try {
            SharedPreferences pref = getPref(context);
            return pref.edit().putFloat(key, value).commit();
        } catch (NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * プリファレンスに共通設定情報（double型）を文字列として保存する
     *
     * @param context コンテキスト
     * @param key キー
     * @param value 値
     */
    public static boolean putDouble(Context context, String key, double value) {
        try {
            SharedPreferences pref = getPref(context);
            // Written as decimal text, for example 35.5 as "35.5", which is the form getDouble
            // parses back.
            return pref.edit().putString(key, Double.valueOf(value).toString()).commit();
        } catch (NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean putInt(Context context, String key, int value) {
        try {
            SharedPreferences pref = getPref(context);
            return pref.edit().putInt(key, value).commit();
        } catch (NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean putLong(Context context, String key, long value) {
        try {
            SharedPreferences pref = getPref(context);
            return pref.edit().putLong(key, value).commit();
        } catch (NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Also returns false when the package context cannot be created, so that case looks the same
     * as an absent key.
     */
    public static boolean contains(Context context, String key) {
        try {
            SharedPreferences pref = getPref(context);
            return pref.contains(key);
        } catch (NameNotFoundException e) {
            return false;
        }
    }

    /*プリファレンス取得用ヘルパーメソッド*/
    public static SharedPreferences getPref(Context context) throws NameNotFoundException {
        return getExtPref(context, PRF_PKG_NAME, PREF_FILE_NAME);
    }

    public static SharedPreferences getExtPref(Context context, String pkgName, String prefName)
            throws NameNotFoundException {
        Context bctx;
        // For a ContextWrapper, such as an Application or Activity, its base context creates the
        // package context; any other context is used as is.
        if (context instanceof ContextWrapper) {
            bctx = ((ContextWrapper)context).getBaseContext();
        } else {
            bctx = context;
        }
        // createPackageContext throws NameNotFoundException when the package is not installed, and
        // every public method here handles that exception. CONTEXT_IGNORE_SECURITY lets the
        // context be created regardless of security restrictions, and the file is opened in
        // MODE_PRIVATE.
        SharedPreferences pref
                = bctx.createPackageContext(pkgName, Context.CONTEXT_IGNORE_SECURITY)
                .getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return pref;
    }

}
