/*
 * Helpers that test a path for the .secret extension and strip a file name's last extension.
 */
package jp.co.milarix.jssharelib.v6.util;

import java.io.File;

/**
 * ファイル名（拡張子）のユーティリティです。
 *
 */
public class ExtUtil {

	/** 暗号化（シークレット）されたメディアの拡張子 */
	private static final String SECRET_EXTENSION = ".secret";

	/**
	 * 暗号化されたメディアかを判別します。
	 * @param path ファイルパス
	 * @return 拡張子が.secretの場合true
	 */
	public static boolean isSecret(String path) {
		// The check ignores case, so a.SECRET counts; null gives false.
		return path != null && path.toLowerCase().endsWith(SECRET_EXTENSION);
	}

	/**
	 * 拡張子なしのファイル名を取得します。
	 */
	public static String getPureName(File file) {
		// Uses only the last path element, so dots in directory names are ignored.
		return getPureName(file.getName());
	}

	/**
	 * 拡張子なしのファイル名を取得します。例: "a.jpg"は"a"、"a"は"a"、".a"は""。
	 */
	public static String getPureName(String fileName) {
		// Only the last dot counts, so a.b.jpg gives a.b.
		int dot = fileName.lastIndexOf('.');
		return dot < 0 ? fileName : fileName.substring(0, dot);
	}
}
