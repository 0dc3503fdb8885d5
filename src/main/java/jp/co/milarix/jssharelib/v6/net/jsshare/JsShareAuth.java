/*
 * Drives sign-in to the share service on top of a media server account. A media credential (device
 * id and token) is kept locally and is created on the media server when absent. The share
 * credential is then fetched from the media server as external-service credentials and handed to
 * the share client. confirmCertifyService checks for an existing login and syncs the nickname from
 * the share server, while certifyService and certifyUrlService register through
 * certifyServiceGeneral, retrying once after an authentication challenge and reporting a boolean
 * or an HTTP-like status code.
 */
package jp.co.milarix.jssharelib.v6.net.jsshare;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import java.io.IOException;
import java.util.Map;

import jp.co.milarix.jssharelib.v6.JsShareLib;
import jp.co.milarix.jssharelib.v6.net.clients.ClientManager;
import jp.co.milarix.jssharelib.v6.net.clients.model.AuthPreference;
import jp.co.milarix.jssharelib.v6.net.jsmedia.JsMediaAuth;
import jp.co.milarix.jssharelib.v6.net.jsmedia.JsMediaServerClient;
import jp.co.milarix.jssharelib.v6.net.jsshare.model.Account;

import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthenticationException;

public class JsShareAuth {

    private static final String tag = JsShareAuth.class.getSimpleName();

    private final Context mContext;

    private final JsMediaAuth mJsMediaAuth;

    public JsShareAuth(Context context) {
        mContext = context;
        mJsMediaAuth = new JsMediaAuth(mContext);
    }

    /**
     * JsMediaの認証情報を取得します。無い場合はJsMediaサーバでアカウントを作成します。
     * 
     * @return 認証情報
     * @throws IOException
     */
    public JsMediaAuth.Credential getJsMediaCredential() throws IOException {
        JsMediaServerClient client = ClientManager.getJsMediaServerClient(mContext);
        // Reuses the stored credential; only when none is stored does it create a media server
        // account, save its devid and token, and load the credential back, so the caller gets the
        // saved form.
        JsMediaAuth.Credential credential = mJsMediaAuth.loadCredential();
        if (credential == null) {
            Map<String, String> account = client.createAccount();
            mJsMediaAuth.saveCredential(account.get("devid"), account.get("token"));
            credential = mJsMediaAuth.loadCredential();
        }

        return credential;
    }

    /**
     * JsShareの認証情報を更新します。
     * 
     * @param forceRequest
     *            サーバに、認証情報再取得の要求をします。
     * @return 認証情報を取得できた場合、true。
     */
    public boolean updateShareCredential(boolean forceRequest) {
        JsMediaServerClient client = ClientManager.getJsMediaServerClient(mContext);
        JsShareServerClient shareClient = ClientManager.getJsShareServerClient(mContext);

        Map<String, String> credential = null;
        // An IOException is swallowed, leaving credential null and the share client untouched, so
        // the method returns false; a non-null but empty map is still passed to the share client,
        // yet it also yields false.
        try {
            credential = client.getExternalServiceCredentials("net.jsShare",
                    forceRequest);
            shareClient.setAuthCredentials(credential);
        } catch (IOException e) {
        }

        if (credential != null && credential.size() > 0) {
            return true;
        } else
            return false;
    }

    /**
     * jp shareに既にログインしている可能性のチェックを行います。
     * 
     * 1.既に認証サービスの認証情報が有るかチェック (ShareAuthCredential) 2.JsMediaServer に接続出来るかチェック
     * 3. 1がnull && 2 がnullじゃない時、認証情報を保存する。
     * 
     * @return 1、2共チェックを通過した場合はtrue
     * @throws IOException
     */
    public boolean confirmCertifyService() throws IOException {
        // Stays true when a share credential is already available, in which case no nickname sync
        // is done.
        boolean result = true;

        JsMediaServerClient client = ClientManager.getJsMediaServerClient(mContext);

        // 既に認証サービスの認証情報が有るかチェック (ShareAuthCredential)
        if (!(updateShareCredential(false))) {
            // JsMediaServer に接続出来るかチェック :
            JsMediaAuth.Credential jsMediaCredential = mJsMediaAuth.loadCredential();
            // Unlike getJsMediaCredential, no account is created here when the media credential is
            // missing; the check simply fails.
            if (jsMediaCredential == null) {
                result = false;
            } else {
                // An IOException from fetching the preferences propagates to the caller rather
                // than being turned into false.
                AuthPreference pref = client.getShareAuthPreferences(true);
                if (pref == null) {
                    result = false;
                } else {
                    // The share credential is requested again with force, and a failure returns
                    // false at once.
                    if (!(updateShareCredential(true))) {
                        return false;
                    }
                    // JsShareServerへの接続し、JsShare側のニックネームを更新しに行く。
                    JsShareServerClient shareClient = ClientManager.getJsShareServerClient(mContext);
                    Account account = shareClient.getAccount();
                    if (account != null && !TextUtils.isEmpty(account.nickname)) {
                        String nickName = JsShareLib.getNickname(mContext); // アプリのニックネームを取得
                        // The server nickname wins: when it is non-empty and differs from the
                        // app's, it overwrites the local one, while an empty or missing server
                        // nickname leaves the local one alone.
                        if (!account.nickname.equals(nickName)) {
                            JsShareLib.saveNickname(mContext, account.nickname);
                        }
                    }
                    result = true;
                }
            }
        }
        return result;
    }
    
    private boolean certifyServiceGeneral(String nickName, String albumToken, String comment, String regId,
            String iconPath)
            throws AuthenticationException, IOException {

        try {
            JsMediaServerClient client = ClientManager.getJsMediaServerClient(mContext);
            JsShareServerClient shareClient = ClientManager.getJsShareServerClient(mContext);

            // Only the side effect matters here: a media credential is created and stored if none
            // exists, and the returned value is not used.
            getJsMediaCredential();

            AuthPreference pref = client.getShareAuthPreferences(true);
            if (pref == null) {
                return false;
            }

            // ShareServer Credential.
            Pair<String, String> shareCredential = null;

            // With no share credential, this registers as new: the nickname and album token are
            // sent with no account token and not-shared, and success triggers a forced credential
            // refresh so the share client holds the new credential.
            if (!(updateShareCredential(false))) {
                // shareCredentialなし。
                shareCredential = shareClient.certifyShareService(pref.authUrl,
                        nickName,
                        albumToken, null, comment, regId,
                        false,
                        iconPath);
                if (shareCredential != null) {
                    updateShareCredential(true);
                }
            } else {
                // ShareCredentialあり。
                if (TextUtils.isEmpty(albumToken)) {
                    // albumTokenがない場合、登録出来ない
                    return false;
                }
                // These lookups are best-effort: an IOException leaves accountToken null and
                // isAlreadyShared false, so the call below sends the nickname and the comment just
                // as for a first share.
                String accountToken = null;
                boolean isAlreadyShared = false;
                try {
                    accountToken = shareClient.getAccountToken();
                    isAlreadyShared = shareClient.isAlreadyShared(albumToken);
                } catch (IOException e) {
                }

                shareCredential = shareClient.certifyShareService(pref.authUrl,
                        // nickNameがすでにサーバ側に登録済みの場合は不要。
                        TextUtils.isEmpty(accountToken) ? nickName : null,
                        albumToken, accountToken,
                        isAlreadyShared ? null : comment, // すでに共有済みの場合、コメントは不要。
                        regId, isAlreadyShared,
                        iconPath);
            }

            // Success means the share client returned a credential pair.
            return (shareCredential != null);
        } catch (IOException e) {
            String msg = (e == null) ? null : e.getMessage();
            // IOExceptions whose message mentions an authentication challenge become
            // AuthenticationException, which the public callers answer with a retry; all others
            // propagate unchanged.
            if (!TextUtils.isEmpty(msg) && msg.contains("authentication challenge")) {
                throw new AuthenticationException(e.getMessage());
            } else {
                throw e;
            }
        }
    }
    
    /**
     * JsShareサービスの認証を行います。
     * 
     * @return 認証に成功した場合、true
     */
    public boolean certifyService(String nickName, String regId, String iconPath) {
        try {
            try {
                // No album token or comment is passed, so when a share credential already exists
                // the album-token check makes this return false.
                return certifyServiceGeneral(nickName, null, null, regId, iconPath);
            } catch (AuthenticationException e) {
                // 認証エラーの時は、再度認証を行う
                mJsMediaAuth.saveCredential(null, null);
                // Before this single retry, the stored media credential is overwritten with a null
                // device id and token; a second challenge is only logged and ends in false.
                try {
                    return certifyServiceGeneral(nickName, null, null, regId, iconPath);
                } catch (AuthenticationException e2) {
                    android.util.Log.e(tag, "Shared Services authentication error. ", e2);
                }
            }
        } catch (Exception e) {
            // Any other exception, including IOException, is logged and reported as false.
            android.util.Log.e(tag, "Shared Services authentication error. ", e);
        }
        return false;
    }

    public int certifyUrlService(String albumToken, String comment) {
        try {
            try {
                // Maps success to 200 and a false result to 500.
                return certifyServiceGeneral(null, albumToken, comment, null, null) ? 200 : 500;
            } catch (AuthenticationException e) {
                // 認証エラーの時は、再度認証を行う
                mJsMediaAuth.saveCredential(null, null);
                try {
                    return certifyServiceGeneral(null, albumToken, comment, null, null) ? 200 : 500;
                } catch (AuthenticationException e2) {
                    android.util.Log.e(tag, "Shared Services authentication error. ", e2);
                }
            }
        } catch (AbstractJsShareClient.HttpStatusCodeException e) {
            android.util.Log.e(tag, "Shared Services authentication error. ", e);
            // An HttpStatusCodeException from either attempt that carries 202 is reported as 202;
            // any other status, or none, is reported as 500.
            return e.getHttpStatusCode() != null && e.getHttpStatusCode() == HttpStatus.SC_ACCEPTED ?
                    HttpStatus.SC_ACCEPTED :
                    500;
        } catch (Exception e) {
            android.util.Log.e(tag, "Shared Services authentication error. ", e);
        }
        // Reached after a second authentication challenge or after any other exception.
        return 500;
    }
}
