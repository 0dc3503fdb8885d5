/*
 * Reads and writes single string values by key through the JsPhotoV5Provider content provider, and
 * pairs two of them, device ID and token, into a Credential. load and save are package-visible, so
 * JsMediaClient reuses them for its cached preferences under other URIs and columns.
 */
package jp.co.milarix.jssharelib.v6.net.jsmedia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import jp.co.milarix.jssharelib.v6.provider.JsPhotoV5Provider;

/**
 * JsMediaの端末アカウント(端末IDとトークン)をセキュアストレージ(JsPhotoV5Provider)に保存する。
 */
public class JsMediaAuth {

    private static final String KEY_DEVICE_ID = "obfuscated_devid";
    private static final String KEY_TOKEN = "obfuscated_token";

    private final Context mContext;

    public JsMediaAuth(Context context) {
        mContext = context;
    }

    public static class Credential {
        /** 端末ID */
        public String deviceId;
        /** 端末トークン */
        public String token;
    }

    /**
     * @return 保存済みの認証情報。無い場合はnull。
     */
    public Credential loadCredential() {
        String deviceId = load(JsPhotoV5Provider.URI_SHARE_SECURE_STRING,
                JsPhotoV5Provider.PREFERENCES_VALUE_SECURE_STRING, KEY_DEVICE_ID);
        String token = load(JsPhotoV5Provider.URI_SHARE_SECURE_STRING,
                JsPhotoV5Provider.PREFERENCES_VALUE_SECURE_STRING, KEY_TOKEN);
        // Both values must be present; if a save wrote only one of them, the pair counts as
        // absent.
        if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(token)) {
            return null;
        }
        Credential credential = new Credential();
        credential.deviceId = deviceId;
        credential.token = token;
        return credential;
    }

    /**
     * 認証情報を保存する。(null, null) で消去する。
     */
    public void saveCredential(String deviceId, String token) {
        // The two keys are written by separate provider calls, so passing null for just one clears
        // only that key, which loadCredential then treats as no credential.
        save(JsPhotoV5Provider.URI_SHARE_SECURE_STRING,
                JsPhotoV5Provider.PREFERENCES_VALUE_SECURE_STRING, KEY_DEVICE_ID, deviceId);
        save(JsPhotoV5Provider.URI_SHARE_SECURE_STRING,
                JsPhotoV5Provider.PREFERENCES_VALUE_SECURE_STRING, KEY_TOKEN, token);
    }

    /**
     * The key goes as the only selection argument with a null selection, and the provider decides
     * how it matches. Returns the given column of the first row, or null when the query returns no
     * cursor or no rows.
     */
    String load(String segment, String column, String key) {
        Uri uri = JsPhotoV5Provider.getUriFor(mContext, segment);
        Cursor c = null;
        try {
            c = mContext.getContentResolver().query(uri, null, null, new String[] { key }, null);
            if (c != null && c.moveToNext()) {
                return c.getString(c.getColumnIndex(column));
            }
        } finally {
            if (c != null) {
                // Closing happens in finally, so the cursor is also released when getColumnIndex
                // or getString throws.
                c.close();
            }
        }
        return null;
    }

    void save(String segment, String column, String key, String value) {
        Uri uri = JsPhotoV5Provider.getUriFor(mContext, segment);
        // Null means remove: the key is deleted rather than stored, which is how
        // saveCredential(null, null) clears the account.
        if (value == null) {
            mContext.getContentResolver().delete(uri, null, new String[] { key });
        } else {
            ContentValues values = new ContentValues();
            values.put(column, value);
            // A non-null value is written with update, not insert, keyed the same way as load.
            mContext.getContentResolver().update(uri, values, null, new String[] { key });
        }
    }
}
