/*
 * Builds a Typeface from a font file; FontUtil's file loader calls it.
 */
package jp.co.milarix.util;

import android.graphics.Typeface;

import java.io.File;

public class TypeFaceUtil {
	public static Typeface getTypeface(File f) {
		return Typeface.createFromFile(f);
	}
}
