/*
 * Loads a list of MediaInfo rows on a background thread by building a SQL selection from an album
 * id, a category, a list of photo ids and an album kind, then querying JsPhotoProvider. The
 * selection is built in one pass: album, category, photo ids, kind, then exclusion of media from
 * accounts that AccountAccessor reports as disabled. Each clause is joined with AND once something
 * precedes it. Album and photo ids go in as bound arguments, while category and media-flag values
 * are written into the text. With the share-directory flag, rows from the album table for that
 * album id come before the matching media rows in one list.
 */
package jp.quaretix.android.milarix.jsphoto.v6.content;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.TimingLogger;

import java.util.ArrayList;

import jp.quaretix.android.core.content.v4.ObjectLoader;
import jp.quaretix.android.milarix.jsphoto.v6.accessor.AccountAccessor;
import jp.quaretix.android.milarix.jsphoto.v6.entity.MediaInfo;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;

public class PhotoListLoader2 extends ObjectLoader<ArrayList<MediaInfo>> implements DBParams {

    /**
     * Album to filter on. Null or -1 adds no tag_id clause, and 0 adds one only with CATEGORY_ALL.
     * A value of 0 also turns on the category+10000 match and the media-flag clauses below.
     */
    private Long mAlbumId;
    /**
     * Photo ids to OR together as _id matches; null or empty adds no clause. Only the (Long,
     * Integer, long[]) constructor sets it.
     */
    private long[] mPhotoIds;
    /**
     * Category value; null or CATEGORY_ALL adds no category clause. It is unboxed without a null
     * check when mKind is KIND_ALL, so it must be set then.
     */
    private Integer mCategory;
    /**
     * Chooses the photos-qualified media_flag column name and the two-query path over the album
     * table and the with-directory media URI. The long[] constructor leaves it false.
     */
    private boolean mWithShareDirectory;
    /**
     * Album kind filter; null or KIND_ALL adds no kind clause, and null also turns on the
     * disabled-account exclusion.
     */
    private Integer mKind;

    /**
     * This delegates to the (Long, Integer, long[]) constructor, with a null category and null
     * photo ids: a null argument cannot match the boolean of the (Long, Integer, boolean) one.
     */
    public PhotoListLoader2(Context context, Long albumId) {
        this(context, albumId, null, null);
    }

    /**
     * Leaves mKind null, so no kind clause is added and the disabled-account exclusion always
     * runs.
     */
    public PhotoListLoader2(Context context, Long albumId, Integer category, boolean withShareDirectory) {
        this(context, albumId, category, null, withShareDirectory);
    }

    /**
     * Clears the photo ids, so a loader made this way never filters by _id.
     */
    public PhotoListLoader2(Context context, Long albumId, Integer category, Integer kind, boolean withShareDirectory) {
        super(context);
        mAlbumId = albumId;
        mPhotoIds = null;
        mCategory = category;
        mWithShareDirectory = withShareDirectory;
        mKind = kind;
    }

    /**
     * Leaves mKind null and mWithShareDirectory false, so the single media-view query is used and
     * the disabled-account exclusion runs.
     */
    public PhotoListLoader2(Context context, Long albumId, Integer category, long[] photoIds) {
        super(context);
        mAlbumId = albumId;
        mCategory = category;
        mPhotoIds = photoIds;
    }

    /**
     * Runs on the loader's worker thread. It returns an empty list, never null, when a query
     * yields no cursor or no rows, and each non-null cursor is closed after its rows are
     * converted.
     */
    @Override public ArrayList<MediaInfo> loadInBackground() {

        TimingLogger logger = new TimingLogger("JSPhoto", "get medias");

        // create selection
        StringBuilder selection = new StringBuilder();
        ArrayList<String> selectionArgs = new ArrayList<String>();

        // album_id
        if (mAlbumId != null && mAlbumId.longValue() != -1L &&
                (mAlbumId.longValue() != 0L || (mCategory != null && mCategory.intValue() == CATEGORY_ALL))) {
            // The length check adds AND only when an earlier clause exists; the same guard comes
            // before each later clause. Example: album 12 with category 3 adds tag_id = ? bound to
            // "12", while album 0 with category 3 adds nothing here.
            if (selection.length() > 0) selection.append(" AND ");
            selection.append("tag_id"). append(" = ").append("?");
            selectionArgs.add(String.valueOf(mAlbumId));
        }

        // category
        if (mCategory != null && mCategory.intValue() != CATEGORY_ALL) {

            // selectionにカテゴリを加える
            if (selection.length() > 0) selection.append(" AND ");
            // The category number goes into the text, not the arguments. The parenthesis opened
            // here is closed at the end of this block.
            selection.
                    append("("). append("category"). append(" = ").append(mCategory);

            // Reached for any category other than CATEGORY_ALL. mAlbumId is unboxed here whenever
            // the category is positive, so it must be non-null in that case.
            if (mCategory.intValue() > 0 && mAlbumId.longValue() == 0L) {
                // With album 0 and a positive category, rows whose category is the value plus
                // 10000 also match; for category 3 the clause reads (category = 3 OR category =
                // 10003).
                Integer uneditCategory = mCategory.intValue() + 10000;
                selection.
                        append(" OR "). append("category"). append(" = ").
                        append(uneditCategory.toString()).
                        append(")");

                // The photos. prefix is used for the with-directory URI query; the plain column
                // name is used for the media view.
                if (mWithShareDirectory) {
                    selection.append(" AND ").
                            append("("). append("photos.media_flag").append(" = ").append(MEDIAFLAG_PHOTO).
                            append(" OR "). append("photos.media_flag").append(" = ").append(MEDIAFLAG_VIDEO);
                } else {
                    selection.append(" AND ").
                            append("("). append("media_flag").append(" = ").append(MEDIAFLAG_PHOTO).
                            append(" OR "). append("media_flag").append(" = ").append(MEDIAFLAG_VIDEO);
                }

                // When Picasa is enabled, Picasa photo and video rows are ORed in for every
                // category except CATEGORY_FAVORITE.
                boolean isPicasaEnabled = AccountAccessor.isPicasaEnabled(getContext());
                if (isPicasaEnabled) {
                    if (mCategory.intValue() != CATEGORY_FAVORITE) {
                        if (selection.length() > 0) selection.append(" OR ");
                        if (!mWithShareDirectory) {
                            selection.append("("). append("media_flag"). append(" = ").
                                    append(MEDIAFLAG_PICASA_PHOTO). append(" OR ").
                                    append("media_flag").append(" = ").append(MEDIAFLAG_PICASA_VIDEO). append(")");
                        } else {
                            selection.append("("). append("photos.media_flag"). append(" = ").
                                    append(MEDIAFLAG_PICASA_PHOTO). append(" OR ").
                                    append("photos.media_flag").append(" = ").append(MEDIAFLAG_PICASA_VIDEO). append(")");
                        }
                    }
                }

                // Facebook photo and video rows are added by the same rule when that account is
                // enabled.
                boolean isFacebookEnabled = AccountAccessor.isFacebookEnabled(getContext());
                if (isFacebookEnabled) {
                    if (mCategory.intValue() != CATEGORY_FAVORITE) {
                        if (selection.length() > 0) selection.append(" OR ");
                        if (!mWithShareDirectory) {
                            selection.append("("). append("media_flag"). append(" = ").
                                    append(MEDIAFLAG_FACEBOOK_PHOTO). append(" OR ").
                                    append("media_flag").append(" = ").append(MEDIAFLAG_FACEBOOK_VIDEO). append(")");
                        } else {
                            selection.append("("). append("photos.media_flag"). append(" = ").
                                    append(MEDIAFLAG_FACEBOOK_PHOTO). append(" OR ").
                                    append("photos.media_flag").append(" = ").append(MEDIAFLAG_FACEBOOK_VIDEO). append(")");
                        }
                    }
                }
            }
            selection.append(")");
        }

        // 写真IDごとに検索
        if (mPhotoIds != null && mPhotoIds.length > 0) {
            if (selection.length() > 0) selection.append(" AND ");
            // Each id becomes one _id = ? term inside a single parenthesised OR group, bound in
            // array order. For ids {4, 9} the clause is (_id = ? OR _id = ?) with arguments "4"
            // and "9".
            selection.append("(");
            int length = mPhotoIds.length;
            for (int i = 0; i < length; i++) {
                if (i != 0) selection.append(" OR ");
                selection.append("_id").append(" = ").append("?");
                selectionArgs.add(String.valueOf(mPhotoIds[i]));
            }
            selection.append(")");
        }

        // アルバム種類による絞込み
        if (mKind != null && mKind.intValue() != KIND_ALL) {
            if (selection.length() > 0) selection.append(" AND ");
            // The switch unboxes mKind, which was already checked as non-null above.
            switch (mKind) {
                // Local albums need no album_cloud_id and an ordinary photo or video media flag;
                // both flags are bound as arguments.
                case KIND_LOCAL:
                    selection.append("(");
                    selection.append("album_cloud_id IS NULL");
                    selection.append(" AND ");
                    selection.append("(");
                    selection.append("photos.media_flag").append(" = ").append("?");
                    selection.append(" OR ").append("photos.media_flag").append(" = ").append("?");
                    selection.append("))");
                    selectionArgs.add(String.valueOf(MEDIAFLAG_PHOTO));
                    selectionArgs.add(String.valueOf(MEDIAFLAG_VIDEO));
                    break;
                // The Picasa kind matches only Picasa photo and video flags; the Facebook case
                // below does the same with its own flags.
                case KIND_PICASA:
                    selection.append("(");
                    selection.append("photos.media_flag").append(" = ").append("?");
                    selection.append(" OR ").append("photos.media_flag").append(" = ").append("?");
                    selection.append(")");
                    selectionArgs.add(String.valueOf(MEDIAFLAG_PICASA_PHOTO));
                    selectionArgs.add(String.valueOf(MEDIAFLAG_PICASA_VIDEO));
                    break;
                // Shared albums are those with a share_id; no arguments are bound.
                case KIND_RECOLLE:
                    selection.append("share_id IS NOT NULL");
                    break;
                case KIND_FACEBOOK:
                    selection.append("(");
                    selection.append("photos.media_flag").append(" = ").append("?");
                    selection.append(" OR ").append("photos.media_flag").append(" = ").append("?");
                    selection.append(")");
                    selectionArgs.add(String.valueOf(MEDIAFLAG_FACEBOOK_PHOTO));
                    selectionArgs.add(String.valueOf(MEDIAFLAG_FACEBOOK_VIDEO));
                    break;
            }
        }

        // exclude media of accounts that are not enabled
        if (mKind == null ||
                mKind != null && mKind.intValue() == KIND_ALL && mCategory.intValue() == CATEGORY_ALL
                ) {
            // Runs when mKind is null, or when both kind and category are the ALL values. Each
            // disabled account adds a clause with != for both its photo and video flags, so its
            // rows drop out of the result.
            boolean isPicasaEnabled = AccountAccessor.isPicasaEnabled(getContext());
            if (!isPicasaEnabled) {
                if (selection.length() > 0) selection.append(" AND ");
                if (!mWithShareDirectory) {
                    selection.append("("). append("media_flag"). append(" != ").
                            append(MEDIAFLAG_PICASA_PHOTO). append(" AND ").
                            append("media_flag").append(" != ").append(MEDIAFLAG_PICASA_VIDEO). append(")");
                } else {
                    selection.append("("). append("photos.media_flag"). append(" != ").
                            append(MEDIAFLAG_PICASA_PHOTO). append(" AND ").
                            append("photos.media_flag").append(" != ").append(MEDIAFLAG_PICASA_VIDEO). append(")");
                }
            }

            boolean isFacebookEnabled = AccountAccessor.isFacebookEnabled(getContext());
            if (!isFacebookEnabled) {
                if (selection.length() > 0) selection.append(" AND ");
                if (!mWithShareDirectory) {
                    selection.append("("). append("media_flag"). append(" != ").
                            append(MEDIAFLAG_FACEBOOK_PHOTO). append(" AND ").
                            append("media_flag").append(" != ").append(MEDIAFLAG_FACEBOOK_VIDEO). append(")");
                } else {
                    selection.append("("). append("photos.media_flag"). append(" != ").
                            append(MEDIAFLAG_FACEBOOK_PHOTO). append(" AND ").
                            append("photos.media_flag").append(" != ").append(MEDIAFLAG_FACEBOOK_VIDEO). append(")");
                }
            }
        }

        // create sort order
        StringBuilder sortOrder = new StringBuilder();
        // Newest first by date_added. The with-directory media query passes no sort order, so it
        // gets the provider's default.
        sortOrder.append("date_added"). append(" DESC ");

        logger.addSplit("created selection [ " + selection.toString() + "], " + mAlbumId);
        ArrayList<MediaInfo> result = new ArrayList<MediaInfo>();
        if (!mWithShareDirectory) {
            // Single query on the media view; each row becomes one MediaInfo in cursor order.
            Cursor cursor = getContext().getContentResolver().query(JsPhotoProvider.Media.CONTENT_URI_VIEW,
                    null,
                    selection.toString(),
                    selectionArgs.toArray(new String[selectionArgs.size()]),
                    sortOrder.toString());
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        result.add(MediaInfo.valueOf(cursor));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } else {
            ContentResolver cr = getContext().getContentResolver();
            // Fetches the album-table rows for the album id in the path, with no selection, so the
            // filters built above do not apply to them; these rows come first in the result.
            Cursor cursor = cr.query(Uri.withAppendedPath(JsPhotoProvider.Album.CONTENT_URI_TABLE, String.valueOf(mAlbumId)), null, null, null, null);
            if (cursor != null) {
                logger.addSplit("access database. find " + cursor.getCount() + " directories.");
                if (cursor.moveToFirst()) {
                    do {
                        result.add(MediaInfo.valueOf(cursor));
                    } while (cursor.moveToNext());
                }
                cursor.close();
                logger.addSplit("convert arraylist.");
            } else {
                logger.addSplit("access database. find 0 directories.");
            }
            // Media rows for the with-directory URI use the same selection and arguments and are
            // appended after the album-table rows.
            cursor = cr.query(JsPhotoProvider.Media.CONTENT_URI_WITH_DIRECTORY,
                    null,
                    selection.toString(),
                    selectionArgs.toArray(new String[selectionArgs.size()]),
                    null);
            if (cursor != null) {
                logger.addSplit("access database. find " + cursor.getCount()+ " items.");
                if (cursor.moveToFirst()) {
                    do {
                        result.add(MediaInfo.valueOf(cursor));
                    } while (cursor.moveToNext());
                }
                cursor.close();
                logger.addSplit("convert arraylist.");
            } else {
                logger.addSplit("access database. find 0 items.");
            }

        }
        // TimingLogger writes its splits only when its tag is loggable at VERBOSE.
        logger.dumpToLog();
        return result;
    }
}
