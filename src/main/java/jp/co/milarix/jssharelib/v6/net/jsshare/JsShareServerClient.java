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
 * 共有サーバと通信するためのインタフェースです。
 */
public interface JsShareServerClient extends ExternalServiceClient{
	
	/**
	 * http接続を実行し、レスポンスを取得します。
	 * @param url
	 * @return
	 * @throws IOException 
	 */
	HttpResponse executeGet(JsShareUrl url) throws IOException;
	
	/**
	 * Redeclared here so the shared client type exposes credential setup; JsShareWrapper passes
	 * the map straight to the share client, never to the external client.
	 */
	@Override
	void setAuthCredentials(Map<String, String> credentials);

	/**
	 * アカウントトークンを取得します。
	 * @return
	 * @throws IOException
	 */
	String getAccountToken() throws IOException;

	/**
	 * 共有サービスと認証を行います。
	 * @param url
	 * @param nickname
	 * @param firstShare
	 * @throws IOException
	 */
	Pair<String, String> certifyShareService(String url, String nickname,
		String regId, String mailAddress, String locale, String deviceType,
		boolean firstShare, String emailAddress) throws IOException;
	
	/**
	 * トランザクションキーを取得します。
	 * @return
	 * @throws IOException
	 */
	TransactionKey getTransactionKey() throws IOException;

	/**
	 * アルバムを作成します。
	 * @param transactionKey 作成したトランザクションキー
	 * @param albumName アルバム名
	 * @param albumMessage アルバムメッセージ
	 * @return 作成したアルバムの情報
	 * @throws IOException
	 */
	Album createAlbum(TransactionKey transactionKey, String albumName, String albumMessage)
			throws IOException;

	/**
	 * アルバムに写真を追加します。
	 * @param transactionKey 作成したトランザクションキー
	 * @param albumToken アルバムのトークン
	 * @param in 写真の入力ストリーム
	 * @throws IOException
	 */
	Media uploadMedia(TransactionKey transactionKey,
			String albumToken, Media media, InputStream in,
			String contentType, int mediaCount, int mediaSize) throws IOException;

	/**
	 * 動画を追加します。
	 * @param in 動画の入力ストリーム
	 * @throws IOException
	 */
	String uploadVideoMedia(String serser,int directoryType,
			Media media, InputStream in, String fileSystemId,
			String contentType, int mediaCount) throws IOException;

	
	/**
	 * アルバムにアカウントを追加します。
	 * @param transactionKey 作成したトランザクションキー
	 * @param albumToken アルバムのトークン
	 * @throws IOException
	 */
	boolean appendShare(TransactionKey transactionKey, String albumToken, Long albumSharerId)
			throws IOException;

	/**
	 * アルバムからアカウントを削除します。
	 * @param transactionKey 作成したトランザクションキー
	 * @param albumToken アルバムのトークン
	 * @throws IOException
	 */
	boolean removeShare(TransactionKey transactionKey, String albumToken,
			Long albumSharerId) throws IOException;

	/**
	 * 写真を削除します。
	 * @param transactionKey 作成したトランザクションキー
	 * @param albumToken アルバムのトークン
	 * @param mediaToken 削除する写真のトークン
	 * @throws IOException
	 */
	boolean deleteMedia(TransactionKey transactionKey, String albumToken,
			String mediaToken) throws IOException;
	
	/**
	 * アルバムを削除します。
	 * @param transactionKey 作成したトランザクションキー
	 * @param albumToken アルバムのトークン
	 * @throws IOException
	 */
	boolean deleteAlbum(TransactionKey transactionKey, String albumToken, Long albumId)
			throws IOException;

	/**
	 * 写真をダウンロードします。
	 * @param albumToken アルバムのトークン
	 * @param mediaToken メディアのトークン
	 * @return 写真データの入力ストリーム
	 * @throws IOException
	 */
	InputStream downloadMedia(String albumToken, String mediaToken)
			throws IOException;
	
	/**
	 * JSシェア のメディアをダウンロードします。
	 * @param albumToken アクセストークン
	 * @return
	 * @throws IOException
	 */
	File downloadMedia(String albumToken, Long mediaId, MediaInterface mediaInterface) throws IOException;

	/**
	 * アカウント情報を変更します。
	 * @param nickname 共有時に表示する名前
	 * @param removeIcon サーバに登録済みのアイコンを削除
	 * @return
	 * @throws IOException
	 */
	Account updateAccount(String nickname, String oldIconFilename, boolean removeIcon) throws IOException;

	/**
	 * アルバム情報を変更します。
	 * @param transactionKey
	 * @param albumToken
	 * @param albumName
	 * @param message
	 * @return
	 * @throws IOException
	 */
	Album updateAlbum(TransactionKey transactionKey, String albumToken,
			String albumName, String message) throws IOException;

	/**
	 * アカウント情報を取得します。
	 * @throws IOException
	 */
	Account getAccount() throws IOException;

	/**
	 * 現在のメディアバージョンを取得します。
	 * @return
	 * @throws IOException
	 */
	Long getCurrentMediaVersion() throws IOException;

	/**
	 * アルバムリストを取得します。
	 * @param from
	 * @param to
	 * @return
	 * @throws IOException
	 */
	List<Album> getAlbumList(Long from, Long to, int limit) throws IOException;

	/**
	 * メディアリストを取得します。
	 * @param from
	 * @param to
	 * @return
	 * @throws IOException
	 */
	List<Media> getMediaList(String albumId, Long from, Long to) throws IOException;

	/**
	 * 共有アカウントリストを取得します。
	 * @return
	 * @throws IOException
	 */
	List<ShareAccount> getShareAccountList(Long accountVersion, int limit, int sortType) throws IOException;

	/**
	 * アルバム履歴リストを取得します。
	 * @param from
	 * @param to
	 * @return
	 * @throws IOException
	 */
	List<AlbumHistory> getAlbumHistoryList(String albumId, Long from, Long to) throws IOException;
	
	/**
	 * 既に共有済みのアルバムか確認します
	 * @param albumname
	 * @throws IOException
	 */
	boolean isAlreadyShared(String albumname) throws IOException;
	
	/**
	 * 共有招待を受け入れます
	 * @param transactionKey
	 * @param notificationCacheId
	 * @return
	 * @throws IOException
	 */
	boolean acceptSharing(TransactionKey transactionKey, String notificationCacheId) throws IOException;
	
	/**
	 * 共有招待を拒否します
	 * @param transactionKey
	 * @param notificationCacheId
	 * @return
	 * @throws IOException
	 */
	boolean declineSharing(TransactionKey transactionKey, String notificationCacheId) throws IOException;
	
	/**
	 * 通知メッセージをクリアします
	 * @param notificatinoCacheId
	 * @return
	 * @throws IOException
	 */
	boolean clearNotification(String notificatinoCacheId) throws IOException;
	
	/**
	 * 端末のレジストレーションIDを更新します
	 * @param regId
	 * @return
	 * @throws IOException
	 */
	boolean updateRegistrationId(String accountToken, String regId) throws IOException;
	
	/**
	 * アイコン画像の登録を解除します
	 * @param accountToken
	 * @return
	 * @throws IOException
	 */
	boolean removeIcon(String accountToken) throws IOException;
	
	
	/**
	 * 共有URLを再生成します
	 * @param key
	 * @param albumToken
	 * @return
	 * @throws IOException
	 */
	String changeSharingURL(TransactionKey key, String albumToken) throws IOException;
	
	/**
	 * 共有URLを取得します
	 * @param albumToken
	 * @return
	 * @throws IOException
	 */
	String getSharingURL(String albumToken) throws IOException;
	
	/**
	 * 公開URLからアルバムの情報を取得します
	 * @param albumToken
	 * @param sharerUrl
	 * @return
	 * @throws IOException
	 */
	PublicAlbumInfo getPublicAlbumInfo(String albumToken, String sharerUrl) throws IOException;
	
	/**
	 * 通知キャッシュの一覧を取得します
	 * @return
	 * @throws IOException
	 */
	NotificationCache[] getNotificationCache() throws IOException;
	
	
	/**
	 * BGM一覧を取得します（スライドショー用）
	 * @return
	 * @throws IOException
	 */
	List<String> getSlideshowBgmList() throws IOException;
	
	/**
	 * BGMをダウンロードします。
	 * @param bgm BGMの情報
	 * @return ダウンロードしたBGMのデータ
	 * @throws IOException
	 */
	File downloadSlideshowBgm(File bgm) throws IOException;

	/**
	 * 動画をダウンロードします。
	 * @throws IOException 
	 */
	File downloadSlideshowVideo(Long mediaCount , String from,
			String accountToken) throws IOException;
	
	
}
