/*
 * Provides a static entry point for photo sharing. It keeps a nickname in a content provider,
 * checks JsMedia certification through JsShareAuth, and sends sharing, album, notification and
 * account requests through the client from ClientManager. It reads albums and media from a
 * ShareServiceCache, derives values such as remaining days, unread counts and post capacity from
 * them, and starts background work through MediaShareManager. Server-facing methods call
 * getJsMediaCredential and then confirmCertifyService before any request, and the mutating ones
 * also fetch a TransactionKey first. Server-facing methods log exceptions and return false or
 * null, while the cache readers throw the unchecked JsShareLibException family.
 */
package jp.co.milarix.jssharelib.v6;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.google.api.client.http.HttpResponseException;

import java.io.File;
import java.io.IOException;
import java.util.List;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jssharelib.v6.accessor.ShareProviderAccessor;
import jp.co.milarix.jssharelib.v6.database.OpenHelper;
import jp.co.milarix.jssharelib.v6.model.MediaInfo;
import jp.co.milarix.jssharelib.v6.model.NotificationCache;
import jp.co.milarix.jssharelib.v6.model.PublicAlbumInfo;
import jp.co.milarix.jssharelib.v6.net.accessor.ShareCachingAccessor;
import jp.co.milarix.jssharelib.v6.net.cache.ShareServiceCache;
import jp.co.milarix.jssharelib.v6.net.cache.ShareServiceCacheImpl;
import jp.co.milarix.jssharelib.v6.net.clients.ClientManager;
import jp.co.milarix.jssharelib.v6.net.jsmedia.JsMediaAuth;
import jp.co.milarix.jssharelib.v6.net.jsshare.JsShareAuth;
import jp.co.milarix.jssharelib.v6.net.jsshare.JsShareServerClient;
import jp.co.milarix.jssharelib.v6.net.jsshare.model.Album;
import jp.co.milarix.jssharelib.v6.net.jsshare.model.AlbumHistory;
import jp.co.milarix.jssharelib.v6.net.jsshare.model.Media;
import jp.co.milarix.jssharelib.v6.net.jsshare.model.TransactionKey;
import jp.co.milarix.jssharelib.v6.provider.JsPhotoV5Provider;
import jp.co.milarix.jssharelib.v6.service.MediaShareManager;
import jp.co.milarix.jssharelib.v6.util.AvatarCacheUtil;
import jp.co.milarix.jssharelib.v6.util.IOUtil;
import jp.co.milarix.jssharelib.v6.util.MediaUtil;

/**
 * 写真共有用のライブラリ
 * 
 */
public abstract class JsShareLib {

    /**
     * Log tag used by every error log in this class.
     */
    private static final String tag = JsShareLib.class.getSimpleName();

    /**
     * Returned by isPermitCreateAlbum and isPermitAppendAlbum and turned into text by
     * getResultErrorMessage. ERROR_CERTIFY and ERROR_IO both reach that method's default branch,
     * so both get the certify message.
     */
    public static enum RESULT {
        OK, ERROR_CERTIFY, ERROR_DURING_EXECUTION, ERROR_ALBUM_OVER, ERROR_IO,
    }

    /**
     * Milliseconds in one day, 24 * 60 * 60 * 1000, used by getRemainingDays to turn a time span
     * into whole days.
     */
    private static final long DAY_MILLISECOND = 86400000;

    /**
     *
     * ニックネームが登録済みであれば利用可能とする
     * 
     * @param context
     * @return
     */
    public static boolean isAvailable(Context context) {
        // Availability is decided locally from the stored nickname alone, with no network call: a
        // null or empty nickname gives false.
        return !TextUtils.isEmpty(getNickname(context));
    }

    /**
     *
     * アカウントから gmail アドレスを取得する
     *
     * @param context
     * @return
     */
    public static String getAccountMailAddress(Context context) {
        String mail = null;
        // The result is the name of the first account whose type is "com.google", or null when the
        // device has no such account.
        Account[] accounts = AccountManager.get(context).getAccounts();
        for (Account account : accounts) {
            if (account.type.equals("com.google")) {
                mail = account.name;
                break;
            }
        }
        return mail;
    }

    public static String getNickname(final Context context) {
        String result = null;
        Cursor c = null;
        try {
            // The nickname is one row of the "share_string" provider, picked by passing
            // "friend_nickname" as the selection argument.
            Uri uri = JsPhotoV5Provider.getUriFor(context,
                    "share_string");
            c = context.getContentResolver().query(uri, null, null,
                    new String[] { "friend_nickname" }, null);
            // The method returns the preferences_value_string column of the first row only. With a
            // null cursor or no rows the result stays null; the return inside try still runs the
            // finally block, so the cursor is closed either way.
            if (c != null && c.moveToNext()) {
                return c.getString(c
                        .getColumnIndex("preferences_value_string"));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    public static void saveNickname(final Context context,
            final String nickname) {
        String shortNickName;
        // Names longer than 13 characters are cut to their first 13: a 15-character name keeps
        // characters 0 to 12. Null and empty values pass through unchanged.
        if (!TextUtils.isEmpty(nickname) && nickname.length() > 13) {
            shortNickName = nickname.substring(0, 13);
        } else {
            shortNickName = nickname;
        }
        Uri uri = JsPhotoV5Provider.getUriFor(context,
                "share_string");
        ContentValues values = new ContentValues();
        values.put("preferences_value_string", shortNickName);
        // The value is written with update on the same provider row that getNickname reads, not
        // with insert.
        context.getContentResolver()
                .update(uri,
                        values,
                        null, new String[] { "friend_nickname" });
    }

    /**
     * JsMedia 認証とニックネームチェック
     * 
     * @param context
     * @return
     */
    public static boolean confirmCertifyService(final Context context) {
        // An IOException from creating the auth or from the check is logged and reported as not
        // certified.
        boolean result = false;
        JsShareAuth auth;
        try {
            auth = new JsShareAuth(context);
            result = auth.confirmCertifyService();
        } catch (IOException e) {
            Log.e(tag, "Error at confirmCertifyService. ", e);
        }

        return result;
    }

    /**
     * JsMedia 認証とニックネーム登録
     * 
     * @param context
     * @param nickName
     * @return
     */
    public static boolean certifyService(final Context context,
            final String nickName,
            final String regId, String iconPath) {

        // どこかからニックネームを取得しているはずなのでちゃんと値を持っていなければならない
        if (TextUtils.isEmpty(nickName)) {
            // An empty nickname is rejected before anything is stored or sent to the server.
            return false;
        }

        // 前回連携の有無から、もしニックネームをまだ保持していなければ登録する
        String newNickName = updateNickName(context, nickName);

        JsShareAuth auth = new JsShareAuth(context);
        // Certification uses the stored name, so the server sees the same nickname that
        // getNickname returns.
        return auth.certifyService(newNickName, regId, iconPath);
    }

    /**
     * URL認証
     * 
     * @param context
     * @param albumToken
     * @param comment
     * @return
     */
    public static int certifyUrlService(final Context context,
                                        final String albumToken, final String comment) {

        if (TextUtils.isEmpty(albumToken)) {
            // A missing token yields 500 without contacting the server; any other status comes
            // from JsShareAuth.certifyUrlService.
            return 500;
        }

        JsShareAuth auth = new JsShareAuth(context);
        return auth.certifyUrlService(albumToken, comment);
    }

    private static String updateNickName(Context context, final String nickName) {
        String newNickName = getNickname(context);

        if (TextUtils.isEmpty(newNickName)) {
            saveNickname(context, nickName);
        }
        // Reading back after the save picks up truncation: a 20-character argument on an empty
        // store returns its first 13 characters.
        newNickName = getNickname(context);
        return newNickName;
    }

    public static boolean isAlreadyShared(final Context context,
            final String albumToken) {
        boolean ret = false;
        try {
            // Creating the client inside the try means a failure here is logged and reported as
            // false, like any later failure.
            JsShareServerClient client = ClientManager.getJsShareServerClient(context);

            // JsMedia の認証情報を取得
            JsShareAuth auth = new JsShareAuth(context);
            // The credential call's return value is ignored; it runs before confirmCertifyService
            // in each server method.
            auth.getJsMediaCredential();
            if (auth.confirmCertifyService()) {
                ret = client.isAlreadyShared(albumToken);
            }
        } catch (Exception e) {
            Log.e(tag, "Error at isAlreadyShared. ", e);
        }
        return ret;
    }

    public static boolean acceptSharing(final Context context,
            final String notificationCacheId) {
        boolean ret = false;
        try {
            JsShareServerClient client = ClientManager.getJsShareServerClient(context);

            // JsMedia の認証情報を取得
            JsShareAuth auth = new JsShareAuth(context);
            auth.getJsMediaCredential();
            if (auth.confirmCertifyService()) {
                // Accepting needs a transaction key. The notification is cleared only after the
                // accept succeeds, and the returned value is the clear result, so a successful
                // accept with a failed clear still returns false.
                TransactionKey key = client.getTransactionKey();
                if (key != null && client.acceptSharing(key, notificationCacheId)) {
                    ret = client.clearNotification(notificationCacheId);
                }
            }
        } catch (Exception e) {
            Log.e(tag, "Error at acceptSharing. ", e);
        }
        return ret;
    }

    public static boolean ignoreSharing(final Context context,
            final String notificationCacheId) {
        boolean ret = false;
        try {
            JsShareServerClient client = ClientManager.getJsShareServerClient(context);

            // JsMedia の認証情報を取得
            JsShareAuth auth = new JsShareAuth(context);
            auth.getJsMediaCredential();
            if (auth.confirmCertifyService()) {
                // Ignoring only clears the notification; no accept or decline is sent for the
                // share.
                ret = client.clearNotification(notificationCacheId);
            }
        } catch (Exception e) {
            Log.e(tag, "Error at ignoreSharing. ", e);
        }
        return ret;
    }

    public static boolean declineSharing(final Context context,
            final String notificationCacheId) {
        boolean ret = false;
        try {
            JsShareServerClient client = ClientManager.getJsShareServerClient(context);
            JsShareAuth auth = new JsShareAuth(context);
            auth.getJsMediaCredential();
            if (auth.confirmCertifyService()) {
                // The notification is cleared before the key is fetched, whatever happens next,
                // and the returned value reflects only declineSharing.
                client.clearNotification(notificationCacheId);
                TransactionKey key = client.getTransactionKey();
                if (key != null) {
                    ret = client.declineSharing(key, notificationCacheId);
                }
            }
        } catch (Exception e) {
            Log.e(tag, "Error at acceptSharing. ", e);
        }
        return ret;
    }

    public static boolean updateRegistrationId(final Context context,
            final String regId) {
        boolean ret = false;
        try {
            JsShareServerClient client = ClientManager.getJsShareServerClient(context);
            JsShareAuth auth = new JsShareAuth(context);
            auth.getJsMediaCredential();
            if (auth.confirmCertifyService()) {
                // The server receives the current local nickname together with the new
                // registration id.
                ret = client.updateRegistrationId(getNickname(context), regId);
            }
        } catch (Exception e) {
            Log.e(tag, "Error at updateREgistractionId. ", e);
        }
        return ret;
    }

    public static boolean removeIcon(final Context context) {
        boolean ret = false;
        try {
            JsShareServerClient client = ClientManager.getJsShareServerClient(context);
            JsShareAuth auth = new JsShareAuth(context);
            auth.getJsMediaCredential();
            if (auth.confirmCertifyService()) {
                // The icon is removed for the account named by the local nickname.
                ret = client.removeIcon(getNickname(context));
            }
        } catch (Exception e) {
            Log.e(tag, "Error at updateREgistractionId. ", e);
        }
        return ret;
    }

    public static String changeSharingURL(final Context context,
            final String albumToken) {
        String ret = null;
        try {
            JsShareServerClient client = ClientManager.getJsShareServerClient(context);
            JsShareAuth auth = new JsShareAuth(context);
            auth.getJsMediaCredential();
            if (auth.confirmCertifyService()) {
                // Changing the URL is a mutating call and needs a transaction key; with no key the
                // result stays null.
                TransactionKey key = client.getTransactionKey();
                if (key != null) {
                    ret = client.changeSharingURL(key, albumToken);
                }
            }
        } catch (Exception e) {
            Log.e(tag, "Error at updateREgistractionId. ", e);
        }
        return ret;
    }

    public static String getSharingURL(final Context context,
            final String albumToken) {
        String ret = null;
        try {
            JsShareServerClient client = ClientManager.getJsShareServerClient(context);
            JsShareAuth auth = new JsShareAuth(context);
            auth.getJsMediaCredential();
            if (auth.confirmCertifyService()) {
                // Reading the URL needs certification but no transaction key.
                ret = client.getSharingURL(albumToken);
            }
        } catch (Exception e) {
            Log.e(tag, "Error at updateREgistractionId. ", e);
        }
        return ret;
    }

    public static PublicAlbumInfo getPublicAlbumInfo(final Context context,
            final String albumToken, final String albumId) {
        PublicAlbumInfo info = null;
        try {
            JsShareServerClient client = ClientManager.getJsShareServerClient(context);
            // Public album info is fetched without the certification check; any failure yields
            // null.
            info = client.getPublicAlbumInfo(albumToken, albumId);
        } catch (Exception e) {
            Log.e(tag, "Error at updateREgistractionId. ", e);
        }
        return info;
    }

    public static NotificationCache[] getNotificationCache(final Context context) {
        NotificationCache[] caches = null;
        try {
            JsShareServerClient client = ClientManager.getJsShareServerClient(context);
            JsShareAuth auth = new JsShareAuth(context);
            auth.getJsMediaCredential();
            if (auth.confirmCertifyService()) {
                // Null is returned both when certification fails and when an exception occurs.
                caches = client.getNotificationCache();
            }
        } catch (Exception e) {
            Log.e(tag, "Error at getNotificationCache. ", e);
        }
        return caches;
    }

    public static NotificationCache getNotificationCacheById(
            final Context context, final String notificationCacheId, boolean cacheAware)
            throws IOException {

        // キャッシュから取得
        ShareServiceCache cache = new ShareServiceCacheImpl(context);
        // With cacheAware set, a cached entry is returned without any network call; a miss, or
        // cacheAware false, falls through to the server lookup.
        if (cacheAware) {
            NotificationCache notificationCache = cache
                    .getNotificationCacheFromId(notificationCacheId);
            if (notificationCache != null) {
                return notificationCache;
            }
        }

        // サーバーから取得
        try {
            ClientManager.getJsShareServerClient(context);
            JsShareAuth auth = new JsShareAuth(context);
            auth.getJsMediaCredential();
            if (auth.confirmCertifyService()) {
                // getNotificationCache certifies again and may return null; a null array makes the
                // loop throw, and the catch below turns that into a null result.
                NotificationCache[] caches = getNotificationCache(context);
                // The id is parsed so it can be compared with the Long field, e.g. "42" becomes
                // 42L; a non-numeric id throws NumberFormatException, which the catch turns into
                // null.
                Long cacheIdLong = Long.parseLong(notificationCacheId);

                for (NotificationCache notification : caches) {
                    // Long.equals compares values, so a matching numeric id is found even across
                    // different Long instances.
                    if (notification.notificationCacheId.equals(cacheIdLong)) {
                        return notification;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(tag, "Error at getNotificationCache. ", e);
        }
        return null;
    }

    public static boolean appendAlbumPhoto(final Context context,
            final Long albumId, final List<MediaInfo> medias) {
        boolean ret = false;
        try {

            // JsMedia の認証情報を取得
            JsShareAuth auth = new JsShareAuth(context);
            auth.getJsMediaCredential();
            if (auth.confirmCertifyService()) {
                // The album comes from the local cache. Its id, token, name and owner flag, plus
                // the local nickname, are stored with the media as an upload reservation in the
                // provider.
                Album baseAlbum = getAlbum(context, albumId, false, false);
                ret = ShareProviderAccessor.reserveAddAlbumUpload(context,
                        baseAlbum.albumId, baseAlbum.albumToken,
                        baseAlbum.albumName, getNickname(context),
                        baseAlbum.ownerFlag, medias);

                if (ret) {
                    // The upload service starts only after the reservation is recorded, so it has
                    // pending media to process.
                    startUploadMedia(context, null);
                }
            }
        } catch (Exception e) {
            Log.e(tag, "Error adding photos. ", e);
            ret = false;
        }
        return ret;
    }

    public static boolean deleteAlbumPhoto(final Context context,
            final Long albumId, Long mediaId) {
        boolean ret = false;
        try {
            JsShareServerClient client = ClientManager.getJsShareServerClient(context);
            JsShareAuth auth = new JsShareAuth(context);
            auth.getJsMediaCredential();
            if (auth.confirmCertifyService()) {
                // The album token is looked up in the cache; an InvalidAlbumIdException here is a
                // RuntimeException, caught below as false.
                Album baseAlbum = getAlbum(context, albumId, false, false);
                String albumToken = baseAlbum.albumToken;
                TransactionKey key = client.getTransactionKey();
                if (key != null) {
                    ret = client.deleteMedia(key, albumToken,
                            String.valueOf(mediaId));
                }
            }
        } catch (Exception e) {
            Log.e(tag, "Error deleting medias. ", e);
            ret = false;
        }
        return ret;
    }

    public static boolean deleteAlbum(final Context context, final Long albumId) {

        boolean ret = false;
        try {
            JsShareServerClient client = ClientManager.getJsShareServerClient(context);
            JsShareAuth auth = new JsShareAuth(context);
            auth.getJsMediaCredential();
            if (auth.confirmCertifyService()) {
                Album baseAlbum = getAlbum(context, albumId, false, false);
                String albumToken = baseAlbum.albumToken;
                TransactionKey key = client.getTransactionKey();
                if (key != null) {
                    // The delete request sends both the album token and the album id.
                    ret = client.deleteAlbum(key, albumToken, albumId);
                }
            }
        } catch (Exception e) {
            Log.e(tag, "Error deleting albums. ", e);
            ret = false;
        }
        return ret;
    }

    public static boolean updateAlbum(final Context context, Long albumId,
            String albumName, String message, List<Long> appendList,
            List<Long> removeList) {

        boolean ret = false;
        try {
            JsShareServerClient client = ClientManager.getJsShareServerClient(context);
            JsShareAuth serviceAuth = new JsShareAuth(context);
            // The caching accessor wraps the same client for both of its client parameters, along
            // with the cache, and the share and album calls below go through it.
            ShareServiceCache cache = new ShareServiceCacheImpl(context);
            ShareCachingAccessor accessor = new ShareCachingAccessor(context,
                    client, client, cache);

            serviceAuth.getJsMediaCredential();
            if (!serviceAuth.confirmCertifyService()) {
                return false;
            }

            Album baseAlbum = getAlbum(context, albumId, false, false);
            String albumToken = baseAlbum.albumToken;

            TransactionKey key = accessor.getTransactionKey();
            if (key == null) {
                return false;
            }

            // Removals run before additions, and the first failing call returns false at once,
            // leaving changes already made on the server in place. Empty lists are skipped; a null
            // list throws and is caught as false.
            for (Long sharerId : removeList) {
                ret = accessor.removeShare(key, albumToken, sharerId);
                if (!ret) {
                    return false;
                }
            }
            for (Long sharerId : appendList) {
                ret = accessor.appendShare(key, albumToken, sharerId);
                if (!ret) {
                    return false;
                }
            }

            // A null album from the update is treated as failure, before confirmation is started.
            Album album = accessor.updateAlbum(key, albumToken, albumName,
                    message);
            if (album == null) {
                return false;
            }
            // An empty requested message and an empty returned message count as a match; this
            // check also keeps the equals call below from running on a null message.
            if (TextUtils.isEmpty(message)
                    && TextUtils.isEmpty(album.message)) {
                startConfirmUpdate(context, null);
                return true;
            }

            // Success requires the server to return exactly the requested message, e.g. sending
            // "hello" and getting "hello" back; only then is the confirm-update service started.
            ret = message.equals(album.message);
            if (ret) {
                startConfirmUpdate(context, null);
            }
        } catch (HttpResponseException e) {
            Log.e(tag, "Error updating album. ", e);
            ret = false;
        } catch (Exception e) {
            Log.e(tag, "Error updating album. ", e);
            ret = false;
        }

        return ret;
    }

    public static boolean removeAlbumSharer(final Context context,
            final Long albumId, final Long sharerId) {
        boolean ret = false;

        try {
            JsShareServerClient client = ClientManager.getJsShareServerClient(context);
            JsShareAuth serviceAuth = new JsShareAuth(context);
            ShareServiceCache cache = new ShareServiceCacheImpl(context);
            ShareCachingAccessor accessor = new ShareCachingAccessor(context,
                    client, client, cache);

            serviceAuth.getJsMediaCredential();
            if (serviceAuth.confirmCertifyService()) {

                Album baseAlbum = getAlbum(context, albumId, false, false);
                String albumToken = baseAlbum.albumToken;

                TransactionKey key = accessor.getTransactionKey();
                // The && short-circuits, so removeShare is never called with a null key;
                // confirmation starts only after a successful removal.
                if (key != null && accessor.removeShare(key, albumToken, sharerId)) {
                    startConfirmUpdate(context, null);
                    ret = true;
                }
            }

        } catch (HttpResponseException e) {
            Log.e(tag, "Error removing album users. ", e);
        } catch (Exception e) {
            Log.e(tag, "Error removing album users. ", e);
        }
        return ret;
    }

    public static RESULT isPermitCreateAlbum(final Context context) {

        // 新規登録アルバムがあるかどうか(作成中かどうか)チェック
        if (ShareProviderAccessor.isUploadedMedia(context)) {
            return RESULT.ERROR_DURING_EXECUTION;
        }

        try {
            JsShareServerClient client = ClientManager.getJsShareServerClient(context);
            JsShareAuth serviceAuth = new JsShareAuth(context);
            ShareServiceCache cache = new ShareServiceCacheImpl(context);
            ShareCachingAccessor accessor = new ShareCachingAccessor(context,
                    client, client, cache);

            boolean isCertify;
            try {
                // 認証チェック
                isCertify = serviceAuth.confirmCertifyService();
            } catch (IOException e) {
                return RESULT.ERROR_IO;
            }
            if (!isCertify) {
                return RESULT.ERROR_CERTIFY;
            }

            // 作成できるアルバム数チェック
            List<Album> nowAlbums = accessor.getAlbumList(null, null, 0);
            int nowAlbumCount = 0;
            if (nowAlbums != null) {
                for (Album nowAlbum : nowAlbums) {
                    if (nowAlbum.ownerFlag) {
                        nowAlbumCount++;
                    }
                }
            }

            if (nowAlbumCount >= JsShareDefine.SHARED_ALBUM_MAX) {
                return RESULT.ERROR_ALBUM_OVER;
            }
        } catch (IOException e1) {
            return RESULT.ERROR_IO;
        }

        return RESULT.OK;
    }

    public static RESULT isPermitAppendAlbum(final Context context) {
        // 新規登録アルバムがあるかどうか(作成中かどうか)チェック
        if (ShareProviderAccessor.isUploadedMedia(context)) {
            return RESULT.ERROR_DURING_EXECUTION;
        }

        return RESULT.OK;
    }

    public static String getResultErrorMessage(final Context context,
            final RESULT result) {
        String ret = null;
        switch (result) {
        case OK:
            ret = null;
            break;
        case ERROR_DURING_EXECUTION:
            ret = context
                    .getString(R.string.jssl__message_error_during_execution);
            break;
        case ERROR_ALBUM_OVER:
            ret = context.getString(R.string.jssl__message_error_album_over);
            break;
        // ERROR_CERTIFY and ERROR_IO both land here and show the certify message; OK yields null.
        default:
            ret = context.getString(R.string.jssl__message_error_certify);
            break;
        }
        return ret;
    }

    public static String extractAlbumToken(Uri uri) {
        // Only the first albumToken query value is used: "?albumToken=a&albumToken=b" gives "a".
        // When the parameter is absent the result is null.
        List<String> values = uri.getQueryParameters("albumToken");
        String token = (values != null && values.size() > 0) ? values.get(0)
                : null;
        return token;
    }

    public static int getAvatarResource(AlbumHistory history) {
        // A null history or icon number falls back to the default avatar.
        if (history == null || history.iconNum == null) {
            return R.drawable.ic_avatar;
        } else {
            return getAvatarResource(history.iconNum.intValue());
        }
    }

    public static int getAvatarResource(int iconNum) {
        int avatarResId = R.drawable.ic_avatar;
        // Icon numbers 1 to 10 map to their own drawables; any other value, including 0 and
        // negatives, keeps the default avatar.
        switch (iconNum) {
        case 1:
            avatarResId = R.drawable.ic_avatar_1;
            break;
        case 2:
            avatarResId = R.drawable.ic_avatar_2;
            break;
        case 3:
            avatarResId = R.drawable.ic_avatar_3;
            break;
        case 4:
            avatarResId = R.drawable.ic_avatar_4;
            break;
        case 5:
            avatarResId = R.drawable.ic_avatar_5;
            break;
        case 6:
            avatarResId = R.drawable.ic_avatar_6;
            break;
        case 7:
            avatarResId = R.drawable.ic_avatar_7;
            break;
        case 8:
            avatarResId = R.drawable.ic_avatar_8;
            break;
        case 9:
            avatarResId = R.drawable.ic_avatar_9;
            break;
        case 10:
            avatarResId = R.drawable.ic_avatar_10;
            break;
        default:
            break;
        }
        return avatarResId;
    }

    public static List<Album> getAlbumList(final Context context,
            boolean containSharer, boolean containHistory)
            throws InvalidAlbumIdException, JsShareLibException {
        // Cache lookups are keyed by this service id together with the client's account token;
        // isMyMedia compares media against the same id.
        final String serviceId = "net.jsShare";

        try {
            JsShareServerClient client = ClientManager
                    .getJsShareServerClient(context);
            ShareServiceCache cache = new ShareServiceCacheImpl(context);
            // The album list comes only from the cache; a null list is reported as
            // InvalidAlbumIdException.
            List<Album> albumList = cache.listDirectories(serviceId,
                    client.getAccountToken(), true);
            if (albumList == null)
                throw new InvalidAlbumIdException();
            // Either flag loads both the sharer list and the history list for every album, unlike
            // getAlbum, which loads each list only for its own flag.
            if (containSharer || containHistory) {
                for (Album album : albumList) {
                    album.sharerList = cache.listAlbumSharers(serviceId,
                            client.getAccountToken(), album.albumId);
                    album.historyList = cache.listAlbumHistories(serviceId,
                            client.getAccountToken(), album.albumId);
                }
            }
            return albumList;
        } catch (IOException e) {
            throw new JsShareLibException();
        }
    }

    public static List<Media> getMediaList(final Context context,
            final Long albumId) throws InvalidMediaIdException,
            JsShareLibException {
        final String serviceId = "net.jsShare";
        try {
            JsShareServerClient client = ClientManager
                    .getJsShareServerClient(context);
            ShareServiceCache cache = new ShareServiceCacheImpl(context);
            List<Media> mediaList = cache.listMedias(serviceId,
                    client.getAccountToken(), albumId, null, false, false);
            // A null media list from the cache becomes InvalidMediaIdException, so callers never
            // receive null.
            if (mediaList == null)
                throw new InvalidMediaIdException();
            return mediaList;
        } catch (IOException e) {
            throw new JsShareLibException();
        }
    }

    public static Album getAlbum(final Context context, final Long albumId,
            boolean containSharer, boolean containHistory)
            throws InvalidAlbumIdException, JsShareLibException {
        final String serviceId = "net.jsShare";
        try {
            JsShareServerClient client = ClientManager
                    .getJsShareServerClient(context);
            ShareServiceCache cache = new ShareServiceCacheImpl(context);
            // A null album from the cache throws InvalidAlbumIdException, so getAlbum never
            // returns null.
            Album album = cache.getDirectory(serviceId,
                    client.getAccountToken(), albumId, true);
            if (album == null)
                throw new InvalidAlbumIdException();
            if (containSharer) {
                album.sharerList = cache.listAlbumSharers(serviceId,
                        client.getAccountToken(), albumId);
            }
            if (containHistory) {
                album.historyList = cache.listAlbumHistories(serviceId,
                        client.getAccountToken(), albumId);
            }
            return album;
        } catch (IOException e) {
            throw new JsShareLibException();
        }
    }

    public static Media getMedia(final Context context, final String mediaId)
            throws InvalidMediaIdException, JsShareLibException {
        final String serviceId = "net.jsShare";
        try {
            JsShareServerClient client = ClientManager
                    .getJsShareServerClient(context);
            ShareServiceCache cache = new ShareServiceCacheImpl(context);
            Media media = cache.getMedia(serviceId, client.getAccountToken(),
                    mediaId);
            if (media == null) {
                throw new InvalidMediaIdException();
            }
            return media;
        } catch (IOException e) {
            throw new JsShareLibException();
        }
    }

    /**
     * アルバムの残り日付を返す
     * 
     * @param context
     * @param albumId
     */
    public static long getRemainingDays(final Context context,
            final Long albumId) throws InvalidAlbumIdException,
            JsShareLibException {
        long result = 0;
        Album album = getAlbum(context, albumId, false, false);
        if (album.expired != null) {
            // The remaining time in milliseconds is rounded up to whole days. For 1.5 days
            // (129600000 ms) the result is 1 + 1 = 2; exactly 86400000 ms gives 1. An expiry at or
            // before now, or a null expiry, gives 0.
            long now = album.expired - System.currentTimeMillis();

            if (now > 0) {
                result = (now / DAY_MILLISECOND)
                        + ((now % DAY_MILLISECOND > 0) ? 1 : 0);
            }
        }
        return result;
    }

    /**
     * 各アルバムの未読アクティビティを取得する
     * 
     * @param albumId
     * @return
     * @throws JsShareLibException
     * @throws InvalidAlbumIdException
     */
    public static Pair<AlbumHistory, Integer> getAlbumNewNotification(
            final Context context, final Long albumId)
            throws InvalidAlbumIdException, JsShareLibException {
        Pair<AlbumHistory, Integer> result = null;
        // Histories are needed here, so getAlbum loads them through containHistory.
        Album album = getAlbum(context, albumId, false, true);
        List<AlbumHistory> albumHistories = album.historyList;

        if (albumHistories != null) {
            AlbumHistory resultHistory = null;
            AlbumHistory curHistory = null;
            int count = 0;
            for (AlbumHistory albumHistory : albumHistories) {
                curHistory = albumHistory;
                // An entry counts as unread when it is newer than lastShowDate, or always when
                // lastShowDate is null. Among unread entries the latest is kept, and because the
                // comparison is strict, ties keep the earliest-listed one.
                if (album.lastShowDate == null
                        || curHistory.updateDate > album.lastShowDate) {
                    if (resultHistory == null) {
                        resultHistory = curHistory;
                    } else if (curHistory.updateDate > resultHistory.updateDate) {
                        resultHistory = curHistory;
                    }
                    count++;
                }
            }
            if (resultHistory != null) {
                // The count excludes the latest entry: three unread entries give (latest, 2). With
                // nothing unread the method returns null.
                result = new Pair<AlbumHistory, Integer>(resultHistory,
                        count - 1);
            }
        }

        return result;
    }

    public static boolean isAlbumNewNotification(final Context context,
            final Long albumId) throws InvalidAlbumIdException,
            JsShareLibException {
        boolean result = false;
        Album album = getAlbum(context, albumId, false, true);
        List<AlbumHistory> albumHistories = album.historyList;

        if (albumHistories != null) {
            for (AlbumHistory albumHistory : albumHistories) {
                // The loop stops at the first unread entry, using the same rule as
                // getAlbumNewNotification.
                if (album.lastShowDate == null
                        || albumHistory.updateDate > album.lastShowDate) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    public static Long getAlbumLastUpdate(final Context context,
            final Long albumId) throws InvalidAlbumIdException,
            JsShareLibException {
        Long result = null;
        Album album = getAlbum(context, albumId, false, true);
        List<AlbumHistory> albumHistories = album.historyList;

        if (albumHistories != null) {
            // The result is the newest updateDate across all histories, ignoring lastShowDate, or
            // null when the album has no histories.
            for (AlbumHistory albumHistory : albumHistories) {
                if (result == null) {
                    result = albumHistory.updateDate;
                } else {
                    result = Math.max(result, albumHistory.updateDate);
                }
            }
        }

        return result;
    }

    /**
     * アルバムで投稿が可能な写真の枚数を取得する
     * 
     * @param context
     * @param albumId
     * @return
     * @throws JsShareLibException
     * @throws InvalidAlbumIdException
     */
    public static int getCanPostPictureCount(final Context context,
            final Long albumId) throws InvalidAlbumIdException,
            JsShareLibException {
        int result = 0;
        // A null id stands for an album not yet created, which gets the base count without a cache
        // lookup.
        if (albumId == null) {
            result = JsShareDefine.ALBUM_PICTURE_BASE_COUNT;
        } else {
            Album album = getAlbum(context, albumId, false, false);
            if (album != null) {
                result = getCanPostPictureCount(album.mediaCapacity);
            }
        }
        return result;
    }

    private static int getCanPostPictureCount(final long mediaCapacity) {
        // 残り容量を1枚あたりのサイズで割った枚数
        final long ret = (JsShareDefine.ALBUM_CAPACITY_MAX - mediaCapacity)
                / JsShareDefine.PICTURE_ESTIMATION_SIZE;

        return ret < 0 ? 0 : (int) ret;
    }

    /**
     * これが自分が持っているメディアかを判断する
     * 
     * @param context
     * @param mediaId
     * @return
     * @throws JsShareLibException
     * @throws InvalidMediaIdException
     */
    public static boolean isMyMedia(final Context context, final String mediaId)
            throws InvalidMediaIdException, JsShareLibException {
        String deviceId = null;
        JsMediaAuth auth = new JsMediaAuth(context);
        // deviceId stays null when there is no stored credential or its device id is empty; the
        // local-media check then fails.
        JsMediaAuth.Credential c = auth.loadCredential();
        if (c != null && !TextUtils.isEmpty(c.deviceId)) {
            deviceId = c.deviceId;
        }

        String accountToken;
        try {
            JsShareServerClient jsShareServerClient = ClientManager
                    .getJsShareServerClient(context);
            accountToken = jsShareServerClient.getAccountToken();
        } catch (IOException e) {
            // A failure to obtain the client becomes JsShareLibException before the media is
            // looked up.
            throw new JsShareLibException();
        }

        // getMedia throws InvalidMediaIdException when the cache has no such media.
        Media media = getMedia(context, mediaId);

        return isMyMedia(deviceId, accountToken, media);
    }

    private static boolean isMyMedia(String deviceId, String accountToken,
            Media media) {
        boolean result = false;

        // Without an account token no media is considered owned.
        if (TextUtils.isEmpty(accountToken))
            return result;

        String serviceId = media.getJsMediaServiceType();
        String serviceAccount = media.getJsMediaServiceAccount();
        String serviceMediaId = media.getJsMediaMediaId();
        Long serviceUpdatedTimestamp = media.getJsMediaUpdatedTimestamp();

        // The check needs all four JsMedia fields; if any is empty or null, the media is treated
        // as not owned.
        if (TextUtils.isEmpty(serviceId) || TextUtils.isEmpty(serviceAccount)
                || TextUtils.isEmpty(serviceMediaId)
                || serviceUpdatedTimestamp == null) {
            return result;
        }

        // Local media is owned only when the device id matches the media's account and the file at
        // the media id path has lastModified equal to the stored timestamp. A missing file reports
        // 0, so any edit or deletion after upload makes it not owned.
        if ("jp.co.milarix.jssharelib/local".equals(serviceId)) {
            if (!TextUtils.isEmpty(deviceId)) {
                if (deviceId.equals(serviceAccount)) {
                    File file = new File(serviceMediaId);
                    if (file != null) {
                        if (serviceUpdatedTimestamp.equals(file
                                .lastModified())) {
                            result = true;
                        }
                    }
                }
            }
        } else if ("net.jsShare".equals(serviceId)) {
            // Server media is owned when its account equals this client's account token.
            if (serviceAccount.equals(accountToken)) {
                result = true;
            }
        }

        return result;
    }

    public static void startConfirmUpdate(Context context, Bundle extra) {
        // Starts the confirm-update work in MediaShareManager, which this class calls after
        // successful album and sharer changes.
        MediaShareManager.startConfirmUpdate(context, extra);
    }

    public static void startUploadMedia(Context context, Bundle extra) {
        // Starts the media upload work in MediaShareManager, as appendAlbumPhoto does after
        // reserving an upload.
        MediaShareManager.startUploadMedia(context, extra);
    }

    public static void cancelUploadMedia(Context context, Bundle extra) {
        MediaShareManager.cancelUploadMedia(context, extra);
    }

    /**
     * ダウンロードしたメディアを保存するファイルを取得する
     * 
     * @param albumId
     *            ディレクトリ名になる
     * @param mediaId
     *            filename になる
     * @param contentType
     *            ダウロード時に取得した Content-Type 値
     * @return
     */
    public static File getDownloadMediaFile(Long albumId, String mediaId,
            String contentType) {
        String extension = null;
        try {
            // Any exception while mapping the content type is swallowed, so a bad or null type
            // simply falls back to the default extension.
            extension = MediaUtil
                    .getTypicalExtensionFromMimeType(contentType);
        } catch (Exception e) {
        }
        if (TextUtils.isEmpty(extension)) {
            extension = "jpg";
        }
        // albumId is unboxed by Long.toString, so a null id throws. The path is
        // root/albumId/mediaId.ext: album 12, media "345" and an unrecognized type give
        // root/12/345.jpg.
        File album = new File(JsShareDefine.PATH_DOWNLOAD_PICTURE_ROOT,
                Long.toString(albumId));
        File photo = new File(album, String.format("%s.%s", mediaId,
                        extension));
        return photo;
    }

    /**
     * 共有機能のキャッシュ一式を削除する.
     * @param context
     */
    public static void clearShareCache(Context context) {
        ShareServiceCache shareCache = new ShareServiceCacheImpl(context);
        // The file cache is cleared first, then version records for every album, and last the
        // cache database is recreated, so nothing cached survives.
        shareCache.clearFileCache();
        ShareCachingAccessor.clearVersions(context, null, null);
        OpenHelper.cacheShare(context).recreateDatabase(context);
    }
    
    public static jp.co.milarix.jssharelib.v6.net.jsshare.model.Account getAccount(final Context context) {
        jp.co.milarix.jssharelib.v6.net.jsshare.model.Account account = null;
        try {
            JsShareServerClient client = ClientManager
                    .getJsShareServerClient(context);
            JsShareAuth auth = new JsShareAuth(context);
            auth.getJsMediaCredential();
            if (auth.confirmCertifyService()) {
                // Null is returned when certification fails or any step throws.
                account = client.getAccount();
            }
        } catch (Exception e) {
            Log.e(tag, "Failed to get accounts. ", e);
        }
        return account;
    }
    
    public static boolean updateAccount(final Context context,
                                        String nickname, String iconPath,
                                        boolean deleteIcon) {
        boolean result = false;
        try {
            JsShareServerClient client = ClientManager
                    .getJsShareServerClient(context);
            JsShareAuth auth = new JsShareAuth(context);
            auth.getJsMediaCredential();
            if (auth.confirmCertifyService()) {
                // Nicknames longer than 13 characters are refused here and the method returns
                // false, whereas saveNickname truncates them.
                if (TextUtils.isEmpty(nickname) || nickname.length() <= 13) {
                    jp.co.milarix.jssharelib.v6.net.jsshare.model.Account account =
                            client.updateAccount(nickname, iconPath, deleteIcon);
                    if (account != null) {
                        // The local nickname and avatar change only when the server returns the
                        // requested nickname, or both are empty. A null nickname with a non-empty
                        // returned one throws at equals and ends as false.
                        if ((TextUtils.isEmpty(nickname) && TextUtils.isEmpty(account.nickname))
                                || nickname.equals(account.nickname)) {
                            saveNickname(context, nickname);
                            File cached = AvatarCacheUtil.getMyAvatarCacheFile(context);
                            // The cached avatar is dropped when the icon is being deleted or
                            // replaced, and the new icon file is then copied in its place.
                            if (deleteIcon || !TextUtils.isEmpty(iconPath)) {
                                if (cached.exists()) {
                                    cached.delete();
                                }
                            }
                            if (!TextUtils.isEmpty(iconPath)) {
                                IOUtil.copy(new File(iconPath),
                                            AvatarCacheUtil.getMyAvatarCacheFile(context));
                            }
                            result = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(tag, "Failed to update accounts. ", e);
        }
        return result;
    }
    
    public static boolean refreshNotificationCache(final Context context) {
        boolean result = false;
        try {
            JsShareServerClient client = ClientManager
                    .getJsShareServerClient(context);
            JsShareAuth auth = new JsShareAuth(context);
            ShareServiceCache cache = new ShareServiceCacheImpl(context);
            ShareCachingAccessor caching = new ShareCachingAccessor(context, client, client, cache);
            
            auth.getJsMediaCredential();
            if (auth.confirmCertifyService()) {
                // True means the notification cache update finished without an exception after
                // certification.
                caching.updateNotificationCache();
                result = true;
            }
        } catch (Exception e) {
            Log.e(tag, "Failed to refresh notification cache. ", e);
        }
        return result;
    }
    
    public static boolean refreshShareAccount(final Context context) {
        boolean result = false;
        try {
            JsShareServerClient client = ClientManager
                    .getJsShareServerClient(context);
            JsShareAuth auth = new JsShareAuth(context);
            ShareServiceCache cache = new ShareServiceCacheImpl(context);
            ShareCachingAccessor caching = new ShareCachingAccessor(context, client, client, cache);
            
            auth.getJsMediaCredential();
            if (auth.confirmCertifyService()) {
                // The account and history caches are refreshed only after certification succeeds.
                caching.updateAccountsHistoriesCache();
                result = true;
            }
        } catch (Exception e) {
            Log.e(tag, "Failed to refresh share accounts. ", e);
        }
        return result;
    }

    /**
     * Unchecked, so the cache readers declare it without forcing callers to catch it; instances
     * carry no message or cause.
     */
    public static class JsShareLibException extends RuntimeException {

        private static final long serialVersionUID = -5904264483408480568L;

    }

    /**
     * Extends JsShareLibException, so a caller that catches the base type also catches a
     * missing-album failure.
     */
    public static class InvalidAlbumIdException extends JsShareLibException {

        private static final long serialVersionUID = 2603762862612976765L;

    }

    /**
     * Thrown by getMedia and getMediaList when the cache has no matching media, and caught by any
     * handler for the base type.
     */
    public static class InvalidMediaIdException extends JsShareLibException {

        private static final long serialVersionUID = -7730656841323350004L;

    }
}
