/*
 * Collects unrelated static helpers: locale and SIM checks, reading a fixed other package's shared
 * preferences, formatting cursor rows and CSV text, parsing color strings, counting SQLite
 * changes, drawing random ints, and querying network, Wi-Fi, service and browser state. The
 * private constructor keeps the class from being instantiated. The only shared state is the
 * time-seeded Random used by getRandomInt. FontUtil relies on getPref and isKanji.
 */
package jp.co.milarix.util;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Time;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public final class Util {
	
	/**
	 * Seeded with the current time when the class loads; every getRandomInt call draws from it.
	 */
	private static final Random RANDOM = new Random(System.currentTimeMillis());
	
	private Util() {}
	
	/**
	 * Returns only the language code of the current resource configuration, e.g. "ja", which
	 * isChinese and isJapanase compare against.
	 */
	public static String getLocale(Context aC) {
		String result = aC.getResources().getConfiguration().locale.getLanguage();
		return result;
	}
	
	public static boolean isChinese(Context aC) {
		String locale = getLocale(aC);
		return locale.equals(Locale.CHINESE.getLanguage());
	}
	
	public static boolean isJapanase(Context aC) {
		String locale = getLocale(aC);
		return locale.equals(Locale.JAPANESE.getLanguage());
	}
	
	/**
	 * Compares the SIM's ISO country code with lowercase "jp".
	 */
	public static boolean isJapaneseSIM(Context aC) {
		TelephonyManager manager = (TelephonyManager)aC.getSystemService(Context.TELEPHONY_SERVICE);
		return "jp".equals(manager.getSimCountryIso());
	}
	
	public static boolean isKanji(Context aC) {
		return isJapanase(aC) || isChinese(aC);
	}

	/**
	 * Formats the cursor's current row as "name=value, name=value", passing each value through the
	 * converter registered under its column name, if there is one. The cursor must sit on a row,
	 * or IllegalArgumentException is thrown.
	 */
	public static String toString(Cursor aCsr, Map<String, Converter<String, String>> aConverts) {
		int pos = aCsr.getPosition();
		
		if(pos < 0 || pos >= aCsr.getCount()) {
			throw new IllegalArgumentException("The position of the cursor is illegal.");
		}
		
		StringBuilder sb = new StringBuilder();
		
		int columns = aCsr.getColumnCount();
		
		for(int i = 0; i < columns; i++) {
			String columnName = aCsr.getColumnName(i);
			String data = aCsr.getString(i);
			
			Converter<String, String> convert = aConverts.get(columnName);
			if(convert != null) {
				data = convert.convert(data);
			}
			
			sb.append(columnName).append('=').append(data).append(", ");
		}
		
		// Drops the trailing ", " left by the last column.
		return sb.substring(0, sb.length() - 2);
	}
	
	/**
	 * Reads another installed package's preferences by creating that package's context;
	 * createPackageContext throws NameNotFoundException when the package is not installed. A
	 * ContextWrapper is first unwrapped to its base context.
	 */
	public static SharedPreferences getExtPref(Context aC, String aPkgName, String aPrefName) throws PackageManager.NameNotFoundException {
		Context c = aC;
		if (aC instanceof ContextWrapper) {
			c = ((ContextWrapper) aC).getBaseContext();
		}
		Context extC = c.createPackageContext(aPkgName, Context.CONTEXT_RESTRICTED);
		SharedPreferences pref = extC.getSharedPreferences(aPrefName, Context.MODE_PRIVATE);
		return pref;
	}
	
	public static SharedPreferences getPref(Context aC) throws PackageManager.NameNotFoundException {
		return getExtPref(aC, "jp.co.milarix.jsphoto", "jp.co.milarix.common");
	}
	
	/**
	 * 乱数を返す。 返す乱数の桁数は、最高位の桁に最大値と同じ値が現れないように丸め込まれます。
	 * つまり、[0,2)の最大値は1ですが、乱数発生で1.9とか発生してもこの場合は整数部の1の桁の最大値は9となるため[0,2)の答えを出してくれません。
	 * 上位の桁を拾いつつ、値が 2 とかだったら上位の桁に最大値のとき0 が来る桁数まで落とすということです。 10^2 の100 で、
	 * 2 の下層の 0 が値をとりうることを許すようにします。
	 * @param aBegin 初期値
	 * @param aTere 最大値+1
	 */
	public static int getRandomInt(int aBegin, int aTere) {
		
		// 上位桁の数を調べて乱数を出す。
		int topRange = (int)Math.pow(10, String.valueOf(aTere).length());
		// Worked example: aTere = 15 has two digits, so topRange = 100 and froat falls in 0..99;
		// froat % 15 + aBegin then lies in aBegin..aBegin+14, that is, aTere possible values
		// starting at aBegin.
		int froat = (int)(RANDOM.nextDouble() * topRange);
		int result = (froat % aTere) + aBegin;
		
		return result;
	}
	
	/**
	 * Build.VERSION.SDK holds the API level as a string.
	 */
	public static int getSDKVersion() {
		return Integer.parseInt(Build.VERSION.SDK);
	}
	
	/**
	 * 直前の更新処理件数を取得します。
	 */
	public static long getSQLiteLastChanges(SQLiteDatabase aDb) {
		SQLiteStatement st = null;
		try {
			// SQLite's changes() counts the rows touched by the most recent INSERT, UPDATE or
			// DELETE on this connection; the finally block closes the statement even when the
			// query throws.
			st = aDb.compileStatement("SELECT changes()");
			return st.simpleQueryForLong();
		}
		finally {
			if(st != null) {
				st.close();
			}
		}
	}
	
	/**
	 * Parses comma-separated decimal components, e.g. "255,128,0" into an opaque RGB color or
	 * "128,255,0,0" into ARGB with alpha first. Characters other than digits, commas, spaces and
	 * tabs are skipped.
	 */
	public static int getColor(String aText) throws IllegalArgumentException {
		char[] src = aText.toCharArray();
		
		char[] buff = new char[50];
		int buffIdx = 0;
		int colorIdx = 0;
		int state = 0;
		
		int[] color = new int[4];
		
		int i = 0;
		do {
			char c = src[i];
			switch(c) {
				case '0': case '1': case '2': case '3': case '4': 
				case '5': case '6': case '7': case '8': case '9':
					// State 1 means a digit has been seen since the last space or tab. A comma
					// while state is 0 (at the start, or right after whitespace) throws, so "10
					// ,20" is rejected while "10, 20" parses.
					if(state == 0)
						state = 1;
					buff[buffIdx] = c;
					buffIdx++;
					break;
				case ',':
					if(state == 0) throw new IllegalArgumentException("color format error [" + aText + "]");
					if(state == 1) {
						color[colorIdx++] = Integer.parseInt(new String(buff, 0, buffIdx));
					}
					buffIdx = 0;
					break;
				case ' ':
				case '\t':
					state = 0;
					break;
			}
			i++;
		} while(i < src.length);
		
		// The last component has no trailing comma, so it is stored here; fewer than four
		// components give rgb, with missing ones left at 0, e.g. "10, 20" gives rgb(10, 20, 0).
		if(buffIdx > 0) {
			color[colorIdx++] = Integer.parseInt(new String(buff, 0, buffIdx));
		}
		
		if(colorIdx < 4) {
			return Color.rgb(color[0], color[1], color[2]);
		}
		else {
			return Color.argb(color[0], color[1], color[2], color[3]);
		}
	}
	
	/**
	 * Recurrence frequency constants 1 to 7; freq starts at 0, which matches none of them.
	 */
	public static class RRule {
		public static final int SECONDLY = 1;
		public static final int MINUTELY = 2;
		public static final int HOURLY = 3;
		public static final int DAILY = 4;
		public static final int WEEKLY = 5;
		public static final int MONTHLY = 6;
		public static final int YEARLY = 7;
			
		public int freq = 0;
	}
	
	/**
	 * Returns the package part of the binary class name, e.g. "a.b.C" gives "a.b", and "" for a
	 * class in no package.
	 */
	public static String getPackage(Class<?> aClazz) {
		int p = aClazz.getName().lastIndexOf('.');
		return p >= 0 ? aClazz.getName().substring(0, p) : "";
	}

	public static final int DEFAULT_BUFFER_SIZE = 64;
	
	/**
	 * Joins the values with commas, leaving the first bare and wrapping each later one in double
	 * quotes, e.g. {"1", "x"} gives 1,"x". aBuff is cleared and reused; null or empty input
	 * returns "" without touching it.
	 */
	public static String toCsv(String[] aValues, StringBuffer aBuff) {
		
		if(aValues == null || aValues.length == 0) return "";
		
		aBuff.setLength(0);
		aBuff.append(aValues[0]);
		
		for(int i = 1; i < aValues.length; i++) {
			aBuff.append(',').append('"').append(aValues[i]).append('"');
		}
		
		return aBuff.toString();
	}
	
	/**
	 * Doubles each double quote, the CSV escape, so a"b becomes a""b.
	 */
	public static String encodeCsv(String s) {
		return s.replaceAll("\"", "\"\"");
	}
	
	
	public static String toString(Time aTime, boolean is24) {
		return "00:00";
	}
	
	public static boolean isNetworkConnected(Context aContext) {
		ConnectivityManager manager = 
        	(ConnectivityManager) aContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the result is false.
		final NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null ? manager.getActiveNetworkInfo().isConnected() : false;
	}
	
	public static boolean isConnectedToWifi(Context aContext) {
		ConnectivityManager manager =
			(ConnectivityManager)aContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info.isConnected();
	}
	
	public static boolean isServiceRunning(Context aContext, Class<? extends Service> aService) {
        // The component is built in this application's package.
        ComponentName cn = new ComponentName(aContext.getApplicationContext(), aService);
        return isServiceRunning(aContext, cn);
	}
	
	/**
	 * Scans every running service reported by ActivityManager for an exact ComponentName match on
	 * both package and class.
	 */
	public static boolean isServiceRunning(Context aContext, ComponentName cn) {
        boolean isServiceRunning = false;
        ActivityManager am = (ActivityManager) aContext.getSystemService(Service.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo runningService : services) {
            if (runningService.service.equals(cn)) {
                isServiceRunning = true;
                break;
            }
        }
        return isServiceRunning;
	}
	
	public static String null2blank(String s) {
		// Maps both null and "" to ""; any other string is returned unchanged.
		return TextUtils.isEmpty(s) ? "" : s;
	}
	
	/**
	 * Writes two lowercase hex digits per byte, high nibble first; the masks strip sign extension,
	 * so byte -1 gives "ff" and 0x0A gives "0a".
	 */
	public static String toHexString(byte[] hash) {
		StringBuilder s = new StringBuilder();
		for (byte b : hash) {
			s.append(Integer.toHexString((b >> 4) & 0x0f));
			s.append(Integer.toHexString(b & 0x0f));
		}
		
		return s.toString();
	}
	
	/**
	 * Returns the asset's text with every line, the last included, ending in a newline; an
	 * IOException is swallowed and yields whatever was read before it, possibly "".
	 */
	public static String getAssetFileContents(AssetManager mgr, String path) {
        InputStream is = null;
        StringBuilder str = new StringBuilder();
        BufferedReader br = null;
        try {
            is = mgr.open(path);
            br = new BufferedReader(new InputStreamReader(is), DEFAULT_BUFFER_SIZE);
            String line = null;
            while (true) {
                line = br.readLine();
                if (line == null) {
                    break;
                }
                str.append(line + "\n");
            }
        } catch (IOException e) {
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (Exception e1) {
            }
        }

        return str.toString();
    }

	public static byte[] getIpAddressBytes(Context aContext) {

		WifiManager manager = (WifiManager)aContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager.getConnectionInfo();
        byte[] addr = null;
        
        if (info != null) {
            Integer n = info.getIpAddress();
            addr = new byte[] {(byte)(n >> (8 * 0) & 0xFF)
            , (byte)(n >> (8 * 1) & 0xFF)
            , (byte)(n >> (8 * 2) & 0xFF)
            , (byte)(n >> (8 * 3) & 0xFF)};
        }
		
		return addr;
	}

	public static String getIpAddressOctet(Context aContext) {

		WifiManager manager = (WifiManager)aContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager.getConnectionInfo();
        String addr = null;
        if (info != null) {
            Integer n = info.getIpAddress();
            addr = (n >> (8 * 0) & 0xFF)
                    + "." + (n >> (8 * 1) & 0xFF)
                    + "." + (n >> (8 * 2) & 0xFF)
                    + "." + (n >> (8 * 3) & 0xFF);
        }
		
		return addr;
	}

	/**
	 * Asks the package manager which activities can VIEW a fixed https URL; any match counts as an
	 * enabled browser.
	 */
	public static boolean isAnyBrowserEnabled(Context aContext) {
		Intent browerIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.co.jp/"));
		PackageManager packageManager = aContext.getPackageManager();
		List<ResolveInfo> browerList = packageManager.queryIntentActivities(browerIntent, 0);
		
		return browerList != null && browerList.size() > 0;
	}
}
