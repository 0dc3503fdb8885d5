package jp.co.milarix.jssharelib.v6.net.cache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import jp.co.milarix.jssharelib.v6.model.NotificationCache;
import jp.co.milarix.jssharelib.v6.net.jsshare.model.Album;
import jp.co.milarix.jssharelib.v6.net.jsshare.model.AlbumHistory;
import jp.co.milarix.jssharelib.v6.net.jsshare.model.AlbumSharers;
import jp.co.milarix.jssharelib.v6.net.jsshare.model.Media;
import jp.co.milarix.jssharelib.v6.net.jsshare.model.ShareAccount;

/**
 * シェア情報のキャッシュを保持・管理するためのインタフェース
 * 
 */
public interface ShareServiceCache {

	/**
	 * Stores notification history for one service type and account; the result is passed back to
	 * updateNotificationCache's caller.
	 */
	boolean updateNotificationCache(String serviceType,
			String accountToken, NotificationCache[] caches);

	/**
	 * 各サービス共通のアカウント履歴の取得
	 * 
	 * @param serviceType サービスの種別
	 * @param accountToken アカウントのToken
	 * @param limit 取得するデータ数
	 * @return
	 */
	List<ShareAccount> listAccountsHistories(String serviceType,
			String accountToken, Integer limit);
	
	/**
	 * アカウントの履歴を取得するAPIの前回取得の日付を返す
	 * 
	 * @param serviceType サービスの種別
	 * @param accountToken アカウントのToken
	 * @return 日時(なければNull)
	 */
	Long getLastAccountsHistoriesDate(String serviceType,
			String accountToken);

	/**
	 * Per-service, per-account cache of album directories, media lists, thumbnails and content;
	 * every method is scoped by service type and account token.
	 */
	void updateDirectories(String serviceType, String accountToken,
			List<Album> albums);

	void clearMediaTree(String serviceType, String accountToken);

	void updateDirectory(String serviceType, String accountToken, Album album);

	/**
	 * When createIfMissing is true an entry may be created for an unknown directory id.
	 */
	Album getDirectory(String serviceType, String accountToken,
			long directoryId, boolean createIfMissing);

	void removeDirectory(String serviceType, String accountToken,
			Album directory);

	boolean isCachedMediaDirty(String serviceType, String accountToken,
			Long directoryId);

	Long getCachedRootVersion(String serviceType, String accountToken);

	Long getCachedMediaVersion(String serviceType, String accountToken,
			Long directoryId);

	void updateDirectoriesLastUpdated(String serviceType, String accountToken);

	Long getLastUpdated(String serviceType, String accountToken);
	
	Long getLastUpdated(String serviceType, String accountToken,
			Long directoryId);
	
	void updateDirectoryShowDate(String serviceType, String accountToken,
			Long directoryId, Long showDate);

	/**
	 * 選択中のアルバムに関する共有者リストの記録
	 * 
	 * @param serviceType サービスの種別
	 * @param accountToken アカウントのToken
	 * @param directoryId ディレクトリのID
	 * @param albumSharers AlbumSharersのリスト
	 * @throws IllegalArgumentException
	 */
	void updateAlbumSharers(String serviceType, String accountToken,
			Long directoryId, List<AlbumSharers> albumSharers)
			throws IllegalArgumentException;

	/**
	 * 選択中のアルバムの共有者リストを返す
	 * 
	 * @param serviceType サービスの種別
	 * @param accountToken アカウントのToken
	 * @param directoryId ディレクトリのID
	 * @return AlbumSharersのリスト(nullの場合もあり)
	 */
	List<AlbumSharers> listAlbumSharers(String serviceType,
			String accountToken, Long directoryId);

	List<Album> listDirectories(String serviceType, String accountToken,
			boolean includeHidden);

	/**
	 * 選択中のアルバムに関する履歴リストの記録
	 * 
	 * @param serviceType サービスの種別
	 * @param accountToken アカウントのToken
	 * @param directoryId ディレクトリのID
	 * @param albumHistories AlbumHistoryのリスト
	 * @throws IllegalArgumentException
	 */
	void updateAlbumHistories(String serviceType, String accountToken,
			Long directoryId, List<AlbumHistory> albumHistories)
			throws IllegalArgumentException;

	/**
	 * 選択中のアルバムの履歴リストを返す
	 * 
	 * @param serviceType サービスの種別
	 * @param accountToken アカウントのToken
	 * @param directoryId ディレクトリのID
	 * @return AlbumHistoryのリスト(nullの場合もあり)
	 */
	List<AlbumHistory> listAlbumHistories(String serviceType,
			String accountToken, Long directoryId);

	/**
	 * アルバム履歴を取得するAPIの前回取得の日付を返す
	 * 
	 * @param serviceType サービスの種別
	 * @param accountToken アカウントのToken
	 * @param directoryId ディレクトリ
	 * @return 日時(なければNull)
	 */
	Long getLastAlbumHistoriesDate(String serviceType, String accountToken,
			Long directoryId);

	/**
	 * forceUpdate controls whether cached media are replaced regardless of their state.
	 */
	void updateMedias(String serviceType, String accountToken,
			Long directoryId, List<Media> medias, boolean forceUpdate)
			throws IllegalArgumentException;

	List<Media> listMedias(String serviceType, String accountToken,
			Long directoryId, Integer sort, boolean desc, boolean includeVideo);

	Media getMedia(String serviceType, String accountToken, String mediaId);

	boolean hasThumbnailCache(String serviceType, String accountToken,
			String mediaId, int sizeHint);

	/**
	 * Returns null on a miss; callers treat null as the signal to fetch from the server.
	 */
	byte[] getThumbnail(String serviceType, String accountToken,
			String mediaId, int sizeHint);

	void updateThumbnail(String serviceType, String accountToken,
			String mediaId, int sizeHint, byte[] content);

	/**
	 * Null on a miss; the same lookup is repeated after updateLargeThumbnail to obtain the stored
	 * file.
	 */
	File getLargeThumbnail(String serviceType, String accountToken,
			String mediaId);

	/**
	 * origContentType receives the stored content type when the file is found.
	 */
	File getMediaContent(String serviceType, String accountToken,
			String mediaId, String[] origContentType);

	String getMediaContentType(String serviceType, String accountToken,
			String mediaId);

	/**
	 * Consumes the given stream and stores it as the large thumbnail for this media id.
	 */
	File updateLargeThumbnail(String serviceType, String accountToken,
			String mediaId, InputStream content) throws IOException;

	/**
	 * Stores the stream together with its content type so later getMediaContent calls can report
	 * it.
	 */
	File updateMediaContent(String serviceType, String accountToken,
			String mediaId, InputStream content, String mediaContentType)
			throws IOException;

	void updateMediaContentType(String serviceType, String accountToken,
			String mediaId, String mediaContentType);

	NotificationCache getNotificationCacheFromId(String notificationId);

	/**
	 * Thumbnailのキャッシュをクリア
	 * @param serviceType
	 * @param accountToken
	 */
	void clearThumbnailCache(String serviceType, String accountToken);

	/**
	 * LargeThumbnailのキャッシュをクリア
	 * @param serviceType
	 * @param accountToken
	 */
	void clearLargeThumbnailCache(String serviceType, String accountToken);

	/**
	 * MediaContentのキャッシュをクリア
	 * @param serviceType
	 * @param accountToken
	 */
	void clearMediaContentCache(String serviceType, String accountToken);

	/**
	 * 全てのFileCache(Large/Thumbnail/MediaContent)をクリア
	 */
	public void clearFileCache();

	/**
	 * ユーザ履歴用共有者リストの記録
	 * 
	 * @param serviceType サービスの種別
	 * @param accountToken アカウントのToken
	 * @param accountsHistoriesList ShareAccountのリスト
	 * @throws IllegalArgumentException
	 */
	void updateAccountsHistories(String serviceType, String accountToken,
			List<ShareAccount> accountsHistoriesList, int sort)
			throws IllegalArgumentException;
}
