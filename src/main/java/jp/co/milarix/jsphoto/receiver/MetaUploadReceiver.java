/*
 * Moves a slideshow metadata file from one share to another and uploads it. The receiver reads a
 * source and a target share ID from the broadcast extras and resolves a metadata path for each
 * through RecolleMovieUtil. ShareMovieRenamer then renames and writes from the source path to the
 * target path. The file at the source path is appended as a local media item to the album tied to
 * the target share. Finally, the source ID's entry is dropped from a JSON map kept in shared
 * preferences.
 */
package jp.co.milarix.jsphoto.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import jp.co.milarix.jsphoto.movie.maker.ShareMovieRenamer;
import jp.co.milarix.jsphoto.movie.util.RecolleMovieUtil;
import jp.co.milarix.jssharelib.v6.JsShareLib;
import jp.co.milarix.jssharelib.v6.model.MediaInfo;
import jp.quaretix.android.milarix.jsphoto.v6.logic.AlbumLogic;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;
import jp.quaretix.android.milarix.jsphoto.v6.util.JsPhotoLib;

public class MetaUploadReceiver extends BroadcastReceiver {
	public void onReceive(Context context, Intent intent) {
		String metaUploadFrom = intent.getStringExtra("meta_upload_from");
		String metaUploadTo = intent.getStringExtra("meta_upload_to");

		// Both IDs are required, and a broadcast missing either one leaves the files and the
		// preferences untouched.
		if (metaUploadFrom == null || metaUploadTo == null) {
			// do nothing
			return;
		}
		// The extras carry share IDs as decimal strings, which are parsed here into longs.
		long shareIdFrom = Long.valueOf(metaUploadFrom);
		long shareIdTo = Long.valueOf(metaUploadTo);

		// リネームと上書き
		String metaPathFrom = RecolleMovieUtil.getMetadataPath(context, shareIdFrom);
		File metaFileFrom = new File(metaPathFrom);
		String metaPathTo = RecolleMovieUtil.getMetadataPath(context, shareIdTo);
		File metaFileTo = new File(metaPathTo);

		// Any exception from renaming, the album lookup, the session or the upload is printed and
		// swallowed. The preference cleanup below therefore still runs when the upload did not
		// happen.
		try {
			ShareMovieRenamer.renameAndWrite(context,
					metaFileFrom.getAbsolutePath(),
					metaFileTo.getAbsolutePath());
			// アップロード
			MediaInfo mi = new MediaInfo("jp.co.milarix.jssharelib/local", metaPathFrom);
			ArrayList<MediaInfo> miList = new ArrayList<MediaInfo>();
			miList.add(mi);
			// The album is found from the target share ID, and a share session is opened for it
			// before appendAlbumPhoto queues the one-item list under that same share.
			long albumId = AlbumLogic.getAlbumByShareId(context, shareIdTo);
			JsPhotoLib.newShareSession(context, albumId, Long.valueOf(shareIdTo));
			JsShareLib.appendAlbumPhoto(context, shareIdTo, miList);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// SharedPreferencesから削除
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"jsphoto preference", Context.MODE_MULTI_PROCESS);
		String strMetirials = sharedPreferences.getString("slide_meta_upload", null);
		Gson gson = new Gson();
		// The stored value is a JSON object mapping string keys to string values, keyed by source
		// share ID. This entry is removed and the whole map is written back with commit(), which
		// writes synchronously.
		HashMap<String, String> mapMetaUploads = gson.fromJson(strMetirials, 
				new TypeToken<HashMap<String, String>>() {}.getType());
		mapMetaUploads.remove(String.valueOf(shareIdFrom));
		sharedPreferences.edit().putString("slide_meta_upload", 
					gson.toJson(mapMetaUploads)).commit();
	}
	
	/**
	 * Returns the newest row (date_added descending) in the media view whose tag_id equals albumId
	 * and whose media_flag is 2. It returns null when the cursor is null or has no rows, and it
	 * closes the cursor before returning.
	 */
	private jp.quaretix.android.milarix.jsphoto.v6.entity.MediaInfo getMetadataInfo(Context context, long albumId) {
		StringBuilder selection = new StringBuilder()
			.append("tag_id").append(" = ").append("?")
			.append(" AND ").append("media_flag").append(" = ").append("?");
		String[] selectionArgs = {String.valueOf(albumId), String.valueOf(2)};
		String sortOrder = "date_added" + " DESC ";
		
		Cursor cursor = context.getContentResolver().query(JsPhotoProvider.Media.CONTENT_URI_VIEW,
				null, selection.toString(), selectionArgs, sortOrder);
		
		jp.quaretix.android.milarix.jsphoto.v6.entity.MediaInfo mediaInfo = null;
		if( cursor != null ) {
			if( cursor.moveToFirst() ) {
				mediaInfo = jp.quaretix.android.milarix.jsphoto.v6.entity.MediaInfo.valueOf(cursor);
			}
			cursor.close();
		}
		
		return mediaInfo;
	}
}
