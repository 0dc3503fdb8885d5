/*
 * Static helpers that change photo records through the content resolver. Deleting follows a fixed
 * order: read which albums a photo is tagged in, remove its relation rows and its media row,
 * remove its share entry through ShareLogic, delete the file through MediaStore, then refresh the
 * metadata of each album read first and notify observers. Other helpers mark an album's photos as
 * read, drop duplicate photo links within an album, and query an album's photos.
 */
package jp.quaretix.android.milarix.jsphoto.v6.logic;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.TimingLogger;

import java.util.ArrayList;
import java.util.HashMap;

import jp.quaretix.android.milarix.jsphoto.v6.content.JsPhotoIntent;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;
import jp.quaretix.android.milarix.jsphoto.v6.util.Log;

public class PhotoLogic implements DBParams {
	private static final String TAG = PhotoLogic.class.getSimpleName();
	
	/**
	 * The private constructor means the class is used only through its static methods.
	 */
	private PhotoLogic () {}

	/**
	 * アルバム内の写真をすべて既読状態にする
	 * @param context
	 * @param albumId
	 */
	public static boolean readed(Context context, long albumId) {
		ContentResolver cr = context.getContentResolver();
		
		Uri uri = Uri.withAppendedPath(JsPhotoProvider.Media.CONTENT_URI_UPDATE_READED, String.valueOf(albumId));
		ContentValues values = new ContentValues();
		// Both updates send empty ContentValues, so the URI alone decides what the provider
		// changes; the metadata refresh and notification run only when at least one row changed.
		int executeCount = cr.update(uri, values, null, null);
		if (executeCount > 0) {
			uri = Uri.withAppendedPath(JsPhotoProvider.Album.CONTENT_URI_ADDITIONAL_META, String.valueOf(albumId));
			cr.update(uri, new ContentValues(), null, null);
			cr.notifyChange(JsPhotoIntent.NOTIFY_UPDATE_PHOTO_SHOWN, null);
		}
		// Always true, whatever the update count.
		return true;
	}
	
	public static boolean delete(Context context, long albumId, long photoId, int mediaFlag) {
		ContentResolver cr = context.getContentResolver();
		try {
			StringBuilder where = new StringBuilder();
			String[] selectionArgs;
			where.append("photo_id").append(" = ").append("?");
			selectionArgs = new String[]{String.valueOf(photoId)};
			
			String[] columns = new String[]{"tag_id"};
			ArrayList<Long> albums = new ArrayList<Long>();
			// The album ids are read before the relation rows are deleted; after the delete this
			// query would find none, and those albums' metadata would not be refreshed.
			Cursor c = cr.query(JsPhotoProvider.Media.CONTENT_URI_RELATION_TAG, columns, where.toString(), selectionArgs, null);
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						long a_id = c.getLong(0);
						albums.add(a_id);
					} while (c.moveToNext());
				}
				c.close();
			}
			
			cr.delete(JsPhotoProvider.Media.CONTENT_URI_RELATION_TAG, where.toString(), selectionArgs);
			where = new StringBuilder();
			where.append("_id").append(" = ").append("?");
			// The same selectionArgs, holding photoId, now bind to _id in the media table.
			cr.delete(JsPhotoProvider.Media.CONTENT_URI_TABLE, where.toString(), selectionArgs);
			ShareLogic sl = new ShareLogic(context);
			// An early false leaves the database rows already deleted and skips the album refresh
			// and notifications below.
			if (! sl.deletePhoto(albumId, photoId)) {
				return false;
			}
			if (! physicalDelete(context, photoId, mediaFlag)) {
				return false;
			}
			
			ContentValues values;
			Uri uri;
			int size = albums.size();
			// Each collected tag_id gets one update, so an album listed twice is refreshed twice.
			for (int i = 0; i < size; i++) {
				values = new ContentValues();
				uri = Uri.withAppendedPath(JsPhotoProvider.Album.CONTENT_URI_ADDITIONAL_META, String.valueOf(albums.get(i)));
				cr.update(uri, values, null, null);
			}
			
			// Of the two delete paths, only this single-photo one rebuilds the slideshow of
			// albumId.
			SlideshowHelper.getInstance().create(context, albumId);
			
			cr.notifyChange(JsPhotoProvider.Album.CONTENT_URI_TABLE, null);
			context.getContentResolver().notifyChange(Uri.withAppendedPath(JsPhotoIntent.NOTIFY_REMOVE_PHOTO, String.valueOf(albumId)), null);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "failed photo delete.", e);
			return false;
		}
	}
	
	private static boolean physicalDelete(Context context, long photoId, int mediaFlag) {
		Uri uri;
		// 1 は動画
		if (mediaFlag == 1) {
			// appendId adds photoId as the last path segment, addressing one MediaStore row.
			uri = ContentUris.appendId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.buildUpon(),
					photoId).build();
		} else {
			uri = ContentUris.appendId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon(),
					photoId).build();
		}
		int count = context.getContentResolver().delete(uri, null, null);
		// True only when MediaStore removed at least one row, so a row that is already gone counts
		// as a failure.
		return count > 0;
	}

	
	/**
	 * photoIds and mediaFlags are parallel arrays; a shorter mediaFlags throws
	 * ArrayIndexOutOfBoundsException, which the catch turns into false. Work runs in three passes
	 * over all ids (database rows, then share entries, then files) and stops at the first failing
	 * id, leaving earlier passes complete. An empty photoIds deletes nothing but still notifies
	 * and returns true.
	 */
	public static boolean deletes(Context context, long albumId, long[] photoIds, int[] mediaFlags) {
		ContentResolver cr = context.getContentResolver();
		try{
			{
				
				ArrayList<Long> albums = new ArrayList<Long>();
				
				for (int i=0; i <photoIds.length; i++) {
					StringBuilder where = new StringBuilder();
					String[] selectionArgs;
					where.append("photo_id").append(" = ").append("?");
					selectionArgs = new String[]{String.valueOf(photoIds[i])};
					
					String[] columns = new String[]{"tag_id"};
					Cursor c = cr.query(JsPhotoProvider.Media.CONTENT_URI_RELATION_TAG, columns, where.toString(), selectionArgs, null);
					if (c != null) {
						if (c.moveToFirst()) {
							do {
								long a_id = c.getLong(0);
								// indexOf keeps each album once, so each is refreshed only once
								// even when several deleted photos share it.
								if (albums.indexOf(a_id) == -1) {
									albums.add(a_id);
								}
							} while (c.moveToNext());
						}
						c.close();
					}
					
					cr.delete(JsPhotoProvider.Media.CONTENT_URI_RELATION_TAG, where.toString(), selectionArgs);
					where = new StringBuilder();
					where.append("_id").append(" = ").append("?");
					cr.delete(JsPhotoProvider.Media.CONTENT_URI_TABLE, where.toString(), selectionArgs);
				}
				
				ShareLogic sl = new ShareLogic(context);
				for (int i=0; i <photoIds.length; i++) {
					if (! sl.deletePhoto(albumId, photoIds[i])) {
						return false;
					}
				}
				for (int i=0; i <photoIds.length; i++) {
					if (! physicalDelete(context, photoIds[i], mediaFlags[i])) {
						return false;
					}
				}
				
				ContentValues values;
				Uri uri;
				int size = albums.size();
				for (int i = 0; i < size; i++) {
					values = new ContentValues();
					uri = Uri.withAppendedPath(JsPhotoProvider.Album.CONTENT_URI_ADDITIONAL_META, String.valueOf(albums.get(i)));
					cr.update(uri, values, null, null);
				}
				
				cr.notifyChange(JsPhotoProvider.Album.CONTENT_URI_TABLE, null);
				
				
			}
			context.getContentResolver().notifyChange(Uri.withAppendedPath(JsPhotoIntent.NOTIFY_REMOVE_PHOTO, String.valueOf(albumId)), null);
			return true;

		} catch (Exception e) {
			Log.e(TAG, "failed photo delete.", e);
			return false;
		}
	}

	/**
	 * Within one album, keeps the first relation row seen for each photo_id and deletes the rest;
	 * for rows (_id 10, photo 5), (11, 7), (12, 5), only row 12 is deleted. Which row survives
	 * depends on the order the provider returns, since no sort order is given.
	 */
	public static void deleteDuplicatePhoto(Context context, boolean crReg, long albumId) {
		TimingLogger timings = new TimingLogger("JSPhoto", "delete duplicate photo ---------------");

		ContentResolver cr = context.getContentResolver();
		StringBuilder where = new StringBuilder();
		where.append("tag_id").append(" = ").append("?");
		String[] selectionArgs = new String[]{String.valueOf(albumId)};
		String[] projection = new String[]{
				"_id",
				"photo_id"
		};
		Cursor cursor = cr.query(JsPhotoProvider.Media.CONTENT_URI_RELATION_TAG, projection, where.toString(), selectionArgs, null);
		timings.addSplit("query");

		// Used as a set; every value is null.
		HashMap<Long, Void> map = new HashMap<Long, Void>(); // key is photo_id
		ArrayList<Long> deleteId = new ArrayList<Long>();
		if (cursor != null) {
			if(cursor.moveToFirst()) {
				do{
					long _id = cursor.getLong(0);
					long id = cursor.getLong(1);
					if (map.containsKey(id)) {
						deleteId.add(_id);
					} else {
						map.put(id, null);
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		timings.addSplit("duplicate count " + deleteId.size());
		SplitSQLProcessor<Long, Void> processor = new SplitSQLProcessor<Long, Void>(context) {

			@Override
			public void onAppendSelection(StringBuilder where, Long element) {
				where.append("_id").append(" = ").append(element);
			}

			@Override
			public void onExecuteQuery(ContentResolver cr, String where) {
				cr.delete(JsPhotoProvider.Media.CONTENT_URI_RELATION_TAG, where.toString(), null);
			}
			
		};
		processor.execute(deleteId);
		timings.addSplit("delete");
		// TimingLogger writes only when its tag is loggable at VERBOSE.
		timings.dumpToLog();
	}
	public static Cursor getPhotoByAlbumId(Context context, long albumId) {

		StringBuilder where = new StringBuilder();
		where.append("tag_id").append(" = ").append("?");
		String[] selectionArgs = new String[] { String.valueOf(albumId) };
		// A null projection returns every column of the view; the caller owns the cursor and must
		// close it, and ContentResolver.query can return null.
		Cursor cursor = context.getContentResolver().query(
				JsPhotoProvider.Media.CONTENT_URI_VIEW, null, where.toString(), selectionArgs,
				null);
		return cursor;
	}
}
