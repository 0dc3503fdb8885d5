/*
 * Watches photo folders for new or changed files and starts GeocodingService for each one
 * reported. onCreate checks storage, builds one ExternalDirObserver for the public DCIM and
 * Pictures folders and one RecursiveDirObserver per DCIM folder found on another storage volume.
 * All observers share a single listener and are started on a background thread. onDestroy waits
 * for that thread before stopping every observer. getExtensionSet maps a media type to its file
 * extensions.
 */
package jp.co.milarix.jsphoto.fileobserver.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.milarix.jsphoto.fileobserver.util.ExternalDirObserver;
import jp.co.milarix.jsphoto.fileobserver.util.RecursiveDirObserver;
import jp.co.milarix.jsphoto.fileobserver.util.StorageHelper;
import jp.co.milarix.jsphoto.geo.service.GeocodingService;

public class FileObserverService extends Service {

    private static final String TAG = "FileObserverService";

    /**
     * Remains null when storage was unusable in onCreate; onDestroy then skips all teardown.
     */
    private ExternalDirObserver mExternalDirObserver;
    private List<RecursiveDirObserver> mSdDcimDirObserverList;
    /**
     * Kept so that onDestroy can join it before stopping the observers.
     */
    private Thread mStartWatchingThread;

    @Override
    public IBinder onBind(final Intent intentServiceIntent) {
        // A started-only service; binding is refused.
        return null; // バインドしない。
    }

    /**
     * フォルダ監視が開始される。
     */
    @Override
    public void onCreate() {
        super.onCreate();

        Log.v(TAG, "onCreate()");

        final Context context = getApplicationContext();

        // ストレージの状態をもとに監視設定を行う
        // 外部ストレージを利用可能な場合は、ジオコーディングの監視を開始
        if (StorageHelper.isExternalStorageEnable()) {

            Log.v(TAG, "externalStorage is enable-> startWatching()");

            // ジオコーディングを行うフォルダの監視を開始する場合は、以下のように監視対象を格納するマップを生成する
            // （キー：フォルダのファイル、値：ジオコーディング対象にするメディアタイプ（例：MEDIA_TYPE_IMAGE））
            Map<File, List<Integer>> observationTargetUnmodifiableMap =
                    getObservationTargetUnmodifiableMap(context);

            // The mediaType argument is ignored; each report starts GeocodingService with the mode
            // extra set to the string "1" and the file's path.
            RecursiveDirObserver.OnGeocodingTargetFileUpdateListener semiResTargetFileUpdatedListener =
                    new RecursiveDirObserver.OnGeocodingTargetFileUpdateListener() {
                        @Override
                        public void onGeocodingTargetFileUpdate(
                                final File targetFile,
                                final int mediaType) {
                            // サービスを起動
                            Intent semiResIntent =
                                new Intent(
                                        context,
                                        GeocodingService.class);
                            semiResIntent.putExtra("jp.co.milarix.jsphoto.EXTRA_GEO_MODE",
                                    "1");
                            semiResIntent.putExtra("jp.co.milarix.jsphoto.EXTRA_GEO_PICTURE_PATH",
                                    targetFile.getPath());

                            // Repeated starts deliver each intent to the same running
                            // GeocodingService rather than creating new instances.
                            FileObserverService.this.startService(semiResIntent);
                        }
                    };

            // フォルダ監視
            // （指定したフォルダ配下が監視対象になる。ファイルが移動・更新されたことを検出すると、通知を行う。）
            mExternalDirObserver = new ExternalDirObserver(
                    context, observationTargetUnmodifiableMap, semiResTargetFileUpdatedListener);

            // DCIMフォルダの監視を追加する
            initializeSdDcimDirObserver(
                    context, semiResTargetFileUpdatedListener);

            // フォルダの監視を開始する。
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    mExternalDirObserver.startWatching();

                    // initializeSdDcimDirObserver assigns the list before this thread is created,
                    // so here it is an empty or filled list.
                    if (mSdDcimDirObserverList != null) {
                        for (RecursiveDirObserver recursiveDirObserver : mSdDcimDirObserverList) {
                            recursiveDirObserver.startWatching();
                        }
                    }
                }
            });
            t.start();
            mStartWatchingThread = t;

        } else {
            Log.v(TAG, "externalStrage is disable -> stopSelf()");
            // onDestroy follows, and because mExternalDirObserver is still null it does nothing.
            stopSelf();
        }

    }

    /**
     * Returns one app-specific directory per storage volume, with null entries for volumes that
     * are unavailable; any exception yields an empty array.
     */
    public static File[] getExternalFilesDirs(Context context) {
        File[] files = null;
        try {
            files = context.getExternalFilesDirs(null);
        } catch (Exception e) {
            files = new File[0];
        }
        return files;
    }

    private void initializeSdDcimDirObserver(Context context,
            RecursiveDirObserver.OnGeocodingTargetFileUpdateListener listener) {

        mSdDcimDirObserverList = new ArrayList<RecursiveDirObserver>();

        // SDカードルートフォルダ
        List<File> sdDirList = new ArrayList<File>();

        // Context.getExternalFilesDirs exists only from API 19, so on older devices no extra DCIM
        // folders are watched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            for (File file : getExternalFilesDirs(context)) {
                if (file != null) {
                    // Four steps up go from the app's files directory to the volume root, e.g.
                    // /storage/1234-ABCD/Android/data/<package>/files goes to <package>, data,
                    // Android, then /storage/1234-ABCD.
                    File sdDir = file.getParentFile().getParentFile().getParentFile().getParentFile();
                    sdDirList.add(sdDir);
                }
            }
        }

        for (File sdDir : sdDirList) {
            // SDカードルートフォルダ配下のDCIMフォルダ
            File sdDcimDir = new File(sdDir, Environment.DIRECTORY_DCIM);

            // 内部ストレージ側のDCIMフォルダの検出（SDカードでないDCIMフォルダ）
            File dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

            // The primary volume resolves to the same DCIM that mExternalDirObserver already
            // watches, e.g. /storage/emulated/0/DCIM; it is skipped here, as is any path that is
            // not an existing directory.
            if (sdDcimDir.isDirectory() && !sdDcimDir.getAbsolutePath().equalsIgnoreCase(dcimDir.getAbsolutePath())) {

                List<Integer> targetmediaTypeList = new ArrayList<Integer>();
                targetmediaTypeList.add(MEDIA_TYPE_IMAGE);
                ExternalDirObserver.GeocodingTargetFileFilter geocodingTargetFileFilter = new ExternalDirObserver.GeocodingTargetFileFilter(
                        targetmediaTypeList);

                // SDカードのDCIMフォルダの監視
                // （指定したフォルダ配下が監視対象になる。ファイルが移動・更新されたことを検出すると、通知を行う。）
                RecursiveDirObserver sdDcimDirObserver = new RecursiveDirObserver(
                        context,
                        sdDcimDir,
                        geocodingTargetFileFilter,
                        ExternalDirObserver.DEFAULT_OBSERVATION_TARGET_FILE_FILTER,
                        listener);
                // Only qualifying folders are added, so the list may stay empty.
                mSdDcimDirObserverList.add(sdDcimDirObserver);
            }
        }
    }

    /**
     * フォルダ監視が停止される。
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.v(TAG, "onDestroy()");
        if (mExternalDirObserver != null) {
            // Teardown runs off the calling thread because it may have to block on join.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Waits for the start thread so no observer starts after being stopped.
                    if (mStartWatchingThread != null) {
                        try {
                            mStartWatchingThread.join();
                        } catch (InterruptedException e) {
                            // The interrupt flag is restored, and the observers are still stopped.
                            Thread.currentThread().interrupt();
                        }
                    }
                    mExternalDirObserver.stopWatching();

                    if (mSdDcimDirObserverList != null) {
                        for (RecursiveDirObserver sdDcimDirObserver : mSdDcimDirObserverList) {
                            sdDcimDirObserver.stopWatching();
                        }
                    }
                }
            });
            t.start();

        }
    }

    /**
     * Used both as the map value for watched folders and as the key accepted by getExtensionSet.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;

    /**
     * ジオコーディング監視対象フォルダ（キー：フォルダのファイル、値：ジオコーディング対象にするメディアタイプ（例：MEDIA_TYPE_IMAGE））
     */
    private static Map<File, List<Integer>> getObservationTargetUnmodifiableMap(
            Context context) {

        // ジオコーディング監視対象フォルダ（キー：フォルダのファイル、値：ジオコーディング対象にするメディアタイプ（例：MEDIA_TYPE_IMAGE））
        Map<File, List<Integer>> observationTargetMap = new HashMap<File, List<Integer>>();

        // 各フォルダでのジオコーディング対象にするメディアタイプのList
        List<Integer> mediaTypeImage = Arrays.asList(MEDIA_TYPE_IMAGE);

        // （例：DCIMフォルダの監視およびジオコーディング対象を「画像ファイル」にする。
        File dcimDir = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        observationTargetMap.put(dcimDir, mediaTypeImage);

        // （例：Picturesの監視およびジオコーディング対象を「画像ファイル」にする。
        File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        observationTargetMap.put(picturesDir, mediaTypeImage);

        // The map is built locally, so this read-only view is the only reference to it that leaves
        // the method.
        return Collections.unmodifiableMap(observationTargetMap);
    }

    /**
     * Holds only ".jpg", in lower case and with its leading dot.
     */
    private static final Set<String> IMAGE_EXTENSION_SET = Collections
            .unmodifiableSet(new HashSet<String>(Arrays.asList(".jpg")));

    /**
     * Any value other than MEDIA_TYPE_IMAGE throws, e.g. 2 gives "Illegal mediaType(2)".
     */
    public static Set<String> getExtensionSet(final int mediaType)
            throws IllegalArgumentException {
        switch (mediaType) {
        case MEDIA_TYPE_IMAGE:
            return IMAGE_EXTENSION_SET;
        default:
            throw new IllegalArgumentException("Illegal mediaType(" + mediaType
                    + ")");
        }
    }
}
