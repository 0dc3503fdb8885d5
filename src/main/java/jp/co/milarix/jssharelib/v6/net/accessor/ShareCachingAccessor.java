/*
 * Puts a read-through cache in front of the share server client. Each media read first asks
 * ShareServiceCache, keyed by service type, account token and media id. On a miss it fetches
 * through the JsShareWrapper super method, stores the result, and then serves it. Account
 * histories and notification history are copied from the server into the same cache. The static
 * clearVersions works without an instance: it deletes version entries from a content provider
 * table by key prefix.
 */
package jp.co.milarix.jssharelib.v6.net.accessor;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.common.base.Preconditions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.milarix.jssharelib.v6.model.MediaInterface;
import jp.co.milarix.jssharelib.v6.model.NotificationCache;
import jp.co.milarix.jssharelib.v6.net.cache.ShareServiceCache;
import jp.co.milarix.jssharelib.v6.net.clients.ExternalServiceClient;
import jp.co.milarix.jssharelib.v6.net.jsshare.JsShareServerClient;
import jp.co.milarix.jssharelib.v6.net.jsshare.JsShareWrapper;
import jp.co.milarix.jssharelib.v6.net.jsshare.model.ShareAccount;
import jp.co.milarix.jssharelib.v6.provider.JsPhotoV5Provider;
import jp.co.milarix.jssharelib.v6.util.IOUtil;

public class ShareCachingAccessor extends JsShareWrapper {
	
	private final ShareServiceCache mCache;
	private final Context mContext;
	
	public ShareCachingAccessor(Context context, JsShareServerClient jsShare, ExternalServiceClient external, ShareServiceCache cache) {
		super(jsShare, external);
		// A null cache makes construction fail at once, because every accessor below dereferences
		// mCache.
		mCache = Preconditions.checkNotNull(cache);
		mContext = context;
	}
	
	public ShareServiceCache getCache() {
		return mCache;
	}
	
	/**
	 * Both arguments null deletes every key under the class prefix. A type alone deletes every
	 * account of that type, and a type with an account deletes one exact key. An account with a
	 * null type deletes nothing.
	 */
	public static void clearVersions(Context context, String serviceType, String serviceAccount) {
		String prefix = String.format("%s|ver|", ShareCachingAccessor.class.getSimpleName());
		Uri uri = JsPhotoV5Provider.getUriFor(context, "share_cache_version");
		Cursor c = null;
		try {
			// Each row is checked again below, so the result does not depend on how the provider
			// applies the prefix argument.
			c = context.getContentResolver().query(uri, null, null, new String[] {prefix}, null);
			while (c != null && c.moveToNext()) {
				boolean delete = false;
				String versionKey = c.getString(c.getColumnIndex("preferences_key"));
				if (serviceType == null && serviceAccount == null) {
					delete = true;
				} else if (serviceType != null){
					if (serviceAccount != null) {
						// For example, type "a" with account "b" matches only the key
						// "ShareCachingAccessor|ver|a|b".
						delete = versionKey.equals(String.format("%s|ver|%s|%s",
								ShareCachingAccessor.class.getSimpleName(),
								serviceType,
								serviceAccount));
					} else {
						// The trailing separator keeps type "a" from matching the keys of a type
						// "ab".
						delete = versionKey.startsWith(String.format("%s|ver|%s|",
								ShareCachingAccessor.class.getSimpleName(),
								serviceType));
					}
				}
				if (delete) {
					context.getContentResolver().delete(uri, null, new String[] {versionKey});
				}
			}
		} finally {
			// Closes the cursor even when a query or delete throws.
			if (c != null) {
				c.close();
			}
		}
	}

	@Override
	public String getAccountToken() throws IOException {
		return super.getAccountToken();
	}
	
	
	
	/**
	 * 通知履歴をキャッシュ
	 * @return
	 * @throws IOException
	 */
	public boolean updateNotificationCache() throws IOException {
		NotificationCache[] cacheArray = getNotificationCache();
		// When the server returns nothing, the method returns false and writes nothing to the
		// cache.
		if (cacheArray == null) {
			return false;
		}

		boolean dataBaseUpdate = false;
		final String accountToken = getAccountToken();
        dataBaseUpdate = mCache.updateNotificationCache(getServiceType(),
                accountToken, cacheArray);
		return dataBaseUpdate;
	}
	
	/**
	 * Reads only the cache and never calls the server. An IOException from the token lookup yields
	 * an empty list, while a cache miss returns whatever listAccountsHistories gives back.
	 */
	public List<ShareAccount> getAccountsHistoriesCache(Integer limit) {
		List<ShareAccount> list;
		try {
			final String accountToken = getAccountToken();
			list = mCache.listAccountsHistories(getServiceType(),
					accountToken, limit);
		} catch (IOException e) {
			list = new ArrayList<ShareAccount>();
		}
		return list;
	}


    public List<ShareAccount> getAccountsHistories() throws IOException {
        final String accountToken = getAccountToken();
        List<ShareAccount> cache = mCache.listAccountsHistories(getServiceType(),
                accountToken, 1000);
        // Only null, not an empty list, counts as a miss and triggers the server fetch. The
        // fetched list is stored with the same 1000 argument and then returned.
        if (cache == null) {
            cache = super.getShareAccountList(null, 1000, 1);
            mCache.updateAccountsHistories(getServiceType(),
                    accountToken, cache, 1000);
        }
        return cache;
    }

	/**
	 * Always calls the server and hands the result to the cache, whether or not the cache already
	 * held entries.
	 */
	public void updateAccountsHistoriesCache() throws IOException {
        final String accountToken = getAccountToken();
        List<ShareAccount> accounts = super.getShareAccountList(null, 1000, 1);
        mCache.updateAccountsHistories(getServiceType(),
                accountToken, accounts, 1000);
	}

	@Override
	public InputStream getThumbnail(MediaInterface media, int sizeHint)
			throws IOException {
		final String accountToken = getAccountToken();
		// The size hint is part of the lookup, so each size of the same media is cached
		// separately.
		byte[] cache = mCache.getThumbnail(getServiceType(),
				accountToken, media.getMediaId(), sizeHint);
		if (cache == null) {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			InputStream thumb = super.getThumbnail(media, sizeHint);
			// A null stream from the server returns null and stores nothing, so the next call asks
			// the server again.
			if (thumb == null) {
				return null;
			}
			// Buffers the whole thumbnail in memory before caching it, and closes the source
			// stream even when the copy fails.
			try {
				IOUtil.copy(thumb, data);
			} finally {
				thumb.close();
			}
			cache = data.toByteArray();
			mCache.updateThumbnail(getServiceType(),
					accountToken, media.getMediaId(), sizeHint, cache);
		}
		// Both a hit and a miss return a fresh in-memory stream over the cached bytes.
		return new ByteArrayInputStream(cache);
	}

	@Override
	public InputStream getLargeThumbnail(MediaInterface media)
			throws IOException {
		// Returns a file stream that the caller must close.
		return new FileInputStream(getLargeThumbnailFile(media));
	}
	public File getLargeThumbnailFile(MediaInterface media)
			throws IOException {
		final String accountToken = getAccountToken();
		File cache = mCache.getLargeThumbnail(getServiceType(),
				accountToken, media.getMediaId());
		if (cache == null) {
			// After a miss, the server stream goes to updateLargeThumbnail. The file is then
			// looked up again, so the result comes from the cache lookup, not from the update's
			// return value.
			InputStream content = super.getLargeThumbnail(media);
			mCache.updateLargeThumbnail(getServiceType(),
					accountToken, media.getMediaId(), content);
			cache = mCache.getLargeThumbnail(getServiceType(),
					accountToken, media.getMediaId());
		}
		return cache;
	}

	@Override
	public InputStream getMediaContent(MediaInterface media,
			String[] out_contentType) throws IOException {
		return new FileInputStream(getMediaContentFile(media, out_contentType));
	}
	public File getMediaContentFile(MediaInterface media,
			String[] out_contentType) throws IOException {
		final String accountToken = getAccountToken();
		File cache = mCache.getMediaContent(getServiceType(),
				accountToken, media.getMediaId(), out_contentType);
		if (cache == null) {
			// On a miss, the server's type goes into this local array and is stored with the
			// content. The second lookup then fills out_contentType from the cache.
			String[] contentType = new String[1];
			InputStream content = super.getMediaContent(media, contentType);
			mCache.updateMediaContent(getServiceType(),
					accountToken, media.getMediaId(), content, contentType[0]);
			cache = mCache.getMediaContent(getServiceType(),
					accountToken, media.getMediaId(), out_contentType);
		}
		return cache;
	}

	@Override
	public String getMediaContentType(MediaInterface media) throws IOException {
		final String accountToken = getAccountToken();
		String cache = mCache.getMediaContentType(getServiceType(),
				accountToken, media.getMediaId());
		// On a miss, the server's answer is stored and returned, even when that answer is null.
		if (cache == null) {
			cache = super.getMediaContentType(media);
			mCache.updateMediaContentType(getServiceType(),
					accountToken, media.getMediaId(), cache);
		}
		return cache;
	}

}
