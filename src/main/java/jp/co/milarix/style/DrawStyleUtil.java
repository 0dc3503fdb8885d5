/*
 * Keeps one process-wide DrawStyle built from the style ID saved in preferences and hands callers
 * clones of it. The style file is read from assets for preset names and from the app's files
 * directory otherwise, and a null ID means the first preset. A file that cannot be opened or read
 * yields a default DrawStyle instead.
 */
package jp.co.milarix.style;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import jp.co.milarix.JSDefine;
import jp.co.milarix.util.Util;

public class DrawStyleUtil
{
	/**
	 * 現在のスタイル。
	 */
	private static volatile DrawStyle sCurrentStyle;

	/**
	 * プリファレンスから読み取ったID。
	 */
	private static String sCurrentStyleId = null;

	/**
	 * 現在のスタイルを取得します。
	 *
	 * @return 現在のスタイル。
	 * @throws PackageManager.NameNotFoundException
	 */
	public static DrawStyle getCurrentStyle(Context context) throws PackageManager.NameNotFoundException
	{
		if (sCurrentStyle == null) {
			synchronized (DrawStyleUtil.class) {
				String styleId = Util.getPref(context).getString("preference_drawstyle_current", null);
				
				// Once another thread has cached a style, a rebuild happens here only when the
				// preference is unset or equals the stored ID.
				if (sCurrentStyle == null || styleId == null || styleId.equals(sCurrentStyleId)) {
					sCurrentStyleId = styleId;
					
					DrawStyle style;
					try {
						style = getDrawStyle(context, sCurrentStyleId);
					} catch (IOException e) {
						style = new DrawStyle();
					}
					// A NameNotFoundException from init propagates and leaves the cached style
					// unchanged.
					style.init(context);
					sCurrentStyle = style;
				}
			}
		}

		synchronized (sCurrentStyle) {
			// Callers get a copy, so changing its fields never alters the cached style.
			return (DrawStyle) sCurrentStyle.clone();
		}
	}

    public static DrawStyle getDrawStyle(Context context, String styleId) throws IOException {
        InputStream stream = null;
        Properties properties = new Properties();
        try {
            stream = openStyleFile(context, styleId);
            properties.load(stream);
    
            DrawStyle drawStyle = new DrawStyle();
            drawStyle.load(context, properties);
    
            return drawStyle;
        } finally {
            // The stream is null when opening failed, because the exception skipped the
            // assignment.
            if (stream != null) stream.close();
        }
    }

    public static InputStream openStyleFile(Context context, String styleId) throws IOException {
        InputStream stream = null;

        String name = styleId;
        if (name == null) {
            name = JSDefine.STYLENAME_PRESETS[0];
        }

        if (isPreset(name)) {
            AssetManager assets = context.getAssets();
            stream = assets.open("styles/" + name + "/style.txt", AssetManager.ACCESS_STREAMING);
        } else {
            stream = new FileInputStream(new File(context.getFilesDir(), "styles/" + name + "/style.txt"));
        }
        return stream;
    }
    
    public static boolean isPreset(String styleId) {
        boolean isPreset = false;
        for (String s : JSDefine.STYLENAME_PRESETS) {
            // Matching is exact and case-sensitive, and a null ID is never a preset.
            if (s.equals(styleId)) {
                isPreset = true;
                break;
            }
        }
        return isPreset;
    }
    

}
