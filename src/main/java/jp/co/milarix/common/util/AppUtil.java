package jp.co.milarix.common.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.util.Arrays;

import jp.co.milarix.util.Util;

/**
 * 同意文などのアセットを読むためのユーティリティ
 */
public class AppUtil {

	/** 同意文のアセットフォルダ */
	private static final String CONSENT_DIR = "consent";

	/**
	 * 同意文のファイル名を取得します。端末の言語の版（例: optinAgreement_ja.txt）がconsent/にあればそれを、
	 * なければ既定の版（optinAgreement.txt）を返します。
	 * @param context コンテキスト
	 * @param baseName 拡張子なしのファイル名
	 * @return consent/からのファイル名
	 */
	public static String getOptinAgreementTextFileName(Context context, String baseName) {
		String localized = baseName + "_" + Util.getLocale(context) + ".txt";
		try {
			if (Arrays.asList(context.getAssets().list(CONSENT_DIR)).contains(localized)) {
				return localized;
			}
		} catch (IOException e) {
		}
		return baseName + ".txt";
	}

	/**
	 * アセットのテキストファイルの内容を取得します。
	 * @param mgr アセットマネージャ
	 * @param path アセット内のパス
	 * @return ファイルの内容（読めない場合は読めたところまで）
	 */
	public static String getTextFromAssetFile(AssetManager mgr, String path) {
		return Util.getAssetFileContents(mgr, path);
	}
}
