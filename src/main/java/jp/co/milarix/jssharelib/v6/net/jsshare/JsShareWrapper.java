/*
 * Implements the sharing-server client interface by forwarding each call to one of two delegates
 * given at construction. Content access from the external-service contract (thumbnails, contents
 * URL, media content and its type, service type) goes to the external client. Every other call,
 * setAuthCredentials included, goes to the sharing client. No method adds checks, logic or state
 * of its own, so return values and exceptions come straight from the chosen delegate. Credentials
 * reach only the sharing client, so the external client has to get its own if it needs them.
 */
package jp.co.milarix.jssharelib.v6.net.jsshare;

import android.util.Pair;

import com.google.api.client.http.HttpResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import jp.co.milarix.jssharelib.v6.model.MediaInterface;
import jp.co.milarix.jssharelib.v6.model.NotificationCache;
import jp.co.milarix.jssharelib.v6.model.PublicAlbumInfo;
import jp.co.milarix.jssharelib.v6.net.clients.ExternalServiceClient;
import jp.co.milarix.jssharelib.v6.net.jsshare.model.Account;
import jp.co.milarix.jssharelib.v6.net.jsshare.model.Album;
import jp.co.milarix.jssharelib.v6.net.jsshare.model.AlbumHistory;
import jp.co.milarix.jssharelib.v6.net.jsshare.model.Media;
import jp.co.milarix.jssharelib.v6.net.jsshare.model.ShareAccount;
import jp.co.milarix.jssharelib.v6.net.jsshare.model.TransactionKey;

/**
 * JSシェア連携の機能を委譲するクラス
 *
 */
public class JsShareWrapper implements JsShareServerClient {

	/**
	 * Receives every sharing-server call and also setAuthCredentials.
	 */
	private final JsShareServerClient mJsShare;
	/**
	 * Receives only the six external-service content methods and none of the sharing-server calls.
	 */
	private final ExternalServiceClient mExternal;

	/**
	 * Both references are stored as given with no null check, so a null delegate fails only when a
	 * method routed to it is first called. Nothing stops the two from being the same object.
	 */
	public JsShareWrapper(JsShareServerClient jsShare,
			ExternalServiceClient external) {
		mJsShare = jsShare;
		mExternal = external;
	}

	@Override
	public HttpResponse executeGet(JsShareUrl url) throws IOException {
		return mJsShare.executeGet(url);
	}
	
	@Override
	public void setAuthCredentials(Map<String, String> credentials) {
		// Only the sharing client gets the credentials; mExternal is not updated here.
		mJsShare.setAuthCredentials(credentials);
	}

	@Override
	public String getAccountToken() throws IOException {
		return mJsShare.getAccountToken();
	}

	/**
	 * Arguments go through in the same order, so osVersion fills the interface's sixth position
	 * (deviceType) and regKey its last (emailAddress). The returned pair comes straight from the
	 * delegate.
	 */
	@Override
	public Pair<String, String> certifyShareService(String url,
			String nickname, String regId, String mailAddress, String locale, String osVersion,
			boolean firstShare, String regKey) throws IOException {
		return mJsShare.certifyShareService(
			url, nickname, regId, mailAddress, locale, osVersion, firstShare, regKey);
	}

	/**
	 * Forwards without caching, so each call reaches the delegate. The keys it returns are what
	 * the create, update, delete and share calls below take.
	 */
	@Override
	public TransactionKey getTransactionKey() throws IOException {
		return mJsShare.getTransactionKey();
	}

	@Override
	public Album createAlbum(TransactionKey transactionKey, String albumName,
			String albumMessage) throws IOException {
		return mJsShare.createAlbum(transactionKey, albumName, albumMessage);
	}
	
	/**
	 * The stream is passed on unread and is not closed here; closing it is left to the delegate or
	 * the caller.
	 */
	@Override
	public Media uploadMedia(TransactionKey transactionKey, String albumToken,
			Media media, InputStream in, String contentType, int mediaCount, int mediaSize)
			throws IOException {
		return mJsShare.uploadMedia(transactionKey, albumToken, media, in, contentType, mediaCount, mediaSize);
	}
	
	@Override
	public String uploadVideoMedia(String serser,int directoryType,
			Media media, InputStream in, String fileSystemId,
			String contentType, int mediaCount) throws IOException {
		return mJsShare.uploadVideoMedia(serser, directoryType, media, in, fileSystemId, contentType, mediaCount);
	}

	@Override
	public boolean appendShare(TransactionKey transactionKey,
			String albumToken, Long albumSharerId) throws IOException {
		return mJsShare.appendShare(transactionKey, albumToken, albumSharerId);
	}

	@Override
	public boolean removeShare(TransactionKey transactionKey,
			String albumToken, Long albumSharerId) throws IOException {
		return mJsShare.removeShare(transactionKey, albumToken, albumSharerId);
	}

	@Override
	public boolean deleteMedia(TransactionKey transactionKey,
			String albumToken, String mediaToken) throws IOException {
		return mJsShare.deleteMedia(transactionKey, albumToken, mediaToken);
	}

	@Override
	public boolean deleteAlbum(TransactionKey transactionKey, String albumToken,
			Long albumId) throws IOException {
		return mJsShare.deleteAlbum(transactionKey, albumToken, albumId);
	}

	/**
	 * This overload returns a stream. The overload below takes a numeric media id and a
	 * MediaInterface and returns a File.
	 */
	@Override
	public InputStream downloadMedia(String albumToken, String mediaToken)
			throws IOException {
		return mJsShare.downloadMedia(albumToken, mediaToken);
	}
	
	@Override
	public File downloadMedia(String albumToken, Long mediaId, 
			MediaInterface mediaInterface) throws IOException {
		return mJsShare.downloadMedia(albumToken, mediaId, mediaInterface);
	}

	@Override
	public Account updateAccount(String nickname,
			String oldIconFilename, boolean removeIcon) throws IOException {
		return mJsShare.updateAccount(nickname, oldIconFilename, removeIcon);
	}

	@Override
	public Album updateAlbum(TransactionKey transactionKey, String albumToken,
			String albumName, String message) throws IOException {
		return mJsShare.updateAlbum(transactionKey, albumToken, albumName, message);
	}

	@Override
	public Account getAccount() throws IOException {
		return mJsShare.getAccount();
	}

	@Override
	public Long getCurrentMediaVersion() throws IOException {
		return mJsShare.getCurrentMediaVersion();
	}

	@Override
	public List<Album> getAlbumList(Long from, Long to, int limit) throws IOException {
		return mJsShare.getAlbumList(from, to, limit);
	}
	
	@Override
	public List<Media> getMediaList(String albumId, Long from, Long to) throws IOException {
		return mJsShare.getMediaList(albumId, from, to);
	}
	
	/**
	 * The first argument, named from here, fills the interface's accountVersion position.
	 */
	@Override
	public List<ShareAccount> getShareAccountList(Long from, int limit, int sortType) throws IOException {
		return mJsShare.getShareAccountList(from, limit, sortType);
	}
	
	@Override
	public List<AlbumHistory> getAlbumHistoryList(String albumId, Long from, Long to) throws IOException {
		return mJsShare.getAlbumHistoryList(albumId, from, to);
	}

	/**
	 * From here through getServiceType, calls go to mExternal; these are the only methods that use
	 * it.
	 */
	@Override
	public InputStream getThumbnail(MediaInterface media, int size)
			throws IOException {
		return mExternal.getThumbnail(media, size);
	}

	@Override
	public InputStream getLargeThumbnail(MediaInterface media) throws IOException {
		return mExternal.getLargeThumbnail(media);
	}

	/**
	 * Not declared to throw IOException, so the external client's pair is returned as it comes
	 * back.
	 */
	@Override
	public Pair<String, String> getContentsUrl(MediaInterface album, String clientId) {
		return mExternal.getContentsUrl(album, clientId);
	}

	@Override
	public InputStream getMediaContent(MediaInterface media, String[] outContentType)
			throws IOException {
		return mExternal.getMediaContent(media, outContentType);
	}

	@Override
	public String getMediaContentType(MediaInterface media) throws IOException {
		return mExternal.getMediaContentType(media);
	}

	@Override
	public String getServiceType() {
		return mExternal.getServiceType();
	}

	@Override
	public boolean isAlreadyShared(String albumname) throws IOException {
		return mJsShare.isAlreadyShared(albumname);
	}
	
	@Override
	public boolean acceptSharing(TransactionKey transactionKey, String notificationCacheId) throws IOException {
		return mJsShare.acceptSharing(transactionKey, notificationCacheId);
	}
	
	@Override
	public boolean declineSharing(TransactionKey transactionKey, String notificationCacheId) throws IOException {
		return mJsShare.declineSharing(transactionKey, notificationCacheId);
	}
	
	@Override
	public boolean clearNotification(String notificatinoCacheId) throws IOException {
		return mJsShare.clearNotification(notificatinoCacheId);
	}
	
	@Override
	public boolean updateRegistrationId(String accountToken, String regId) throws IOException {
		return mJsShare.updateRegistrationId(accountToken, regId);
	}
	
	@Override
	public boolean removeIcon(String accountToken) throws IOException {
		return mJsShare.removeIcon(accountToken);
	}
	
	@Override
	public String changeSharingURL(TransactionKey key, String albumToken) throws IOException {
		return mJsShare.changeSharingURL(key, albumToken);
	}
	
	@Override
	public String getSharingURL(String albumToken) throws IOException {
		return mJsShare.getSharingURL(albumToken);
	}
	
	/**
	 * The first argument, named accountToken here, fills the interface's albumToken position.
	 */
	@Override
	public PublicAlbumInfo getPublicAlbumInfo(String accountToken, String sharerUrl) throws IOException {
		return mJsShare.getPublicAlbumInfo(accountToken, sharerUrl);
	}
	
	@Override
	public NotificationCache[] getNotificationCache() throws IOException {
		return mJsShare.getNotificationCache();
	}
	
	@Override
	public List<String> getSlideshowBgmList() throws IOException {
		return mJsShare.getSlideshowBgmList();
	}
	
	@Override
	public File downloadSlideshowBgm(File bgm) throws IOException{
		return mJsShare.downloadSlideshowBgm(bgm);
	
	}
	
	/**
	 * maxItem, headerLimit and mVideoName are forwarded in order into the interface's mediaCount,
	 * from and accountToken positions.
	 */
	@Override
	 public File downloadSlideshowVideo(Long maxItem , String headerLimit, String mVideoName) throws IOException {
		return mJsShare.downloadSlideshowVideo(maxItem, headerLimit, mVideoName);
	}
}
