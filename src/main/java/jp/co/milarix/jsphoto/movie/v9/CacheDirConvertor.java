/*
 * Moves each album's meta.xml from the old external cache root to the external movies files root,
 * with one background task per album. getAlbums reads the album ids from the provider's album
 * table, and convert starts a CopyTask for each id through AndroidDeferredManager. Each task
 * copies its file over a channel and then removes the source file and its folder. Once every task
 * has settled, whether it succeeded or failed, convert tries to delete the old cache root and
 * returns a promise for the whole batch.
 */
package jp.co.milarix.jsphoto.movie.v9;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import jp.co.milarix.jsphoto.movie.util.RecolleMovieUtil;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Promise;
import org.jdeferred.android.AndroidDeferredManager;
import org.jdeferred.android.DeferredAsyncTask;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.multiple.MasterProgress;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneReject;

public class CacheDirConvertor {
    private final Context mContext;
    /**
     * Read once in the constructor; it is the source root for every copy and the directory deleted
     * at the end.
     */
    private final File mOldCacheDir;

    public CacheDirConvertor(Context context) {
        mContext = context;
        mOldCacheDir = context.getExternalCacheDir();
    }

    /**
     * Returns null when the query returns nothing or the table is empty, and convert() checks
     * for null.
     */
    private long[] getAlbums() {
        long[] list = null;
        ContentResolver resolver = mContext.getContentResolver();
        Cursor cursor = resolver.query(JsPhotoProvider.Album.CONTENT_URI_TABLE, new String[]{"_id"}, null, null, null);
        if (cursor != null) {
            if (!cursor.moveToFirst()) {
                cursor.close();
            } else {
                // The array is sized by the row count and filled by cursor position, so index i
                // holds the id from row i.
                list = new long[cursor.getCount()];
                do {
                    list[cursor.getPosition()] = cursor.getLong(0);
                } while (cursor.moveToNext());
                cursor.close();
            }
        }

        return list;
    }

    private boolean copy(long albumId) throws IOException {
        FileInputStream inStream = null;
        FileChannel inChannel = null;
        FileOutputStream outStream = null;
        FileChannel outChannel = null;

        try {
            // The source uses the same slide/<id>/meta.xml layout, but under the old cache root
            // instead of the movies directory.
            File file = new File(RecolleMovieUtil.getMetadataPath(mOldCacheDir, albumId, false));
            // Albums without a cached file are skipped, and their tasks still resolve.
            if (!file.exists()) {
                return false;
            }

            inStream = new FileInputStream(file);
            inChannel = inStream.getChannel();

            File destFile = new File(RecolleMovieUtil.getMetadataPath(mContext, albumId));
            if (!destFile.exists()) {
                // If the folder cannot be made, the FileOutputStream constructor throws
                // FileNotFoundException, and the task rejects.
                destFile.getParentFile().mkdirs();
            }
            outStream = new FileOutputStream(destFile);
            outChannel = outStream.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);

            // The source is deleted only after the transfer returns. File.delete removes a
            // directory only when it is empty, so the album folder goes only if meta.xml was its
            // last entry.
            file.delete();
            file.getParentFile().delete();
        } finally {
            // Each close has its own try so that one failing close does not stop the others from
            // being closed.
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException ignored) {
                }
            }
            if (inChannel != null) {
                try {
                    inChannel.close();
                } catch (IOException ignored) {
                }
            }
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException ignored) {
                }
            }
            if (outChannel != null) {
                try {
                    outChannel.close();
                } catch (IOException ignored) {
                }
            }
        }

        return false;
    }

    public Promise<MultipleResults, OneReject, MasterProgress> convert() {
        long[] albums = getAlbums();
        // With no albums there is nothing to copy, so an already resolved promise is returned.
        if (albums == null || albums.length == 0) {
            mOldCacheDir.delete();
            // Nothing was started, so an already resolved promise with zero results is returned.
            return new DeferredObject<MultipleResults, OneReject, MasterProgress>().resolve(new MultipleResults(0)).promise();
        }
        int size = albums.length;

        @SuppressWarnings("unchecked")
        DeferredAsyncTask<Void, Void, Boolean>[] tasks = new DeferredAsyncTask[size];
        for (int i = 0; i < size; i++) {
            tasks[i] = new CopyTask(albums[i]);
        }

        // when(tasks) runs every task; it resolves once all succeed and rejects with the first
        // failure.
        return new AndroidDeferredManager().when(tasks)
                .always(new AlwaysCallback<MultipleResults, OneReject>() {
                    @Override
                    public void onAlways(Promise.State state, MultipleResults resolved, OneReject rejected) {
                        // Deleting a directory only succeeds when it is empty, so the cache root
                        // stays if any folders or files remain in it.
                        mOldCacheDir.delete();
                    }
                });
    }

    private class CopyTask extends DeferredAsyncTask<Void, Void, Boolean> {
        private long mAlbumId;

        CopyTask(long albumId) {
            mAlbumId = albumId;
        }

        @Override
        protected Boolean doInBackgroundSafe(Void... params) throws Exception {
            return copy(mAlbumId);
        }
    }
}
