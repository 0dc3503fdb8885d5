/*
 * Static checks that decide whether data from the older app can be migrated. A boolean in shared
 * preferences records that migration is done. The older package must also be installed and, on
 * Jelly Bean and later, have at least the version code stored in resources. canMigrate combines
 * the three checks, and the first false result stops the rest.
 */
package jp.quaretix.android.milarix.jsphoto.v6.v5;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import jp.co.milarix.jsphoto.R;

public class V5MigrateManager {
	private V5MigrateManager() {
	}
	
	public static void setMigrated(Context context, boolean migrated) {
		final SharedPreferences pref = context.getSharedPreferences(
				"jsphoto preference", Context.MODE_MULTI_PROCESS);
		pref.edit()
				.putBoolean("key.migrated.v5tov6", migrated).commit();
	}
	
	public static boolean isMigrated(Context context) {
		final SharedPreferences pref = context.getSharedPreferences(
				"jsphoto preference", Context.MODE_MULTI_PROCESS);
		return pref.getBoolean("key.migrated.v5tov6", false);
	}
	
	public static boolean canMigrate(Context context) {
		return !isMigrated(context) && isInstalled(context) 
				&& isMigratableVersion(context);
	}
	
	public static boolean isInstalled(Context context) {
		boolean installed = false;
		final PackageManager pm = context.getPackageManager();
		final String v5PackageName = context.getString(R.string.migrate_v5_packageName);
		try {
			// A missing package throws NameNotFoundException, which leaves installed false.
			installed = pm.getPackageInfo(v5PackageName, 0) != null;
		}catch (PackageManager.NameNotFoundException e) {
		}
		return installed;
	}
	
	public static boolean isMigratableVersion(Context context) {
		boolean migratable = true;
		// Below Jelly Bean the version is not checked and the result stays true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			final PackageManager pm = context.getPackageManager();
			final String v5PackageName = context.getString(R.string.migrate_v5_packageName);
			try {
				final PackageInfo v5App = pm.getPackageInfo(v5PackageName, 0);
				
				final int versionCode = v5App.versionCode;
				final int v5LatestVersionCode = Integer.valueOf(
						context.getString(R.string.migrate_v5_versionCode));
				// For example, an installed version code of 30 against a resource value of "31"
				// gives false, and 31 or higher gives true.
				migratable = versionCode >= v5LatestVersionCode;
			} catch (Exception e) {
				// Any failure, such as a missing package or a resource that is not a number,
				// counts as not migratable.
				migratable = false;
			}
		}
		return migratable;
	}
}
