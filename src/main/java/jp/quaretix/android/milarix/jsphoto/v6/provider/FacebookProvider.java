/*
 * Exposes a SQLite photo store and a preferences file through one content authority. insert,
 * delete, query and update map the URI to a code with sUriMatcher and hand the work to the nested
 * Media, Album and Parameters helpers; any other code throws IllegalAccessError. Media writes
 * photos rows, with ids from a sequence table plus an offset, and photo_tags links. Album writes
 * tags rows and cascades deletes to their photos and links. Parameters keeps long settings in
 * SharedPreferences. Every helper takes the database from the DBConnection singleton, and
 * applyBatch runs a list of operations in one transaction.
 */
package jp.quaretix.android.milarix.jsphoto.v6.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import jp.co.milarix.jsphoto.R;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBConnection;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;
import jp.quaretix.android.milarix.jsphoto.v6.sql.dao.AlbumDao;
import jp.quaretix.android.milarix.jsphoto.v6.util.Log;

public class FacebookProvider extends ContentProvider {
    /** ContentProvider AUTHORITY */
    public static final String AUTHORITY = "jp.quaretix.android.milarix.jsphoto.v6.provider.facebook";

    /** BASE_CONTENT_URI */
    private static final Uri BASE_CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    /** UriMatcher Params */
    private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Codes returned by sUriMatcher.match and switched on by insert, delete, query and update; a
     * URI outside the patterns registered below yields NO_MATCH and reaches a default branch.
     */
    private static final int CODE_PARAMETERS = 1;
    private static final int CODE_ALBUM = 10000;
    private static final int CODE_ALBUM_ITEM = 10001;
    private static final int CODE_MEDIA = 20000;
    private static final int CODE_MEDIA_ITEM = 20001;
    private static final int CODE_MEDIA_COUNT = 20002;
    private static final int CODE_MEDIA_RELATION = 20100;
    static {
        sUriMatcher.addURI(AUTHORITY, "params", CODE_PARAMETERS);
        sUriMatcher.addURI(AUTHORITY, "album", CODE_ALBUM);
        sUriMatcher.addURI(AUTHORITY, "album/#", CODE_ALBUM_ITEM);
        sUriMatcher.addURI(AUTHORITY, "media", CODE_MEDIA);
        sUriMatcher.addURI(AUTHORITY, "media/#", CODE_MEDIA_ITEM);
        // The # wildcard in media/# matches digits only, so media/count reaches CODE_MEDIA_COUNT
        // instead of being parsed as an item id.
        sUriMatcher.addURI(AUTHORITY, "media/count", CODE_MEDIA_COUNT);
        // The * segment is read as an album cloud id by update; insert matches the same pattern
        // but ignores the segment.
        sUriMatcher.addURI(AUTHORITY, "media/relation/*", CODE_MEDIA_RELATION);
    }

    @Override
    public boolean onCreate() {
        // Opens the writable database through the shared DBConnection when the provider starts;
        // returning true reports a successful start.
        DBConnection.getInstance(getContext()).getWritableDatabase();
        return true;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = DBConnection.getInstance(getContext()).getWritableDatabase();
        // Each apply call re-enters this provider's insert, update, delete or query inside this
        // one transaction, and the shared results array lets later operations back-reference
        // earlier results by index.
        db.beginTransaction();
        try {
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                results[i] = operations.get(i).apply(this, results, i);
            }
            // Reached only if no operation threw; otherwise endTransaction in the finally block
            // runs without this mark and the whole batch is rolled back.
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        final int code = sUriMatcher.match(uri);
        final Context context = getContext();
        // Insert supports only the media, album and relation URIs; item URIs and all others throw.
        switch (code) {
            case CODE_MEDIA:
                return Media.insert(context, values);
            case CODE_ALBUM:
                return Album.insert(context, values);
            case CODE_MEDIA_RELATION:
                return Media.relation(context, values);
            default:
                throw new IllegalAccessError();
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        final int code = sUriMatcher.match(uri);
        final Context context = getContext();
        switch (code) {
            case CODE_MEDIA_ITEM:
                // The # pattern guarantees a numeric last segment, so for media/42 photo 42 and
                // its tag links are removed; selection and selectionArgs are ignored in every
                // branch.
                final long photoId = Long.valueOf(uri.getLastPathSegment());
                return Media.delete(context, photoId);
            case CODE_ALBUM:
                // The bare album URI triggers the bulk removal in Album.deleteAll rather than a
                // selection-based delete.
                return Album.deleteAll(context);
            case CODE_ALBUM_ITEM:
                final long tagId = Long.valueOf(uri.getLastPathSegment());
                return Album.delete(context, tagId);
            default:
                throw new IllegalAccessError();
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        final int code = sUriMatcher.match(uri);
        final Context context = getContext();
        switch (code) {
            case CODE_PARAMETERS:
                // Parameters answer from preferences, not the database, and ignore selection and
                // sort order.
                return Parameters.get(context, projection);
            case CODE_MEDIA:
                return Media.query(context, projection, selection, selectionArgs, sortOrder);
            case CODE_ALBUM:
                return Album.query(context, projection, selection, selectionArgs, sortOrder);
            case CODE_MEDIA_COUNT:
                return Media.getCount(context, selection, selectionArgs);
            default:
                throw new IllegalAccessError();
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final int code = sUriMatcher.match(uri);
        switch (code) {
            case CODE_MEDIA:
                // For the media URI the row to change is named by the _id entry inside values, not
                // by the selection.
                return Media.update(getContext(), values);
            case CODE_MEDIA_RELATION:
                // The last segment is an album cloud id: photo_tags rows of every photo whose
                // album_cloud_id matches it receive the new values.
                final String albumId = uri.getLastPathSegment();
                return Media.update(getContext(), values, albumId);
            case CODE_ALBUM:
                return Album.update(getContext(), values);
            case CODE_PARAMETERS:
                return Parameters.put(getContext(), values);
            default:
                throw new IllegalAccessError();
        }
    }

    public static class Media implements DBParams {
        /** CONTENT_URI-Media */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI, "media");
        /** CONTENT_URI-Media count */
        public static final Uri CONTENT_URI_COUNT = Uri.withAppendedPath(CONTENT_URI, "count");
        /** CONTENT_URI-Media relation */
        public static final Uri CONTENT_URI_RELATION_ALBUM = Uri.withAppendedPath(CONTENT_URI,
                "relation");

        /**
         * Offset added to each photo_sequence row id to form a photo _id, so sequence row 5 gives
         * photo id 2000005.
         */
        public static long getFacebookPhotoPrefix() {
            return 2000000L;
        }

        static int delete(Context context, long mediaId) {
            final SQLiteDatabase db = DBConnection.getInstance(context).getWritableDatabase();
            int result = 0;
            try {
                // Tag links go first, keyed by photo_id, then the photo row; the returned count is
                // only that of the photos delete, so 0 means no photo had this id.
                db.delete("photo_tags", "photo_id=?", new String[] {
                    String.valueOf(mediaId)
                });
                result = db.delete("photos", "_id=?", new String[] {
                    String.valueOf(mediaId)
                });
            } catch (Exception e) {
                Log.v(e.getMessage());
                throw new IllegalStateException(e);
            }

            return result;
        }

        private static long createNewPhotoId(Context context) {
            SQLiteDatabase db = DBConnection.getInstance(context).getWritableDatabase();

            ContentValues insValue = new ContentValues();
            // Inserting a null _id makes SQLite assign the next row id, which db.insert returns
            // and which serves as a counter kept apart from the photos table.
            insValue.put("_id", (Long)null);
            long id = db.insert("photo_sequence", null, insValue);

            return getFacebookPhotoPrefix() + id;
        }

        static Uri insert(Context context, ContentValues value) {
            Long albumRowId = null;
            if (value.containsKey("tag_id")) {
                //tag_idがある場合は、挿入後にAlbumとのリレーションを作成する
                albumRowId = value.getAsLong("tag_id");
                // Removed so it is not written as a column of the photos row; the caller's
                // ContentValues is changed in place.
                value.remove("tag_id");
            }
            final SQLiteDatabase db = DBConnection.getInstance(context).getWritableDatabase();
            // The id is fixed before the row is written so it can be logged and returned as the
            // URI's last segment.
            final long mediaId = createNewPhotoId(context);
            value.put("_id", mediaId);
            db.insert("photos", null, value);
            Log.v(context, R.string.format_mediaprovider_media_created, "[" + mediaId + "]"
                    + value.getAsString("data"));
            //リレーションつくる(Media<->Album : Media-Key)
            if (albumRowId != null) {
                // The same ContentValues object is cleared and reused as the photo_tags row, so
                // afterwards it holds only tag_id and photo_id, with tag_id later rewritten to 0
                // by relation.
                value.clear();
                value.put("tag_id", albumRowId);
                value.put("photo_id", mediaId);
                relation(context, value);
            }
            return Uri.withAppendedPath(CONTENT_URI, String.valueOf(mediaId));
        }

        private static int update(Context context, ContentValues value) {
            int result = 0;
            Long mediaId = null;
            if (value.containsKey("_id")) {
                mediaId = value.getAsLong("_id");
                value.remove("_id");
            }
            // Without an _id entry nothing is updated and 0 is returned; with one, _id is stripped
            // first so the key itself is not rewritten.
            if (mediaId != null) {
                String where = "_id=?";
                String[] whereArgs = {
                    String.valueOf(mediaId)
                };
                SQLiteDatabase db = DBConnection.getInstance(context).getWritableDatabase();
                result = db.update("photos", value, where, whereArgs);
            }
            return result;
        }

        private static int update(Context context, ContentValues value, String albumId) {
            final SQLiteDatabase db = DBConnection.getInstance(context).getWritableDatabase();
            final String where = "photo_id IN (SELECT _id FROM photos WHERE album_cloud_id=?)";
            final String[] whereArgs = {
                albumId
            };
            int result = db.update("photo_tags", value, where, whereArgs);
            return result;

        }

        /**
         * Album,Media間のリレーションのInsert
         */
        static Uri relation(Context context, ContentValues value) {
            Uri result = null;
            final SQLiteDatabase db = DBConnection.getInstance(context).getWritableDatabase();
            // CONFLICT_IGNORE makes an existing link return -1 instead of raising, which selects
            // the second branch.
            long id = db.insertWithOnConflict("photo_tags", null, value, SQLiteDatabase.CONFLICT_IGNORE);
            if (id != -1) {
                Log.v(context, R.string.format_mediaprovider_relation_created,
                        value.getAsString("photo_id"),
                        value.getAsString("tag_id"));
                //リレーションつくる(Album<->Media : Album-Key)
                if (value.containsKey("tag_id")) {
                    value.remove("tag_id");
                    value.put("tag_id", 0);
                    db.insertWithOnConflict("photo_tags", null, value, SQLiteDatabase.CONFLICT_IGNORE);
                }

                // The URI carries the row id of the first link only.
                result = Uri.withAppendedPath(CONTENT_URI_RELATION_ALBUM, String.valueOf(id));
            } else {
                Log.v(context, R.string.format_mediaprovider_relation_exists,
                        value.getAsString("photo_id"),
                        value.getAsString("tag_id"));
                // For an existing link the bare relation URI is returned, with no row id.
                result = CONTENT_URI_RELATION_ALBUM;
            }
            return result;
        }

        static Cursor query(Context context, String[] projection, String selection,
                String[] selectionArgs, String sortOrder) {
            final SQLiteDatabase db = DBConnection.getInstance(context).getReadableDatabase();
            // Only rows with these two media_flag values are visible; a caller selection is
            // wrapped and ANDed, so a=1 OR b=2 becomes (media_flag=20000 OR media_flag=20001) AND
            // (a=1 OR b=2) and its OR cannot widen the filter.
            String cond = "media_flag=20000 OR media_flag=20001";
            if (selection != null) {
                cond = "(" + cond + ") AND (" + selection + ")";
            }
            return db.query("relation_tag_photo", projection, cond, selectionArgs,
                    null, null, sortOrder);
        }

        static Cursor getCount(Context context, String selection, String[] selectionArgs) {
            final String[] projection = {
                "COUNT(photo_id) AS _count"
            };
            // Goes through query, so the count gets the same media_flag filter; the cursor is
            // moved to its single row so callers can read _count directly.
            final Cursor c = query(context, projection, selection, selectionArgs, null);
            c.moveToFirst();
            return c;
        }
    }

    public static class Album implements DBParams {
        /** CONTENT_URI-Album */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI, "album");

        /**
         * アルバムの挿入 cloud_idが既存の場合は更新
         */
        static Uri insert(Context context, ContentValues value) {
            Uri result = null;

            final SQLiteDatabase db = DBConnection.getInstance(context).getWritableDatabase();
            // CONFLICT_IGNORE returns -1 when the row clashes with an existing one, which sends
            // control to the update branch keyed by cloud_id.
            long albumId = db.insertWithOnConflict("tags", null, value, SQLiteDatabase.CONFLICT_IGNORE);
            if (albumId != -1) {
                Log.v(context, R.string.format_mediaprovider_album_created,
                        value.getAsString("name"), albumId);
            } else {
                String cloudId = "cloud_id";
                // The existing row is found by the cloud_id in values and then overwritten with
                // all of values, and its id becomes the returned URI's last segment.
                albumId = getRowIdByCoundId(context, value.getAsString(cloudId));
                String cond = "_id = ?";
                String[] condArgs = new String[] {
                    String.valueOf(albumId)
                };
                db.update("tags", value, cond, condArgs);
                String name = value.getAsString("name");
                Log.v(context, R.string.format_mediaprovider_album_exists, name, albumId);
            }
            result = Uri.withAppendedPath(CONTENT_URI, String.valueOf(albumId));
            return result;
        }

        /**
         * アルバムの更新 主キーでしか、更新できない（主にクラウドID）
         */
        static int update(Context context, ContentValues value) {
            int result = 0;
            // Values without _id change nothing and return 0.
            if (value.containsKey("_id")) {
                long tagId = value.getAsLong("_id");
                value.remove("_id");
                SQLiteDatabase db = DBConnection.getInstance(context).getWritableDatabase();
                String where = "_id=?";
                String[] whereArgs = new String[] {
                    String.valueOf(tagId)
                };
                result = db.update("tags", value, where, whereArgs);
            }
            return result;
        }

        static long getRowIdByCoundId(Context context, String cloudId) {
            long result = -1;
            final SQLiteDatabase db = DBConnection.getInstance(context).getReadableDatabase();
            String[] columns = {
                "_id"
            };
            String where = "cloud_id = ?";
            String[] whereArgs = {
                cloudId
            };
            String groupBy = null;
            String having = null;
            String orderBy = null;
            String limit = "1";
            // LIMIT 1 takes the first matching row; -1 is returned when no row has this cloud_id
            // or the cursor is null.
            Cursor c = db.query("tags", columns, where, whereArgs, groupBy, having, orderBy,
                    limit);
            if (c != null) {
                if (c.moveToFirst()) {
                    result = c.getLong(0);
                }
                c.close();
            }
            return result;
        }

        static Cursor query(Context context, String[] projection, String selection,
                String[] selectionArgs, String sortOrder) {
            final SQLiteDatabase db = DBConnection.getInstance(context).getReadableDatabase();
            return db.query("tags", projection, selection, selectionArgs, null, null,
                    sortOrder);
        }

        static int delete(Context context, long tagId) {
            final SQLiteDatabase db = DBConnection.getInstance(context).getWritableDatabase();
            int result = 0;
            try {
                String[] arg = {
                    String.valueOf(tagId)
                };
                // Photos linked to the album are deleted before the links themselves, because the
                // subquery finds them through photo_tags.
                db.execSQL("DELETE FROM photos WHERE _id IN (SELECT photo_id FROM photo_tags WHERE tag_id=?)",
                        new Object[] {
                            Long.valueOf(tagId)
                        });
                db.delete("photo_tags", "tag_id=?", arg);
                String[] columns = new String[] {
                    "COUNT(parent_id) AS _COUNT"
                };
                String selection = "parent_id=?";
                String[] selectionArgs = {
                    String.valueOf(tagId)
                };
                // Counts tag_directories rows whose parent_id is this album to decide between
                // keeping the album and deleting it.
                Cursor c = db.query("tag_directories", columns, selection, selectionArgs, null,
                        null, null);
                boolean hasShareDir = false;
                if (c != null) {
                    if (c.moveToFirst()) {
                        int count = c.getInt(0);
                        hasShareDir = count > 0;
                    }
                    c.close();
                }
                //共有ディレクトリがある場合はCloudIdを消してユーザーアルバムへ変更、ない場合は削除
                if (hasShareDir) {
                    // The result is the row count of whichever update or delete ran, so 0 when no
                    // tags row has this id.
                    result = changeToUserAlbum(context, tagId);
                } else {
                    result = db.delete("tags", "_id=?", arg);
                }
            } catch (Exception e) {
                Log.v(e.getMessage());
                throw new IllegalStateException(e);
            }
            return result;
        }

        static int deleteAll(Context context) {
            final SQLiteDatabase db = DBConnection.getInstance(context).getWritableDatabase();
            int result = 0;
            // All steps share one transaction; any exception is swallowed, rolls everything back
            // and yields 0, while success yields 1 rather than a row count.
            db.beginTransaction();
            try {
                String[] args = {
                        String.valueOf(MEDIAFLAG_FACEBOOK_PHOTO),
                        String.valueOf(MEDIAFLAG_FACEBOOK_VIDEO)
                };
                // Links are removed first because the subquery selects photos through v_photos by
                // media flag, which needs those photos still present.
                db.execSQL("DELETE FROM photo_tags WHERE photo_id IN (SELECT _id FROM v_photos WHERE media_flag=? OR media_flag=?)",
                        args);
                String where = "media_flag = ? OR media_flag = ?";
                db.delete("photos", where, args);
                // Albums with share directories are switched to user priority before the priority
                // delete below, so they survive it while the other albums of this priority are
                // removed.
                changeToUserAlbum(context);
                String[] arg = {
                    String.valueOf(PRIORITY_FACEBOOK)
                };
                db.delete("tags", "priority = ?", arg);
                // The stored last-update time is reset to 0 in preferences, which lie outside the
                // database transaction.
                Parameters.setParams(context, Parameters.COLUMN_LATESTUPDATED, 0);
                db.setTransactionSuccessful();
                result = 1;
            } catch (Exception e) {
                result = 0;
            } finally {
                db.endTransaction();
            }
            return result;
        }

        /**
         * 共有ディレクトリを持つFacebookアルバムのCloudIdを消してユーザーアルバムへ変更
         */
        static int changeToUserAlbum(Context context) {
            SQLiteDatabase db = DBConnection.getInstance(context).getWritableDatabase();
            // Only rows of this priority whose v_tags entry reports a share directory change:
            // priority becomes PRIORITY_USER and cloud_id is cleared, then AlbumDao refreshes
            // album metadata.
            String str = "_id IN (SELECT _id FROM v_tags WHERE has_share_directory > 0) AND priority=?";
            String[] whereArgs = {
                String.valueOf(PRIORITY_FACEBOOK)
            };
            ContentValues value = new ContentValues();
            value.put("priority", PRIORITY_USER);
            value.put("cloud_id", (String)null);
            int result = db.update("tags", value, str, whereArgs);
            AlbumDao.refleshMetaData(context);
            return result;
        }

        /**
         * 指定アルバムのCloudIdを消してユーザーアルバムへ変更
         */
        static int changeToUserAlbum(Context context, long tagId) {
            SQLiteDatabase db = DBConnection.getInstance(context).getWritableDatabase();
            ContentValues value = new ContentValues();
            value.put("priority", PRIORITY_USER);
            value.put("cloud_id", (String)null);
            String where = "_id=?";
            String[] whereArgs = {
                String.valueOf(tagId)
            };
            int result = db.update("tags", value, where, whereArgs);
            // Same change as the bulk variant but for one id; the count is the number of tags rows
            // with that _id, and metadata is refreshed for that album only.
            AlbumDao.refleshMetaData(context, tagId);
            return result;
        }
    }

    public static class Parameters {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI, "params");

        public static final String COLUMN_LATESTUPDATED = "latest_updated";
        /**
         * All keys live in one private SharedPreferences file of this name.
         */
        private static final String SHAREDPREFERENCE_NAME = "facebook_sharedpreference";

        /** Long項目はここへ列挙すること */
        public static final String[] LONG_VALUES = {
                COLUMN_LATESTUPDATED
        };

        static void setParams(Context context, String name, long value) {
            SharedPreferences pref = context.getSharedPreferences(SHAREDPREFERENCE_NAME,
                    Context.MODE_PRIVATE);
            // commit writes synchronously, so the value is stored when the method returns.
            pref.edit().putLong(name, value).commit();
        }

        static int put(Context context, ContentValues values) {
            SharedPreferences pref = context.getSharedPreferences(SHAREDPREFERENCE_NAME,
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            int l = 0;
            for (Map.Entry<String, Object> entry : values.valueSet()) {
                String key = entry.getKey();
                // binarySearch needs a sorted array, so the shared array is sorted in place before
                // each lookup; keys not listed are skipped.
                Arrays.sort(LONG_VALUES);
                if (Arrays.binarySearch(LONG_VALUES, key) >= 0) {
                    editor.putLong(key, values.getAsLong(key));
                    l++;
                }
            }
            editor.commit();
            // Returns the number of entries stored; values {latest_updated=5, other=1} store one
            // key and return 1.
            return l;
        }

        static Cursor get(Context context, String[] projection) {
            SharedPreferences pref = context.getSharedPreferences(SHAREDPREFERENCE_NAME,
                    Context.MODE_PRIVATE);
            // The cursor has exactly the requested columns and a single row.
            MatrixCursor cursor = new MatrixCursor(projection);
            int s = projection.length;
            Object[] value = new Object[s];
            for (int i = 0; i < s; i++) {
                String key = projection[i];
                Arrays.sort(LONG_VALUES);
                if (Arrays.binarySearch(LONG_VALUES, key) >= 0) {
                    // Listed long keys read their stored value, or -1 when absent; every other
                    // column stays null.
                    value[i] = pref.getLong(key, -1);
                }
            }
            cursor.addRow(value);
            // Positioned on its only row so the caller can read without moving.
            cursor.moveToFirst();
            return cursor;
        }
    }
}
