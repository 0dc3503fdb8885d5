/*
 * Exposes the app's SQLite tables and views through one content provider, routing each request by
 * the first path segment of its URI. The public query, insert, bulkInsert, update and delete
 * methods read that segment, compare it with each nested class's PREFIX, and pass the call with
 * the application context to that class's static method of the same kind. That class then matches
 * the whole URI against its own UriMatcher and picks a table, a view or a DAO call. Query and
 * bulkInsert turn every exception into null or 0. Insert, update and delete do the same, except
 * that they rethrow while a transaction is open, so applyBatch can roll back the whole batch.
 */
package jp.quaretix.android.milarix.jsphoto.v6.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import jp.co.milarix.jsphoto.movie.util.RecolleMovieUtil;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBConnection;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;
import jp.quaretix.android.milarix.jsphoto.v6.sql.dao.AlbumDao;
import jp.quaretix.android.milarix.jsphoto.v6.sql.dao.BaseDao;
import jp.quaretix.android.milarix.jsphoto.v6.sql.dao.MediaDao;
import jp.quaretix.android.milarix.jsphoto.v6.sql.dao.PhotoTagDao;
import jp.quaretix.android.milarix.jsphoto.v6.sql.dao.ShareDao;

/**
 * Each nested class owns a PREFIX, its public content URIs and a private UriMatcher. A code is
 * only compared within one matcher, so the same number, such as 10001, can stand for different
 * routes in different classes.
 */
public class JsPhotoProvider extends ContentProvider {
    /**
     * Every nested matcher's addURI calls and BASE_CONTENT_URI use this authority, so a URI under
     * another authority matches no pattern and falls to each switch's default or to no case at
     * all.
     */
    public static final String AUTHORITY = "jp.quaretix.android.milarix.jsphoto.v6.provider";
    /**
     * Every public content URI below is built by appending segments to this base. A nested class's
     * PREFIX therefore becomes path segment 0, which the dispatch methods test.
     */
    private static final Uri BASE_CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * Each dispatch method passes this application context, not the provider's own context, to the
     * nested classes and through them to the DAOs and DBConnection.
     */
    private Context getApplicationContext() {
        return getContext().getApplicationContext();
    }

    @Override
    public boolean onCreate() {
        // No setup is done here; the request paths and applyBatch obtain the database through
        // DBConnection.getInstance when they need it.
        return false;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    /**
     * Routes media URIs. The base path is the photos table and view is the v_photos view.
     * with_directory is a dedicated MediaDao query, relation_tag is the photo_tags table, and
     * update_readed/{albumId} is an update-only action keyed by the number.
     */
    public static class Media implements DBParams {
        private static final String PREFIX = "media";
        private static final Uri CONTENT_URI_BASE = Uri.withAppendedPath(BASE_CONTENT_URI, PREFIX);
        public static final Uri CONTENT_URI_TABLE = Uri.withAppendedPath(CONTENT_URI_BASE, "base");
        private static final int CODE_TABLE = 10001;
        private static final int CODE_TABLE_ITEM = 10002;
        public static final Uri CONTENT_URI_VIEW = Uri.withAppendedPath(CONTENT_URI_BASE, "view");
        private static final int CODE_VIEW = 10003;
        public static final Uri CONTENT_URI_WITH_DIRECTORY = Uri.withAppendedPath(CONTENT_URI_BASE, "with_directory");
        private static final int CODE_WITH_DIRECTORY = 10004;
        public static final Uri CONTENT_URI_UPDATE_READED = Uri.withAppendedPath(CONTENT_URI_BASE, "update_readed");
        /**
         * This code is 20001 while the others are in the 10000s; the values only need to differ
         * within this class's matcher.
         */
        private static final int CODE_UPDATE_READED = 20001;
        public static final Uri CONTENT_URI_RELATION_TAG = Uri.withAppendedPath(CONTENT_URI_BASE, "relation_tag");
        private static final int CODE_RELATION_TAG = 10005;
        private static final int CODE_RELATION_TAG_ITEM = 10006;

        /**
         * Filled once by the static block below. A '#' in a pattern matches one numeric segment,
         * so media/base/abc gives NO_MATCH, which reaches the default case or no case at all.
         */
        private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        static {
            sUriMatcher.addURI(AUTHORITY, PREFIX + "/base", CODE_TABLE);
            // media/base/{id} is only acted on by insert, where the number is handed to
            // MediaDao.create as the album id.
            sUriMatcher.addURI(AUTHORITY, PREFIX + "/base/#", CODE_TABLE_ITEM);
            sUriMatcher.addURI(AUTHORITY, PREFIX + "/view", CODE_VIEW);
            sUriMatcher.addURI(AUTHORITY, PREFIX + "/with_directory", CODE_WITH_DIRECTORY);
            sUriMatcher.addURI(AUTHORITY, PREFIX + "/update_readed/#", CODE_UPDATE_READED);
            sUriMatcher.addURI(AUTHORITY, PREFIX + "/relation_tag", CODE_RELATION_TAG);
            sUriMatcher.addURI(AUTHORITY, PREFIX + "/relation_tag/#", CODE_RELATION_TAG_ITEM);
        }

        /**
         * Returns null for any URI without a read route here: base/#, update_readed/#,
         * relation_tag/# and NO_MATCH. The provider's query then hands that null to the caller.
         */
        private static Cursor query(Context context, Uri uri, String[] projection,
                String selection, String[] selectionArgs, String sortOrder) {
            Cursor ret;
            int code = sUriMatcher.match(uri);
            switch (code) {
            case CODE_TABLE:
                // Both routes use the same DAO call on different sources, the photos table here
                // and the v_photos view below. Projection, selection and sortOrder must use the
                // columns of whichever source is named.
                ret = MediaDao.query(context, "photos", projection, selection, selectionArgs, sortOrder);
                break;
            case CODE_VIEW:
                ret = MediaDao.query(context, "v_photos", projection, selection, selectionArgs, sortOrder);
                break;
            case CODE_WITH_DIRECTORY:
                // with_directory takes no table name; MediaDao.queryWithDirectory builds its own
                // source, using the caller's projection, selection and sort.
                ret = MediaDao.queryWithDirectory(context, projection, selection, selectionArgs, sortOrder);
                break;
            case CODE_RELATION_TAG:
                // photo_tags is read through BaseDao rather than MediaDao, with every caller
                // argument passed on unchanged.
                ret = BaseDao.query(context, "photo_tags", projection, selection, selectionArgs, sortOrder);
                break;
            default:
                ret = null;
                break;
            }
            return ret;
        }
        /**
         * The view, with_directory, update_readed, relation_tag/# and unmatched URIs leave ret
         * null.
         */
        private static Uri insert(Context context, Uri uri, ContentValues values) {
            Uri ret = null;
            int code = sUriMatcher.match(uri);
            switch (code) {
            case CODE_TABLE:
                ret = BaseDao.insert(context, uri, "photos", null, values);
                break;
            case CODE_TABLE_ITEM:
                // The '#' pattern guarantees digits, so the parse fails only for a number beyond
                // the long range; that NumberFormatException reaches the provider's catch.
                // Example: media/base/42 passes 42 to MediaDao.create, and if it returns 500 the
                // result is media/base/500.
                long albumId = Long.valueOf(uri.getLastPathSegment());
                long photoId = MediaDao.create(context, albumId, values);
                // The returned URI is built on CONTENT_URI_TABLE with the new photo id, not on the
                // incoming URI that carried the album id.
                ret = Uri.withAppendedPath(CONTENT_URI_TABLE, String.valueOf(photoId));
                break;
            case CODE_RELATION_TAG:
                ret = BaseDao.insert(context, uri, "photo_tags", null, values);
                break;
            }
            return ret;
        }
        /**
         * Returns the count from the last DAO call in the chosen case. The base/#, view and
         * with_directory routes are not handled and give 0.
         */
        private static int update(Context context, Uri uri, ContentValues values, String selection,
                String[] selectionArgs) {
            int ret = 0;
            int code = sUriMatcher.match(uri);
            switch (code) {
            case CODE_RELATION_TAG_ITEM:
                // For relation_tag/{tagId}, PhotoTagDao.update is applied first and its result is
                // discarded. The same ContentValues, selection and arguments then update photos,
                // so ret counts only photos rows.
                long tagId = Long.valueOf(uri.getLastPathSegment());
                PhotoTagDao.update(context, tagId, values);
                // break なしで photos の更新へ続く
            case CODE_TABLE:
                ret = BaseDao.update(context, "photos", values, selection, selectionArgs);
                break;
            case CODE_RELATION_TAG:
                ret = BaseDao.update(context, "photo_tags", values, selection, selectionArgs);
                break;
            case CODE_UPDATE_READED:
                // update_readed/{albumId} ignores values, selection and arguments. It calls
                // AlbumDao.updateShown and then MediaDao.updateReaded with the same id, and
                // returns only the second call's count.
                long alId = Long.valueOf(uri.getLastPathSegment());
                AlbumDao.updateShown(context, alId);
                ret = MediaDao.updateReaded(context, alId);
                break;
            }
            return ret;
        }
        /**
         * Only base and relation_tag delete. The rows are chosen by selection alone, and any other
         * URI returns 0.
         */
        private static int delete(Context context, Uri uri, String selection, String[] selectionArgs) {
            int ret = 0;
            int code = sUriMatcher.match(uri);
            switch (code) {
            case CODE_TABLE:
                ret = BaseDao.delete(context, "photos", selection, selectionArgs);
                break;
            case CODE_RELATION_TAG:
                ret = BaseDao.delete(context, "photo_tags", selection, selectionArgs);
                break;
            }
            return ret;
        }
    }

    /**
     * Has no UriMatcher, so any URI whose first segment is db reaches delete here, whatever
     * follows. Only the provider's delete routes to this class.
     */
    public static class Database {
        private static final String PREFIX = "db";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI, PREFIX);
        private static int delete(Context context, Uri uri, String selection,
                String[] selectionArgs) {
            // Selection and arguments are ignored. DBConnection.execSqlFile runs sql/reset.ddl
            // inside one transaction. If it throws, endTransaction runs without the success mark,
            // so the script's changes roll back and the exception goes on to the provider's
            // delete.
            SQLiteDatabase db = DBConnection.getInstance(context).getWritableDatabase();

            db.beginTransaction();

            try {
                DBConnection.execSqlFile(context, db, "sql/reset.ddl");
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            // Always 1 once the script completes, whatever number of rows it touched.
            return 1;
        }
        
    }

    /**
     * Routes share URIs to the shares, share_histories, shared_users and photo_shares tables and
     * to their views. It also offers two id-keyed ShareDao reads under meta/# and history/#.
     */
    public static class Share implements DBParams {
        private static final String PREFIX = "share";
        private static final Uri CONTENT_URI_BASE = Uri.withAppendedPath(BASE_CONTENT_URI, PREFIX);
        public static final Uri CONTENT_URI_TABLE = Uri.withAppendedPath(CONTENT_URI_BASE, "base");
        private static final int CODE_TABLE = 10001;
        public static final Uri CONTENT_URI_VIEW = Uri.withAppendedPath(CONTENT_URI_BASE, "view");
        private static final int CODE_VIEW = 10002;

        public static final Uri CONTENT_URI_PHOTO = Uri.withAppendedPath(CONTENT_URI_BASE, "photo");
        public static final Uri CONTENT_URI_USER = Uri.withAppendedPath(CONTENT_URI_BASE, "user");
        // アルバムIDから取得
        public static final Uri CONTENT_URI_META = Uri.withAppendedPath(CONTENT_URI_BASE, "meta");
        private static final int CODE_GET_META = 10004;
        public static final Uri CONTENT_URI_HISTORY = Uri.withAppendedPath(CONTENT_URI_BASE, "history");
        /**
         * The bare history path (CODE_HISTORY) both reads the v_share_histories view and inserts
         * into share_histories. history/{id} (CODE_GET_HISTORY) is a read only, keyed by the
         * number.
         */
        private static final int CODE_GET_HISTORY = 10003;
        private static final int CODE_HISTORY = 10005;
        
        /**
         * The public segment is viewSharePhoto, matching the pattern added below letter for
         * letter, since UriMatcher compares path text exactly.
         */
        public static final Uri CONTENT_URI_VIEW_PHOTO = Uri.withAppendedPath(CONTENT_URI_BASE, "viewSharePhoto");
        private static final int CODE_VIEW_SHARE_PHOTO = 10010;
        private static final int CODE_SHARE_PHOTO = 10008;
        private static final int CODE_USER = 10009;
        
        private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        static {
            sUriMatcher.addURI(AUTHORITY, PREFIX + "/base", CODE_TABLE);
            sUriMatcher.addURI(AUTHORITY, PREFIX + "/view", CODE_VIEW);
            sUriMatcher.addURI(AUTHORITY, PREFIX + "/meta/#", CODE_GET_META);
            sUriMatcher.addURI(AUTHORITY, PREFIX + "/history", CODE_HISTORY);
            sUriMatcher.addURI(AUTHORITY, PREFIX + "/history/#", CODE_GET_HISTORY);

            // getServerPhotoId and photo share one code, so either path reads, inserts into and
            // deletes from photo_shares.
            sUriMatcher.addURI(AUTHORITY, PREFIX + "/getServerPhotoId", CODE_SHARE_PHOTO);
            sUriMatcher.addURI(AUTHORITY, PREFIX + "/photo", CODE_SHARE_PHOTO);
            sUriMatcher.addURI(AUTHORITY, PREFIX + "/user", CODE_USER);
            sUriMatcher.addURI(AUTHORITY, PREFIX + "/viewSharePhoto", CODE_VIEW_SHARE_PHOTO);
        }

        /**
         * table, view, history, photo and viewSharePhoto pass the caller's projection, selection
         * and sort to ShareDao.query. meta/# and history/# ignore those arguments and build their
         * query from the id alone.
         */
        private static Cursor query(Context context, Uri uri, String[] projection,
                String selection, String[] selectionArgs, String sortOrder) {
            Cursor ret;
            int code = sUriMatcher.match(uri);
            switch (code) {
            case CODE_TABLE:
                ret = ShareDao.query(context, "shares", projection, selection, selectionArgs, sortOrder);
                break;
            case CODE_VIEW:
                ret = ShareDao.query(context, "v_shares", projection, selection, selectionArgs, sortOrder);
                break;
            case CODE_GET_META:
                String albumId = uri.getLastPathSegment();
                // Example: share/meta/7 parses 7 and passes it to ShareDao.getMetaByAlbumId. A
                // number beyond the long range throws instead, and the provider's query returns
                // null.
                ret = ShareDao.getMetaByAlbumId(context, Long.valueOf(albumId));
                break;
            case CODE_GET_HISTORY:
                // history/{id} passes the parsed number to ShareDao.getHistory; projection,
                // selection and sortOrder are not used.
                long serverAlBumId = Long.valueOf(uri.getLastPathSegment());
                ret = ShareDao.getHistory(context, serverAlBumId);
                break;
            case CODE_HISTORY:
                ret = ShareDao.query(context, "v_share_histories", projection, selection, selectionArgs, sortOrder);
                break;
            case CODE_SHARE_PHOTO:
                ret = ShareDao.query(context, "photo_shares", projection, selection, selectionArgs, sortOrder);
                break;
            case CODE_VIEW_SHARE_PHOTO:
                ret = ShareDao.query(context, "v_share_photos", projection, selection, selectionArgs, sortOrder);
                break;
            case CODE_USER:
                // 取得できない
            default:
                ret = null;
            }
            return ret;
        }
        /**
         * history and user insert through ShareDao.insert, base and the photo paths through
         * BaseDao.insert. view, meta, viewSharePhoto and unmatched URIs return null.
         */
        private static Uri insert(Context context, Uri uri, ContentValues values) {
            Uri ret = null;
            int code = sUriMatcher.match(uri);
            switch (code) {
            case CODE_TABLE:
                ret = BaseDao.insert(context, uri, "shares", null, values);
                break;
            case CODE_HISTORY:
                ret = ShareDao.insert(context, uri, "share_histories", null, values);
                break;
            case CODE_USER:
                ret = ShareDao.insert(context, uri, "shared_users", null, values);
                break;
            case CODE_SHARE_PHOTO:
                ret = BaseDao.insert(context, uri, "photo_shares", null, values);
                break;
            }
            return ret;
        }
        /**
         * Only share/user takes a bulk insert, into shared_users; every other URI returns 0
         * without touching the database.
         */
        private static int bulkInsert(Context context, Uri uri, ContentValues[] values) {
            int ret = 0;
            int code = sUriMatcher.match(uri);
            switch (code) {
            case CODE_USER:
                ret = BaseDao.bulkInsert(context, "shared_users", values);
                break;
            }
            return ret;
        }
        /**
         * Only share/base updates, on the shares table; every other URI returns 0.
         */
        private static int update(Context context, Uri uri, ContentValues values, String selection,
                String[] selectionArgs) {
            int ret = 0;
            int code = sUriMatcher.match(uri);
            switch (code) {
            case CODE_TABLE:
                ret = BaseDao.update(context, "shares", values, selection, selectionArgs);
                break;
            }
            return ret;
        }
        /**
         * shares and photo_shares rows are removed through ShareDao.delete, shared_users rows
         * through BaseDao.delete. history, view and meta URIs return 0.
         */
        private static int delete(Context context, Uri uri, String selection, String[] selectionArgs) {
            int ret = 0;
            int code = sUriMatcher.match(uri);
            switch (code) {
            case CODE_TABLE:
                ret = ShareDao.delete(context, "shares", selection, selectionArgs);
                break;
            case CODE_USER:
                ret = BaseDao.delete(context, "shared_users", selection, selectionArgs);
                break;
            case CODE_SHARE_PHOTO:
                ret = ShareDao.delete(context, "photo_shares", selection, selectionArgs);
                break;
            }
            return ret;
        }
    }

    /**
     * Read-only access to the categories table. The provider's insert, update and delete have no
     * branch for this prefix.
     */
    public static class Category implements DBParams {
        private static final String PREFIX = "category";
        private static final Uri CONTENT_URI_BASE = Uri.withAppendedPath(BASE_CONTENT_URI, PREFIX);
        public static final Uri CONTENT_URI_TABLE = Uri.withAppendedPath(CONTENT_URI_BASE, "base");
        private static final int CODE_TABLE = 10001;

        private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        static {
            sUriMatcher.addURI(AUTHORITY, PREFIX + "/base", CODE_TABLE);
        }

        private static Cursor query(Context context, Uri uri, String[] projection,
                String selection, String[] selectionArgs, String sortOrder) {
            int code = sUriMatcher.match(uri);
            switch (code) {
            case CODE_TABLE:
                return BaseDao.query(context, "categories", projection, selection, selectionArgs, sortOrder);
            default:
                // Unlike the null default used elsewhere, an unmatched URI throws here. The
                // provider's query catches it, so the caller still receives null.
                throw new IllegalArgumentException();
            }
        }
    }

    
    /**
     * おすすめアルバムビューのURI群
     *
     */
    public static class RecommendAlbum implements DBParams {
        private static final String PREFIX = "recommendAlbums";
        private static final Uri CONTENT_URI_BASE = Uri.withAppendedPath(BASE_CONTENT_URI, PREFIX);
        public static final Uri CONTENT_URI_VIEW = Uri.withAppendedPath(CONTENT_URI_BASE, "view");
        /**
         * Only this view code is registered; no base route exists for this prefix.
         */
        private static final int CODE_VIEW = 10002;

        private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        static {
            sUriMatcher.addURI(AUTHORITY, PREFIX + "/view", CODE_VIEW);
        }

        private static Cursor query(Context context, Uri uri, String[] projection,
                String selection, String[] selectionArgs, String sortOrder) {
            Cursor ret;
            int code = sUriMatcher.match(uri);
            switch (code) {
            case CODE_VIEW:
                // Read-only: the provider's insert, update and delete have no branch for this
                // prefix, so such calls return null or 0.
                ret = BaseDao.query(context, "v_recommend_albums", projection, selection, selectionArgs, sortOrder);
                break;
            default:
                ret = null;
                break;
            }
            return ret;
        }
    }

    /**
     * Read-only access to the autotag_maps table. Like Category, it throws on an unmatched URI,
     * and none of the provider's write methods routes here.
     */
    public static class AutoTag implements DBParams {
        private static final String PREFIX = "autoTag";
        private static final Uri CONTENT_URI_BASE = Uri.withAppendedPath(BASE_CONTENT_URI, PREFIX);
        public static final Uri CONTENT_URI_TABLE = Uri.withAppendedPath(CONTENT_URI_BASE, "base");
        private static final int CODE_TABLE = 10001;

        private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        static {
            sUriMatcher.addURI(AUTHORITY, PREFIX + "/base", CODE_TABLE);
        }

        private static Cursor query(Context context, Uri uri, String[] projection,
                String selection, String[] selectionArgs, String sortOrder) {
            int code = sUriMatcher.match(uri);
            switch (code) {
            case CODE_TABLE:
                return BaseDao.query(context, "autotag_maps", projection, selection, selectionArgs, sortOrder);
            default:
                throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Routes album URIs. tags is the album table and tags/{id} one album. media_relation is the
     * photo_tags links, additional and additional/{id} call refleshMetaData, and directory is
     * tag_directories. categories is an AlbumDao query, relatedalbums another read of tags, and
     * places the album_places table.
     */
    public static class Album implements DBParams {
        private static final String PREFIX = "album";
        private static final Uri CONTENT_URI_BASE = Uri.withAppendedPath(BASE_CONTENT_URI, PREFIX);
        /**
         * This constant ends in tags, not base as in the other classes, and matches the CODE_TAG
         * pattern.
         */
        public static final Uri CONTENT_URI_TABLE = Uri.withAppendedPath(CONTENT_URI_BASE, "tags");
        private static final int CODE_TAG = 10001;
        private static final int CODE_TAG_ITEM = 10002;
        private static final int CODE_MEDIA_RELATION = 10003;
        public static final Uri CONTENT_URI_MEDIA_RELATION = Uri.withAppendedPath(CONTENT_URI_BASE, "media_relation");
        public static final Uri CONTENT_URI_ADDITIONAL_META = Uri.withAppendedPath(CONTENT_URI_BASE, "additional");
        private static final int CODE_ADDITIONAL_META_ITEM = 10004;
        /**
         * Codes need not follow path order: 10007 is the bare additional path and 10004 the
         * numbered one.
         */
        private static final int CODE_ADDITIONAL_META = 10007;
        public static final Uri CONTENT_URI_DIRECTORY = Uri.withAppendedPath(CONTENT_URI_BASE, "directory");
        private static final int CODE_DIRECTORY = 10005;
        public static final Uri CONTENT_URI_VIEW = Uri.withAppendedPath(CONTENT_URI_BASE, "view");
        private static final int CODE_CATEGORY = 10006;
        public static final Uri CONTENT_URI_CATEGORY = Uri.withAppendedPath(CONTENT_URI_BASE, "categories");
        private static final int CODE_RELATEDALBUM = 10010;
        public static final Uri CONTENT_URI_RELATEDALBUM = Uri.withAppendedPath(CONTENT_URI_BASE, "relatedalbums");
        private static final int CODE_PLACE = 10011;
        public static final Uri CONTENT_URI_PLACE = Uri.withAppendedPath(CONTENT_URI_BASE, "places");

        private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        static {
            sUriMatcher.addURI(AUTHORITY, PREFIX + "/tags", CODE_TAG);
            sUriMatcher.addURI(AUTHORITY, PREFIX + "/tags/#", CODE_TAG_ITEM);
            sUriMatcher.addURI(AUTHORITY, PREFIX + "/media_relation", CODE_MEDIA_RELATION);
            // The bare path and media_relation/{albumId}/{photoId} share one code. Insert tells
            // them apart by counting path segments; query, bulkInsert and delete treat them alike.
            sUriMatcher.addURI(AUTHORITY, PREFIX + "/media_relation/#/#", CODE_MEDIA_RELATION);
            sUriMatcher.addURI(AUTHORITY, PREFIX + "/additional/#", CODE_ADDITIONAL_META_ITEM);
            sUriMatcher.addURI(AUTHORITY, PREFIX + "/additional", CODE_ADDITIONAL_META);
            sUriMatcher.addURI(AUTHORITY, PREFIX + "/directory", CODE_DIRECTORY);
            sUriMatcher.addURI(AUTHORITY, PREFIX + "/categories", CODE_CATEGORY);
            sUriMatcher.addURI(AUTHORITY, PREFIX + "/relatedalbums", CODE_RELATEDALBUM);
            sUriMatcher.addURI(AUTHORITY, PREFIX + "/places", CODE_PLACE);
        }
        /**
         * The additional routes and unmatched URIs read nothing and give null.
         */
        private static Cursor query(Context context, Uri uri, String[] projection,
                String selection, String[] selectionArgs, String sortOrder) {
            Cursor ret;
            int code = sUriMatcher.match(uri);
            switch (code) {
            case CODE_TAG:
                // The tags route passes no sortOrder to AlbumDao.query, so the caller's ordering
                // is dropped here.
                ret = AlbumDao.query(context, projection, selection, selectionArgs);
                break;
            case CODE_TAG_ITEM:
                long albumId = Long.valueOf(uri.getLastPathSegment());
                // tags/{id} ignores projection, selection and sort and returns
                // AlbumDao.getChildren for that id.
                ret = AlbumDao.getChildren(context, albumId);
                break;
            case CODE_MEDIA_RELATION:
                ret = AlbumDao.query(context, "photo_tags", projection, selection, selectionArgs, sortOrder);
                break;
            case CODE_CATEGORY:
                // categories passes selection, arguments and sort, but not projection.
                ret = AlbumDao.getCategories(context, selection, selectionArgs, sortOrder);
                break;
            case CODE_DIRECTORY:
                ret = AlbumDao.query(context, "v_tagdirectories", projection, selection, selectionArgs, sortOrder);
                break;
            case CODE_RELATEDALBUM:
                // relatedalbums reads the same tags table through BaseDao, so unlike the tags
                // route it receives sortOrder.
                ret = BaseDao.query(context, "tags", projection, selection, selectionArgs, sortOrder);
                break;
            case CODE_PLACE:
                ret = BaseDao.query(context, "v_album_place", projection, selection, selectionArgs, sortOrder);
                break;
            default:
                ret = null;
                break;
            }
            return ret;
        }
        /**
         * tags/{id}, additional, categories, relatedalbums and unmatched URIs return null.
         */
        private static Uri insert(Context context, Uri uri, ContentValues values) {
            Uri ret;
            int code = sUriMatcher.match(uri);
            switch (code) {
            case CODE_TAG:
                // Stamps the current time in milliseconds on the caller's ContentValues before the
                // insert, replacing any date_created the caller put there.
                values.put("date_created", System.currentTimeMillis());
                ret = BaseDao.insert(context, uri, "tags", null, values);
                break;
            case CODE_MEDIA_RELATION:
                // The IDs are Long rather than long so that null can mean "not supplied". A path
                // of album/media_relation/{albumId}/{photoId} has four segments and supplies both
                // IDs; otherwise both must be present in the tag_id and photo_id values.
                Long albumId = null, photoId = null;
                List<String> segments = uri.getPathSegments();
                if (segments.size() == 4) {
                    // Example: album/media_relation/12/345 has the segments album, media_relation,
                    // 12 and 345, giving albumId 12 and photoId 345. The '#' patterns ensure both
                    // are digits.
                    albumId = Long.valueOf(segments.get(2));
                    photoId = Long.valueOf(segments.get(3));
                } else if (values != null && values.containsKey("tag_id") && values.containsKey("photo_id")) {
                    albumId = values.getAsLong("tag_id");
                    photoId = values.getAsLong("photo_id");
                }
                if (albumId != null && photoId != null) {
                    long id = AlbumDao.appendFile(context, albumId, photoId);
                    // If AlbumDao.appendFile returns -1, the result is null. Otherwise the new id
                    // is appended to the incoming URI, so id 77 turns album/media_relation/12/345
                    // into album/media_relation/12/345/77.
                    ret = id != -1 ? Uri.withAppendedPath(uri, String.valueOf(id)) : null;
                    break;
                }
                // IDが揃わない場合は break せず次の case へ進む
            case CODE_DIRECTORY:
                // Reached for album/directory and for a media_relation insert that lacks an ID. In
                // the second case the same values, including any lone tag_id or photo_id, go into
                // tag_directories, and BaseDao.insert receives the media_relation URI.
                ret = BaseDao.insert(context, uri, "tag_directories", null, values);
                break;
            case CODE_PLACE:
                ret = BaseDao.insert(context, uri, "album_places", null, values);
                break;
            default:
                ret = null;
                break;
            }
            return ret;
        }
        /**
         * Only media_relation takes a bulk insert. The whole array goes to AlbumDao.linkPhotos and
         * its count is returned; the segment count is not checked, so the bare and numbered paths
         * behave the same.
         */
        private static int bulkInsert(Context context, Uri uri, ContentValues[] values) {
            int ret;
            int code = sUriMatcher.match(uri);
            switch (code) {
            case CODE_MEDIA_RELATION:
                ret = AlbumDao.linkPhotos(context, values);
                break;
            default:
                ret = 0;
                break;
            }
            return ret;
        }

        private static int update(Context context, Uri uri, ContentValues values, String selection,
                String[] selectionArgs) {
            int ret;
            int code = sUriMatcher.match(uri);

            switch (code) {
            case CODE_TAG:
                ret = BaseDao.update(context, "tags", values, selection, selectionArgs);
                break;
            case CODE_TAG_ITEM:
                // tags/{id} is handed to AlbumDao.basicUpdate with the full URI, values, selection
                // and arguments. The tags route updates by selection alone.
                ret = AlbumDao.basicUpdate(context, uri, values, selection, selectionArgs);
                break;
            case CODE_ADDITIONAL_META_ITEM:
                // Refreshes the metadata for the id in the path and then for ids 0 and 1. Only the
                // first count is returned, and values and selection are ignored.
                long id = Long.valueOf(uri.getLastPathSegment());
                ret = AlbumDao.refleshMetaData(context, id);
                AlbumDao.refleshMetaData(context, 0L);
                AlbumDao.refleshMetaData(context, 1L);
                break;
            case CODE_ADDITIONAL_META:
                // The bare additional path calls the one-argument overload of refleshMetaData,
                // with no id.
                ret = AlbumDao.refleshMetaData(context);
                break;
            case CODE_DIRECTORY:
                ret = BaseDao.update(context, "tag_directories", values, selection, selectionArgs);
                break;
            default:
                ret = 0;
                break;
            }
            return ret;
        }
        /**
         * directory, additional, categories, relatedalbums and unmatched URIs delete nothing here
         * and return 0.
         */
        private static int delete(Context context, Uri uri, String selection,
                String[] selectionArgs) {
            int ret = 0;
            int code = sUriMatcher.match(uri);

            switch (code) {
            case CODE_TAG:
                // Before the rows go, the _id of every tag matching the same selection is read so
                // removeMetadata can run for each one; after the delete those ids could no longer
                // be found. Example: a selection matching albums 3 and 9 removes metadata for 3
                // and 9, then deletes both rows.
                Cursor cursor = BaseDao.query(context, "tags", new String[] { "_id" }, selection, selectionArgs, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                       RecolleMovieUtil.removeMetadata(context, cursor.getLong(0));
                    }
                    cursor.close();
                }
                ret = BaseDao.delete(context, "tags", selection, selectionArgs);
                break;
            case CODE_TAG_ITEM:
                // tags/{id} removes that album's metadata by id first and then deletes it through
                // AlbumDao, returning AlbumDao's count.
                long albumId = Long.valueOf(uri.getLastPathSegment());
                // アルバムの場合
                RecolleMovieUtil.removeMetadata(context, albumId);
                ret = AlbumDao.delete(context, albumId);
                break;
            case CODE_MEDIA_RELATION:
                // The numbered media_relation path also lands here, but its IDs are not used; only
                // the selection decides which photo_tags rows are deleted.
                ret = BaseDao.delete(context, "photo_tags", selection, selectionArgs);
                break;
            case CODE_PLACE:
                ret = BaseDao.delete(context, "album_places", selection, selectionArgs);
                break;
            }
            return ret;
        }
    }

    /**
     * Runs every operation in one transaction on the writable database from DBConnection. Each
     * ContentProviderOperation.apply calls back into this provider's insert, update, delete or
     * query and receives the results array filled so far, so later operations can back-reference
     * earlier results.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = DBConnection.getInstance(getContext()).getWritableDatabase();
        ContentProviderResult[] results;
        db.beginTransaction();
        try {
            int numOperations = operations.size();
            results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                results[i] = operations.get(i).apply(this, results, i);
            }
            // Reached only if no operation threw. Otherwise the exception skips this line, and
            // endTransaction in the finally block rolls back every operation already applied.
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Whether this thread is inside a transaction on the database, as it is during applyBatch.
     */
    private boolean inTransaction() {
        // Reads the transaction state of the database that DBConnection.getInstance returns, the
        // same call applyBatch uses to begin its transaction.
        return DBConnection.getInstance(getContext()).getWritableDatabase().inTransaction();
    }

    /**
     * Prefixes are tested in turn, and they are all distinct, so their order does not change the
     * outcome. Database has no branch here, so a db URI reads nothing.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Cursor result = null;
        try {
            // A URI with no path makes get(0) throw IndexOutOfBoundsException. The catch below
            // turns it into null, like any other failure, including the IllegalArgumentException
            // from Category and AutoTag.
            String rootPath = uri.getPathSegments().get(0);
            if (Album.PREFIX.equals(rootPath)) {
                result = Album.query(getApplicationContext(), uri, projection, selection, selectionArgs, sortOrder);
            } else if (Media.PREFIX.equals(rootPath)) {
                result = Media.query(getApplicationContext(), uri, projection, selection, selectionArgs, sortOrder);
            } else if (Share.PREFIX.equals(rootPath)) {
                result = Share.query(getApplicationContext(), uri, projection, selection, selectionArgs, sortOrder);
            } else if (Category.PREFIX.equals(rootPath)) {
                result = Category.query(getApplicationContext(), uri, projection, selection, selectionArgs, sortOrder);
            } else if (Reminder.PREFIX.equals(rootPath)){
                result = Reminder.query(getApplicationContext(), uri, projection, selection, selectionArgs, sortOrder);
            } else if (ReminderIgnore.PREFIX.equals(rootPath)){
                result = ReminderIgnore.query(getApplicationContext(), uri, projection, selection, selectionArgs, sortOrder);
            } else if (PhotoMemos.PREFIX.equals(rootPath)){
                result = PhotoMemos.query(getApplicationContext(), uri, projection, selection, selectionArgs, sortOrder);
            } else if (Calendar.PREFIX.equals(rootPath)){
                result = Calendar.query(getApplicationContext(), uri, projection, selection, selectionArgs, sortOrder);
            } else if (RecommendAlbum.PREFIX.equals(rootPath)){
                result = RecommendAlbum.query(getApplicationContext(), uri, projection, selection, selectionArgs, sortOrder);
            } else if (ImageRecognition.PREFIX.equals(rootPath)){
                result = ImageRecognition.query(getApplicationContext(), uri, projection, selection, selectionArgs, sortOrder);
            } else if (AutoTag.PREFIX.equals(rootPath)){
                result = AutoTag.query(getApplicationContext(), uri, projection, selection, selectionArgs, sortOrder);
            }
        } catch (final Exception e) {
        }
        return result;
    }

    /**
     * Category, RecommendAlbum, AutoTag and Database have no insert branch, so those prefixes
     * return null.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri result = null;
        try {
            String rootPath = uri.getPathSegments().get(0);
            if (Album.PREFIX.equals(rootPath)) {
                result = Album.insert(getApplicationContext(), uri, values);
            } else if (Media.PREFIX.equals(rootPath)) {
                result = Media.insert(getApplicationContext(), uri, values);
            } else if (Share.PREFIX.equals(rootPath)) {
                result = Share.insert(getApplicationContext(), uri, values);
            } else if (Reminder.PREFIX.equals(rootPath)){
                result = Reminder.insert(getApplicationContext(), uri, values);
            } else if (ReminderIgnore.PREFIX.equals(rootPath)){
                result = ReminderIgnore.insert(getApplicationContext(), uri, values);
            } else if (PhotoMemos.PREFIX.equals(rootPath)){
                result = PhotoMemos.insert(getApplicationContext(), uri, values);
            } else if (Calendar.PREFIX.equals(rootPath)){
                result = Calendar.insert(getApplicationContext(), uri, values);
            } else if (ImageRecognition.PREFIX.equals(rootPath)){
                result = ImageRecognition.insert(getApplicationContext(), uri, values);
            }
        } catch (final Exception e) {
            // Inside applyBatch the failure goes on to the batch, which then rolls back.
            if (inTransaction()) {
                throw e;
            }
        }
        // Outside a batch, a failed insert returns null, the same value an unmatched URI gives.
        return result;
    }

    /**
     * Only Album and Share handle bulk inserts; other prefixes and any exception give 0. Unlike
     * insert, update and delete, this method does not rethrow inside a transaction.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int result = 0;
        try {
            String rootPath = uri.getPathSegments().get(0);
            if (Album.PREFIX.equals(rootPath)) {
                result = Album.bulkInsert(getApplicationContext(), uri, values);
            } else if (Share.PREFIX.equals(rootPath)) {
                result = Share.bulkInsert(getApplicationContext(), uri, values);
            }
        } catch (final Exception e) {
        }
        return result;
    }

    /**
     * Category, RecommendAlbum, AutoTag and Database have no update branch and give 0, as does any
     * failure outside a batch.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int result = 0;
        try {
            String rootPath = uri.getPathSegments().get(0);
            if (Album.PREFIX.equals(rootPath)) {
                result = Album.update(getApplicationContext(), uri, values, selection, selectionArgs);
            } else if (Media.PREFIX.equals(rootPath)) {
                result = Media.update(getApplicationContext(), uri, values, selection, selectionArgs);
            } else if (Share.PREFIX.equals(rootPath)) {
                result = Share.update(getApplicationContext(), uri, values, selection, selectionArgs);
            } else if (Reminder.PREFIX.equals(rootPath)){
                result = Reminder.update(getApplicationContext(), uri, values, selection, selectionArgs);
            } else if (ReminderIgnore.PREFIX.equals(rootPath)){
                result = ReminderIgnore.update(getApplicationContext(), uri, values, selection, selectionArgs);
            } else if (PhotoMemos.PREFIX.equals(rootPath)){
                result = PhotoMemos.update(getApplicationContext(), uri, values, selection, selectionArgs);
            } else if (Calendar.PREFIX.equals(rootPath)){
                result = Calendar.update(getApplicationContext(), uri, values, selection, selectionArgs);
            } else if (ImageRecognition.PREFIX.equals(rootPath)){
                result = ImageRecognition.update(getApplicationContext(), uri, values, selection, selectionArgs);
            }
        } catch (final Exception e) {
            // Inside applyBatch the failure goes on to the batch, which then rolls back.
            if (inTransaction()) {
                throw e;
            }
        }
        return result;
    }

    /**
     * The only dispatch method with a Database branch: any db URI runs sql/reset.ddl and, on
     * success, returns 1.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int result = 0;
        try {
            String rootPath = uri.getPathSegments().get(0);
            if (Album.PREFIX.equals(rootPath)) {
                result = Album.delete(getApplicationContext(), uri, selection, selectionArgs);
            } else if (Media.PREFIX.equals(rootPath)) {
                result = Media.delete(getApplicationContext(), uri, selection, selectionArgs);
            } else if (Share.PREFIX.equals(rootPath)) {
                result = Share.delete(getApplicationContext(), uri, selection, selectionArgs);
            } else if (Reminder.PREFIX.equals(rootPath)){
                result = Reminder.delete(getApplicationContext(), uri, selection, selectionArgs);
            } else if (ReminderIgnore.PREFIX.equals(rootPath)){
                result = ReminderIgnore.delete(getApplicationContext(), uri, selection, selectionArgs);
            } else if (Database.PREFIX.equals(rootPath)) {
                result = Database.delete(getApplicationContext(), uri, selection, selectionArgs);
            } else if (PhotoMemos.PREFIX.equals(rootPath)){
                result = PhotoMemos.delete(getApplicationContext(), uri, selection, selectionArgs);
            } else if (Calendar.PREFIX.equals(rootPath)){
                result = Calendar.delete(getApplicationContext(), uri, selection, selectionArgs);
            } else if (ImageRecognition.PREFIX.equals(rootPath)){
                result = ImageRecognition.delete(getApplicationContext(), uri, selection, selectionArgs);
            }
        } catch (final Exception e) {
            // Inside applyBatch the failure goes on to the batch, which then rolls back.
            if (inTransaction()) {
                throw e;
            }
        }
        return result;
    }

    /**
     * Plain reads and writes on reminder_albums through BaseDao, reached only by the base path.
     */
    public static class Reminder implements DBParams {
        private static final String PREFIX = "remind";
        private static final Uri CONTENT_URI_BASE = Uri.withAppendedPath(BASE_CONTENT_URI, PREFIX);
        public static final Uri CONTENT_URI_TABLE = Uri.withAppendedPath(CONTENT_URI_BASE, "base");
        private static final int CODE_TABLE = 10001;

        private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        static {
            sUriMatcher.addURI(AUTHORITY, PREFIX + "/base", CODE_TABLE);
        }

        private static Cursor query(Context context, Uri uri, String[] projection,
                String selection, String[] selectionArgs, String sortOrder) {
            // An unmatched URI gives null here; the write methods below give null or 0 rather than
            // throwing.
            Cursor ret;
            int code = sUriMatcher.match(uri);
            switch (code) {
            case CODE_TABLE:
                ret = BaseDao.query(context, "reminder_albums", projection, selection, selectionArgs, sortOrder);
                break;
            default:
                ret = null;
                break;
            }
            return ret;
        }
        private static Uri insert(Context context, Uri uri, ContentValues values) {
            Uri ret = null;
            int code = sUriMatcher.match(uri);
            switch (code) {
            case CODE_TABLE:
                ret = BaseDao.insert(context, uri, "reminder_albums", null, values);
                break;
            }
            return ret;
        }
        private static int update(Context context, Uri uri, ContentValues values, String selection,
                String[] selectionArgs) {
            int ret = 0;
            int code = sUriMatcher.match(uri);
            switch (code) {
            case CODE_TABLE:
                ret = BaseDao.update(context, "reminder_albums", values, selection, selectionArgs);
                break;
            }
            return ret;
        }
        private static int delete(Context context, Uri uri, String selection, String[] selectionArgs) {
            int ret = 0;
            int code = sUriMatcher.match(uri);
            switch (code) {
            case CODE_TABLE:
                ret = BaseDao.delete(context, "reminder_albums", selection, selectionArgs);
                break;
            }
            return ret;
        }
    }

    /**
     * Plain reads and writes on reminder_ignore_albums through BaseDao, reached only by the base
     * path; unmatched URIs give null or 0.
     */
    public static class ReminderIgnore implements DBParams {
        private static final String PREFIX = "reminderIgnore";
        private static final Uri CONTENT_URI_BASE = Uri.withAppendedPath(BASE_CONTENT_URI, PREFIX);
        public static final Uri CONTENT_URI_TABLE = Uri.withAppendedPath(CONTENT_URI_BASE, "base");
        private static final int CODE_TABLE = 10001;

        private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        static {
            sUriMatcher.addURI(AUTHORITY, PREFIX + "/base", CODE_TABLE);
        }

        private static Cursor query(Context context, Uri uri, String[] projection,
                String selection, String[] selectionArgs, String sortOrder) {
            Cursor ret;
            int code = sUriMatcher.match(uri);
            switch (code) {
            case CODE_TABLE:
                ret = BaseDao.query(context, "reminder_ignore_albums", projection, selection, selectionArgs, sortOrder);
                break;
            default:
                ret = null;
                break;
            }
            return ret;
        }
        private static Uri insert(Context context, Uri uri, ContentValues values) {
            Uri ret = null;
            int code = sUriMatcher.match(uri);
            switch (code) {
            case CODE_TABLE:
                ret = BaseDao.insert(context, uri, "reminder_ignore_albums", null, values);
                break;
            }
            return ret;
        }
        private static int update(Context context, Uri uri, ContentValues values, String selection,
                String[] selectionArgs) {
            int ret = 0;
            int code = sUriMatcher.match(uri);
            switch (code) {
            case CODE_TABLE:
                ret = BaseDao.update(context, "reminder_ignore_albums", values, selection, selectionArgs);
                break;
            }
            return ret;
        }
        private static int delete(Context context, Uri uri, String selection, String[] selectionArgs) {
            int ret = 0;
            int code = sUriMatcher.match(uri);
            switch (code) {
            case CODE_TABLE:
                ret = BaseDao.delete(context, "reminder_ignore_albums", selection, selectionArgs);
                break;
            }
            return ret;
        }
    }

    /**
     * Plain reads and writes on photo_memos through BaseDao, reached only by the base path;
     * unmatched URIs give null or 0.
     */
    public static class PhotoMemos implements DBParams {
        private static final String PREFIX = "photoMemos";
        private static final Uri CONTENT_URI_BASE = Uri.withAppendedPath(BASE_CONTENT_URI, PREFIX);
        public static final Uri CONTENT_URI_TABLE = Uri.withAppendedPath(CONTENT_URI_BASE, "base");
        private static final int CODE_TABLE = 10001;

        private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        static {
            sUriMatcher.addURI(AUTHORITY, PREFIX + "/base", CODE_TABLE);
        }

        private static Cursor query(Context context, Uri uri, String[] projection,
                String selection, String[] selectionArgs, String sortOrder) {
            Cursor ret;
            int code = sUriMatcher.match(uri);
            switch (code) {
            case CODE_TABLE:
                ret = BaseDao.query(context, "photo_memos", projection, selection, selectionArgs, sortOrder);
                break;
            default:
                ret = null;
                break;
            }
            return ret;
        }
        private static Uri insert(Context context, Uri uri, ContentValues values) {
            Uri ret = null;
            int code = sUriMatcher.match(uri);
            switch (code) {
            case CODE_TABLE:
                ret = BaseDao.insert(context, uri, "photo_memos", null, values);
                break;
            }
            return ret;
        }
        private static int update(Context context, Uri uri, ContentValues values, String selection,
                String[] selectionArgs) {
            int ret = 0;
            int code = sUriMatcher.match(uri);
            switch (code) {
            case CODE_TABLE:
                ret = BaseDao.update(context, "photo_memos", values, selection, selectionArgs);
                break;
            }
            return ret;
        }
        private static int delete(Context context, Uri uri, String selection, String[] selectionArgs) {
            int ret = 0;
            int code = sUriMatcher.match(uri);
            switch (code) {
            case CODE_TABLE:
                ret = BaseDao.delete(context, "photo_memos", selection, selectionArgs);
                break;
            }
            return ret;
        }
    }

    /**
     * カレンダーアルバム除外用テーブルのURI群
     * 
     */
    public static class Calendar implements DBParams {
        private static final String PREFIX = "calendar";
        private static final Uri CONTENT_URI_BASE = Uri.withAppendedPath(BASE_CONTENT_URI, PREFIX);
        public static final Uri CONTENT_URI_TABLE = Uri.withAppendedPath(CONTENT_URI_BASE, "base");
        /**
         * The single base code covers all four operations on calendar_ignore; any other path gives
         * null or 0.
         */
        private static final int CODE_TABLE = 10001;

        private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        static {
            sUriMatcher.addURI(AUTHORITY, PREFIX + "/base", CODE_TABLE);
        }

        private static Cursor query(Context context, Uri uri, String[] projection,
                String selection, String[] selectionArgs, String sortOrder) {
            Cursor ret;
            int code = sUriMatcher.match(uri);
            switch (code) {
            case CODE_TABLE:
                ret = BaseDao.query(context, "calendar_ignore", projection, selection, selectionArgs, sortOrder);
                break;
            default:
                ret = null;
                break;
            }
            return ret;
        }
        private static Uri insert(Context context, Uri uri, ContentValues values) {
            Uri ret = null;
            int code = sUriMatcher.match(uri);
            switch (code) {
            case CODE_TABLE:
                ret = BaseDao.insert(context, uri, "calendar_ignore", null, values);
                break;
            }
            return ret;
        }
        private static int update(Context context, Uri uri, ContentValues values, String selection,
                String[] selectionArgs) {
            int ret = 0;
            int code = sUriMatcher.match(uri);
            switch (code) {
            case CODE_TABLE:
                ret = BaseDao.update(context, "calendar_ignore", values, selection, selectionArgs);
                break;
            }
            return ret;
        }
        private static int delete(Context context, Uri uri, String selection, String[] selectionArgs) {
            int ret = 0;
            int code = sUriMatcher.match(uri);
            switch (code) {
            case CODE_TABLE:
                ret = BaseDao.delete(context, "calendar_ignore", selection, selectionArgs);
                break;
            }
            return ret;
        }
    }

    /**
     * Split between a view for reads and a table for writes. Query answers only the view path,
     * over v_photos_with_imagerecognitions, while insert, update and delete act only on the table
     * path, image_recognitions.
     */
    public static class ImageRecognition implements DBParams {
        private static final String PREFIX = "imageRecognition";
        private static final Uri CONTENT_URI_BASE = Uri.withAppendedPath(BASE_CONTENT_URI, PREFIX);
        public static final Uri CONTENT_URI_TABLE = Uri.withAppendedPath(CONTENT_URI_BASE, "table");
        public static final Uri CONTENT_URI_VIEW = Uri.withAppendedPath(CONTENT_URI_BASE, "view");
        /**
         * Codes 1 and 2 are only compared within this class's matcher, so they need not follow the
         * 10000s used elsewhere.
         */
        private static final int CODE_TABLE = 1;
        private static final int CODE_VIEW = 2;

        private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        static {
            sUriMatcher.addURI(AUTHORITY, PREFIX + "/table", CODE_TABLE);
            sUriMatcher.addURI(AUTHORITY, PREFIX + "/view", CODE_VIEW);
        }

        private static Cursor query(Context context, Uri uri, String[] projection,
                String selection, String[] selectionArgs, String sortOrder) {
            // A table URI reaches the default and reads nothing, so ret stays null.
            Cursor ret = null;
            int code = sUriMatcher.match(uri);
            switch (code) {
            case CODE_VIEW:
                ret = BaseDao.query(context, "v_photos_with_imagerecognitions", projection, selection, selectionArgs, sortOrder);
                break;
            default:
                ret = null;
                break;
            }
            return ret;
        }

        private static Uri insert(Context context, Uri uri, ContentValues values) {
            Uri ret = null;
            int code = sUriMatcher.match(uri);
            switch (code) {
            // Only the table path inserts; a view URI returns null.
            case CODE_TABLE:
                ret = BaseDao.insert(context, uri, "image_recognitions", null, values);
                break;
            }
            return ret;
        }

        private static int update(Context context, Uri uri, ContentValues values, String selection,
                                  String[] selectionArgs) {
            int ret = 0;
            int code = sUriMatcher.match(uri);
            switch (code) {
            case CODE_TABLE:
                ret = BaseDao.update(context, "image_recognitions", values, selection, selectionArgs);
                break;
            }
            return ret;
        }

        /**
         * Rows are deleted from image_recognitions by selection alone; a view URI returns 0.
         */
        private static int delete(Context context, Uri uri, String selection, String[] selectionArgs) {
            int ret = 0;
            int code = sUriMatcher.match(uri);
            switch (code) {
            case CODE_TABLE:
                ret = BaseDao.delete(context, "image_recognitions", selection, selectionArgs);
                break;
            }
            return ret;
        }
    }
}
