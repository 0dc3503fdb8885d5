/*
 * Declares the calls a JsMedia server client offers: creating a device account, reading
 * authorization preferences and external service credentials, checking that active services are
 * authorized, and reading media versions.
 */
package jp.co.milarix.jssharelib.v6.net.jsmedia;

import com.google.api.client.http.HttpResponse;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import jp.co.milarix.jssharelib.v6.net.clients.model.AuthPreference;

/**
 * JsMediaサーバ(端末アカウントと外部サービス認証の仲介)のクライアント。
 * 端末アカウントの認証情報は JsMediaAuth に保存されたものを使う。
 */
public interface JsMediaServerClient {

	/**
	 * 端末アカウントを作成する。
	 * 
	 * @return キー "devid"(端末ID)と "token"(端末トークン)
	 */
	Map<String, String> createAccount() throws IOException;

	/**
	 * 外部サービスごとの認証設定。refresh=false の場合は保存済みのものを返す。
	 */
	List<AuthPreference> getAuthPreferences(boolean refresh) throws IOException;

	/**
	 * 共有サービスの認証設定。authUrl は端末に結び付いたワンタイムコードを持つ。
	 */
	AuthPreference getShareAuthPreferences(boolean refresh) throws IOException;

	/**
	 * 外部サービスの認証情報 { アカウント名 : "{\"token\":\"...\"}" }。
	 * refresh=false の場合はサーバに問い合わせず、取得済みのものを返す(無ければ空)。
	 */
	Map<String, String> getExternalServiceCredentials(String type, boolean refresh) throws IOException;

	/**
	 * 有効な外部サービスがすべて認証済みであれば true。
	 */
	boolean confirmExternalServiceCredentials() throws IOException;

	/**
	 * 外部サービスのアカウントの現在のメディアバージョン。
	 */
	Long getCurrentMediaVersion(String type, String account) throws IOException;

	/**
	 * Sends a GET to a caller-built JsMediaUrl; in AbstractJsMediaClient it goes through the same
	 * header, timeout and authorization steps as the other calls.
	 */
	HttpResponse executeGet(JsMediaUrl url) throws IOException;
}
