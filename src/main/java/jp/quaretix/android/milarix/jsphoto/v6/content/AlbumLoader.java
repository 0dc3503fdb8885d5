/*
 * Background cursor loader for the album list. Either constructor fixes the filter fields, and
 * loadInBackground passes all of them to AlbumLogic.getAlbumList while timing the query.
 */
package jp.quaretix.android.milarix.jsphoto.v6.content;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.util.TimingLogger;

import jp.quaretix.android.milarix.jsphoto.v6.logic.AlbumLogic;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;

/**
 * アルバムの一覧を取得する非同期ローダです。
 */
public class AlbumLoader extends CursorLoader implements DBParams {
	public static String EXTRA_CATEGORY = "category";
	public static String EXTRA_PRIORITY = "priority";
	public static String EXTRA_KIND = "kind";
	/**
	 * アルバムID
	 */
	private Long mAlbumId;
	/**
	 * アルバムの種類
	 */
	private Integer mPriority;
	/**
	 * カテゴリID
	 */
	private Integer mCategoryId;
	/**
	 * カテゴリー
	 */
	private Integer mKindId;

	/**
	 * Sets the album ID, priority and category, but leaves the kind filter null.
	 */
	public AlbumLoader(Context context, long id, Integer priority,
			Integer category) {
		super(context);
		mAlbumId = id;
		mPriority = priority;
		mCategoryId = category;
	}

	/**
	 * Reads only the keys that are present, so a missing key or a null bundle leaves that filter
	 * null. This constructor never sets the album ID.
	 */
	public AlbumLoader(Context context, Bundle args) {
		super(context);
		if (args != null) {
			if (args.containsKey(EXTRA_CATEGORY)) {
				mCategoryId = args.getInt(EXTRA_CATEGORY);
			}
			if (args.containsKey(EXTRA_PRIORITY)) {
				mPriority = args.getInt(EXTRA_PRIORITY);
			}
			if (args.containsKey(EXTRA_KIND)) {
				mKindId = args.getInt(EXTRA_KIND);
			}
		}
	}

	@Override
	public Cursor loadInBackground() {
		// TimingLogger records and dumps only when the JSPhoto tag is loggable at verbose level,
		// so otherwise these calls cost little.
		TimingLogger logger = new TimingLogger("JSPhoto", "load album");
		AlbumLogic albumLogic = new AlbumLogic(getContext());
		Cursor result = albumLogic.getAlbumList(mAlbumId, mCategoryId,
				mPriority, mKindId, null, null);
		logger.addSplit("query completed");
		logger.dumpToLog();
		return result;
	}
}
