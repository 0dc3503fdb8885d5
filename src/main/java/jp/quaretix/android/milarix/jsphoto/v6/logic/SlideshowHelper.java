/*
 * Runs automatic slideshow generation for an album on one background thread and reads and writes
 * two per-album flags, manual_slideshow and movie_only, in the album table. create and
 * createTutorial both read manual_slideshow first and only call AlbumMovieMaker when it is not 1,
 * then write it back as 0. This leaves hand-edited albums untouched. Queued jobs run one after
 * another in submission order, and any exception in a job is printed and dropped.
 */
package jp.quaretix.android.milarix.jsphoto.v6.logic;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.milarix.jsphoto.movie.maker.AlbumMovieMaker;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;

public class SlideshowHelper {
	/**
	 * Created on the first getInstance call and then reused for every later call.
	 */
	private static SlideshowHelper mInstance;
	/** 同時実行は１つまで */
	private final ExecutorService mExecutor = Executors.newFixedThreadPool(1);

	private SlideshowHelper() {
		// NOP
	}

	public static final SlideshowHelper getInstance() {
        if (mInstance == null) {
        	mInstance = new SlideshowHelper();
        }

        return mInstance;
	}

	public void create(final Context context, final long albumId) {
		// Returns at once; the runnable keeps the context until the job runs.
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// 手動編集の場合は何もしない
					boolean isManualEdit = getInstance().isManualEdited(
							context, albumId);
					if (!isManualEdit) {
						// スライドショーの自動作製
						AlbumMovieMaker.make(context, albumId);

						// 手動編集フラグを落とす
						setManualEdited(context, albumId, false);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void createTutorial(final Context context, final long albumId) {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// 手動編集の場合は何もしない
					boolean isManualEdit = getInstance().isManualEdited(
							context, albumId);
					if (!isManualEdit) {
						// スライドショーの自動作製
						AlbumMovieMaker.makeTutorial(context, albumId);

						// 手動編集フラグを落とす
						setManualEdited(context, albumId, false);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 編集フラグの取得
	 */
	public boolean isManualEdited(Context context, long albumId) {
		// True only when the album's first row has manual_slideshow equal to 1. A null cursor, no
		// row, or a missing column all give false; getColumnIndex returns -1 for a missing column,
		// and the resulting error is caught.
		AlbumLogic logic = new AlbumLogic(context);
		Cursor cursor = logic.getAlbumById(albumId);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					try {
						return cursor
								.getInt(cursor
										.getColumnIndex("manual_slideshow")) == 1;
					} catch (Exception ignore) {}
				}
			} finally {
				cursor.close();
			}
		}
		return false;
	}

	/**
	 * 編集状態のセット
	 */
	public boolean setManualEdited(Context context, long albumId, boolean isEdit) {
		// 更新
		ContentValues values = new ContentValues();
		// The flag is written as the text "1" or "0" and read back with getInt, compared to 1.
		values.put("manual_slideshow", isEdit ? "1" : "0");
		String selection = "_id=?";
		String[] selectionArgs = { Long.toString(albumId) };
		ContentResolver resolver = context.getContentResolver();
		int result = resolver.update(
				JsPhotoProvider.Album.CONTENT_URI_TABLE, values,
				selection, selectionArgs);
		// True when at least one album row with this id changed, and false for an unknown id.
		return result > 0;
	}

	public boolean isMovieOnlyAlbum(Context context, long albumId) {
		// Same pattern as isManualEdited, applied to the movie_only column.
		AlbumLogic logic = new AlbumLogic(context);
		Cursor cursor = logic.getAlbumById(albumId);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					try {
						return cursor
								.getInt(cursor.getColumnIndex("movie_only")) == 1;
					} catch (Exception ignore) {}
				}
			} finally {
				cursor.close();
			}
		}
		return false;
	}

	public boolean setMovieOnlyFlag(Context context, long albumId, boolean isMovieOnly) {
		// 更新
		ContentValues values = new ContentValues();
		values.put("movie_only", isMovieOnly ? "1" : "0");
		String selection = "_id=?";
		String[] selectionArgs = { Long.toString(albumId) };
		ContentResolver resolver = context.getContentResolver();
		int result = resolver.update(
				JsPhotoProvider.Album.CONTENT_URI_TABLE, values,
				selection, selectionArgs);
		// Like setManualEdited, this only reports whether some album row with this id was updated.
		return result > 0;
	}
}
