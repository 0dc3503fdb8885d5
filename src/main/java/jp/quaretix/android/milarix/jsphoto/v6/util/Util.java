/*
 * Returns true when the fixed directory "/mnt/sdcard/.jsphoto" exists on the device.
 */
package jp.quaretix.android.milarix.jsphoto.v6.util;

import java.io.File;

public class Util {
	public static boolean existV4Files(){
        File externalDbDir = new File("/mnt/sdcard/.jsphoto");
        return externalDbDir.exists();
    }
}
