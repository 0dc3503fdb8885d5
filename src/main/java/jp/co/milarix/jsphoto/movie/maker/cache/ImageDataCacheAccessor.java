/*
 * Reads and writes cached face-detection results for photos through the content provider's cache
 * table. listImageDataCache queries the rows for one photo id and turns each into an ImageData via
 * fromCursor. fromCursor reads the same column names that storeCache writes, so a stored list
 * comes back with the same src, size and face rect. Each row stored is stamped with the current
 * time in milliseconds, which sets the read order.
 */
package jp.co.milarix.jsphoto.movie.maker.cache;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.milarix.jsphoto.facedetect.provider.FaceDetectDBProvider;
import jp.co.milarix.jsphoto.facedetect.sql.DBParams;
import jp.co.milarix.jsphoto.movie.maker.ImageData;

public class ImageDataCacheAccessor {
	/**
	 * キャッシュからの画像情報を探す
	 * 該当データが無い場合はnullを返す
	 */
	public static List<ImageData> listImageDataCache(
			Context context, String photoId) {
		// Stays null when the provider returns no cursor, so callers get null both for a query
		// with no cursor and for no matching rows.
		List<ImageData> cachedData = null;
		
		ContentResolver resolver = context.getContentResolver();
		// Rows come back ordered by insert_date descending, so with several stored rows the most
		// recently stored come first.
		Cursor cursor = resolver.query(
				FaceDetectDBProvider.faceDetectCache.CONTENT_URI_TABLE, 
				DBParams.COLUMN_ALL, 
				"photo_id = ?",
				new String[]{photoId}, 
				"insert_date desc");
		if(cursor!=null){
			try {
				cachedData = new ArrayList<ImageData>();
				if(cursor.moveToFirst()){
					do {
						ImageData imageData = fromCursor(cursor);
						cachedData.add(imageData);
					} while(cursor.moveToNext());
				} else {
					// An empty result is reported as null rather than as an empty list, dropping
					// the list created above.
					cachedData = null;
				}
			} finally {
				cursor.close();
			}
		}
		return cachedData;
	}
	
	/**
	 * Rect coordinates are read with getFloat, so fractional face bounds stored in the cache come
	 * back intact.
	 */
	private static ImageData fromCursor(Cursor cursor) {
		ImageData imageData = new ImageData();
		RectF face = new RectF();
		imageData.face = face;
		
		imageData.src = cursor.getString(cursor.getColumnIndex("photo_id"));
		imageData.width = cursor.getInt(cursor.getColumnIndex("width"));
		imageData.height = cursor.getInt(cursor.getColumnIndex("height"));
		face.left = cursor.getFloat(cursor.getColumnIndex("rect_left"));
		face.top = cursor.getFloat(cursor.getColumnIndex("rect_top"));
		face.right = cursor.getFloat(cursor.getColumnIndex("rect_right"));
		face.bottom = cursor.getFloat(cursor.getColumnIndex("rect_bottom"));
		
		return imageData;
	}
	
	/**
	 * キャッシュに画像情報を登録する
	 */
	public static void storeCache(Context context, List<ImageData> cachedData) {
		ContentResolver resolver = context.getContentResolver();
		// One ContentValues is reused for every item; each pass overwrites all eight keys before
		// the insert, so no value carries over from the previous item.
		ContentValues values = new ContentValues();
		for(ImageData imageData: cachedData){
			values.put("photo_id", imageData.src);
			values.put("width", imageData.width);
			values.put("height", imageData.height);
			values.put("rect_left", imageData.face.left);
			values.put("rect_top", imageData.face.top);
			values.put("rect_right", imageData.face.right);
			values.put("rect_bottom", imageData.face.bottom);
			// Every row of one call gets its own timestamp taken at insert time, and
			// listImageDataCache sorts on it.
			values.put("insert_date", new Date().getTime());
			
			resolver.insert(FaceDetectDBProvider.faceDetectCache.CONTENT_URI_TABLE, values);
		}
	}
}
