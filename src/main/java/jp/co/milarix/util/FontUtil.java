/*
 * Picks the Typeface for month names, numbers and body text: a font file whose path is stored in
 * preferences when that file exists, otherwise a bundled asset, or the system default. The no-path
 * overloads read the stored path through Util.getPref and pass it to the (Context, String)
 * overloads, which in turn call the two getTypefase loaders. Both loaders share one static cache
 * keyed by path and guarded by one lock, so a face is built once per path as long as its load
 * succeeds. On a device whose release string is exactly "1.5", asset faces are created directly
 * and never cached.
 */
package jp.co.milarix.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;

import java.io.File;
import java.util.HashMap;

import jp.co.milarix.JSDefine;

public class FontUtil {
    /**
     * Lock held by both loaders around every read and write of typefaceMap.
     */
    private static Object sycnObject = new Object();
	
	/**
	 * Asset paths and file paths share this one map; HashMap is not thread-safe, so it is only
	 * touched under sycnObject.
	 */
	private static HashMap<String, Typeface> typefaceMap = new HashMap<String, Typeface>();
	
	private static final String FONT_STRAGE_SD_PATH = "/sdcard/jorte/fonts/";
	
    /**
     * Loads a face from the app's assets with caching; a failed load returns Typeface.DEFAULT
     * without caching it, so the next call tries again, and an empty path returns null.
     */
    public static Typeface getTypefase(Context context, String path) {
    	synchronized (sycnObject) {
    		Typeface result = null;
    		if(path == null || path.length() != 0) {
    			result = typefaceMap.get(path);
        	
    			if(result == null) {
    				try {
    				    result = Typeface.createFromAsset(context.getAssets(), path);
    				    typefaceMap.put(path, result);
    				} catch (Exception e) {
    					result = Typeface.DEFAULT;
    				}
    			}
    		}
        	
    		return result;
    	}
    }
    
    /**
     * Loads a face from a file system path through the same cache; a failed load returns
     * Typeface.DEFAULT and is not cached.
     */
    public static Typeface getTypefase(String path) {
    	synchronized (sycnObject) {
    		Typeface result = typefaceMap.get(path);
    		
    		if(result == null) {
    			try {
    				File f = new File(path);
    				result = TypeFaceUtil.getTypeface(f);


    				typefaceMap.put(path, result);
    			} catch (Exception e) {
    				result = Typeface.DEFAULT;
    			}
    		}
    		return result;
    	}
    }
    
    /**
     * getPref throws NameNotFoundException when the package that owns the preferences is not
     * installed.
     */
    public static Typeface getMonthNameFont(Context context) throws PackageManager.NameNotFoundException {
    	
    	SharedPreferences pref = Util.getPref(context);
    	String monthFont = pref.getString(JSDefine.KEY_MONTH_FONT_SETTING, null);
    	return FontUtil.getMonthNameFont(context, monthFont);
    }

	public static Typeface getNumberFont(Context context) throws PackageManager.NameNotFoundException {
    	SharedPreferences pref = Util.getPref(context);
    	String numberFont = pref.getString(JSDefine.KEY_NUMBER_FONT_SETTING, null);
    	return FontUtil.getNumberFont(context, numberFont);
	}

    public static Typeface getTextFont(Context context) throws PackageManager.NameNotFoundException {
        SharedPreferences pref = Util.getPref(context);
        String path = pref.getString("preference_font_file", "");
        return FontUtil.getTextFont(context, path);
    }

    public static Typeface getMonthNameFont(Context context, String fontPathStr) {
    	Typeface result = Typeface.DEFAULT;
    	if(Build.VERSION.RELEASE.equals("1.5")) { // 1.5ではフォントをassetから読み込む
            if(Util.isKanji(context)) {
                result = Typeface.createFromAsset(context.getAssets(), "fonts/cmunst.otf");
            } else {
            	result =  Typeface.createFromAsset(context.getAssets(), "fonts/cmuntb.otf");
            }
        }
        else {
        	// A null stored path is treated as empty, so the bundled face is used.
        	File f = new File(fontPathStr == null ? "" : fontPathStr);
        	// An existing file at the stored path wins; otherwise Japanese or Chinese locales get
        	// cmunst.otf and all others get cmuntb.otf.
        	if(f.exists()) {
        		result = getTypefase(fontPathStr);
    		}
    		else {
                if(Util.isKanji(context)) {
                	result = getTypefase(context, "fonts/cmunst.otf");
                }
                else {
                	result =  getTypefase(context, "fonts/cmuntb.otf");
                }
        	}
        }
    	return result;
    }
    
    public static Typeface getNumberFont(Context context, String fontPathStr) {
    	Typeface result = Typeface.DEFAULT;
    	if(Build.VERSION.RELEASE.equals("1.5")) {
    		result = Typeface.createFromAsset(context.getAssets(), "fonts/cmuntb.otf");
    	}
    	else {
			// The stored value "default" selects the system face; a null value uses the bundled face.
			if("default".equals(fontPathStr)) {
    			result = Typeface.DEFAULT;
    		}
    		else {
    			File f = new File(fontPathStr == null ? "" : fontPathStr);
    			if(f.exists()) {
        			result = getTypefase(fontPathStr);
    			}
    			else {
    				result = getTypefase(context, "fonts/cmuntb.otf");
    			}
    		}
    	}
    	return result;
    }

	public static Typeface getTextFont(Context context, String fontPathStr) {
		Typeface result = Typeface.DEFAULT;
		if(Build.VERSION.RELEASE.equals("1.5")) {
			result = result = Typeface.DEFAULT;
		}
		else {
			// fontPathStr must not be null here, since new File(null) throws NullPointerException;
			// getTextFont(Context) passes "" when nothing is stored.
			File f = new File(fontPathStr);
			if(f.exists()) {
				result = getTypefase(fontPathStr);
			}
			else {
				// A path that is not an existing file is tried as an asset name; for "" the asset
				// loader returns null, and the next line turns that into Typeface.DEFAULT.
				result = getTypefase(context, fontPathStr);
			}
			if (result == null) result = Typeface.DEFAULT;
		}
		return result;
	}

    /**
     * Returns the fixed external-storage font directory; nothing in this class reads from it.
     */
    public static String getFontStragePath() {
    	return FONT_STRAGE_SD_PATH;
    }
    
}
