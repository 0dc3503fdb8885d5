/*
 * Manages photo albums through the app's content provider: creating, copying, merging and updating
 * albums, attaching and detaching photos, keeping the favorites album, and listing albums with
 * filters. Static methods take a Context and work through its ContentResolver. Instance methods
 * use the Context held since construction and read the tags table or the v_tags view straight from
 * the DBConnection database. Most writes are followed by an update with empty values on the
 * affected album's ADDITIONAL_META uri and a notifyChange on the album table uri, and several of
 * them also rebuild the album's slideshow through SlideshowHelper. Private overloads with a notify
 * flag let the favorites methods change photos one by one and still send their notifications once.
 */
package jp.quaretix.android.milarix.jsphoto.v6.logic;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import jp.co.milarix.jsphoto.entity.AlbumInfo;
import jp.co.milarix.jsphoto.imagerecognition.ImageRecognitionHelper;
import jp.quaretix.android.milarix.jsphoto.v6.accessor.AccountAccessor;
import jp.quaretix.android.milarix.jsphoto.v6.content.JsPhotoIntent;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider.Album;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider.Media;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBConnection;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;

/**
 * Implements DBParams, which supplies the PRIORITY_* and KIND_* constants used unqualified below.
 */
@SuppressLint("NewApi")
public class AlbumLogic implements DBParams {
	/**
	 * Used only by the instance methods; every static method takes its own Context instead.
	 */
	private final Context mContext;

	public AlbumLogic(Context context) {
		mContext = context;
	}

	/**
	 * アルバムの作成を行います
	 * @param context
	 * @param name アルバム名
	 * @param category カテゴリ
	 * @param fileIdList ファイルIDリスト
	 * @param omitAlbumId ファイルを移動する場合はアルバムID、コピーする場合null
	 * @return 作成したアルバムの_ID
	 */
	public static long create(
			Context context,
			String name,
			int category,
			long[] fileIdList,
			Long omitAlbumId) {
		// Delegates with priority fixed at 1, so albums made through this overload, and through
		// copy, get priority 1.
		return create(context, name, category, Integer.valueOf(1),
				fileIdList, omitAlbumId);

	}

	/**
	 * アルバムの作成を行います
	 * @param context
	 * @param name アルバム名
	 * @param category カテゴリ
	 * @param priority 優先度
	 * @param fileIdList ファイルIDリスト
	 * @param omitAlbumId ファイルを移動する場合はアルバムID、コピーする場合null
	 * @return 作成したアルバムの_ID
	 */
	public static long create(
			Context context,
			String name,
			int category,
			Integer priority,
			long[] fileIdList,
			Long omitAlbumId) {
		// The primitive array is boxed into a list because the processors' execute method takes
		// one; the same list is reused further down for the move deletion.
		List<Long> list = new ArrayList<Long>();
		for (long fileId : fileIdList) list.add(fileId);

		// Finds the newest date_added among the chosen media. The processor is built with 300, and
		// onExecuteQuery folds the MAX from each query it runs into MAX_DATETIME.
		SplitSQLProcessor<Long, Long> processor = new SplitSQLProcessor<Long, Long>(context, 300) {

			// Starts at 0 and only grows, so a result of 0 means no larger value was read.
			long MAX_DATETIME = 0;

			@Override
			public void onAppendSelection(StringBuilder selection, Long data) {
				// Emits one _id = n term for each file id; the id is a long, so it is appended
				// directly rather than bound as an argument.
				selection.append("_id")
				.append(" = ")
				.append(data);
			}

			@Override
			public void onExecuteQuery(ContentResolver cr, String selection) {
				Cursor cursor = cr.query(Media.CONTENT_URI_TABLE,
						new String[] { "MAX(date_added)" },
						selection, null, null);
				cursor.moveToFirst();
				// Keeps a running maximum across queries, so the order in which the queries run
				// does not change the result.
				MAX_DATETIME = Math.max(cursor.getLong(0), MAX_DATETIME);
				cursor.close();
			}

			@Override
			public Long getResult() {
				return MAX_DATETIME;
			}

		};
		processor.execute(list);
		long maxDatetime = processor.getResult();
		// アルバム作成
		ContentResolver cr = context.getContentResolver();

		// Truncates the newest date to local midnight, e.g. an instant at 14:35:20 on some day
		// becomes 00:00:00 of that same day, and that instant is stored as date_base.
		// getAlbumList's start and end filters compare against this value.
		Time t = new Time();
		t.set(maxDatetime);
		t.hour = 0;
		t.minute = 0;
		t.second = 0;
		maxDatetime = t.toMillis(false);

		Uri uri;
		ContentValues tag = new ContentValues();
		tag.put("name", name);
		tag.put("category", category);
		tag.put("date_base", maxDatetime);
		// A null priority leaves the column out of the insert; the five-argument overload never
		// passes null.
		if (priority != null) {
			tag.put("priority", priority);
		}

		uri = cr.insert(Album.CONTENT_URI_TABLE, tag);
		// The new album id is parsed from the last path segment of the returned uri, so this
		// relies on the insert returning a uri that ends in the row id.
		long tagId = Long.valueOf(uri.getLastPathSegment());

		// アルバム設定
		ContentValues[] valuesList = new ContentValues[fileIdList.length];
		// One relation row per file id, in array order, each pointing at the new album; duplicate
		// ids in fileIdList give duplicate values entries.
		for (int i = 0, count = valuesList.length; i < count; i++) {
			ContentValues photo = new ContentValues();
			photo.put("photo_id", fileIdList[i]);
			photo.put("tag_id", tagId);
			valuesList[i] = photo;
		}

		// アルバム設定
		cr.bulkInsert(Album.CONTENT_URI_MEDIA_RELATION, valuesList);
		// Sent after the relations are inserted, matching the rest of this file, where the meta
		// touch always follows the membership write it belongs to.
		cr.update(Uri.withAppendedPath(
				Album.CONTENT_URI_ADDITIONAL_META,
				String.valueOf(tagId)),
				new ContentValues(), null, null);

		// A non-null omitAlbumId turns the copy into a move: the same photos are unlinked from
		// that album using the same id list, and that album's meta uri is touched too.
		if (omitAlbumId != null) {

			SplitSQLProcessor<Long, Boolean> deleteProcessor =
				new SplitSQLProcessor<Long, Boolean>(context, 300) {
				@Override
				public void onAppendSelection(StringBuilder selection, Long data) {
					// Each term pairs the source album with one photo, e.g. omitAlbumId 12 and
					// photo 40 give (tag_id = 12 AND photo_id = 40), so only the source album's
					// links are removed and the new album keeps its own.
					selection.append("(")
					.append("tag_id")
					.append(" = ")
					.append(omitAlbumId)
					.append(" AND ")
					.append("photo_id")
					.append(" = ")
					.append(data)
					.append(")");
				}

				@Override
				public void onExecuteQuery(ContentResolver cr, String selection) {
					cr.delete(JsPhotoProvider.Album.CONTENT_URI_MEDIA_RELATION, selection, null);
				}
			};
			deleteProcessor.execute(list);

			cr.update(Uri.withAppendedPath(Album.CONTENT_URI_ADDITIONAL_META,
					String.valueOf(omitAlbumId)),
					new ContentValues(), null, null);
		}

		// スライドショー作成
		SlideshowHelper.getInstance().create(context, tagId);

		// Sent once at the end, after the relations, any move and the slideshow are done.
		context.getContentResolver().notifyChange(Album.CONTENT_URI_TABLE, null);
		return tagId;
	}

	/**
	 * アルバムの複製を行います
	 * @param context
	 * @param name アルバム名
	 * @param category カテゴリ
	 * @param fileIdList ファイルIDリスト
	 * @return 作成したアルバムの_ID
	 */
	public static long copy(
			Context context,
			String name,
			int category,
			long[] fileIdList) {
		// Passing null for omitAlbumId means the source albums keep their photos; priority becomes
		// 1 through the five-argument create.
		return create(context, name, category, fileIdList, null);

	}

	/**
	 * アルバムの統合を行います
	 * @return 常にtrue
	 */
	public static boolean merge(Context context, long albumId, long[] mergeAlbumList, String name, Integer category) {
		// Merges every album in mergeAlbumList into albumId. Child directories are re-parented,
		// photo links are retargeted, duplicate photos are removed, and name and category are
		// optionally set. The merged albums are then deleted and the meta uri is touched for all
		// of them. A failed precondition surfaces as MergeIllegalArgumentException; otherwise the
		// method returns true.
		ContentResolver cr = context.getContentResolver();

		Cursor cursor = cr.query(Album.CONTENT_URI_TABLE,
				new String[] { "priority" },
				(new StringBuilder())
						.append("_id")
						.append(" = ")
						.append("?").toString(),
				new String[] { String.valueOf(albumId) }, null);
		// Stays -1 when no target row is found, so a missing target is treated like a priority -1
		// target and gets the child-album check.
		int priority = -1;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				priority = cursor.getInt(0);
			}
			cursor.close();
		}

		// Uses the single-argument constructor, unlike create; its onExecuteQuery throws as soon
		// as any directory row has one of the merged ids as parent_id.
		SplitSQLProcessor<Long, Boolean> splitProcessor = new SplitSQLProcessor<Long, Boolean>(context) {

			@Override
			public void onAppendSelection(StringBuilder selection, Long data) {
				selection.append("parent_id")
				.append(" = ")
				.append(data);
			}

			@Override
			public void onExecuteQuery(ContentResolver cr, String selection) {
				Cursor cursor = cr.query(Album.CONTENT_URI_DIRECTORY, null, selection, null, null);
				if (cursor != null && cursor.getCount() > 0) {
					cursor.close();
					throw new MergeIllegalArgumentException();
				}
				cursor.close();
			}

		};

		// The check runs only for a priority -1 target and before any write, so a throw leaves the
		// data untouched.
		if (priority == -1) {
			// 統合されるアルバムに子アルバムがあれば統合不可
			List<Long> list = new ArrayList<Long>();
			for (long id : mergeAlbumList) list.add(id);
			splitProcessor.execute(list);
		}

		int count = mergeAlbumList.length;

		//子アルバムの検索
		StringBuilder albumWhere = new StringBuilder();
		StringBuilder mirroredSelection = new StringBuilder();
		String[] args = new String[count];
		// The priority != -1 guard is written in literally, so merged albums whose priority is -1
		// are not removed by the delete below, even though their photos and children still move.
		mirroredSelection
		.append("priority")
		.append(" != ")
		.append(-1)
		.append(" AND ")
		.append("(");
		StringBuilder pIds = new StringBuilder();

		// With mergeAlbumList {5, 8} the loop yields albumWhere tag_id = ? OR tag_id = ?, pIds
		// parent_id = ? OR parent_id = ?, mirroredSelection priority != -1 AND (_id = ? OR _id =
		// ?), and args ["5", "8"]. One args array serves all three because each has one
		// placeholder per id, in the same order.
		for (int i = 0; i < count; i++) {
			if (i != 0) {
				albumWhere.append(" OR ");
				mirroredSelection.append(" OR ");
				pIds.append(" OR ");
			}
			albumWhere
			.append("tag_id")
			.append(" = ")
			.append("?");
			mirroredSelection
			.append("_id")
			.append(" = ")
			.append("?");
			pIds
			.append("parent_id")
			.append(" = ")
			.append("?");
			args[i] = String.valueOf(mergeAlbumList[i]);
		}
		mirroredSelection.append(")");

		// アルバムIDを移動先に移す
		ContentValues values = new ContentValues();
		values.put("tag_id", albumId);

		// セット先アルバムを移動
		ContentValues parentValues = new ContentValues();
		parentValues.put("parent_id", albumId);
		// Child directories move first, then the photo relations, so both are reassigned to the
		// target before the merged albums are deleted further down.
		cr.update(Album.CONTENT_URI_DIRECTORY,
				parentValues,
				pIds.toString(),
				args);

		// 写真をセット先アルバムへ移動
		cr.update(Media.CONTENT_URI_RELATION_TAG,
				values,
				albumWhere.toString(),
				args);

		// 重複削除
		PhotoLogic.deleteDuplicatePhoto(context, false, albumId);

		// アルバム情報の更新
		ContentValues tag = new ContentValues();
		// A null name or category leaves that column unchanged; the album update is skipped
		// entirely when both are null.
		if (name != null) {
			tag.put("name", name);
		}
		if (category != null) {
			tag.put("category", category);
		}
		if (tag.size() > 0) {
			cr.update(Album.CONTENT_URI_TABLE,
					tag,
					BaseColumns._ID + "=?",
					new String[] { String.valueOf(albumId) });
		}

		// アルバム削除
		cr.delete(Album.CONTENT_URI_TABLE,
				mirroredSelection.toString(),
				args);

		// Touches the meta uri for the target and then for each merged id, including ids whose
		// album rows were just deleted.
		cr.update(Uri.withAppendedPath(
				Album.CONTENT_URI_ADDITIONAL_META,
				String.valueOf(albumId)),
				new ContentValues(), null, null);
		for (long aId : mergeAlbumList) {
			cr.update(Uri.withAppendedPath(
					Album.CONTENT_URI_ADDITIONAL_META,
					String.valueOf(aId)),
					new ContentValues(), null, null);
		}

		cr.notifyChange(Album.CONTENT_URI_TABLE, null);
		return true;
	}

	/**
	 * アルバムの更新を行います
	 * @param name アルバム名
	 * @param category カテゴリ
	 * @param selectedMap 該当アルバムに含めるメディアのIDリストと、含める（true）か含めない(false）かのマップ
	 * @return 更新できた場合true
	 */
	public static final boolean update(Context context, long albumId, String name, Integer category, Integer priority, Map<Long, Boolean> selectedMap) {
		// Writes name, category and priority to the album row, then, if selectedMap is given,
		// sends the membership changes to the relation uri. The meta touch and notification follow
		// in every case.
		ContentResolver cr = context.getContentResolver();

		if (selectedMap != null) {
			selectedMap = new HashMap<Long, Boolean>(selectedMap);
		}

		// アルバム情報の変更
		ContentValues tag = new ContentValues();
		// An empty or null name is ignored rather than clearing the name; a null category or
		// priority also leaves its column as it is.
		if (!TextUtils.isEmpty(name)) {
			tag.put("name", name);
		}
		if (category != null) {
			tag.put("category", category);
		}
		if (priority != null) {
			tag.put("priority", priority);
		}

		int count = cr.update(Uri.withAppendedPath(JsPhotoProvider.Album.CONTENT_URI_TABLE,
				String.valueOf(albumId)), tag, null, null);

		if (selectedMap != null) {
			// アルバム設定変更
			ContentValues values = new ContentValues();
			// Each entry becomes a column named by the media id with a Boolean value, e.g.
			// {42=true, 7=false} gives "42"=true and "7"=false. The relation-tag uri for the album
			// receives them, so these keys are media ids, not column names.
			for (Entry<Long, Boolean> entry : selectedMap.entrySet()) {
				values.put(String.valueOf(entry.getKey()), entry.getValue());
			}

			cr.update(Uri.withAppendedPath(Media.CONTENT_URI_RELATION_TAG, String.valueOf(albumId)), values, null, null);
		}

		cr.update(Uri.withAppendedPath(Album.CONTENT_URI_ADDITIONAL_META,
				String.valueOf(albumId)),
				new ContentValues(), null, null);
		cr.notifyChange(Album.CONTENT_URI_TABLE, null);
		// True when the provider reports at least one album row changed; the relation update's
		// count plays no part in the result.
		return (count > 0);
	}

	/**
	 * アルバムの更新を行います
	 * @param name アルバム名
	 * @param category カテゴリ
	 * @return 更新できた場合true
	 */
	public static final boolean update(Context context, long albumId, String name, Integer category, Integer priority) {
		// Same album-row update as the map overload, without any membership change.
		ContentResolver cr = context.getContentResolver();

		// アルバム情報の変更
		ContentValues tag = new ContentValues();
		if (!TextUtils.isEmpty(name)) {
			tag.put("name", name);
		}
		if (category != null) {
			tag.put("category", category);
		}
		if (priority != null) {
			tag.put("priority", priority);
		}

		int count = cr.update(Uri.withAppendedPath(JsPhotoProvider.Album.CONTENT_URI_TABLE,
				String.valueOf(albumId)), tag, null, null);

		cr.update(Uri.withAppendedPath(Album.CONTENT_URI_ADDITIONAL_META,
				String.valueOf(albumId)),
				new ContentValues(), null, null);
		cr.notifyChange(Album.CONTENT_URI_TABLE, null);
		return (count > 0);
	}
	/**
	 * Picasaアルバムの更新を行います
	 * @return 更新できた場合true
	 */
	public static final boolean updatePicasa(Context context, long albumId, int category) {
		// Sets only the category; unlike update, it does not touch the meta uri.
		ContentResolver cr = context.getContentResolver();

		ContentValues tag = new ContentValues();
		tag.put("category", category);

		int count = cr.update(Uri.withAppendedPath(
				JsPhotoProvider.Album.CONTENT_URI_TABLE, String.valueOf(albumId)), tag, null, null);

		cr.notifyChange(Album.CONTENT_URI_TABLE, null);
		return (count > 0);
	}

	/**
	 * Facebookアルバムの更新を行います
	 * @return 更新できた場合true
	 */
	public static final boolean updateFacebook(Context context, long albumId, int category) {
		// Same as updatePicasa: only the category is written and no meta touch is made.
		ContentResolver cr = context.getContentResolver();

		ContentValues tag = new ContentValues();
		tag.put("category", category);

		int count = cr.update(Uri.withAppendedPath(
				JsPhotoProvider.Album.CONTENT_URI_TABLE, String.valueOf(albumId)), tag, null, null);

		cr.notifyChange(Album.CONTENT_URI_TABLE, null);
		return (count > 0);
	}

	/**
	 * アルバムのキーを指定して取得する
	 * @param albumId
	 * @return 先頭に移動済みのカーソル
	 */
	public Cursor getAlbumById(long albumId) {
		// Reads the tags table straight from the database rather than through the provider. The
		// caller owns the returned cursor and must close it. When no row matches, moveToFirst
		// fails and the cursor is returned empty.
		SQLiteDatabase db = DBConnection.getInstance(mContext).getReadableDatabase();
		final StringBuilder where = new StringBuilder();
		where.append("_id")
		.append(" = ")
		.append("?");

		Cursor c = db.query("tags", null, where.toString(),
				new String[] { String.valueOf(albumId) }, null, null, null);
		c.moveToFirst();
		return c;
	}

	public static Long getAlbumByShareId(Context context, long shareId) {
		// Returns the _id of the first album row with this share_id, or null when the cursor is
		// null or has no rows.
		String[] columns = {
				BaseColumns._ID
		};
		String where = "share_id" + " = " + "?";
		String[] args = {
				String.valueOf(shareId)
		};
		Cursor cursor = context.getContentResolver().query(
				Album.CONTENT_URI_TABLE, columns, where, args, null);
		Long id = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				id = cursor.getLong(0);
			}
			cursor.close();
		}
		return id;
	}

	/**
	 * アルバムID に含まれるファイル数を取得する
	 * @param albumId
	 * @return ファイル数
	 */
	public static int getFileCount(Context context, long albumId) {
		// Reads the album row's _count column; the result is 0 both for an album with no files and
		// for an unknown id.
		String[] columns = {
				BaseColumns._COUNT
		};
		String where = BaseColumns._ID + " = " + "?";
		String[] args = {
				String.valueOf(albumId)
		};
		Cursor cursor = context.getContentResolver().query(
				Album.CONTENT_URI_TABLE, columns, where, args, null);
		int fileCount = 0;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				fileCount = cursor.getInt(0);
			}
			cursor.close();
		}
		return fileCount;
	}

	/**
	 * アルバムに写真を登録する
	 * @param context
	 * @param albumId
	 * @param photoId
	 * @return 登録できた場合1、それ以外は0
	 */
	public static int attachFile(Context context, long albumId, long photoId) {
		// The public form always notifies observers on success.
		return attachFile(context, albumId, photoId, true);
	}

	/**
	 * Returns 1 when the provider returned a uri for the new relation row, else 0. The meta touch
	 * runs either way. Notifications go out only on success and only when notifyChanged is set;
	 * the favorites methods clear it and notify once themselves.
	 */
	private static int attachFile(Context context, long albumId, long photoId,
			boolean notifyChanged) {
		int ret;
		ContentValues values = new ContentValues();
		values.put("tag_id", albumId);
		values.put("photo_id", photoId);

		ContentResolver cr = context.getContentResolver();
		Uri insertUri = cr.insert(Album.CONTENT_URI_MEDIA_RELATION, values);
		cr.update(Uri.withAppendedPath(
				Album.CONTENT_URI_ADDITIONAL_META,
				String.valueOf(albumId)),
				new ContentValues(), null, null);

		// Albums flagged as image-recognized have their meta decided again after every attach,
		// whether or not the insert succeeded.
		if(ImageRecognitionHelper.isImageRecognizedAlbum(context, albumId)){
			ImageRecognitionHelper.decideAlbumMeta(context, albumId);
		}
		if (insertUri != null) {
			ret = 1;
			if (notifyChanged) {
				context.getContentResolver().notifyChange(Album.CONTENT_URI_TABLE, null);
				context.getContentResolver().notifyChange(JsPhotoIntent.NOTIFY_APPEND_PHOTO, null);
			}
		} else {
			ret = 0;
		}
		return ret;
	}

	public static int detachFile(Context context, long albumId, long photoId) {
		return detachFile(context, albumId, photoId, true);
	}

	/**
	 * Returns the number of relation rows deleted. The meta and image-recognition refresh run
	 * unconditionally. Notifications need both the flag and at least one deleted row, and the
	 * removal uri carries the album id.
	 */
	private static int detachFile(Context context, long albumId, long photoId, boolean notfyChanged) {

		ContentResolver cr = context.getContentResolver();
		final StringBuilder where = new StringBuilder();
		where.append("tag_id")
		.append(" = ")
		.append("?")
		.append(" AND ")
		.append("photo_id")
		.append(" = ")
		.append("?");

		int ret = cr.delete(Album.CONTENT_URI_MEDIA_RELATION,
				where.toString(), new String[]{ String.valueOf(albumId), String.valueOf(photoId) });

		cr.update(Uri.withAppendedPath(
				Album.CONTENT_URI_ADDITIONAL_META,
				String.valueOf(albumId)),
				new ContentValues(), null, null);
		if(ImageRecognitionHelper.isImageRecognizedAlbum(context, albumId)){
			ImageRecognitionHelper.decideAlbumMeta(context, albumId);
		}

		if (notfyChanged && ret > 0) {
			context.getContentResolver().notifyChange(Album.CONTENT_URI_TABLE, null);
			context.getContentResolver().notifyChange(Uri.withAppendedPath(
					JsPhotoIntent.NOTIFY_REMOVE_PHOTO, String.valueOf(albumId)), null);
		}

		return ret;
	}

	/**
	 * アルバムに複数の写真を登録する
	 * @param context
	 * @param albumId
	 * @param photoIds
	 * @return 登録できた場合1、それ以外は0
	 */
	public static int attachFiles(Context context, long albumId, long[] photoIds) {
		return attachFiles(context, albumId, photoIds, true);
	}

	/**
	 * Returns 1 if bulkInsert reported any inserted row, else 0, not the inserted count. The
	 * slideshow is rebuilt only when something was inserted, and that rebuild does not depend on
	 * notifyChanged.
	 */
	private static int attachFiles(Context context, long albumId, long[] photoIds,
			boolean notifyChanged) {
		int ret;
		ContentValues[] valuesList = new ContentValues[photoIds.length];
		for (int i = 0, count = valuesList.length; i < count; i++) {
			ContentValues photo = new ContentValues();
			photo.put("photo_id", photoIds[i]);
			photo.put("tag_id", albumId);
			valuesList[i] = photo;
		}

		ContentResolver cr = context.getContentResolver();
		int inserted = cr.bulkInsert(Album.CONTENT_URI_MEDIA_RELATION, valuesList);
		cr.update(Uri.withAppendedPath(
				Album.CONTENT_URI_ADDITIONAL_META,
				String.valueOf(albumId)),
				new ContentValues(), null, null);

		if (inserted > 0) {
			SlideshowHelper.getInstance().create(context, albumId);
			if (notifyChanged) {
				context.getContentResolver().notifyChange(Album.CONTENT_URI_TABLE, null);
				context.getContentResolver().notifyChange(JsPhotoIntent.NOTIFY_APPEND_PHOTO, null);
			}
			ret = 1;
		} else {
			ret = 0;
		}
		return ret;
	}

	/**
	 * アルバムから複数の写真を削除する
	 * @param context
	 * @param albumId
	 * @param photoIds
	 * @return 1件以上削除できた場合true
	 */
	public static boolean detachFiles(Context context, long albumId, long[] photoIds) {
		return detachFiles(context, albumId, photoIds, true);
	}

	/**
	 * Deletes each photo's relation in a separate call and counts the photos that had at least one
	 * row removed, e.g. photoIds {3, 9, 11} where 9 is not in the album gives 2. A single meta
	 * touch follows the loop, and any removal triggers the slideshow rebuild and a true result.
	 */
	private static boolean detachFiles(Context context, long albumId, long[] photoIds, boolean notfyChanged) {

		ContentResolver cr = context.getContentResolver();
		int ret = 0;
		for (int i = 0; i < photoIds.length; i++) {
			final StringBuilder where = new StringBuilder();
			where.append("tag_id")
			.append(" = ")
			.append("?")
			.append(" AND ")
			.append("photo_id")
			.append(" = ")
			.append("?");

			int deleted = cr.delete(Album.CONTENT_URI_MEDIA_RELATION,
					where.toString(), new String[]{ String.valueOf(albumId), String.valueOf(photoIds[i]) });
			if (deleted > 0) ret++;
		}

		cr.update(Uri.withAppendedPath(
				Album.CONTENT_URI_ADDITIONAL_META,
				String.valueOf(albumId)),
				new ContentValues(), null, null);

		if (notfyChanged && ret > 0) {
			context.getContentResolver().notifyChange(Album.CONTENT_URI_TABLE, null);
			context.getContentResolver().notifyChange(Uri.withAppendedPath(
					JsPhotoIntent.NOTIFY_REMOVE_PHOTO, String.valueOf(albumId)), null);
		}

		if (ret > 0) {
			SlideshowHelper.getInstance().create(context, albumId);
			return true;
		}
		return false;
	}

	/**
	 * アルバムにお気に入りを登録する
	 * @param context
	 * @param photoId
	 * @return 登録できた場合1、それ以外は0
	 */
	public static int appendFavorite(Context context, long photoId) {
		// Negative ids are rejected before any query is made.
		if (photoId < 0) return 0;

		ContentResolver cr = context.getContentResolver();

		int ret = 0;
		// The favorites album is the first row whose priority equals PRIORITY_FAVORITE;
		// IllegalStateException is thrown if there is none.
		Cursor cursor = cr.query(Album.CONTENT_URI_TABLE,
				new String[] { BaseColumns._ID },
				(new StringBuilder())
				.append("priority").append(" = ")
				.append(PRIORITY_FAVORITE).toString(), null, null);
		if (cursor == null || (cursor != null && !cursor.moveToFirst())) {
			throw new IllegalStateException();
		} else {
			long favoriteAlbumId = cursor.getLong(0);
			cursor.close();

			// attachFile is told not to notify, so only the favorites-specific notifications below
			// are sent. It has already touched the meta uri, and the touch here does so again.
			ret = attachFile(context, favoriteAlbumId, photoId, false);
			if (ret == 1) {
				cr.update(Uri.withAppendedPath(
						Album.CONTENT_URI_ADDITIONAL_META,
						String.valueOf(favoriteAlbumId)),
						new ContentValues(), null, null);
				cr.notifyChange(Album.CONTENT_URI_TABLE, null);
				cr.notifyChange(JsPhotoIntent.NOTIFY_APPEND_FAVORITE, null);
				SlideshowHelper.getInstance().create(context, favoriteAlbumId);
			}
		}

		return ret;
	}

	/**
	 * アルバムに複数のお気に入りを登録する
	 * @param context
	 * @param photoIds
	 * @return 登録できた件数
	 */
	public static int appendFavorites(Context context, long[] photoIds) {
		// An empty array returns 0 before the favorites album is looked up, so a missing favorites
		// album does not throw in that case.
		if (photoIds.length < 1) return 0;

		ContentResolver cr = context.getContentResolver();

		int ret = 0;
		Cursor cursor = cr.query(Album.CONTENT_URI_TABLE,
				new String[] { BaseColumns._ID },
				(new StringBuilder())
				.append("priority").append(" = ")
				.append(PRIORITY_FAVORITE).toString(), null, null);
		if (cursor == null || (cursor != null && !cursor.moveToFirst())) {
			throw new IllegalStateException();
		} else {
			long favoriteAlbumId = cursor.getLong(0);
			cursor.close();

			// Each photo is attached separately, and the count is the number of inserts that
			// returned a uri. The meta touch, notifications and slideshow rebuild then happen once
			// for the whole batch.
			for (int i = 0; i < photoIds.length; i++) {
				int result = attachFile(context, favoriteAlbumId, photoIds[i], false);
				if (result > 0) ret++;
			}
			if (ret > 0) {
				cr.update(Uri.withAppendedPath(
						Album.CONTENT_URI_ADDITIONAL_META,
						String.valueOf(favoriteAlbumId)),
						new ContentValues(), null, null);
				cr.notifyChange(Album.CONTENT_URI_TABLE, null);
				cr.notifyChange(JsPhotoIntent.NOTIFY_APPEND_FAVORITE, null);
				SlideshowHelper.getInstance().create(context, favoriteAlbumId);
			}
		}

		return ret;
	}

	/**
	 * アルバムからお気に入りを削除する
	 * @param context
	 * @param photoId
	 * @return 削除件数
	 */
	public static int removeFavorite(Context context, long photoId) {
		// Unlike appendFavorite, there is no guard on photoId. The follow-up runs only when
		// detachFile reports exactly one deleted row, and it sends the same NOTIFY_APPEND_FAVORITE
		// uri as the add path.
		ContentResolver cr = context.getContentResolver();

		int ret = 0;
		Cursor cursor = cr.query(Album.CONTENT_URI_TABLE,
				new String[] { BaseColumns._ID },
				(new StringBuilder())
				.append("priority").append(" = ")
				.append(PRIORITY_FAVORITE).toString(), null, null);
		if (cursor == null || (cursor != null && !cursor.moveToFirst())) {
			throw new IllegalStateException();
		} else {
			long favoriteAlbumId = cursor.getLong(0);
			cursor.close();

			ret = detachFile(context, favoriteAlbumId, photoId, false);
			if (ret == 1) {
				cr.update(Uri.withAppendedPath(
						Album.CONTENT_URI_ADDITIONAL_META,
						String.valueOf(favoriteAlbumId)),
						new ContentValues(), null, null);
				cr.notifyChange(Album.CONTENT_URI_TABLE, null);
				cr.notifyChange(JsPhotoIntent.NOTIFY_APPEND_FAVORITE, null);
				SlideshowHelper.getInstance().create(context, favoriteAlbumId);
			}
		}

		return ret;
	}

	/**
	 * アルバムから複数のお気に入りを削除する
	 * @param context
	 * @param photoIds
	 * @return 削除できた件数
	 */
	public static int removeFavorites(Context context, long[] photoIds) {
		// An empty array still looks up the favorites album, so it throws IllegalStateException if
		// none exists, and otherwise returns 0.
		ContentResolver cr = context.getContentResolver();

		int ret = 0;
		Cursor cursor = cr.query(Album.CONTENT_URI_TABLE,
				new String[] { BaseColumns._ID },
				(new StringBuilder())
				.append("priority").append(" = ")
				.append(PRIORITY_FAVORITE).toString(), null, null);
		if (cursor == null || (cursor != null && !cursor.moveToFirst())) {
			throw new IllegalStateException();
		} else {
			long favoriteAlbumId = cursor.getLong(0);
			cursor.close();

			for (int i = 0; i < photoIds.length; i++) {
				int result = detachFile(context, favoriteAlbumId, photoIds[i], false);
				if (result > 0) ret++;
			}
			if (ret > 0) {
				cr.update(Uri.withAppendedPath(
						Album.CONTENT_URI_ADDITIONAL_META,
						String.valueOf(favoriteAlbumId)),
						new ContentValues(), null, null);
				cr.notifyChange(Album.CONTENT_URI_TABLE, null);
				cr.notifyChange(JsPhotoIntent.NOTIFY_APPEND_FAVORITE, null);
				SlideshowHelper.getInstance().create(context, favoriteAlbumId);
			}
		}

		return ret;
	}
	/**
	 * アルバムの一覧を取得する。
	 * @return アルバム一覧のカーソル
	 */
	public Cursor getAlbumList(Long albumId, Integer categoryId, Integer priority, Integer kindId, Long start, Long end) {
		// With albumId set, the selection is just _id = ?, and every other filter, including the
		// account checks, is skipped. Otherwise terms are joined with AND in this order: hidden
		// priorities, the priority -1 size rule, date range, category, priority, kind, the
		// empty-album rule and account exclusions. Bound values enter selectionArgs in the same
		// order as their placeholders; constants are appended inline.
		StringBuilder selection = new StringBuilder();
		ArrayList<String> selectionArgs = new ArrayList<String>();

		if (albumId != null) {

			// 主にIDによる１アルバム取得のために使用。
			// フィルターして取得社内容とは異なるので単純にAlbumIdだけでとる。
			selection.append("_id")
			.append(" = ")
			.append("?");
			selectionArgs.add(String.valueOf(albumId));

		} else {

			// 特定の優先度のアルバムは非表示
			selection.append("priority")
			.append(" != ")
			.append("?");
			// PRIORITY_ALL is excluded here, yet KIND_LOCAL below still lists it, so under that
			// kind only the other three listed priorities can match.
			selectionArgs.add(String.valueOf(PRIORITY_ALL));

			selection.append(" AND ");
			selection.append("priority")
			.append(" != ")
			.append(PRIORITY_CATEGORY_ALL);


			// 優先度-1のアルバムは5枚以上のもののみ表示
			selection.append(" AND ")
			.append("(")
			.append("priority")
			.append(" != ")
			.append("?")
			.append(" OR ")
			.append("(")
			.append("priority")
			.append(" = ")
			.append("?")
			.append(" AND ")
			.append("_count")
			.append(" >= ")
			.append("?")
			.append(")")
			;
			// The two -1 values and 5 fill the size rule's three placeholders: a priority -1 album
			// with 4 files is dropped, one with 5 is kept, and any other priority passes this
			// term.
			selectionArgs.add(String.valueOf(-1));
			selectionArgs.add(String.valueOf(-1));
			selectionArgs.add(String.valueOf(5));
			selection.append(")");

			// start and end bound date_base inclusively; the length checks are always true here
			// because the priority terms were appended first.
			if (start != null) {

				// 範囲指定開始時刻
				if (selection.length() > 0) { selection.append(" AND "); }
				selection.append("(")
				.append("date_base")
				.append(" >= ")
				.append("?")
				.append(")");
				selectionArgs.add(start.toString());

			}

			if (end != null) {

				// 範囲指定終了時刻
				if (selection.length() > 0) { selection.append(" AND "); }
				selection.append("(")
				.append("date_base")
				.append(" <= ")
				.append("?")
				.append(")");
				selectionArgs.add(end.toString());

			}

			// Categories 1 through 9999 also match their uneditable counterpart at +10000, e.g.
			// categoryId 3 selects category 3 OR 10003. Zero, negatives and values of 10000 or
			// more match only themselves.
			if (categoryId != null) {

				// 主にリストフィルターに使用。カテゴリは取得したいものを列挙して指定。
				if (selection.length() > 0) { selection.append(" AND "); }
				selection.append("(")
				.append("category")
				.append(" = ")
				.append("?");
				selectionArgs.add(categoryId.toString());


				// Add the same enums of uneditable category.
				if (categoryId > 0 && categoryId < 10000) {
					Integer uneditCategoryId = categoryId + 10000;
					selection
					.append(" OR ")
					.append("category")
					.append(" = ")
					.append("?");
					selectionArgs.add(uneditCategoryId.toString());
				}
				selection.append(")");

			}

			if (priority != null) {

				// 主にリストフィルターに使用。
				if (selection.length() > 0) { selection.append(" AND "); }
				selection.append("priority")
				.append(" = ")
				.append("?");
				selectionArgs.add(priority.toString());

			}

			// A null kind or KIND_ALL adds nothing. KIND_RECOLLE filters on share_id rather than
			// priority; the other kinds list their priorities.
			if (kindId != null && kindId != KIND_ALL) {

				if (selection.length() > 0) { selection.append(" AND "); }
				if (kindId == KIND_LOCAL) {
					selection.append("(")
					.append("priority")
					.append(" = ")
					.append("?")
					.append(" OR ")
					.append("priority")
					.append(" = ")
					.append("?")
					.append(" OR ")
					.append("priority")
					.append(" = ")
					.append("?")
					.append(" OR ")
					.append("priority")
					.append(" = ")
					.append("?")
					.append(")");
					selectionArgs.add(String.valueOf(PRIORITY_ALL));
					selectionArgs.add(String.valueOf(PRIORITY_FAVORITE));
					selectionArgs.add(String.valueOf(PRIORITY_UNEDIT));
					selectionArgs.add(String.valueOf(PRIORITY_USER));
				} else if (kindId == KIND_PICASA) {
					selection.append("(")
					.append("priority")
					.append(" = ")
					.append("?")
					.append(" OR ")
					.append("priority")
					.append(" = ")
					.append("?")
					.append(")");
					selectionArgs.add(String.valueOf(PRIORITY_PICASA));
					selectionArgs.add(String.valueOf(PRIORITY_PICASA_INSTANTUPLOAD));
				} else if (kindId == KIND_RECOLLE) {
					selection
					.append("share_id IS NOT NULL");
				} else if (kindId == KIND_FACEBOOK) {
					selection.append("priority")
					.append(" = ")
					.append("?");
					selectionArgs.add(String.valueOf(PRIORITY_FACEBOOK));
				}

			}

			// 写真のないアルバムは非表示（共有アルバム除く）
			if (selection.length() > 0) { selection.append(" AND "); }
			// An album passes when it has photos and a nonzero priority, when has_share_directory
			// is at least 1, or when it has a share_id, in which case _count >= 0 admits empty
			// shared albums. A priority 0 album therefore needs has_share_directory or share_id to
			// appear.
			selection.append(" ")
			.append("((")
			.append("priority")
			.append(" < 0 AND ")
			.append("_count")
			.append(" > 0) OR (")
			.append("has_share_directory")
			.append(" >= 1) OR (")
			.append("priority")
			.append(" > 0 AND ")
			.append("_count")
			.append(" > 0) OR (")
			.append("share_id")
			.append(" IS NOT NULL AND ")
			.append("_count")
			.append(" >= 0)")
			.append(") ");

			// Picasaの管理と設定による絞込み
			boolean isPicasaEnabled = AccountAccessor.isPicasaEnabled(mContext);
			// Account settings are read on every call, so disabling Picasa or Facebook hides those
			// albums from the next list without any data change.
			if (!isPicasaEnabled) {
				if (selection.length() > 0) { selection.append(" AND "); }
				selection
				.append("priority")
				.append(" != ")
				.append(PRIORITY_PICASA);
				selection.append(" AND ");
				selection
				.append("priority")
				.append(" != ")
				.append(PRIORITY_PICASA_INSTANTUPLOAD);
			}

			// FBの管理と設定による絞込み
			boolean isFacebookEnabled = AccountAccessor.isFacebookEnabled(mContext);
			if (!isFacebookEnabled) {
				if (selection.length() > 0) { selection.append(" AND "); }
				selection
				.append("priority")
				.append(" != ")
				.append(PRIORITY_FACEBOOK);
			}
		}


		// Queries the v_tags view directly, sorted by date_base descending, with date_added,
		// priority and _id as descending tie-breakers; the caller closes the cursor.
		SQLiteDatabase db = DBConnection.getInstance(mContext).getReadableDatabase();

		final StringBuilder sortOrder = new StringBuilder();
		sortOrder.append("date_base")
		.append(" DESC ");
		sortOrder.append(",")
		.append("date_added")
		.append(" DESC ");
		sortOrder.append(",")
		.append("priority")
		.append(" DESC ");
		sortOrder.append(",")
		.append("_id")
		.append(" DESC ");

		Cursor c = db.query("v_tags", null, selection.toString(),
				selectionArgs.size() > 0 ? selectionArgs.toArray(new String[selectionArgs.size()]) : null, null, null, sortOrder.toString());

		return c;
	}

	/**
	 * Returns the album with the most files among those getAlbumList yields for the date window,
	 * with all other filters left null, or null when none match.
	 */
	public AlbumInfo getAlbumForTutorial(Calendar today){

		AlbumInfo eligible = null;
		int max = -1;
		Cursor albums = null;
		long start;
		long end;
		long todayTime;

		// 365日前から245日前までのアルバムが対象
		todayTime = today.getTimeInMillis();
		// 31,536,000,000 ms is 365 × 86,400,000 and 21,168,000,000 ms is 245 × 86,400,000, so with
		// today at T the window is [T − 365 days, T − 245 days], in exact 24-hour days.
		start = todayTime - 31536000000L;
		end = todayTime - 21168000000L;
		albums = getAlbumList(null, null, null, null, start, end);

		if(albums != null){
			// Walking from the last row toward the first visits albums in reverse sort order, and
			// the strict > keeps the first one reached on a tie. So among equal counts the album
			// nearest the end of the list, the oldest by the sort order, wins; e.g. counts 12, 12,
			// 7 read from the end pick the first 12.
			if(albums.moveToLast()){
				do{
					int fileCount = albums.getInt(albums.getColumnIndex("_count"));
					if(fileCount > max){
						eligible = AlbumInfo.valueOf(albums);
						max = eligible.count;
					}
				}while(albums.moveToPrevious());
			}
			albums.close();
		}
		return eligible;
	}
}
