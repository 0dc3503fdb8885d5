/*
 * Sends the app's photos to a remote image recognition service and stores what it returns through
 * the app's content provider. It has two promise chains built with jdeferred. execute(), reached
 * through the two recognize methods, checks state, gets the account, picks media, posts thumbnails
 * in parallel and resolves with the successful posts. receiveResult() fetches tags for media
 * already posted, replaces their rows and resolves with the albums that get names. Every stage
 * runs on one shared three-thread pool, and a rejection at any stage skips the stages after it. A
 * stored server model name decides whether execute() re-sends media that were already recognized
 * instead of picking new ones.
 */
package jp.co.milarix.jsphoto.imagerecognition;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.RemoteException;
import android.text.TextUtils;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.milarix.jsphoto.imagerecognition.dto.GetResultDto;
import jp.co.milarix.jsphoto.imagerecognition.dto.ImageRecognitionDto;
import jp.co.milarix.jsphoto.imagerecognition.dto.PostResultDto;
import jp.co.milarix.jsphoto.imagerecognition.entity.ImageRecognitionInfo;
import jp.co.milarix.jsphoto.imagerecognition.exceptions.NotFoundAlbumException;
import jp.co.milarix.jsphoto.imagerecognition.exceptions.NotFoundMediaException;
import jp.co.milarix.jsphoto.imagerecognition.exceptions.NotFoundResultException;
import jp.co.milarix.jsphoto.imagerecognition.thumbnail.ThumbnailCreator;
import jp.co.milarix.jsphoto.imagerecognition.thumbnail.ThumbnailCreatorFactory;
import jp.quaretix.android.milarix.jsphoto.v6.entity.Album;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;
import jp.quaretix.android.milarix.jsphoto.v6.util.Log;

import org.jdeferred.DonePipe;
import org.jdeferred.ProgressCallback;
import org.jdeferred.Promise;
import org.jdeferred.android.AndroidDeferredManager;
import org.jdeferred.android.DeferredAsyncTask;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.multiple.MasterProgress;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneReject;

/**
 * Extends ContextWrapper so that content resolver, shared preferences and application context
 * calls go straight to the wrapped Context given to the constructor.
 */
public class ImageRecognizer extends ContextWrapper {

    /**
     * Name of the private preferences file; the key below holds the server model name seen last,
     * and an empty string read from it means nothing has been stored yet.
     */
    private static final String PREFERENCE_NAME = "imagerecognition";
    private static final String PREFERENCE_IMAGE_RECOGNITION_SERVER_MODEL_NAME = PREFERENCE_NAME + "ServerModelName";

    /**
     * Pool shared by every background task in both chains and handed to APIClient.get, so at most
     * three of these tasks run at the same time.
     */
    ExecutorService mExecutorService = Executors.newFixedThreadPool(3);

    public ImageRecognizer(Context base) {
        super(base);
    }

    /**
     * The condition only narrows the new-media path in execute(); for example, startDatetime 1000
     * gives "date_created IS NOT NULL  AND date_created >= 1000", which is then combined with
     * "cloud_id IS NULL".
     */
    public Promise<PostResultDto[], Throwable, Void> recognizeNewAlbums(long startDatetime) {
        String dateCondition = "date_created >= " + (startDatetime);
        return this.execute("date_created IS NOT NULL " + " AND " + dateCondition);
    }

    /**
     * Also takes media with no date_created at all; the OR stays correct because execute() puts
     * the whole condition in parentheses before adding its own AND term.
     */
    public Promise<PostResultDto[], Throwable, Void> recognizeOldAlbums(long endDatetime) {
        String dateCondition = "date_created < " + (endDatetime);
        return this.execute("date_created IS NULL " + " OR " + dateCondition);
    }

    /**
     * Runs its stages strictly in order, each one piped from the one before. The order is state
     * check, account lookup, server model name and media choice, parallel posting, and collecting
     * the posts whose result flag is true.
     */
    private Promise<PostResultDto[], Throwable, Void> execute(final String condition) {
        Log.i("ImageRecognition", "Start image recognition --------------------------");
        // If checkExecutableState throws, this first promise rejects and none of the DonePipe
        // stages below run.
        return new AndroidDeferredManager(mExecutorService).when(
            new DeferredAsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackgroundSafe(Void... params) throws Exception {
                    ImageRecognitionHelper.checkExecutableState(ImageRecognizer.this);
                    return null;
                }
            }
        ).then(
            new DonePipe<Void, String, Throwable, Void>() {
                @Override
                public Promise<String, Throwable, Void> pipeDone(Void result) {
                    // アカウント名取得
                    DeferredAsyncTask<Void, Void, String> task = APIClient.getAccount(getApplicationContext());
                    // The task from getAccount is started here on the shared pool, and its promise
                    // feeds the account string to the next stage.
                    task.executeOnExecutor(mExecutorService);
                    return task.promise();
                }
            }
        ).then(
            new DonePipe<String, ImageRecognitionDto[], Throwable, Void>() {
                @Override
                public Promise<ImageRecognitionDto[], Throwable, Void> pipeDone(final String account) {
                    // 画像認識サーバ名取得
                    DeferredAsyncTask<Void, Void, String> task = new DeferredAsyncTask<Void, Void, String>() {
                        @Override
                        protected String doInBackgroundSafe(Void... params) throws Exception {
                            return APIClient.getServerModelName(ImageRecognizer.this);
                        }
                    };
                    // The server model name is fetched in a background task; the nested pipe below
                    // then compares it with the stored name.
                    task.executeOnExecutor(mExecutorService);
                    return task.promise().then(new DonePipe<String, ImageRecognitionDto[], Throwable, Void>() {
                        @Override
                        public Promise<ImageRecognitionDto[], Throwable, Void> pipeDone(final String serverModelName) {
                            // 保存済みのサーバモデル名と比較
                            boolean isDifferentServerModelName = false;
                            String preferenceServerModelName = getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE)
                                    .getString(PREFERENCE_IMAGE_RECOGNITION_SERVER_MODEL_NAME, "");
                            // When nothing is stored, the current name is saved and copied into
                            // the local variable. The comparison below then finds no change, so
                            // this run takes the new-media path.
                            if (TextUtils.isEmpty(preferenceServerModelName)) {
                                getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE).edit()
                                        .putString(PREFERENCE_IMAGE_RECOGNITION_SERVER_MODEL_NAME, serverModelName).commit();
                                preferenceServerModelName = serverModelName;
                            }
                            if (!preferenceServerModelName.equals(serverModelName)) {
                                isDifferentServerModelName = true;
                            }
                            // モデル名が変わった場合は認識済みのメディア情報を取得
                            ImageRecognitionInfo[] medias = null;
                            // On a model change, loads every media that already has a cloud id,
                            // tag and score, with no limit. A getMedias exception, such as
                            // NotFoundMediaException when no rows match, leaves medias null, and
                            // the code falls through to the new-media path.
                            if (isDifferentServerModelName) {
                                try {
                                    StringBuilder selection = new StringBuilder()
                                            .append("cloud_id IS NOT NULL ")
                                            .append(" AND tag IS NOT NULL ")
                                            .append(" AND score IS NOT NULL ");
                                    medias = getMedias(selection.toString(), null, 0);
                                } catch (Exception e) {
                                    medias = null;
                                }
                            }
                            if (medias != null) {
                                //再送
                                DeferredAsyncTask<ImageRecognitionInfo[], Void, ImageRecognitionDto[]> task = new DeferredAsyncTask<ImageRecognitionInfo[], Void, ImageRecognitionDto[]>() {
                                    @Override
                                    protected ImageRecognitionDto[] doInBackgroundSafe(ImageRecognitionInfo[]... params) throws Exception {
                                        // collectForReRecognize makes network calls and content
                                        // provider writes, so it runs inside the background task
                                        // and not on the pipe's thread.
                                        return collectForReRecognize(serverModelName, account, params[0]);
                                    }
                                };
                                task.executeOnExecutor(mExecutorService, medias);
                                return task.promise();
                            } else {
                                // Picks media never posted (no cloud_id), optionally narrowed by
                                // the caller's condition. The limit of 100 handed to getMedias
                                // caps distinct tag_id values, not rows.
                                StringBuilder selection = new StringBuilder();
                                if (!TextUtils.isEmpty(condition)) {
                                    selection.append("(" + condition + ")");
                                    selection.append(" AND ");
                                }
                                selection.append("cloud_id IS NULL ");
                                try {
                                    medias = getMedias(selection.toString(), null, 100);
                                } catch (Exception e) {
                                    medias = null;
                                }
                                // DTO に詰める
                                DeferredAsyncTask<ImageRecognitionInfo[], Void, ImageRecognitionDto[]> task = new DeferredAsyncTask<ImageRecognitionInfo[], Void, ImageRecognitionDto[]>() {
                                    @Override
                                    protected ImageRecognitionDto[] doInBackgroundSafe(ImageRecognitionInfo[]... params) {
                                        // Each row becomes a DTO stamped with the account as
                                        // deviceId; the array keeps the date_created descending
                                        // order of getMedias.
                                        ImageRecognitionInfo[] medias = params[0];
                                        final int length = medias.length;
                                        ImageRecognitionDto[] result = new ImageRecognitionDto[length];
                                        for (int i = 0; i < length; i++) {
                                            ImageRecognitionDto imageRecognitionDto = ImageRecognitionDto.valueOf(medias[i]);
                                            imageRecognitionDto.deviceId = account;
                                            result[i] = imageRecognitionDto;
                                        }
                                        return result;
                                    }
                                };
                                task.executeOnExecutor(mExecutorService, medias);
                                return task.promise();
                            }
                        }
                    });
                }
            }
        ).then(
            new DonePipe<ImageRecognitionDto[], MultipleResults, OneReject, MasterProgress>() {
                @Override
                public Promise<MultipleResults, OneReject, MasterProgress> pipeDone(ImageRecognitionDto[] images) {
                    // Task の準備
                    final int length = images.length;
                    // Builds one send task per image without starting it.
                    // AndroidDeferredManager.when(tasks) runs them on the pool and resolves with
                    // MultipleResults once all succeed, or rejects with OneReject when the first
                    // task fails.
                    DeferredAsyncTask<Void, Void, PostResultDto>[] tasks = new DeferredAsyncTask[length];
                    for (int i = 0; i < length; i++) {
                        ImageRecognitionDto image = images[i];

                        tasks[i] = generateSendTask(image);
                    }

                    return new AndroidDeferredManager(mExecutorService).when(tasks)
                            .progress(new ProgressCallback<MasterProgress>() {
                                @Override
                                public void onProgress(MasterProgress progress) {
                                }
                            });
                }

                // A thumbnail failure is turned into a result with result=false instead of an
                // exception. One unreadable image then does not reject the combined promise, but
                // an exception from post or insert still rejects it.
                private DeferredAsyncTask<Void, Void, PostResultDto> generateSendTask(final ImageRecognitionDto image) {
                    return new DeferredAsyncTask<Void, Void, PostResultDto>() {
                        @Override
                        protected PostResultDto doInBackgroundSafe(Void... params) throws Exception {
                            Bitmap thumbnail;
                            try {
                                // The factory chooses the thumbnail creator from the image
                                // priority, and the creator reads image.data.
                                ThumbnailCreator thumbnailCreator = ThumbnailCreatorFactory.instantiate(ImageRecognizer.this, image.priority);
                                thumbnail = thumbnailCreator.create(image.data);
                            } catch (Exception e) {
                                // Only the tag and photo ids are filled, with no cloudId; the last
                                // stage drops this result because its result flag is false.
                                PostResultDto result = new PostResultDto();
                                result.tagId = image.albumId;
                                result.photoId = image.photoId;
                                result.result = false;
                                return result;
                            }
                            image.thumbnail = thumbnail;
                            // 送信
                            PostResultDto result = APIClient.post(image);
                            // 結果保存
                            ContentValues cv = new ContentValues();
                            cv.put("cloud_id", result.cloudId);
                            cv.put("tag_id", result.tagId);
                            cv.put("photo_id", result.photoId);
                            getContentResolver().insert(JsPhotoProvider.ImageRecognition.CONTENT_URI_TABLE, cv);
                            // The bitmap is recycled only after post and insert have used it,
                            // which frees its pixel memory before the task returns.
                            thumbnail.recycle();
                            return result;
                        }
                    };
                }
            }
        ).then(
            new DonePipe<MultipleResults, PostResultDto[], Throwable, Void>() {
                @Override
                public Promise<PostResultDto[], Throwable, Void> pipeDone(MultipleResults results) {
                    DeferredAsyncTask<MultipleResults, Void, PostResultDto[]> task = new DeferredAsyncTask<MultipleResults, Void, PostResultDto[]>() {
                        @Override
                        protected PostResultDto[] doInBackgroundSafe(MultipleResults... params) throws Exception {
                            // Keeps only results whose result flag is true; a null MultipleResults
                            // yields an empty array instead of a rejection.
                            final ArrayList<PostResultDto> postSuccessDtoList = new ArrayList<>();
                            MultipleResults results = params[0];
                            if (results != null) {
                                final int length = results.size();
                                for (int i = 0; i < length; i++) {
                                    // Each OneResult holds the value its send task resolved with,
                                    // which is always a PostResultDto here.
                                    PostResultDto resultDto = (PostResultDto) results.get(i).getResult();
                                    if (resultDto.result) {
                                        postSuccessDtoList.add(resultDto);
                                    }
                                }
                            }
                            return postSuccessDtoList.toArray(new PostResultDto[postSuccessDtoList.size()]);
                        }
                    };
                    task.executeOnExecutor(mExecutorService, results);
                    return task.promise();
                }
            }
        );
    }

    /**
     * Resolves with the albums that ImageRecognitionHelper gives a non-empty name, after it has
     * stored the server's tags for posted media. It rejects when there is nothing to fetch, no
     * result with metas comes back, or no album matches.
     */
    public Promise<Album[], Throwable, Void> receiveResult() {
        return new AndroidDeferredManager(mExecutorService).when(
                new DeferredAsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackgroundSafe(Void... params) throws Exception {
                        ImageRecognitionHelper.checkExecutableState(ImageRecognizer.this);
                        return null;
                    }
                }
        ).then(
            new DonePipe<Void, String, Throwable, Void>() {
                @Override
                public Promise<String, Throwable, Void> pipeDone(Void result) {
                    // アカウント名取得
                    DeferredAsyncTask<Void, Void, String> task = APIClient.getAccount(getApplicationContext());
                    task.executeOnExecutor(mExecutorService);
                    return task.promise();
                }
            }
        ).then(
            new DonePipe<String, ImageRecognitionDto[], Throwable, Void>() {
                @Override
                public Promise<ImageRecognitionDto[], Throwable, Void> pipeDone(final String account) {

                    // Selects media that were posted but have no tag or score yet, with limit 0 so
                    // all rows are read; if none match, getMedias throws and medias stays null.
                    StringBuilder selection = new StringBuilder()
                            .append("cloud_id IS NOT NULL ");
                    selection.append(" AND tag IS NULL ")
                            .append(" AND score IS NULL ");
                    ImageRecognitionInfo[] medias = null;
                    try {
                        medias = getMedias(selection.toString(), null, 0);
                    } catch (Exception e) {
                        medias = null;
                    }

                    DeferredAsyncTask<ImageRecognitionInfo[], Void, ImageRecognitionDto[]> task = new DeferredAsyncTask<ImageRecognitionInfo[], Void, ImageRecognitionDto[]>() {
                        @Override
                        protected ImageRecognitionDto[] doInBackgroundSafe(ImageRecognitionInfo[]... params) {
                            // Converts rows to DTOs the same way as the new-media path of
                            // execute(), stamping the account as deviceId.
                            ImageRecognitionInfo[] medias = params[0];
                            final int length = medias.length;
                            ImageRecognitionDto[] result = new ImageRecognitionDto[length];
                            for (int i = 0; i < length; i++) {
                                ImageRecognitionDto imageRecognitionDto = ImageRecognitionDto.valueOf(medias[i]);
                                imageRecognitionDto.deviceId = account;
                                result[i] = imageRecognitionDto;
                            }
                            return result;
                        }
                    };
                    task.executeOnExecutor(mExecutorService, medias);
                    return task.promise();
                }
            }
        ).then(
            new DonePipe<ImageRecognitionDto[], Void, Throwable, Void>() {
                @Override
                public Promise<Void, Throwable, Void> pipeDone(ImageRecognitionDto[] medias) {
                    // APIClient.get is called directly inside the pipe and given the shared pool.
                    // An empty answer rejects with NotFoundResultException, so no rows are deleted
                    // or written.
                    final GetResultDto[] grdArray = APIClient.get(mExecutorService, medias);
                    if (grdArray.length == 0) {
                        return new DeferredObject<Void, Throwable, Void>().reject(new NotFoundResultException());
                    }
                    DeferredAsyncTask<GetResultDto[], Void, Void> task = new DeferredAsyncTask<GetResultDto[], Void, Void>() {
                        @Override
                        protected Void doInBackgroundSafe(GetResultDto[]... params) throws RemoteException, OperationApplicationException {
                            // 結果保存
                            final GetResultDto[] results = params[0];
                            // Operations are collected first and applied later in batches through
                            // one ContentProviderClient.
                            final ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                            final String deleteSelection = new StringBuilder()
                                    .append("cloud_id=?")
                                    .toString();
                            for (GetResultDto resultInfo : results) {
                                // Results with no metas add no operations, so the rows already
                                // stored for that cloud id are left untouched.
                                if (resultInfo.metas == null || resultInfo.metas.length == 0) {
                                    continue;
                                }
                                // Every result with metas first deletes all rows carrying its
                                // cloud id, which keeps one row per cloud id after the insert
                                // below.
                                final ContentProviderOperation deleteOp = ContentProviderOperation.newDelete(JsPhotoProvider.ImageRecognition.CONTENT_URI_TABLE)
                                        .withSelection(deleteSelection, new String[]{String.valueOf(resultInfo.cloudId)}).build();
                                operations.add(deleteOp);
                                //画像認識情報を保存
                                final GetResultDto.Meta[] metaList = resultInfo.metas;
                                // Values are built for each meta, but only index 0 becomes an
                                // insert; a result with three metas adds one delete and one
                                // insert, so two operations in total.
                                for (int i = 0; i < metaList.length; i++) {
                                    GetResultDto.Meta meta = metaList[i];
                                    ContentValues cv = new ContentValues();
                                    cv.put("tag_id", resultInfo.tagId);
                                    cv.put("photo_id", resultInfo.photoId);
                                    cv.put("cloud_id", resultInfo.cloudId);
                                    cv.put("locale", resultInfo.locale);
                                    cv.put("tag", meta.tag);
                                    cv.put("score", meta.score);
                                    cv.put("character_recognition", resultInfo.character_recognition);
                                    cv.put("character_recognition_fixed", resultInfo.character_recognition_fixed);
                                    cv.put("poi_name", resultInfo.poi_name);
                                    cv.put("distance", resultInfo.distance);
                                    cv.put("category_name", resultInfo.category_name);
                                    cv.put("checkin_count", resultInfo.checkin_count);

                                    if (i == 0) {
                                        // 先頭の認識結果の1行だけ保存します
                                        final ContentProviderOperation insertOp = ContentProviderOperation.newInsert(JsPhotoProvider.ImageRecognition.CONTENT_URI_TABLE)
                                                .withValues(cv).build();
                                        operations.add(insertOp);
                                    }
                                }
                            }
                            // Reached only when every result lacked metas; the rejection stops the
                            // album stage from running.
                            if (operations.isEmpty()) {
                                throw new NotFoundResultException();
                            }
                            // The client is taken by provider authority and released in the
                            // finally block, even when a batch throws.
                            ContentProviderClient client = getContentResolver().acquireContentProviderClient("jp.quaretix.android.milarix.jsphoto.v6.provider");
                            try {
                                // Splits the operations into chunks of 500. For 1203 operations
                                // goal is 2, so indexes 0–499 and 500–999 go first, then the
                                // remainder of 203 covers 1000–1202. With exactly 1000 the
                                // remainder is 0 and no extra batch runs. Each subList view is
                                // copied because applyBatch takes an ArrayList.
                                final int executeMaxCount = 500;
                                final int total = operations.size();
                                final int goal = total / executeMaxCount;
                                int i = 0;
                                for (i = 0; i < goal; i++) {
                                    client.applyBatch(new ArrayList<>(operations.subList(i * executeMaxCount, i * executeMaxCount + executeMaxCount)));
                                }
                                if (total % executeMaxCount > 0) {
                                    client.applyBatch(new ArrayList<>(operations.subList(i * executeMaxCount, total)));
                                }
                            } finally {
                                client.release();
                            }
                            return null;
                        }
                    };
                    task.executeOnExecutor(mExecutorService, grdArray);
                    return task.promise();
                }
            }
        ).then(
            new DonePipe<Void, Album[], Throwable, Void>() {
                @Override
                public Promise<Album[], Throwable, Void> pipeDone(Void result) {
                    // 結果を元にAlbumを取得
                    DeferredAsyncTask<Void, Void, Album[]> task = new DeferredAsyncTask<Void, Void, Album[]>() {
                        @Override
                        protected Album[] doInBackgroundSafe(Void... params) throws Exception {
                            // getAlbums throws NotFoundAlbumException when nothing matches, which
                            // rejects this stage instead of returning an empty array.
                            final Long[] albumIdList = getAlbums();
                            final ArrayList<Album> result = new ArrayList<>();
                            if (albumIdList == null) {
                                return result.toArray(new Album[0]);
                            }
                            for (Long id : albumIdList) {
                                // Albums that come back null or with an empty name are left out of
                                // the result.
                                Album album = ImageRecognitionHelper.decideAlbumMeta(ImageRecognizer.this, id);
                                if (album != null && !TextUtils.isEmpty(album.name)) {
                                    result.add(album);
                                }
                            }
                            return result.toArray(new Album[result.size()]);
                        }

                        // Builds the WHERE clause from three ANDed groups. The first requires
                        // _count>=5 or priority other than -1, the second limits priority to the
                        // DBParams values joined with commas, and the third is an OR of specific
                        // priority and category pairs.
                        private Long[] getAlbums() {
                            // 対象アルバムの絞り込み条件
                            final StringBuilder selection = new StringBuilder();
                            selection.append("(_count>=5 or priority!=-1)");
                            selection.append(" AND ");
                            final String priorities = Joiner.on(",").join(DBParams.PRIORITY_USER, DBParams.PRIORITY_UNEDIT, DBParams.PRIORITY_PICASA, DBParams.PRIORITY_PICASA_INSTANTUPLOAD, DBParams.PRIORITY_FACEBOOK);
                            selection.append("priority").append(" IN (" + priorities + ")");
                            selection.append(" AND ");
                            selection.append("(");
                            selection.append("(priority=-1 AND name IS NULL)");
                            // Assuming integer category values, SQLite division makes
                            // category/10000=2 match 20000 through 29999; for example, 23456/10000
                            // gives 2.
                            selection.append(" OR ").append("(").append("category").append("/10000").append("=").
                                    append(2).append(")");
                            selection.append(" OR ((priority=1000 OR priority=1001) AND category=10000)");
                            selection.append(" OR (priority=2000)");
                            selection.append(")");

                            // Ids come back newest date_base first, so the returned albums follow
                            // that order.
                            String orderBy = "date_base DESC";

                            Cursor c = getContentResolver().query(JsPhotoProvider.Album.CONTENT_URI_TABLE,
                                    null, selection.toString(), null, orderBy);
                            // A null cursor and an empty cursor both throw NotFoundAlbumException;
                            // only the second one needs the close in the finally block.
                            if (c == null) {
                                throw new NotFoundAlbumException();
                            }
                            try {
                                if (!c.moveToFirst()) {
                                    throw new NotFoundAlbumException();
                                }
                                final ArrayList<Long> idList = new ArrayList<>();
                                do {
                                    int i = c.getColumnIndex("_id");
                                    long albumId = c.getLong(i);
                                    idList.add(albumId);
                                } while (c.moveToNext());
                                // The array is sized from the cursor count, which equals the
                                // number of ids collected.
                                Long[] result = idList.toArray(new Long[c.getCount()]);
                                return result;
                            } finally {
                                c.close();
                            }
                        }
                    };
                    task.executeOnExecutor(mExecutorService);
                    return task.promise();
                }
            }
        );
    }

    /**
     * Reads media rows from the ImageRecognition view, newest date_created first. A null or empty
     * cursor throws NotFoundMediaException. Limit 0 returns every row. Otherwise limit is compared
     * with the number of distinct non-null tag_id values, and at or above it the query is narrowed
     * to a tag_id range.
     */
    private ImageRecognitionInfo[] getMedias(String selection, String[] selArgs, int limit) {
        Cursor c = getContentResolver().query(JsPhotoProvider.ImageRecognition.CONTENT_URI_VIEW, null,
                selection, selArgs, "date_created desc ");
        if (c == null) {
            Log.w("ImageRecognition", String.format("media_count=%d", 0));
            throw new NotFoundMediaException();
        }
        if (!c.moveToFirst()) {
            c.close();
            Log.w("ImageRecognition", String.format("media_count=%d", 0));
            throw new NotFoundMediaException();
        }
        // The array is indexed by cursor position, so element order matches the date_created
        // descending sort.
        int length = c.getCount();
        ImageRecognitionInfo[] information = new ImageRecognitionInfo[length];
        if (limit == 0) {
            Log.i("ImageRecognition", String.format("media_count=%d selection=%s", length, selection));
            do {
                information[c.getPosition()] = new ImageRecognitionInfo(c);
            } while (c.moveToNext());
        } else {
            // Collects distinct tag_id values in first-seen order, which is newest media first. In
            // this do-while, continue jumps to the condition, so rows with a null tag_id still
            // advance the cursor.
            final ArrayList<Integer> albumIdList = new ArrayList<>();
            do {
                if (c.isNull(c.getColumnIndexOrThrow("tag_id"))) {
                    continue;
                }
                int albumId = c.getInt(c.getColumnIndex("tag_id"));
                if (!albumIdList.contains(albumId)) {
                    albumIdList.add(albumId);
                }
            } while (c.moveToNext());
            // Rewinds the cursor so that the rows can be read a second time.
            c.moveToFirst();
            // アルバム数が上限未満の場合はそのまま全件を返します
            if (albumIdList.size() < limit) {
                Log.i("ImageRecognition", String.format("media_count=%d selection=%s", length, selection));
                do {
                    information[c.getPosition()] = new ImageRecognitionInfo(c);
                } while (c.moveToNext());
            } else {
                // 上限以上の場合は先頭のtag_idから100件分の範囲に絞って再検索します
                c.close();
                // The newest media's tag_id sets the upper bound of a window of 100 id values. For
                // example, 350 gives "tag_id <= 350 AND tag_id > 250", while 60 gives only "tag_id
                // <= 60" because 60-100 is negative. The window counts id values, not albums
                // present.
                int limitAlbumId = albumIdList.get(0);
                StringBuilder limitedSelection = new StringBuilder();
                if (!TextUtils.isEmpty(selection)) {
                    limitedSelection.append("(" + selection + ")");
                    limitedSelection.append(" AND ");
                }
                limitedSelection.append("tag_id <= " + String.valueOf(limitAlbumId));
                if (limitAlbumId - 100 >= 0) {
                    limitedSelection.append(" AND tag_id > " + String.valueOf(limitAlbumId - 100));
                }
                // The narrowed query reuses selArgs and the same sort order; an empty result
                // throws just like the first query.
                c = getContentResolver().query(JsPhotoProvider.ImageRecognition.CONTENT_URI_VIEW, null,
                        limitedSelection.toString(), selArgs, "date_created desc ");
                if (c == null) {
                    Log.w("ImageRecognition", String.format("media_count=%d", 0));
                    throw new NotFoundMediaException();
                }
                if (!c.moveToFirst()) {
                    c.close();
                    Log.w("ImageRecognition", String.format("media_count=%d", 0));
                    throw new NotFoundMediaException();
                }
                length = c.getCount();
                // The array is replaced to fit the narrowed row count; the log line prints the
                // caller's selection, not the narrowed one.
                information = new ImageRecognitionInfo[length];
                Log.i("ImageRecognition", String.format("media_count=%d selection=%s", length, selection.toString()));
                do {
                    information[c.getPosition()] = new ImageRecognitionInfo(c);
                } while (c.moveToNext());
            }
        }
        // The cursor closes on every return path here; the throw paths close it themselves before
        // throwing, except when the cursor is null.
        c.close();
        return information;
    }

    /**
     * Takes media recognized under the old model and asks the server which of them still have
     * results. Those are refreshed locally and dropped. The rest are cut to at most 100 album
     * groups, and the local rows of every remaining media are deleted, so they can be posted
     * again.
     */
    private ImageRecognitionDto[] collectForReRecognize(String serverModelName, String account, ImageRecognitionInfo[] mediaInfo) {

        final int length = mediaInfo.length;
        ImageRecognitionDto[] result = new ImageRecognitionDto[length];
        for (int i = 0; i < length; i++) {
            ImageRecognitionDto imageRecognitionDto = ImageRecognitionDto.valueOf(mediaInfo[i]);
            imageRecognitionDto.deviceId = account;
            result[i] = imageRecognitionDto;
        }
        // One batched server request covers all the media; its answers are matched back by cloud
        // id below.
        GetResultDto[] grdArray = APIClient.get(mExecutorService, result);

        ContentResolver cr = getContentResolver();
        List<ImageRecognitionDto> irdList = new ArrayList<>();
        irdList.addAll(Arrays.asList(result));
        int irdLength = irdList.size();
        // For each server result, a linear search finds the first remaining DTO with the same
        // cloudId.
        for (GetResultDto grd : grdArray) {
            int pos = -1;
            for (int i = 0; i < irdLength; i++) {
                ImageRecognitionDto ird = irdList.get(i);
                if (grd.cloudId == ird.cloudId) {
                    pos = i;
                    break;
                }
            }
            if (pos >= 0) {
                //既に認識結果が存在しているものは再送対象にしないため、リストから削除
                irdList.remove(pos);
                // irdLength shrinks along with the list so that the search bound stays valid after
                // the removal.
                irdLength--;
                // 最新の結果で更新しておきます
                cr.delete(JsPhotoProvider.ImageRecognition.CONTENT_URI_TABLE, "cloud_id = ?", new String[]{String.valueOf(grd.cloudId)});
                ContentValues cv = new ContentValues();
                cv.put("cloud_id", grd.cloudId);
                cv.put("tag_id", grd.tagId);
                cv.put("photo_id", grd.photoId);
                getContentResolver().insert(JsPhotoProvider.ImageRecognition.CONTENT_URI_TABLE, cv);
            }
        }
        ImageRecognitionDto[] leftMedias = irdList.toArray(new ImageRecognitionDto[irdList.size()]);
        // Groups are counted each time albumId changes from the entry before, so ids 5,5,7,5 form
        // groups 1,1,2,3. Entries stop being added at the 101st group.
        long previousAlbumId = -1;
        int i = 0;
        final ArrayList<ImageRecognitionDto> returnMediaList = new ArrayList<>();
        for (ImageRecognitionDto ird : leftMedias) {
            if (previousAlbumId != ird.albumId) {
                previousAlbumId = ird.albumId;
                i++;
            }
            if (i <= 100) {
                returnMediaList.add(ird);
            } else {
                break;
            }
        }
        // The new model name is stored only when nothing is left unsent after this batch.
        // Otherwise the old name stays, so the next run takes the re-send path again and continues
        // with the remaining media.
        if (leftMedias.length == 0 || returnMediaList.size() == leftMedias.length) {
            // 未送信情報がなくなる場合は更新
            getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE).edit()
                    .putString(PREFERENCE_IMAGE_RECOGNITION_SERVER_MODEL_NAME, serverModelName).commit();
            // When there is nothing left to send, the task throws, which rejects execute() before
            // any posting happens.
            if (returnMediaList.size() == 0) {
                throw new NotFoundResultException();
            }
        }
        // Deletes the local rows of every leftover media, including those past the 100-group cut;
        // the ones returned here get new rows when they are posted.
        for (ImageRecognitionDto imageRecognition : leftMedias) {
            cr.delete(JsPhotoProvider.ImageRecognition.CONTENT_URI_TABLE, "cloud_id = ?", new String[]{imageRecognition.cloudId.toString()});
        }
        return returnMediaList.toArray(new ImageRecognitionDto[returnMediaList.size()]);
    }

}
