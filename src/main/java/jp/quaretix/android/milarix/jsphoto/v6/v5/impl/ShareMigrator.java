/*
 * Moves sharing settings and cached share databases from the older app to this one. migrate first
 * copies five preference values from one provider to another, then copies database files between
 * two folders on external storage. A MigrateException from either step is logged and not rethrown.
 * A failed preference therefore skips the preferences after it and the file copy, yet migrate
 * still returns normally.
 */
package jp.quaretix.android.milarix.jsphoto.v6.v5.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import jp.co.milarix.jssharelib.v6.provider.JsPhotoV5Provider;
import jp.quaretix.android.milarix.jsphoto.v6.util.Log;
import jp.quaretix.android.milarix.jsphoto.v6.v5.IMigrator;
import jp.quaretix.android.milarix.jsphoto.v6.v5.MigrateException;

public class ShareMigrator implements IMigrator {
	public static final String TAG = ShareMigrator.class.getSimpleName();

	private final Context mContext;

	public ShareMigrator(Context context) {
		mContext = context;
	}

	@Override
	public void migrate() {
		try {
			migratePreferences();
			migrateFiles();
		} catch (MigrateException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	private void migratePreferences() {
		// The first three arguments are the source path segment, key and value column; the last
		// three are the same for the destination. Here the names are identical on both sides.
		migratePreference("share_string",
				"friend_nickname",
				"preferences_value_string",
				"share_string",
				"friend_nickname",
				"preferences_value_string");
		migratePreference("share_string",
				"AuthPreferences",
				"preferences_value_string",
				"share_string",
				"AuthPreferences",
				"preferences_value_string");
		// The value goes to the secure-string path under a different key and value column.
		migratePreference("share_string",
				"ShareAuthPreferences",
				"preferences_value_string",
				"share_secure_string",
				"ObfuscatedShareAuthPreferences",
				"preferences_value_secure_string");
		migratePreference("share_string",
				"devid",
				"preferences_value_string",
				"share_secure_string",
				"obfuscated_devid",
				"preferences_value_secure_string");
		migratePreference("share_string",
				"token",
				"preferences_value_string",
				"share_secure_string",
				"obfuscated_token",
				"preferences_value_secure_string");
	}

	private void migratePreference(String srcPathSegment,
			String srcKey,
			String srcValueType,
			String dstPathSegment,
			String dstKey,
			String dstValueType)
			throws MigrateException {
		final Context context = mContext;
		Cursor cursor = null;
		try {
			// V5のPreferenceを取得
			Uri srcUrl = getUriForJsPhotoV5Provider(srcPathSegment);
			// The key is sent as the only selection argument with a null selection.
			cursor = context.getContentResolver().query(srcUrl, null, null,
					new String[] { srcKey }, null);
			// A missing cursor or an empty result is a failure, reported with the source key.
			if (cursor == null || !cursor.moveToNext()) {
				throw new MigrateException("srckey:" + srcKey);
			}
			String srcValue = cursor.getString(cursor
					.getColumnIndex(srcValueType));

			// V6のProviderに書き込み
			Uri destUrl = JsPhotoV5Provider.getUriFor(context, dstPathSegment);
			ContentValues values = new ContentValues();
			values.put(dstValueType, srcValue);
			// The destination key also travels in the selection arguments, and zero updated rows
			// is treated as a failure.
			int update = context.getContentResolver().update(destUrl, values,
					null, new String[] { dstKey });
			if (update <= 0) {
				throw new MigrateException("srckey:" + srcKey);
			}

		} finally {
			// The cursor is closed whether the copy succeeds or throws.
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private static Uri getUriForJsPhotoV5Provider(String pathSegment) {
		return Uri.parse(String
				.format("content://%s/%s",
						"jp.co.milarix.jssharelib.provider.JsPhotoV5Provider",
						pathSegment));
	}

	private void migrateFiles() throws MigrateException {
		// Each database file is listed together with its journal, so both are copied together.
		final String[] files = new String[] {
				"external-share.db",
				"external-share.db-journal",
				"cache-share.db",
				"cache-share.db-journal"
		};
		final File v5DbDir = new File(Environment.getExternalStorageDirectory(),
						"Android/data/jp.co.milarix.jsphoto2/cache/database/");
		final File v6DbDir = new File(Environment.getExternalStorageDirectory(),
						"Android/data/jp.co.milarix.jsphoto/cache/database/");
		// A missing target folder is created; an existing one instead has the two marker files in
		// its parent cache folder deleted.
		if (!v6DbDir.exists()) {
			v6DbDir.mkdirs();
		}
		else {
			// 既存のインストール済みマーカーファイルを削除する
			final String CacheDirPath = new File(Environment.getExternalStorageDirectory(),
					"Android/data/jp.co.milarix.jsphoto/cache/").getAbsolutePath();
			File ChcheFile = new File(CacheDirPath+"/.installed.OpenHelper.cache-share");
			File ExternalFile = new File(CacheDirPath+"/.installed.OpenHelper.external-share");
			ChcheFile.delete();
			ExternalFile.delete();
		}

		try {
			for (String filename : files) {
				File v5DbFile = new File(v5DbDir, filename);
				// Source files that do not exist are skipped without error.
				if (v5DbFile.exists()) {
					File v6DbFile = new File(v6DbDir, filename);
					copy(v5DbFile, v6DbFile);
				}
			}
		} catch (IOException e) {
			// On any copy error every listed target file is deleted, including any that existed
			// before this run, and the error becomes a MigrateException.
			for (String filename : files) {
				File v6DbFile = new File(v6DbDir, filename);
				if ( v6DbFile.exists() ) {
					v6DbFile.delete();
				}
			}
			throw new MigrateException(e.getMessage());
		}
	}

	/**
	 * Opening the output stream truncates any existing target, and the whole source is then
	 * transferred from offset 0.
	 */
	private void copy(File v5, File v6) throws IOException {
		// The source channel is closed even if opening the destination throws.
		FileChannel src = new FileInputStream(v5).getChannel();
		FileChannel dst = null;
		try {
			dst = new FileOutputStream(v6).getChannel();
			src.transferTo(0, src.size(), dst);
		} finally {
			src.close();
			if (dst != null) {
				dst.close();
			}
		}
	}

}
