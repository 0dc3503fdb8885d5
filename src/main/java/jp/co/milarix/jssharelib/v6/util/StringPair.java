package jp.co.milarix.jssharelib.v6.util;

import android.util.Pair;

/**
 * <dl><dd><b>{@link String}ペアの実装。</b></dd>
 * <dt><b>説明</b>
 * <dd>Pair&lt;String, String&gt;の置き換えに使う。
 * </dl>
 *
 */
public class StringPair extends Pair<String, String> {
	/**
	 * Fixes both elements to String so it can stand in for Pair<String, String>.
	 */
	public StringPair(String first, String second) {
		super(first, second);
	}
}
