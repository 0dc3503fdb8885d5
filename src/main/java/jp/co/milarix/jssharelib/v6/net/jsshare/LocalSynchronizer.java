/*
 * Mirrors the share server's albums into the local photo service behind IShareService, and uses
 * the local share cache as the record of what was last synced. localSync reads the remote media
 * version and a version stored through the content provider. It fetches the remote album list and
 * the cached album list, keys both by album id, then runs a removal pass, two creation passes
 * (owned albums first, then the rest) and an update pass. Each create or update pass downloads
 * media, converts server models into service DTOs and calls the service. The cache is written, and
 * slide-metadata broadcasts are sent, only when every service call for that album succeeded. After
 * the passes finish, the stored version may be advanced.
 */
package jp.co.milarix.jssharelib.v6.net.jsshare;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.milarix.jsphoto.movie.util.RecolleMovieUtil;
import jp.co.milarix.jsphoto.v6.service.IShareService;
import jp.co.milarix.jsphoto.v6.service.dto.AlbumInfo;
import jp.co.milarix.jsphoto.v6.service.dto.HistoryInfo;
import jp.co.milarix.jsphoto.v6.service.dto.PhotoInfo;
import jp.co.milarix.jsphoto.v6.service.dto.ShareInfo;
import jp.co.milarix.jsphoto.v6.service.dto.UserInfo;
import jp.co.milarix.jssharelib.v6.JsShareLib;
import jp.co.milarix.jssharelib.v6.net.accessor.ShareCachingAccessor;
import jp.co.milarix.jssharelib.v6.net.cache.ShareServiceCache;
import jp.co.milarix.jssharelib.v6.net.cache.ShareServiceCacheImpl;
import jp.co.milarix.jssharelib.v6.net.clients.ClientManager;
import jp.co.milarix.jssharelib.v6.net.jsshare.model.Album;
import jp.co.milarix.jssharelib.v6.net.jsshare.model.AlbumHistory;
import jp.co.milarix.jssharelib.v6.net.jsshare.model.AlbumSharers;
import jp.co.milarix.jssharelib.v6.net.jsshare.model.Media;
import jp.co.milarix.jssharelib.v6.provider.JsPhotoV5Provider;
import jp.co.milarix.jssharelib.v6.util.IOUtil;

/**
 * Extends ContextWrapper so that getApplicationContext, getSharedPreferences and sendBroadcast act
 * on the wrapped context.
 */
public class LocalSynchronizer extends ContextWrapper {

    private static final String tag = LocalSynchronizer.class.getSimpleName();

    /**
     * Callback fired just before each individual media download starts.
     */
    public interface EventInterface {
        void onNotifyDownloading();
    }

    private final IShareService mShareService;
    /**
     * May be null, in which case notifyDownloading does nothing.
     */
    private final EventInterface mEvent;

    public LocalSynchronizer(Context context, IShareService service, EventInterface event) {
        super(context);
        mShareService = service;
        mEvent = event;
    }

    private void notifyDownloading() {
        if (mEvent != null) {
            mEvent.onNotifyDownloading();
        }
    }

    /**
     * Synchronized, so calls on one instance run one at a time. Returns true only when all passes
     * finish without a RemoteException. An IOException from a download or from the accessor
     * propagates to the caller and skips the version save.
     */
    public synchronized boolean localSync() throws IOException {
        if (mShareService == null) {
            throw new IOException("IShareService is null.");
        }

        JsShareServerClient shareClient = ClientManager.getJsShareServerClient(getApplicationContext());
        ShareServiceCache cache = new ShareServiceCacheImpl(getApplicationContext());
        ShareCachingAccessor accessor = new ShareCachingAccessor(getApplicationContext(), shareClient, shareClient, cache);

        String serviceType = accessor.getServiceType();
        String accountToken = accessor.getAccountToken();

        // is already updated on this device.
        // remote + sync cycle > local => sync
        Long remoteMediaVersion = null;
        // Long.MIN_VALUE marks "no stored version" until it is turned into null below.
        Long localMediaVersion = Long.MIN_VALUE;

        remoteMediaVersion = accessor.getCurrentMediaVersion();
        // The key joins the runtime class's simple name, the service type and the account token,
        // so each account on each service keeps its own stored version.
        String preferencesKey = String.format("%s|ver|%s|%s",
                getClass().getSimpleName(), serviceType, accountToken);
        Uri uri = JsPhotoV5Provider.getUriFor(getApplicationContext(), "share_string");
        Cursor c = null;
        try {
            // The key travels as a selection argument. Any failure, including a missing column or
            // a non-numeric value, is swallowed and leaves the sentinel in place.
            c = getApplicationContext().getContentResolver()
                    .query(uri, null, null, new String[] { preferencesKey }, null);
            if (c != null && c.moveToNext()) {
                localMediaVersion = Long.valueOf(c.getString(c.getColumnIndex("preferences_value_string")));
            }
        } catch (Throwable e) {
        } finally {
            if (c != null) {
                c.close();
            }
        }

        localMediaVersion = (localMediaVersion == Long.MIN_VALUE ? null : localMediaVersion);

        // A null result from either source is treated below as an empty list, so a null remote
        // list makes every cached album a removal candidate.
        List<Album> remoteChangedList = accessor.getAlbumList(null, remoteMediaVersion, 0);
        List<Album> localAlbumList = cache.listDirectories(serviceType, accountToken, true);

        // generate comparator 
        if (remoteChangedList == null)
            remoteChangedList = new ArrayList<Album>();

        if (localAlbumList == null)
            localAlbumList = new ArrayList<Album>();

        // Keyed by albumId. If an id appears twice, the later album replaces the earlier one.
        Map<Long, Album> newAlbums = new HashMap<Long, Album>();
        for (Album a : remoteChangedList)
            newAlbums.put(a.albumId, a);

        Map<Long, Album> oldAlbums = new HashMap<Long, Album>();
        for (Album a : localAlbumList)
            oldAlbums.put(a.albumId, a);

        // the flag of sync task completed.
        boolean ret = false;

        // sync jsshare core
        try {
            // Update album watched.
            try {
                // Both cache refreshes are best effort: any exception is ignored and the sync
                // continues.
                accessor.updateNotificationCache();
            } catch (Exception e) {
                // Not update cache.
            }
            // Update album histories cached
            try {
                accessor.updateAccountsHistoriesCache();
            } catch (Exception e) {
                // Not update cache.
            }

            // remove => create => update
            notifyRemove(mShareService, accessor, cache, serviceType, accountToken, oldAlbums, newAlbums);

            // create albums
            notifyCreate(mShareService, accessor, cache, serviceType, accountToken, oldAlbums, newAlbums, true);
            // The second pass creates albums not owned by this account, so owned albums always
            // reach the service before shared ones.
            notifyCreate(mShareService, accessor, cache, serviceType, accountToken, oldAlbums, newAlbums, false);

            // update albums
            notifyUpdate(mShareService, accessor, cache, serviceType, accountToken, oldAlbums, newAlbums);

            // update sync status
            cache.updateDirectoriesLastUpdated(serviceType, accountToken);

            // sync complete.
            ret = true;

            // save version
            boolean save = false;
            // The version is saved when none was stored, or when the stored one is not above the
            // remote one. Example: stored 5 and remote 5 saves 6. Stored 7 and remote 5 saves
            // nothing. Stored 5 with a null remote also saves nothing.
            if (localMediaVersion == null)
                save = true;
            else if (remoteMediaVersion != null && localMediaVersion <= remoteMediaVersion)
                save = true;

            if (save) {
                ContentValues cv = new ContentValues();
                // Stores remote + 1, or 1 when the remote version is null. Example: remote 41
                // stores "42".
                cv.put("preferences_value_string",
                        String.valueOf((remoteMediaVersion == null) ? 1 : remoteMediaVersion.longValue() + 1));
                // Uses update rather than insert, with the same key as the selection argument used
                // by the query.
                getApplicationContext().getContentResolver().update(uri, cv, null,
                        new String[] { preferencesKey });
            }
        } catch (RemoteException e) {
            // A RemoteException from any pass stops the remaining passes. ret is still false at
            // that point, because it is set only after all passes return.
            e.printStackTrace();
        }

        return ret;
    }

    private void notifyRemove(IShareService service, ShareCachingAccessor accessor, ShareServiceCache cache,
            String serviceType, String accountToken, Map<Long, Album> oldAlbums, Map<Long, Album> newAlbums)
            throws RemoteException {
        // Removes albums that are cached but absent from the remote list. The cache entry is
        // dropped only when service.remove returns true, so a failed removal stays cached and is
        // seen again on the next sync.
        for (Album a : oldAlbums.values()) {

            if (newAlbums.containsKey(a.albumId))
                continue;

            if (service.remove(a.albumId)) {
                cache.removeDirectory(serviceType, accountToken, a);
            }
        }
    }

    private void notifyCreate(IShareService service, ShareCachingAccessor accessor, ShareServiceCache cache,
            String serviceType, String accountToken, Map<Long, Album> oldAlbums, Map<Long, Album> newAlbums,
            boolean myAlbum) throws RemoteException, IOException {

        // Candidates are remote albums not yet cached whose ownerFlag matches the requested pass.
        List<Album> createList = new ArrayList<Album>();
        for (Album a : newAlbums.values()) {

            if (oldAlbums.containsKey(a.albumId))
                continue;

            if (myAlbum && a.ownerFlag)
                createList.add(a);
            else if (!myAlbum && !a.ownerFlag)
                createList.add(a);
        }

        for (Album a : createList) {
            // A null sharer list becomes empty, so the DTO conversion, the cache and later
            // comparisons always see a list.
            if (a.sharerList == null)
                a.sharerList = new ArrayList<AlbumSharers>();

            List<AlbumHistory> albumHistoryList = accessor.getAlbumHistoryList(a.albumToken, null,
                    null);
            if (albumHistoryList == null)
                albumHistoryList = new ArrayList<AlbumHistory>();

            List<Media> mediaList = accessor.getMediaList(a.albumToken, null, null);
            if (mediaList == null)
                mediaList = new ArrayList<Media>();

            // Download media files.
            Map<String, String> mediaIdToPath = downloadMedias(accessor, a, mediaList);

            // Information of sync target.
            ShareInfo shareInfo = toShareInfo(a);
            // Both conversions rely on mediaIdToPath, which holds paths only for media that are
            // not deleted and not XML.
            AlbumInfo albumInfo = toAlbumInfo(a, mediaList, mediaIdToPath);
            PhotoInfo[] photosInfo = toPhotoInfo(mediaList, mediaIdToPath);
            HistoryInfo[] historiesInfo = toHistoryInfo(albumHistoryList);

            // update
            boolean created = service.create(shareInfo, albumInfo, photosInfo);
            // createHistory runs even when create failed, and both must return true for the album
            // to count as created.
            boolean historiesCreated = service.createHistory(a.albumId, historiesInfo);
            boolean success = false;
            if (created && historiesCreated) {
                success = true;
            }

            // On failure nothing is cached, so the album is still missing from the cache and the
            // next sync treats it as new again.
            if (success) {
                // Update the jsshare cache, if all success.
                cache.updateAlbumSharers(serviceType, accountToken, a.albumId, a.sharerList);
                cache.updateAlbumHistories(serviceType, accountToken, a.albumId, albumHistoryList);
                cache.updateMedias(serviceType, accountToken, a.albumId, mediaList, true);
                // The directory entry is written last, after sharers, histories and media.
                cache.updateDirectory(serviceType, accountToken, a);

                // reserve slide metadata upload.
                reserveUploadMetadata(a);
            }
        }
    }

    private void notifyUpdate(IShareService service, ShareCachingAccessor accessor, ShareServiceCache cache,
            String serviceType, String accountToken, Map<Long, Album> oldAlbums, Map<Long, Album> newAlbums)
            throws RemoteException, IOException {

        // Candidates are remote albums that already have a cached entry.
        List<Album> updateList = new ArrayList<Album>();

        for (Album a : newAlbums.values()) {
            if (oldAlbums.containsKey(a.albumId))
                updateList.add(a);
        }

        for (Album a : updateList) {

            if (a.sharerList == null)
                a.sharerList = new ArrayList<AlbumSharers>();

            List<AlbumHistory> albumHistoryList = accessor.getAlbumHistoryList(a.albumToken, null,
                    null);
            if (albumHistoryList == null)
                albumHistoryList = new ArrayList<AlbumHistory>();

            List<Media> mediaList = accessor.getMediaList(a.albumToken, null, null);
            if (mediaList == null)
                mediaList = new ArrayList<Media>();

            // Download media files.
            Map<String, String> mediaIdToPath = downloadMedias(accessor, a, mediaList);

            // A missing cached album is replaced by an empty Album with an empty sharer list, so
            // isUpdatedAlbum can run without null checks.
            Album oldAlbum = cache.getDirectory(serviceType, accountToken, a.albumId, true);
            if (oldAlbum == null)
                oldAlbum = new Album();
            if (oldAlbum.sharerList == null)
                oldAlbum.sharerList = new ArrayList<AlbumSharers>();

            List<Media> oldMediaList = cache.listMedias(serviceType, accountToken, a.albumId,
                    null, true, true);
            if (oldMediaList == null)
                oldMediaList = new ArrayList<Media>();

            List<AlbumHistory> oldAlbumHistoryList = cache.listAlbumHistories(serviceType,
                    accountToken, a.albumId);
            if (oldAlbumHistoryList == null)
                oldAlbumHistoryList = new ArrayList<AlbumHistory>();

            // Each flag is computed against the cache as it stood before this sync wrote anything
            // for the album.
            boolean isUpdateAlbumInfos = isUpdatedAlbum(a, oldAlbum);
            boolean isUpdatePhotos = isUpdatedMedia(mediaList, oldMediaList);
            boolean isUpdateHistories = isUpdatedHistory(albumHistoryList, oldAlbumHistoryList);

            // Update to jsphoto.

            boolean updateAlbumInfo = true;
            // The flags default to true, so a skipped service call counts as a success.
            boolean updatePhotos = true;
            boolean updateHistories = true;

            // Album info is also resent when only photos changed, because AlbumInfo.data holds the
            // path of the latest media.
            if (isUpdateAlbumInfos || isUpdatePhotos) {
                ShareInfo shareInfo = toShareInfo(a);
                AlbumInfo albumInfo = toAlbumInfo(a, mediaList, mediaIdToPath);
                updateAlbumInfo = service.updateInfo(shareInfo, albumInfo);
            }
            if (isUpdatePhotos) {
                PhotoInfo[] photosInfo = toPhotoInfo(mediaList, mediaIdToPath);
                updatePhotos = service.updatePhotos(a.albumId, photosInfo);
            }
            if (isUpdateHistories) {
                HistoryInfo[] historiesInfo = toHistoryInfo(albumHistoryList);
                // A changed history list is resent in full through createHistory.
                updateHistories = service.createHistory(a.albumId, historiesInfo);
            }

            boolean success = false;
            if (updateAlbumInfo && updatePhotos && updateHistories) {
                success = true;
            }

            // The flags default to true, so an album with no detected change still gets its cache
            // rewritten and its metadata upload reserved.
            if (success) {
                // Update the jsshare cache, if all success.
                cache.updateAlbumSharers(serviceType, accountToken, a.albumId, a.sharerList);
                cache.updateAlbumHistories(serviceType, accountToken, a.albumId, albumHistoryList);
                cache.updateMedias(serviceType, accountToken, a.albumId, mediaList, true);
                cache.updateDirectory(serviceType, accountToken, a);

                // reserve slide metadata upload.
                reserveUploadMetadata(a);
            }
        }
    }

    /**
     * Builds a map from mediaId to local path. Deleted media are skipped. XML media are written to
     * the album's metadata path and left out of the map. Any IOException deletes the partial file
     * and propagates, which aborts localSync.
     */
    private Map<String, String> downloadMedias(ShareCachingAccessor accessor, Album album, List<Media> mediaList)
            throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        for (Media m : mediaList) {
            if (m.deleteFlag)
                continue;

            final File destinationFile;
            if (m.contentType.equals("application/xml")) {
                String metadataPath = RecolleMovieUtil.getMetadataPath(LocalSynchronizer.this, album.albumId);

                destinationFile = new File(metadataPath);
                if (!destinationFile.getParentFile().exists())
                    destinationFile.getParentFile().mkdirs();


                // XML metadata is downloaded on every sync, with no check for an existing file.
                notifyDownloading();

                try {
                    // The accessor's stream is copied into the metadata file through IOUtil.copy.
                    InputStream is = accessor.downloadMedia(album.albumToken, m.mediaId);
                    FileOutputStream fos = new FileOutputStream(destinationFile);
                    IOUtil.copy(
                            is,
                            fos
                            );
                } catch (IOException e) {
                    if (destinationFile != null && destinationFile.exists()) {
                        destinationFile.delete();
                    }
                    throw e;
                }

                // Skips the map entry, so no photo or album cover ever points at the metadata
                // file.
                continue;
            } else {
                File file = JsShareLib.getDownloadMediaFile(
                        album.albumId, m.mediaId, m.contentType);

                // An existing file is reused unless its name ends in ".xml", in which case it is
                // downloaded again.
                if (!file.exists() || file.getName().endsWith(".xml")) {

                    notifyDownloading();

                    try {
                        file = accessor.downloadMedia(
                                album.albumToken, album.albumId, m);

                        // A null or missing result counts as a failed download.
                        if (file == null || !file.exists()) {
                            throw new IOException("Failed download photos." + m.mediaId);
                        }
                    } catch (IOException e) {
                        if (file != null) file.delete();
                        throw e;
                    }
                }

                // Records the path of either the reused file or the newly downloaded one.
                map.put(m.mediaId, file.getAbsolutePath());

            }
        }

        return map;
    }

    /**
     * @param album album.
     */
    private void reserveUploadMetadata(Album album) {
        // Reads a JSON string-to-string map stored under "slide_meta_upload". For each entry whose
        // value equals this album's id, it broadcasts the key as "meta_upload_from" and the value
        // as "meta_upload_to". Example: {"abc":"12"} with albumId 12 sends one broadcast, from
        // "abc" to "12".
        SharedPreferences pref = getSharedPreferences(
                "jsphoto preference",
                Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = pref.getString(
                "slide_meta_upload", null);
        // With no stored JSON, nothing is broadcast.
        if (json != null) {
            HashMap<String, String> share2album = gson.fromJson(
                    json,
                    new TypeToken<HashMap<String, String>>() {
                    }.getType());

            for (Map.Entry<String, String> a : share2album.entrySet()) {
                if (a.getValue().equals(album.albumId.toString())) {
                    Intent intent =
                            new Intent("jp.co.milarix.jsphoto.slide_metadata_upload");
                    intent.putExtra("meta_upload_from", a.getKey());
                    intent.putExtra("meta_upload_to", a.getValue());
                    this.sendBroadcast(intent);
                }
            }
        }
    }

    /**
     * Builds the share DTO from the album id, creation time, owner nickname and sharer nicknames.
     */
    private ShareInfo toShareInfo(Album a) {
        ShareInfo s = new ShareInfo();
        // Update
        s.id = a.albumId;
        // Create only
        s.dateAdded = a.insertDatetime;
        s.parentUser = new UserInfo();
        s.parentUser.name = a.ownerNickName;
        // No sharers gives a null sharedUsers rather than an empty list.
        if (a.sharerList == null || a.sharerList.size() == 0)
            s.sharedUsers = null;
        else {
            s.sharedUsers = new ArrayList<UserInfo>();
            for (int i = 0; i < a.sharerList.size(); i++) {
                UserInfo u = new UserInfo();
                u.name = a.sharerList.get(i).nickname;
                s.sharedUsers.add(u);
            }
        }
        return s;
    }

    private AlbumInfo toAlbumInfo(Album a, List<Media> mediaList,
            Map<String, String> mediaIdToPath) {
        // Returns the album DTO. Its data field is the path of the latest media, or null when that
        // media is deleted or XML and so has no entry in the map.
        AlbumInfo s = new AlbumInfo();
        // Update and create
        s.id = null; // Do not set.
        s.name = a.albumName;
        s.message = a.message;
        s.expired = a.expired;
        s.dateAdded = a.insertDatetime;
        Pair<Media, String> latestMedia = getLatestMedia(mediaList, mediaIdToPath);
        s.data = (latestMedia != null) ? latestMedia.second : null;
        return s;
    }

    private PhotoInfo[] toPhotoInfo(List<Media> mediaList,
            Map<String, String> mediaIdToPath) {
        PhotoInfo[] p = null;
        // An empty media list gives null instead of an empty array.
        if (mediaList.size() == 0)
            p = null;
        else {
            // The array is sized to the whole list, and deleted media leave null slots at their
            // index. Example: three media with the second deleted give [photo, null, photo].
            p = new PhotoInfo[mediaList.size()];
            for (int i = 0; i < mediaList.size(); i++) {
                Media m = mediaList.get(i);
                if (m.deleteFlag)
                    continue;

                p[i] = new PhotoInfo();
                // Parses mediaId as a long. The path is null for media absent from mediaIdToPath.
                p[i].id = Long.valueOf(m.mediaId);
                String data = mediaIdToPath.get(m.mediaId);
                p[i].data = data;
                p[i].dateAdded = m.productionDate;
            }
        }
        return p;
    }

    private HistoryInfo[] toHistoryInfo(List<AlbumHistory> albumHistoryList) {
        HistoryInfo[] h = null;
        if (albumHistoryList.size() == 0)
            h = null;
        else {
            // Copies each history entry field by field, keeping list order.
            h = new HistoryInfo[albumHistoryList.size()];
            for (int i = 0; i < albumHistoryList.size(); i++) {
                AlbumHistory ah = albumHistoryList.get(i);
                h[i] = new HistoryInfo();
                h[i].albumId = ah.albumId;
                h[i].updateDate = ah.updateDate;
                h[i].nickname = ah.nickname;
                h[i].iconNum = ah.iconNum;
                h[i].iconUri = ah.iconUri;
                h[i].insertCount = ah.insertCount;
                h[i].deleteCount = ah.deleteCount;
            }
        }
        return h;
    }

    private Pair<Media, String> getLatestMedia(List<Media> mediaList,
            Map<String, String> mediaIdToPath) {
        // Picks the media with the greatest insertDatetime and breaks ties by the larger numeric
        // mediaId. Deleted media take part too. Example: times 10, 12, 12 with ids "5", "3", "8"
        // pick id 8.
        Media resultMedia = null;
        for (Media media : mediaList) {
            if (resultMedia == null) {
                resultMedia = media;
            } else {
                if (resultMedia.insertDatetime < media.insertDatetime) {
                    resultMedia = media;
                } else if (resultMedia.insertDatetime.equals(media.insertDatetime)) {
                    if (Long.valueOf(resultMedia.mediaId) < Long.valueOf(media.mediaId)) {
                        resultMedia = media;
                    }
                }
            }
        }
        if (resultMedia == null)
            return null;
        // The path may be null when the chosen media was deleted or is XML.
        return new Pair<Media, String>(resultMedia, mediaIdToPath.get(resultMedia.mediaId));
    }

    /**
     * Reports a change when name, message, expiry, owner nickname, sharer count, or any sharer's
     * nickname differs. Empty or null text counts as "", and a null expiry counts as 0. Both
     * sharer lists must be non-null; the callers ensure this.
     */
    private boolean isUpdatedAlbum(Album r, Album l) {
        String rName = TextUtils.isEmpty(r.albumName) ? "" : r.albumName;
        String lName = TextUtils.isEmpty(l.albumName) ? "" : l.albumName;
        if (!rName.equals(lName))
            return true;

        String rMsg = TextUtils.isEmpty(r.message) ? "" : r.message;
        String lMsg = TextUtils.isEmpty(l.message) ? "" : l.message;
        if (!rMsg.equals(lMsg))
            return true;

        Long rExp = (r.expired == null) ? 0 : r.expired;
        Long lExp = (l.expired == null) ? 0 : l.expired;
        if (!rExp.equals(lExp))
            return true;

        String rOwner = TextUtils.isEmpty(r.ownerNickName) ? "" : r.ownerNickName;
        String lOwner = TextUtils.isEmpty(l.ownerNickName) ? "" : l.ownerNickName;
        if (!rOwner.equals(lOwner))
            return true;

        if (r.sharerList.size() != l.sharerList.size())
            return true;

        for (AlbumSharers rs : r.sharerList) {
            // A null sharer id counts as 0. A remote sharer with no id match in the local list
            // counts as a change.
            Long rId = (rs.albumSharerId == null) ? 0 : rs.albumSharerId;
            boolean check = false;
            for (AlbumSharers ls : l.sharerList) {
                Long lId = (ls.albumSharerId == null) ? 0 : ls.albumSharerId;
                if (rId.equals(lId)) {
                    String rNick = TextUtils.isEmpty(rs.nickname) ? "" : rs.nickname;
                    String lNick = TextUtils.isEmpty(ls.nickname) ? "" : ls.nickname;
                    check = rNick.equals(lNick);
                    break;
                }
            }
            if (!check)
                return true;
        }

        return false;
    }

    /**
     * Compares only size and membership by mediaId, not order or content. Example: ids [1,2]
     * against [2,1] give false.
     */
    private boolean isUpdatedMedia(List<Media> r, List<Media> l) {

        if (r.size() != l.size())
            return true;

        for (Media rm : r) {
            String rId = (rm.mediaId == null) ? "" : rm.mediaId;
            boolean check = false;
            for (Media lm : l) {
                String lId = (lm.mediaId == null) ? "" : lm.mediaId;
                if (rId.equals(lId)) {
                    check = true;
                    break;
                }
            }
            if (!check)
                return true;
        }

        return false;
    }

    private boolean isUpdatedHistory(List<AlbumHistory> remote, List<AlbumHistory> local) {
        // Only the counts are compared, so a history list that changed but kept its length counts
        // as unchanged.
        return ! (remote.size() == local.size());
    }

    /**
     * Debug output hook; does nothing.
     */
    protected void d(String format, Object... args) {
    }

    /**
     * Debug output hook; does nothing.
     */
    protected void d(String format, Throwable t, Object... args) {
    }
}
