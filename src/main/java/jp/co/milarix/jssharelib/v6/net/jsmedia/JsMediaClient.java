/*
 * Talks to the JsMedia server for a device account: authorize attaches the stored device ID and
 * token, and the other calls fetch account, preference, credential and version data. Authorization
 * preferences are cached through the provider, so a call with refresh false returns the stored
 * copy when there is one; the share preference goes to the secure store. External service
 * credentials live only in a static in-memory map shared by all instances, keyed by device ID and
 * service type, and only a refreshing call fills it.
 */
package jp.co.milarix.jssharelib.v6.net.jsmedia;

import android.content.Context;
import android.text.TextUtils;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.UrlEncodedContent;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.milarix.jssharelib.v6.net.clients.ServiceType;
import jp.co.milarix.jssharelib.v6.net.clients.model.AuthPreference;
import jp.co.milarix.jssharelib.v6.provider.JsPhotoV5Provider;
import jp.co.milarix.jssharelib.v6.util.JsonUtil;

/**
 * JsMediaサーバのクライアント。ClientManager が名前で生成する。
 * 要求には保存済みの端末アカウントを Authorization ヘッダで付ける。
 */
public class JsMediaClient extends AbstractJsMediaClient implements JsMediaServerClient {

    private static final String KEY_AUTH_PREFERENCES = "AuthPreferences";
    private static final String KEY_SHARE_AUTH_PREFERENCES = "ObfuscatedShareAuthPreferences";

    private static final Type TYPE_STRING_MAP = new TypeToken<Map<String, String>>() { }.getType();
    private static final Type TYPE_AUTH_PREFERENCES = new TypeToken<List<AuthPreference>>() { }.getType();

    /** 取得済みの外部サービス認証情報 ("<端末ID>|<サービス種別>" ごと) */
    private static final Map<String, Map<String, String>> mCredentials = Collections
            .synchronizedMap(new HashMap<String, Map<String, String>>());

    private final JsMediaAuth mAuth;

    public JsMediaClient(Context context) {
        super(context);
        mAuth = new JsMediaAuth(context);
    }

    /**
     * Without a stored credential the request goes out with no Authorization header; for example
     * device ID abc and token xyz give the value JsMedia devid=abc, token=xyz.
     */
    @Override
    protected void authorize(HttpRequest request) {
        JsMediaAuth.Credential credential = mAuth.loadCredential();
        if (credential != null) {
            request.getHeaders().setAuthorization(String.format("JsMedia devid=%s, token=%s",
                    credential.deviceId, credential.token));
        }
    }

    @Override
    public Map<String, String> createAccount() throws IOException {
        // An empty form body is posted, and the response JSON object is parsed into a string map.
        HttpRequest request = mFactory.buildPostRequest(JsMediaUrl.createAccount(mContext),
                new UrlEncodedContent(new HashMap<String, String>()));
        return JsonUtil.fromJson(execute(request).parseAsString(), TYPE_STRING_MAP);
    }

    @Override
    public List<AuthPreference> getAuthPreferences(boolean refresh) throws IOException {
        if (!refresh) {
            String json = mAuth.load(JsPhotoV5Provider.URI_SHARE_STRING,
                    JsPhotoV5Provider.PREFERENCES_VALUE_STRING, KEY_AUTH_PREFERENCES);
            // A missing or empty cache falls through to the server even when refresh is false.
            if (!TextUtils.isEmpty(json)) {
                return JsonUtil.fromJson(json, TYPE_AUTH_PREFERENCES);
            }
        }
        String json = executeGet(JsMediaUrl.authPreferences(mContext)).parseAsString();
        List<AuthPreference> prefs = JsonUtil.fromJson(json, TYPE_AUTH_PREFERENCES);
        // The raw response text is cached, not the parsed list, so the next non-refresh call
        // parses it again.
        mAuth.save(JsPhotoV5Provider.URI_SHARE_STRING,
                JsPhotoV5Provider.PREFERENCES_VALUE_STRING, KEY_AUTH_PREFERENCES, json);
        // A null parse result becomes an empty list here; the cached branch above returns its
        // parse result without this check.
        return prefs == null ? new ArrayList<AuthPreference>() : prefs;
    }

    @Override
    public AuthPreference getShareAuthPreferences(boolean refresh) throws IOException {
        if (!refresh) {
            String json = mAuth.load(JsPhotoV5Provider.URI_SHARE_SECURE_STRING,
                    JsPhotoV5Provider.PREFERENCES_VALUE_SECURE_STRING, KEY_SHARE_AUTH_PREFERENCES);
            if (!TextUtils.isEmpty(json)) {
                return JsonUtil.fromJson(json, AuthPreference.class);
            }
        }
        // The whole preference list is always refetched here, which also rewrites its cache; the
        // first entry whose service equals ServiceType.SHARE is stored and returned.
        for (AuthPreference pref : getAuthPreferences(true)) {
            if (ServiceType.SHARE.equals(pref.service)) {
                mAuth.save(JsPhotoV5Provider.URI_SHARE_SECURE_STRING,
                        JsPhotoV5Provider.PREFERENCES_VALUE_SECURE_STRING, KEY_SHARE_AUTH_PREFERENCES,
                        JsonUtil.toJson(pref));
                return pref;
            }
        }
        // With no share entry nothing is saved, so the next non-refresh call asks the server
        // again.
        return null;
    }

    @Override
    public Map<String, String> getExternalServiceCredentials(String type, boolean refresh)
            throws IOException {
        JsMediaAuth.Credential credential = mAuth.loadCredential();
        // With no stored account the key starts with the literal text null, e.g. null|net.jsShare,
        // so credentials fetched then stay apart from those of a later account.
        String key = (credential == null ? null : credential.deviceId) + "|" + type;
        if (!refresh) {
            // サーバには問い合わせず、この端末アカウントで取得済みのものを返す。
            Map<String, String> cached = mCredentials.get(key);
            // A miss gives a fresh empty map that is not stored; a hit returns the cached map
            // itself, so changes made by the caller alter the cache.
            return cached == null ? new HashMap<String, String>() : cached;
        }
        JsMediaUrl url = JsMediaUrl.credentials(mContext);
        url.service = type;
        Map<String, String> credentials = JsonUtil.fromJson(executeGet(url).parseAsString(),
                TYPE_STRING_MAP);
        if (credentials == null) {
            credentials = new HashMap<String, String>();
        }
        // Each refresh replaces the entry for this account and type, even with an empty map.
        mCredentials.put(key, credentials);
        return credentials;
    }

    @Override
    public boolean confirmExternalServiceCredentials() throws IOException {
        for (AuthPreference pref : getAuthPreferences(true)) {
            // Only entries whose active is Boolean.TRUE count; a null active is treated as
            // inactive.
            if (Boolean.TRUE.equals(pref.active) && pref.needAuthorization()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Long getCurrentMediaVersion(String type, String account) throws IOException {
        JsMediaUrl url = JsMediaUrl.currentVersion(mContext);
        url.service = type;
        url.account = account;
        String version = executeGet(url).parseAsString();
        if (TextUtils.isEmpty(version)) {
            return null;
        } else {
            // The body is trimmed before parsing; text that is not a whole number makes parseLong
            // throw NumberFormatException.
            return Long.parseLong(version.trim());
        }
    }
}
