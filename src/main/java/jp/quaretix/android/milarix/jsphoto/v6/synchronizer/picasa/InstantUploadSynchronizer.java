/*
 * Writes one remote album's state into the picasa provider as month albums with their media, using
 * the shared synchronize flow. When there is no album id or the given total is zero, it skips that
 * flow, marks every local file with status 2 and applies the result. updateDatabase takes the
 * model's build output and turns every album into operations in a single batch; new albums get
 * their media inserted with a back reference to the album insert. After the batch, the last
 * segment of each result URI is sent to an additional-meta update.
 */
package jp.quaretix.android.milarix.jsphoto.v6.synchronizer.picasa;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.util.LongSparseArray;
import android.util.TimingLogger;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.quaretix.android.milarix.jsphoto.v6.client.PicasaClient;
import jp.quaretix.android.milarix.jsphoto.v6.entity.PicasaAlbumEntry;
import jp.quaretix.android.milarix.jsphoto.v6.entity.PicasaMediaEntry;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;
import jp.quaretix.android.milarix.jsphoto.v6.provider.PicasaProvider;
import jp.quaretix.android.milarix.jsphoto.v6.util.Log;

public class InstantUploadSynchronizer 
	extends PicasaFeedSynchronizer<InstantUploadModel> {

	private final String mAlbumId;
	/**
	 * Total supplied by the caller; zero is handled the same way as a missing album id.
	 */
	private final int mTotalFiles;

	
	public InstantUploadSynchronizer(Context context,
			PicasaClient client,
			String albumId,
			int totalFiles) {
		super(context, client);
		mAlbumId = albumId;
		mTotalFiles = totalFiles;
	}
	
	@Override
	public InstantUploadSynchronizer setTimingLogger(TimingLogger logger) {
		super.setTimingLogger(logger);
		return this;
	}
	
	
	@Override
	public void synchronize() throws IOException, GoogleAuthException,
			ServiceException {
		
		if (mAlbumId == null || mTotalFiles == 0)  {
			// アップロード先のアルバムがないから何もすることはない
			// 現在登録されているfileのstatusをDELETEDにして更新
			deleteAllAlbums();
			return;
		}
		
		super.synchronize();
	}
	
	private void deleteAllAlbums() throws ServiceException {
		// A fresh model holds the current local rows, so all of them are marked with status 2 and
		// written in one updateDatabase pass.
		InstantUploadModel model = instantiateModel();
		model.changeFileStatus(2);
		updateDatabase(model);
	}
	
	@Override
	int getLatestLocalTotalResults() {
		// The count URI gives the local total that synchronize compares with the remote total.
		ContentResolver cr = getContentResolver();
		Cursor c = cr.query(
					PicasaProvider.Media.CONTENT_URI_INSTANTUPLOAD_COUNT, 
					null,
					null,
					null, 
					null);
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		return count;
	}

	@Override
	public InstantUploadModel instantiateModel() {
		return new InstantUploadModel(getApplicationContext(), mLogger, mAlbumId);
	}

	@Override
	void updateDatabase(InstantUploadModel model)
			throws ServiceException {
		// build resets and refills the model's albums, so each model should go through
		// updateDatabase once.
		final LongSparseArray<PicasaAlbumEntry> albums = model.build();
		
		
		ArrayList<ContentProviderOperation> amendments 
				= new ArrayList<ContentProviderOperation>();
		
		int numCreated = 0;
		int numUpdated = 0;
		int numDeleted = 0;
		
		for(int i = 0, l = albums.size(); i < l; i++) {
			PicasaAlbumEntry album = albums.valueAt(i);
			List<PicasaMediaEntry> files = album.getFiles();
			
			// 編集が必要か判定
			if (album.isNecessaryCreate()) {
				// 必要アルバムを作成します
				amendments.add(
						ContentProviderOperation
								.newInsert(PicasaProvider.Album.CONTENT_URI)
								.withValues(album.toContentValues())
								.build());
				
				// そのIDを控える
				int backAlbumId = amendments.size() - 1;
				
				// Each media insert takes tag_id from the result of the album insert at
				// backAlbumId, so an album and its files go in one batch before the album has a
				// row id.
				for (PicasaMediaEntry file : files) {
					
					ContentProviderOperation.Builder builder = ContentProviderOperation
							.newInsert(PicasaProvider.Media.CONTENT_URI)
							.withValues(file.toContentValues())
							.withValueBackReference("tag_id", backAlbumId);
					
					amendments.add(builder.build());
					
					numCreated++;
				}
			} else {
				// プランA（普通の）アルバム編集
				
				// 消すなら消す
				if (album.isNecessaryDelete()) {
					// The album row is deleted by its row id; its files are still processed below.
					amendments.add(
							ContentProviderOperation
									.newDelete(Uri.withAppendedPath(
												PicasaProvider.Album.CONTENT_URI,
												album.getRowId().toString()))
									.build());
				}
				
				// 更新が必要なら更新。
				else if (album.isNecessaryUpdate()) {
					amendments.add(
							ContentProviderOperation
									.newUpdate(PicasaProvider.Album.CONTENT_URI)
									.withValues(album.toContentValues())
									.build());
				}
				
				// 写真の編集
				for (PicasaMediaEntry file : files) {
					// Checks run in the order delete, update, create, so a file that meets several
					// conditions gets only the first matching operation.
					if (file.isNecessaryDeleted()) {
						amendments.add(
								ContentProviderOperation
										.newDelete(Uri.withAppendedPath(
												PicasaProvider.Media.CONTENT_URI,
												file.getRowId().toString()))
										.build());
						numDeleted++;
					} else 
					if (file.isNecessaryUpdated()) {
						amendments.add(
								ContentProviderOperation
										.newUpdate(PicasaProvider.Media.CONTENT_URI)
										.withValues(file.toContentValues())
										.build());
						numUpdated++;
					} else 
					if (file.isNecessaryCreated()) {
						// Files added to an existing album use its row id directly as tag_id.
						amendments.add(
								ContentProviderOperation
										.newInsert(PicasaProvider.Media.CONTENT_URI)
										.withValues(file.toContentValues())
										.withValue("tag_id", album.getRowId())
										.build());
						numCreated++;
					}
				}
						
			}
		}
		
		
		// An empty batch skips the provider entirely.
		if (!amendments.isEmpty()) {
			// 登録を行うなら

			ArrayList<Long> newAlbums = new ArrayList<Long>();
			ContentResolver resolver =  getContentResolver();
			final ContentProviderClient client = 
					resolver.acquireContentProviderClient("jp.quaretix.android.milarix.jsphoto.v6.provider.picasa");
			
			try {

				// All operations go through one applyBatch; any exception is logged, no ids are
				// collected, and the client is released either way.
				ContentProviderResult[] results = client.applyBatch(amendments);

				if (results != null) {
					for (int i = 0; i < results.length; i++) {
						ContentProviderResult result = results[i];
						// Results with a URI come from inserts; only album inserts are kept, and
						// the last path segment is read as the row id.
						if (result.uri != null
								&& PicasaProvider.Album.CONTENT_URI.equals(amendments.get(i).getUri())) {
							newAlbums.add(Long.parseLong(result.uri.getLastPathSegment()));
						}
					}
				}

			} catch(Exception e) {
				Log.e(getClass().getSimpleName(), "instant upload could not update", e);
			} finally {
				client.release();
			}
			
			// Each collected id gets an empty-valued update on the additional-meta album URI, run
			// after the batch and outside the try.
			for (Long id : newAlbums) {
				resolver.update(
						Uri.withAppendedPath(JsPhotoProvider.Album.CONTENT_URI_ADDITIONAL_META,
								String.valueOf(id)), 
						new ContentValues(),
						null, 
						null);
			}
		}
		
		// The counts cover media operations only; album inserts, updates and deletes are not
		// counted.
		mLogger.addSplit(new StringBuilder()
				.append("created:").append(numCreated)
				.append(", updated:").append(numUpdated)
				.append(", deleted:").append(numDeleted)
				.toString());
	}

}
