/*
 * Serves read-only lookups of single cached shared media items through a content provider.
 * attachInfo registers the one URI pattern. query resolves its last three path segments through
 * ShareServiceCacheImpl and copies the Media fields into a cursor. getUriFor builds such URIs from
 * the authority string resource. Insert, delete and update only log an error.
 */
package jp.co.milarix.jssharelib.v6.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jssharelib.v6.database.OpenHelper;
import jp.co.milarix.jssharelib.v6.net.cache.ShareServiceCacheImpl;
import jp.co.milarix.jssharelib.v6.net.jsshare.model.Media;

/**
 * 共有ライブラリが保持するデータの読み出し用プロバイダ。
 * mediashare_share_media_cache/<service>/<account>/<mediaId> は共有キャッシュのメディア1件を返す。
 */
public class JorlleProvider extends ContentProvider {

	public static final String PATH_MEDIASHARE_SHARE_MEDIA_CACHE = "mediashare_share_media_cache";

	public static final String TYPE_MEDIASHARE_SHARE_MEDIA_CACHE = "vnd.android.cursor.item/vnd.jp.co.milarix.jssharelib." + PATH_MEDIASHARE_SHARE_MEDIA_CACHE;

	private static final int MEDIASHARE_SHARE_MEDIA_CACHE = 1;

	private static final String[] MEDIA_COLUMNS = {
			"album_token", "service_type", "service_account", "media_id", "album_id",
			"media_uri", "file_name", "file_size", "thumbnail_data", "content_type",
			"production_date", "update_date", "insert_date", "media_version",
			"metadata_01", "metadata_02", "metadata_03", "metadata_04", "metadata_05",
			"metadata_06", "metadata_07", "metadata_08", "metadata_09", "metadata_10"
	};

	private static UriMatcher sMatcher;
	private static final String tag = JorlleProvider.class.getSimpleName();

	@Override
	public final void attachInfo(Context context, ProviderInfo info) {
		super.attachInfo(context, info);
		// The matcher is static and built only on the first attach, so it uses the first provider
		// instance's authority; URIs from getUriFor match only if the string resource names that
		// same authority.
		if (sMatcher == null) {
			UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
			// Each wildcard matches exactly one segment, so a URI with fewer or more segments
			// after the path name does not match.
			matcher.addURI(info.authority, PATH_MEDIASHARE_SHARE_MEDIA_CACHE + "/*/*/*", MEDIASHARE_SHARE_MEDIA_CACHE);
			sMatcher = matcher;
		}
	}

	@Override
	public boolean onCreate() {
		try {
			OpenHelper.cacheShare(getContext()).initialize();
			return true;
		} catch (SQLiteException e) {
		}
		// False reports a failed start when the share cache database cannot be initialized; the
		// exception itself is dropped.
		return false;
	}

	@Override
	public String getType(Uri uri) {
		String type = null;
		switch (sMatcher.match(uri)) {
		case MEDIASHARE_SHARE_MEDIA_CACHE:
			type = TYPE_MEDIASHARE_SHARE_MEDIA_CACHE;
			break;
		}
		// Null for any URI the matcher does not recognize.
		return type;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		MatrixCursor c = null;
		switch (sMatcher.match(uri)) {
		case MEDIASHARE_SHARE_MEDIA_CACHE:
			// Segment 0 is the fixed path name; segments 1, 2 and 3 go to getMedia in order, which
			// the class comment gives as service, account and media ID.
			List<String> segments = uri.getPathSegments();
			Media m = new ShareServiceCacheImpl(getContext()).getMedia(
					segments.get(1), segments.get(2), segments.get(3));
			// A known URI always gets a cursor with the column names, holding one row if the media
			// exists and none otherwise; an unknown URI yields null.
			c = new MatrixCursor(MEDIA_COLUMNS);
			if (m != null) {
				// Values must stay in the same order as MEDIA_COLUMNS, since MatrixCursor maps
				// them by position.
				c.addRow(new Object[] {
						m.albumToken, m.service, m.account, m.mediaId, m.albumId,
						m.mediaUri, m.fileName, m.fileSize, m.thumbnailData, m.contentType,
						m.productionDate, m.updateDate, m.insertDatetime, m.mediaVersion,
						m.metadata1, m.metadata2, m.metadata3, m.metadata4, m.metadata5,
						m.metadata6, m.metadata7, m.metadata8, m.metadata9, m.metadata10
				});
			}
			break;
		}
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Log.e(tag, "JorlleProvider.insert is unsupported operation");
		// Writes are refused by returning null or zero rather than throwing.
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Log.e(tag, "JorlleProvider.delete is unsupported operation");
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		Log.e(tag, "JorlleProvider.update is unsupported operation");
		return 0;
	}

	public static Uri getUriFor(Context context, String[] pathSegments) {
		final String authority = context.getString(R.string.jssl__authority_provider);

		return Uri.parse(String.format("content://%s/%s", authority, TextUtils.join("/", pathSegments)));
	}
}
