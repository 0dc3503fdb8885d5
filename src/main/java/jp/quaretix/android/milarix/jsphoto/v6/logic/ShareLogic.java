/*
 * Stores shares received from the server in the app's content provider: a share row, one row per
 * recipient, an album tied to the share, and the share's photos, which are registered in
 * MediaStore and linked to that album. create looks up the share id and either inserts everything
 * or hands off to the two update overloads; update(long, PhotoInfo[]) adds only photos not yet
 * linked to the share by server photo id. Photo changes end with an empty update on the album's
 * additional-meta URI. deletePhoto removes local share-photo links and, for each link removed,
 * starts a server deletion that first passes a certification check.
 */
package jp.quaretix.android.milarix.jsphoto.v6.logic;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;

import jp.co.milarix.jsphoto.v6.service.dto.AlbumInfo;
import jp.co.milarix.jsphoto.v6.service.dto.HistoryInfo;
import jp.co.milarix.jsphoto.v6.service.dto.PhotoInfo;
import jp.co.milarix.jsphoto.v6.service.dto.ShareInfo;
import jp.co.milarix.jsphoto.v6.service.dto.UserInfo;
import jp.co.milarix.jssharelib.v6.JsShareLib;
import jp.quaretix.android.milarix.jsphoto.v6.entity.Album;
import jp.quaretix.android.milarix.jsphoto.v6.logic.calendar.CalendarLogic;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBConnection;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;
import jp.quaretix.android.milarix.jsphoto.v6.util.JsPhotoLib;
import jp.quaretix.android.milarix.jsphoto.v6.util.Log;

/**
 * 端末で共有の管理を行う
 */
public class ShareLogic implements DBParams {

	private static final String TAG = ShareLogic.class.getSimpleName();

	private final Context mContext;

	public ShareLogic(Context context) {
		mContext = context;
	}

	/**
	 * Reads v_shares rows whose tag_id is the album id; deletePhoto reads their "_id" column as
	 * share ids. The caller closes the cursor.
	 */
	Cursor getMetaByAlbumId(long albumId) {
		SQLiteDatabase db = DBConnection.getInstance(mContext).getReadableDatabase();
		StringBuilder selection = new StringBuilder();
		selection.append("tag_id").append(" = ").append("?");
		String[] selectionArgs = { String.valueOf(albumId) };
		return db.query("v_shares", null, selection.toString(), selectionArgs, null, null, null);
	}

	/**
	 * The distinct query gives the photo_shares rows linking this photo to shares; deletePhoto
	 * reads "share_id" from them when it is called with no album id.
	 */
	Cursor getShareIdByPhotoId(long photoId) {
		SQLiteDatabase db = DBConnection.getInstance(mContext).getReadableDatabase();
		String selection = "photo_id".concat(" = ").concat("?");
		String[] selectionArgs = { String.valueOf(photoId) };
		return db.query(true, "photo_shares", null, selection, selectionArgs, null, null, null,
				null);
	}

	/**
	 * 共有情報の作成
	 */
	public boolean create(ShareInfo share, AlbumInfo album, PhotoInfo[] photos) {
		// Starts true and is only ever cleared. A failed share insert skips every later step, and
		// a failed album insert skips the photo and slideshow steps.
		boolean result = true;
		ContentResolver cr = mContext.getContentResolver();
		try {
			// 登録済の場合はUPDATEする
			Cursor c = cr.query(JsPhotoProvider.Share.CONTENT_URI_TABLE, new String[] {
					"_id"
			}, "_id".concat(" = ").concat("?"),
					new String[] { String.valueOf(share.id) }, null);
			// A share row with this id means the share was stored before, so the edit path
			// refreshes it instead of inserting.
			boolean isEdit = c != null && c.getCount() > 0;
			c.close();

			if (isEdit) {
				// The && short-circuits, so photos are not added when the share and user refresh
				// returns false.
				result = update(share, album) && update(share.id, photos);
			} else {
				// session.second is the value later passed to clearShareSession once the share has
				// been stored.
				Pair<Long, Long> session = JsPhotoLib.getShareSession(
						mContext.getApplicationContext(), share.id);
				boolean isSelfShare = session != null;

				// toContentValues sets share.dateAdded to the current time when it is null, so the
				// caller's object is changed.
				ContentValues data = toContentValues(share, album.expired, album.message);
				// セッションがある場合は自分自身で作成した共有と判断する
				data.put("is_self", isSelfShare ? 1 : 0);
				// 共有済の状態にしておく
				data.put("is_share", 1);
				Uri uri = cr.insert(JsPhotoProvider.Share.CONTENT_URI_TABLE, data);
				// The provider's insert URI ends in the new row id, which is parsed back. A null
				// URI gives a null shareId and ends the insert path.
				Long shareId = uri != null ? Long.valueOf(uri.getLastPathSegment()) : null;
				if (shareId == null) {
					result = false;
				}

				// 共有先を作成する
				if (shareId != null && share.sharedUsers != null) {
					ArrayList<UserInfo> sharedUsers = share.sharedUsers;
					int count = sharedUsers.size();
					ArrayList<ContentValues> values = new ArrayList<ContentValues>();
					for (int i = 0; i < count; i++) {
						UserInfo user = sharedUsers.get(i);
						// Unnamed users get no row, but usercount still counts them: with 3 users
						// and one unnamed, 2 rows are written, each with usercount 3.
						if (!TextUtils.isEmpty(user.name)) {
							ContentValues valuesUser = new ContentValues();
							valuesUser.put("share_id", shareId);
							valuesUser.put("username", user.name);
							valuesUser.put("usercount",
									share.sharedUsers.size());
							values.add(valuesUser);
						}
					}

					cr.bulkInsert(JsPhotoProvider.Share.CONTENT_URI_USER,
							values.toArray(new ContentValues[values.size()]));
				}

				// アルバムを作成する
				long newAlbumId = -1;
				if (shareId != null) {
					// Only the category of the guessed album is used. After the default below it
					// is never null, so the category column is always written.
					Album autoAlbum = CalendarLogic.guessFrom(mContext, album.name);
					if (autoAlbum.category == null) {
						autoAlbum.category = 0;
					}
					ContentValues values = new ContentValues();
					values.put("name", album.name);
					values.put("priority", 1);
					if (autoAlbum.category != null) {
						// The stored category keeps only the last four digits: for example 120034
						// % 10000 = 34.
						values.put("category", autoAlbum.category % 10000);
					}
					values.put("date_base", album.dateAdded);
					values.put("share_id", shareId);
					Uri uriAlbum = cr.insert(JsPhotoProvider.Album.CONTENT_URI_TABLE, values);
					// -1 stands for a failed album insert and gates the photo, meta and slideshow
					// steps.
					newAlbumId = uriAlbum != null ? Long.valueOf(uriAlbum.getLastPathSegment()) : -1;
					if (newAlbumId == -1) {
						result = false;
					}
				}

				// 写真の登録
				if (newAlbumId != -1 && photos != null && photos.length > 0) {
					for (PhotoInfo photo : photos) {
						createPhoto(shareId, newAlbumId, photo);
					}

					// メタ情報の更新
					Uri uriMeta = Uri.withAppendedPath(JsPhotoProvider.Album.CONTENT_URI_ADDITIONAL_META, String.valueOf(newAlbumId));
					// Sent once after all photos are inserted, not once per photo.
					cr.update(uriMeta, new ContentValues(), null, null);
				}

				// スライドショーの作成
				if (newAlbumId != -1) {
					// Queued on SlideshowHelper's single worker thread; create returns before the
					// slideshow is built.
					SlideshowHelper.getInstance().create(mContext, newAlbumId);
				}

				// 自分の共有の場合の後処理
				if (isSelfShare) {
					// セッション情報の削除
					JsPhotoLib.clearShareSession(mContext.getApplicationContext(), session.second);
				}
			}
		} catch (Exception e) {
			// Rows inserted before the exception stay in place; only the return value reports the
			// failure.
			Log.e(TAG, null, e);
			result = false;
		}

		return result;
	}

	/**
	 * Finds the MediaStore image by file path, inserting one if none exists, and uses its id as
	 * the photo id for three app rows: the album media row, an album relation and the share-photo
	 * link. If the MediaStore insert returns null, no app rows are written.
	 */
	private void createPhoto(long shareId, long albumId, PhotoInfo photoInfo) {
		if (photoInfo != null) {
			ContentResolver cr = mContext.getContentResolver();
			// MediaStoreへの登録
			String selection = "_data=?";
			String[] selectionArgs = new String[] { photoInfo.data };
			Cursor c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID },
					selection, selectionArgs, null);

			Long newId;
			try {
				if (c.getCount() == 0) {
					// Title and display name take the last path segment: "/sdcard/a/b.jpg" splits
					// to ["", "sdcard", "a", "b.jpg"], giving "b.jpg". The MIME type is fixed to
					// image/jpeg.
					String[] dataArr = photoInfo.data.split("/");
					ContentValues values = new ContentValues();
					values.put(MediaStore.Images.Media.TITLE, dataArr[dataArr.length - 1]);
					values.put(MediaStore.Images.Media.DISPLAY_NAME, dataArr[dataArr.length - 1]);
					values.put(MediaStore.Images.Media.DATE_ADDED, photoInfo.dateAdded);
					values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
					values.put(MediaStore.Images.Media.DATA, photoInfo.data);
					Uri uriMedia = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					if (uriMedia == null) {
						// 登録できなかった場合
						return;
					}
					newId = Long.valueOf(uriMedia.getLastPathSegment());
				} else {
					// When several images share the path, only the first row's id is used.
					c.moveToFirst();
					newId = c.getLong(0);
				}
			} finally {
				// The finally block also closes the cursor on the early return after a failed
				// MediaStore insert.
				c.close();
			}

			// アルバムメディアへの登録
			ContentValues valuesPhoto = new ContentValues();
			valuesPhoto.put("_id", newId);
			valuesPhoto.put("readed", false);
			valuesPhoto.put("date_added", photoInfo.dateAdded);
			valuesPhoto.put("data", photoInfo.data);
			valuesPhoto.put("media_flag", 0);
			// The album id is appended to the media URI, while the row's _id is the MediaStore id.
			cr.insert(Uri.withAppendedPath(JsPhotoProvider.Media.CONTENT_URI_TABLE,
					String.valueOf(albumId)), valuesPhoto);

			// アルバムとメディアの関連付け
			ContentValues valuesRelation1 = new ContentValues();
			valuesRelation1.put("tag_id", 0);
			valuesRelation1.put("photo_id", newId);
			cr.insert(JsPhotoProvider.Album.CONTENT_URI_MEDIA_RELATION, valuesRelation1);

			// 共有写真の登録
			ContentValues valuesShared = new ContentValues();
			valuesShared.put("photo_id", newId);
			valuesShared.put("share_id", shareId);
			// server_photo_id is the key that update(long, PhotoInfo[]) and getServerPhotoId match
			// on.
			valuesShared.put("server_photo_id", photoInfo.id);
			cr.insert(JsPhotoProvider.Share.CONTENT_URI_PHOTO, valuesShared);
		}
	}

	/**
	 * usercount is left out when sharedUsers is null, so an update keeps the stored count. A null
	 * parentUser throws, which the callers' catch blocks turn into false.
	 */
	private ContentValues toContentValues(ShareInfo info, long expired, String message) {
		ContentValues values = new ContentValues();
		values.put("_id", info.id);
		if (info.dateAdded == null) {
			info.dateAdded = System.currentTimeMillis();
		}
		values.put("date_added", info.dateAdded);
		values.put("parent_username", info.parentUser.name);
		values.put("date_expired", expired);
		values.put("message", message);

		if (info.sharedUsers != null) {
			values.put("usercount", info.sharedUsers.size());
		}

		return values;
	}

	/**
	 * 共有情報の更新
	 */
	public boolean update(ShareInfo share, AlbumInfo album) {
		// Becomes true only when every step finishes without an exception. The number of share
		// rows changed is not checked.
		boolean result = false;
		ContentResolver cr = mContext.getContentResolver();
		try {
			long shareId = share.id;
			ContentValues values = toContentValues(share, album.expired, album.message);
			values.put("is_share", 1);
			String selection = "_id".concat(" = ").concat("?");
			String[] selectionArgs = { String.valueOf(shareId) };
			cr.update(JsPhotoProvider.Share.CONTENT_URI_TABLE, values, selection, selectionArgs);

			// 作成済のユーザ共有の削除
			selection = "share_id".concat(" = ").concat("?");
			cr.delete(JsPhotoProvider.Share.CONTENT_URI_USER, selection,
					new String[] { String.valueOf(shareId) });

			// 共有先ユーザーの登録
			if (share.sharedUsers != null) {
				ArrayList<UserInfo> sharedUsers = share.sharedUsers;
				int count = sharedUsers.size();
				ArrayList<ContentValues> valuesList = new ArrayList<ContentValues>();
				for (int i = 0; i < count; i++) {
					UserInfo user = sharedUsers.get(i);
					if (!TextUtils.isEmpty(user.name)) {
						ContentValues valuesUser = new ContentValues();
						valuesUser.put("share_id", shareId);
						valuesUser.put("username", user.name);
						valuesUser.put("usercount", share.sharedUsers.size());
						valuesList.add(valuesUser);
					}
				}

				cr.bulkInsert(JsPhotoProvider.Share.CONTENT_URI_USER,
						valuesList.toArray(new ContentValues[valuesList.size()]));
			}

			result = true;
		} catch (Exception e) {
			Log.e(TAG, null, e);
		}

		return result;
	}

	/**
	 * 共有情報の更新
	 */
	public boolean update(long shareId, PhotoInfo[] photos) {
		// Returns false when no album is tied to the share or when photos is null. On create's
		// edit path, a null array therefore makes create report false.
		boolean result = false;
		// 共有アルバムIDを取得
		Long shareAlbumId = AlbumLogic.getAlbumByShareId(mContext, shareId);
		if (shareAlbumId == null) {
			return result;
		}

		ContentResolver cr = mContext.getContentResolver();
		ArrayList<Long> updatePhotos = new ArrayList<Long>();
		try {
			// 未登録の共有写真を登録する
			if (photos != null) {
				for (PhotoInfo photo : photos) {
					String selection = "share_id".concat(" = ").concat("?")
							.concat(" AND ").concat("server_photo_id").concat(" = ")
							.concat("?");
					if (photo != null) {
						String[] selectionArgs = { String.valueOf(shareId), String.valueOf(photo.id) };
						Cursor photoList = cr.query(JsPhotoProvider.Share.CONTENT_URI_PHOTO, null,
								selection, selectionArgs, null);
						// A server photo id listed twice is inserted only once, because the second
						// lookup finds the row the first one created.
						if (photoList.getCount() <= 0) {
							createPhoto(shareId, shareAlbumId, photo);
						}
						photoList.close();

						updatePhotos.add(photo.id);
					}
				}

				Uri uriMeta = Uri.withAppendedPath(JsPhotoProvider.Album.CONTENT_URI_ADDITIONAL_META, String.valueOf(shareAlbumId));
				cr.update(uriMeta, new ContentValues(), null, null);

				// セッション情報の削除
				Pair<Long, Long> session = JsPhotoLib.getShareSession(
						mContext.getApplicationContext(), shareId);
				if (session != null) {
					JsPhotoLib.clearShareSession(mContext.getApplicationContext(), session.second);
				}
				result = true;
			}
		} catch (Exception e) {
			Log.e(TAG, "update error", e);
		}

		return result;
	}

	/**
	 * 削除
	 */
	public boolean remove(long shareId) {
		// Only clears is_share on the share row; the share's users, photos and album rows are
		// kept.
		boolean result = false;
		ContentResolver cr = mContext.getContentResolver();
		try {
			ContentValues values = new ContentValues();
			values.put("is_share", 0);
			String selection = "_id".concat(" = ").concat("?");
			String[] selectionArgs = { String.valueOf(shareId) };
			cr.update(JsPhotoProvider.Share.CONTENT_URI_TABLE, values, selection, selectionArgs);

			result = true;
		} catch (Exception e) {
			Log.e(TAG, null, e);
		}

		return result;
	}

	/**
	 * 更新履歴を作成する
	 */
	public boolean createHistory(long shareId, HistoryInfo[] histories) {
		// Each history is keyed by history.albumId and history.updateDate and inserted only when
		// no row has that pair. The method returns true whenever it does not throw, including for
		// a null array, and query or insert exceptions reach the caller.
		if (histories != null) {
			for (HistoryInfo history : histories) {
				String selection = "share_id".concat(" = ").concat("?").concat(" AND ")
						.concat("date_updated").concat(" = ").concat("?");
				String[] selectionArgs = { String.valueOf(history.albumId),
						String.valueOf(history.updateDate) };
				Cursor c = mContext.getContentResolver().query(
						JsPhotoProvider.Share.CONTENT_URI_HISTORY, null, selection, selectionArgs,
						null);
				boolean exists = c.getCount() > 0;
				c.close();

				if (!exists) {
					ContentValues values = toContentValues(history);
					mContext.getContentResolver().insert(
							JsPhotoProvider.Share.CONTENT_URI_HISTORY, values);
				}
			}
		}

		return true;
	}

	/**
	 * 履歴情報の変換
	 */
	private ContentValues toContentValues(HistoryInfo history) {
		ContentValues values = new ContentValues();
		values.put("share_id", history.albumId);
		values.put("date_updated", history.updateDate);
		values.put("username", history.nickname);
		values.put("icon", history.iconNum);
		values.put("icon_uri", history.iconUri);
		// Counts are only written when present; a null count is left out of the values instead of
		// being stored.
		if (history.insertCount != null) {
			values.put("insert_count", history.insertCount);
		}
		if (history.deleteCount != null) {
			values.put("delete_count", history.deleteCount);
		}

		return values;
	}

	/**
	 * 未読の更新履歴があるかどうか
	 */
	public boolean hasHistory(long albumId) {
		// COUNT(_id) yields one row holding the number of history rows for this album whose readed
		// is 0; any count above 0 means true.
		String[] mProjection = new String[] { "COUNT(".concat("_id").concat(")") };
		String selection = "tag_id".concat(" = ").concat("?").concat(" AND ")
				.concat("readed").concat(" = ").concat("?");
		String[] selectionArgs = { String.valueOf(albumId), "0" };
		Cursor cursor = mContext.getContentResolver().query(
				JsPhotoProvider.Share.CONTENT_URI_HISTORY, mProjection, selection, selectionArgs,
				null);
		if (cursor != null) {
			boolean result = false;
			if (cursor.moveToFirst()) {
				result = cursor.getInt(0) > 0;
				cursor.close();
			}
			return result;
		}
		return false;
	}

	/**
	 * サーバーの写真IDの取得
	 */
	long getServerPhotoId(long shareId, long photoId) {
		String[] mProjection = new String[] { "server_photo_id" };
		String selection = "photo_id".concat(" = ").concat("?").concat(" AND ")
				.concat("share_id").concat(" = ").concat("?");
		String[] selectionArgs = { String.valueOf(photoId), String.valueOf(shareId) };
		Cursor cursor = mContext.getContentResolver().query(JsPhotoProvider.Share.CONTENT_URI_PHOTO,
				mProjection, selection, selectionArgs, null);
		// -1 means no link row was found; deletePhoto then skips the server deletion.
		long serverPhotoId = -1;
		if (cursor != null && cursor.moveToFirst()) {
			serverPhotoId = cursor.getLong(0);
		}
		if (cursor != null) {
			cursor.close();
		}
		return serverPhotoId;
	}

	/**
	 * 共有からの写真削除
	 */
	public boolean deletePhoto(long albumId, long photoId) {
		// A positive albumId selects every share of that album; otherwise every share linked to
		// the photo is used. The result is true when no share rows match.
		Cursor cursor;
		int shareIdIndex = 0;
		if (albumId > 0) {
			cursor = getMetaByAlbumId(albumId); // 共有アルバム配下の共有情報を取得
			shareIdIndex = cursor.getColumnIndex("_id");
		} else {
			cursor = getShareIdByPhotoId(photoId); // 共有済全体の共有情報を取得
			shareIdIndex = cursor.getColumnIndex("share_id");
		}

		if (cursor != null && (cursor == null || cursor.moveToFirst())) {
			ContentResolver cr = mContext.getContentResolver();
			do {
				long shareId = cursor.getLong(shareIdIndex);
				// Read before the delete below, because the row removed is the one holding
				// server_photo_id.
				final long serverPhotoId = getServerPhotoId(shareId, photoId);
				String selection = "share_id".concat(" = ").concat("?").concat(" AND ")
						.concat("photo_id").concat(" = ").concat("?");
				final String[] selectionArgs = { String.valueOf(shareId), String.valueOf(photoId) };
				int res = cr.delete(JsPhotoProvider.Share.CONTENT_URI_PHOTO, selection,
						selectionArgs);
				boolean result = res > 0;
				if (result) {
					if (serverPhotoId != -1) {
						makeDeletePhotoTask(shareId, serverPhotoId).execute();
					}
				} else {
					// Stops at the first share where nothing was deleted, so earlier shares stay
					// changed.
					cursor.close();
					// The album's additional-meta update is still sent before returning false.
					cr.update(Uri.withAppendedPath(JsPhotoProvider.Album.CONTENT_URI_ADDITIONAL_META,
							String.valueOf(albumId)), new ContentValues(), null, null);
					return false;
				}
			} while (cursor.moveToNext());
			cursor.close();

			// When albumId is not positive, that value is still appended to this URI as the album
			// id.
			Uri uriMeta = Uri.withAppendedPath(JsPhotoProvider.Album.CONTENT_URI_ADDITIONAL_META, String.valueOf(albumId));
			cr.update(uriMeta, new ContentValues(), null, null);
		}

		return true;
	}

	/**
	 * サーバーに対して写真削除のAPIをコールする
	 */
	private AsyncTask<Void, Void, Boolean> makeDeletePhotoTask(final long shareId, final long serverPhotoId) {
		return new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return JsShareLib.confirmCertifyService(mContext);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					new AsyncTask<Void, Void, Boolean>() {
						@Override
						protected Boolean doInBackground(Void... params) {
							JsShareLib.deleteAlbumPhoto(mContext, shareId, serverPhotoId);
							// The value returned here is never read, because this task has no
							// onPostExecute.
							return null;
						}
					}.execute();
				}
			}
		};
	}

	/**
	 * 選択したアルバムまたはその子アルバムが共有セッション中の場合はtrue
	 */
	public static boolean isShareSession(Context context, long selectedId) {
		// When the album itself is not in a session, each row of tag_directories whose parent_id
		// is this album is checked in turn, and the first child found in a session returns true.
		boolean result = JsPhotoLib.isShareSession(context, selectedId);
		if (!result) {
			SQLiteDatabase db = DBConnection.getInstance(context).getReadableDatabase();
			String[] mProjection = new String[] { "tag_id" };
			String selection = "parent_id".concat(" = ").concat("?");
			String[] selectionArgs = { String.valueOf(selectedId) };
			Cursor c = db.query("tag_directories", mProjection, selection, selectionArgs, null,
					null, null);
			if (c != null && c.moveToFirst()) {
				do {
					// Only direct children are checked, not deeper descendants.
					if (JsPhotoLib.isShareSession(context, c.getLong(0))) {
						c.close();
						return true;
					}
				} while (c.moveToNext());

				c.close();
			}
		}

		return result;
	}
}
