/*
 * Synchronises the photos of one album of this app with Picasa through a FileListModel. It counts
 * this album's local media rows, creates the model, and turns the built album into one batch of
 * provider operations: an album update plus a delete, update or insert for each file that needs
 * one.
 */
package jp.quaretix.android.milarix.jsphoto.v6.synchronizer.picasa;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.gdata.util.ServiceException;

import java.util.ArrayList;
import java.util.List;

import jp.quaretix.android.milarix.jsphoto.v6.client.PicasaClient;
import jp.quaretix.android.milarix.jsphoto.v6.entity.PicasaAlbumEntry;
import jp.quaretix.android.milarix.jsphoto.v6.entity.PicasaMediaEntry;
import jp.quaretix.android.milarix.jsphoto.v6.provider.PicasaProvider;
import jp.quaretix.android.milarix.jsphoto.v6.util.Log;

public class FileListSynchronizer extends PicasaFeedSynchronizer<FileListModel> {
	private final long mAlbumId;

	public FileListSynchronizer(Context context, PicasaClient client, long albumId) {
		super(context, client);
		mAlbumId = albumId;
	}

	@Override
	int getLatestLocalTotalResults() {
		String selection = "tag_id=?";
		String[] args = new String[] {String.valueOf(mAlbumId)};
		// Counts this album's media rows through the count URI, then reads the first column.
		Cursor c = getContentResolver().query( PicasaProvider.Media.CONTENT_URI_COUNT, null, selection, args, null);
		int result = c.getInt(0);
		c.close();
		return result;
	}

	@Override
	FileListModel instantiateModel() {
		// Passes the application context and the shared logger to the model.
		return new FileListModel(getApplicationContext(), mLogger, mAlbumId);
	}

	@Override
	void updateDatabase(FileListModel model) throws ServiceException {
		// build() returns the album entry holding every stored file along with its flags.
		PicasaAlbumEntry album = model.build();
		final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		int deleteCount = 0;
		int updateCount = 0;
		int createCount = 0;

		List<PicasaMediaEntry> files = album.getFiles();
		// The album row update always goes first in the batch, so ops is never empty when the loop
		// starts.
		ops.add(
				ContentProviderOperation.newUpdate(PicasaProvider.Album.CONTENT_URI)
						.withValues(album.toContentValues())
						.build()
		);
		for(PicasaMediaEntry file : files) {
			// Checked in the order delete, update, create, so each file gets at most one
			// operation, and a file that needs none gets nothing.
			if( file.isNecessaryDeleted()) {
				// 削除処理
				Uri deleteUri = Uri.withAppendedPath(PicasaProvider.Media.CONTENT_URI, file.getRowId().toString());
				ops.add(
						ContentProviderOperation.newDelete(deleteUri)
								.build()
				);
				deleteCount++;
			} else if( file.isNecessaryUpdated()) {
				// アルバムが含むファイルを更新
				ops.add(
						ContentProviderOperation.newUpdate(PicasaProvider.Media.CONTENT_URI)
								.withValues(file.toContentValues())
								.build()
				);
				updateCount++;
			} else if( file.isNecessaryCreated()) {
				// アルバムが含むファイルを追加
				ops.add(
						ContentProviderOperation.newInsert(PicasaProvider.Media.CONTENT_URI)
								.withValues(file.toContentValues())
								.withValue("tag_id", album.getRowId())
								.build()
				);
				createCount++;
			}
		}

		if(!ops.isEmpty()) {
			ContentResolver r = getContentResolver();
			ContentProviderClient client = r.acquireContentProviderClient("jp.quaretix.android.milarix.jsphoto.v6.provider.picasa");
			try {
				// A failed batch is only logged and not rethrown; the counts logged below are of
				// queued operations.
				client.applyBatch(ops);
			} catch (Exception e) {
				Log.e(getClass().getSimpleName(), "could not update", e);
			} finally {
				// Releasing in finally frees the provider client whether or not the batch
				// succeeded.
				client.release();
			}
		}
		mLogger.addSplit("created:"+createCount+", updated:"+updateCount+", deleted:"+deleteCount);
	}
}
