/*
 * Moves the database folder from the app's external cache directory to a "database" folder under
 * its external files directory. Migration runs only when the old shared database file exists and
 * no completion marker is present in the destination. migrateIfNeed copies the old tree
 * recursively, then creates the marker so later calls do nothing. On an IOException the
 * destination folder is deleted and the error rethrown, so the next call starts over; the old
 * files are left in place.
 */
package jp.co.milarix.jsphoto.helper;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import jp.co.milarix.jssharelib.v6.util.IOUtil;

/**
 * データベース保存先を移行する。
 * 
 */
public class DatabaseMigrator {

	/**
	 * The marker sits inside the destination database folder, so deleting that folder in
	 * clearContent also removes it.
	 */
	private static final String FILE_COMPLETE = "complete.flag";
	
	/**
	 * 移行完了フラグを表すファイルを取得。
	 */
	private static File getCompleteFlagFile(final Context context) {
		return new File(getDesiredDatabasePath(context), FILE_COMPLETE);
	}
	
	private static void setComplete(final Context context) throws IOException {
		final File file = getCompleteFlagFile(context);
		// createNewFile returns false without error if the marker already exists.
		file.createNewFile();
	}
	
	private static boolean isComplete(final Context context) {
		final File file = getCompleteFlagFile(context);
		return file.exists();
	}
	
	/**
	 * 移行先。
	 */
	private static File getDesiredPath(final Context context) {
		// getExternalFilesDir returns null when external storage is unavailable.
		File externalFilesDir = context.getExternalFilesDir(null);
		return externalFilesDir;
	}
	
	/**
	 * 移行先のDBファイルを示すパス。
	 */
	public static File getDesiredDatabasePath(final Context context) {
		File externalFilesDir = getDesiredPath(context);
		File desiredDirectlyPath = new File(externalFilesDir, "database");
		return desiredDirectlyPath;
	}
	
	/**
	 * 従来の場所。
	 */
	private static File getOldPath(final Context context) {
		File externalCacheDir = context.getExternalCacheDir();
		return externalCacheDir;
	}
	
	/**
	 * 従来のJS共用DBのパス。
	 */
	private static File getOldShareDatabaseFile(final Context context) {
		File cacheDir = getOldPath(context);
		File dbDir = new File(cacheDir, "database");
		File shareDBFile = new File(dbDir, "external-share.db");
		return shareDBFile;
	}
	
	/**
	 * 従来のDBディレクトリ。
	 */
	private static File getOldDatabasePath(final Context context) {
		return new File(getOldPath(context), "database");
	}
	
	/**
	 * 移行が必要かを判断する。
	 */
	public static boolean doesNeedMigration(final Context context) {
		final File oldShareDBFile = getOldShareDatabaseFile(context);
		// Only external-share.db decides the need, although the whole old folder is then copied.
		return oldShareDBFile.exists() && !isComplete(context);
	}
	
	/**
	 * DBの移行。
	 */
	public static synchronized void migrateIfNeed(final Context context) throws IOException {
		try {
			if (doesNeedMigration(context)) {
				copyTo(getOldDatabasePath(context), getDesiredDatabasePath(context));
				// The marker is written only after the full copy succeeded, so a failed or
				// interrupted copy is retried later.
				setComplete(context);
			}
		} catch (final IOException e) {
			e.printStackTrace();
			// On failure only the destination database folder is deleted before the exception is
			// rethrown.
			clearContent(context);
			throw e;
		}
	}
	
	/**
	 * 移行先の中身を消す。
	 */
	private static void clearContent(final Context context) {
		delete(getDesiredDatabasePath(context));
	}
	
	/**
	 * ファイル/ディレクトリ問わず、再帰的に消去する。
	 */
	private static void delete(final File file) {
		if (!file.exists()) {
			return;
		}
		if (file.isDirectory()) {
			for (final File child : file.listFiles()) {
				delete(child);
			}
		}
		file.delete();
	}
	
	/**
	 * 再帰的にコピーする。
	 */
	private static void copyTo(final File from, final File to) throws IOException {
		if (from.isDirectory()) {
			for (final File fromChild : from.listFiles()) {
				// Keeps the child's path relative to the source root, so the folder structure is
				// recreated under the destination.
				final File toChild = exchangeParentDir(fromChild, from, to);
				copyTo(fromChild, toChild);
			}
		} else {
			IOUtil.copy(from, to);
		}
	}
	
	/**
	 * ファイルの親ディレクトリを差し替えたファイルを生成する。
	 */
	private static File exchangeParentDir(final File target, final File from, final File to) {
		// The source folder exists, so its URI ends with a slash and relativize of a file inside
		// it gives just the tail, e.g. ".../database/sub/a.db" becomes "sub/a.db".
		final URI relative = from.toURI().relativize(target.toURI());
		final URI resolved = to.toURI().resolve(relative);
		return new File(resolved);
	}
}
