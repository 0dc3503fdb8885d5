package jp.quaretix.android.milarix.jsphoto.v6.remind;

import android.content.Context;

/**
 * 思い出しの検索。条件に合うアルバムを探し、見つかったものを思い出し（reminder_albums）に登録する。
 */
public interface IRemindSearcher {

	/**
	 * @param context コンテキスト
	 * @return 思い出しを1件以上登録した場合true
	 */
	boolean search(Context context);
}
