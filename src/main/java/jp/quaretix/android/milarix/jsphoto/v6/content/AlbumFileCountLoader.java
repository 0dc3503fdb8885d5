/*
 * Background loader that yields a single Integer: the file count of the album whose ID is fixed at
 * construction, obtained by calling AlbumLogic.getFileCount with the loader's context.
 */
package jp.quaretix.android.milarix.jsphoto.v6.content;

import android.content.Context;

import jp.quaretix.android.core.content.v4.ObjectLoader;
import jp.quaretix.android.milarix.jsphoto.v6.logic.AlbumLogic;

/**
 * アルバム詳細のファイル総数を簡易に更新表示するためのローダです。
 * 
 */
public class AlbumFileCountLoader extends ObjectLoader<Integer> {
	private long mAlbumId;

	public AlbumFileCountLoader(Context context, long albumId) {
		super(context);
		mAlbumId = albumId;
	}

	@Override
	public Integer loadInBackground() {
		return AlbumLogic.getFileCount(getContext(), mAlbumId);
	}

}
