/*
 * Answers OS-version questions by comparing the running SDK level with platform version codes, and
 * converts a dimension resource to sp units. The band checks build on the "at or above" checks:
 * isOS2 and isOS3 each pair one lower bound with the negation of the next, so a device matches at
 * most one of isOS2, isOS3 and isOS4, and a device below FROYO matches none.
 */
package jp.co.milarix.common.util;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * 端末のOSバージョン確認などのユーティリティ
 */
public class DeviceUtil {

	private static final String TAG = "DeviceUtil";

	/**
	 * FROYO以降のOSかの確認
	 * @return true:FROYO以降
	 */
	public static boolean isOverFROYO() {
		return (Build.VERSION_CODES.FROYO <= Build.VERSION.SDK_INT);
	}

	/**
	 * HONEYCOMB以降のOSかの確認
	 * @return true:HONEYCOMB以降
	 */
	public static boolean isOverHONEYCOMB() {
		return (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT);
	}

	/**
	 * ICS以降のOSかの確認
	 * @return true:ICS以降
	 */
	public static boolean isOverICS() {
		return (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT);
	}

	/**
	 * FROYO以降OS3未満のOSかの確認
	 * @return true:該当するOS
	 */
	public static boolean isOS2() {
		// True only for SDK levels from FROYO up to, but not including, HONEYCOMB.
		return isOverFROYO() && !isOverHONEYCOMB();
	}

	/**
	 * OS3.x以上OS4未満のOSかの確認
	 * @return true:該当するOS
	 */
	public static boolean isOS3() {
		return isOverHONEYCOMB() && !isOverICS();
	}

	/**
	 * OS4.x以上のOSかの確認
	 * @return true:該当するOS
	 */
	public static boolean isOS4() {
		return isOverICS();
	}

	public static boolean isFroyo() {
		// An exact match, unlike isOverFROYO, so any later OS returns false here.
		return (Build.VERSION_CODES.FROYO == Build.VERSION.SDK_INT);
	}

	/**
	 * dimensionリソースの値をscaledDensityで割ったsp値として取得する
	 * @param resId
	 * @return
	 */
	public static float convertSPDimension(Context context, int resId) {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);

		// getDimension yields pixels, and dividing by scaledDensity turns them into sp: for
		// example, 24px with a scaledDensity of 1.5 gives 16.
		return context.getResources().getDimension(resId)/metrics.scaledDensity;
	}
}
