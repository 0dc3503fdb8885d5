/*
 * Exposes this app's default SharedPreferences to other processes as a ContentProvider. Each URI
 * path selects a value type, selectionArgs[0] names the preference key, query reads, update
 * writes, delete removes, and insert and bulkInsert only log. attachInfo builds one static
 * UriMatcher from the provider's authority, and every CRUD method dispatches through it, so an
 * unmatched URI yields null, 0 or no change. onCreate moves a fixed list of plain-string
 * preferences into encrypted keys. The nested helper encrypts and decrypts strings with AES/CBC,
 * using a key stored in the same preferences, and both the secure-string path and that startup
 * move rely on it.
 */
package jp.co.milarix.jssharelib.v6.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.co.milarix.jsphoto.R;

public class JsPhotoV5Provider extends ContentProvider {

	/**
	 * Column names serve both as MatrixCursor columns in query results and as ContentValues keys
	 * read by update; PREFERENCES_KEY appears only in the cache-version query result.
	 */
	public static final String PREFERENCES_KEY = "preferences_key";
	public static final String PREFERENCES_VALUE_STRING = "preferences_value_string";
	public static final String PREFERENCES_VALUE_BOOLEAN = "preferences_value_boolean";
	public static final String PREFERENCES_VALUE_INT = "preferences_value_int";
	public static final String PREFERENCES_VALUE_LONG = "preferences_value_long";
	public static final String PREFERENCES_VALUE_SECURE_STRING = "preferences_value_secure_string";

	/**
	 * Match codes that sMatcher returns for the paths below. Every switch in getType, query,
	 * delete and update keys on them, so they must stay distinct and differ from
	 * UriMatcher.NO_MATCH.
	 */
	private static final int SHARE_STRING = 1;
	private static final int SHARE_BOOLEAN = 2;
	private static final int SHARE_INT = 3;
	private static final int SHARE_LONG = 4;
	private static final int SHARE_CACHE_VERSION = 5;
	private static final int SHARE_AVAILABLE = 6;
	private static final int SHARE_SECURE_STRING = 7;

	/**
	 * Path segments registered under the provider authority; getUriFor appends one of them to the
	 * authority, so callers pass these constants as segName.
	 */
	public static final String URI_SHARE_STRING = "share_string";
	public static final String URI_SHARE_BOOLEAN = "share_boolean";
	public static final String URI_SHARE_INT = "share_int";
	public static final String URI_SHARE_LONG = "share_long";
	public static final String URI_SHARE_CACHE_VERSION = "share_cache_version";
	public static final String URI_SHARE_AVAILABLE = "share_available";
	public static final String URI_SHARE_SECURE_STRING = "share_secure_string";

	/**
	 * Single-item MIME types returned by getType, one per path.
	 */
	public static final String TYPE_SHARE_STRING = "vnd.android.cursor.item/vnd.jp.co.milarix.jssharelib.share_string";
	public static final String TYPE_SHARE_BOOLEAN = "vnd.android.cursor.item/vnd.jp.co.milarix.jssharelib.share_boolean";
	public static final String TYPE_SHARE_INT = "vnd.android.cursor.item/vnd.jp.co.milarix.jssharelib.share_int";
	public static final String TYPE_SHARE_LONG = "vnd.android.cursor.item/vnd.jp.co.milarix.jssharelib.share_long";
    public static final String TYPE_SHARE_CACHE_VERSION = "vnd.android.cursor.item/vnd.jp.co.milarix.jssharelib.share_cache_version";
    public static final String TYPE_SHARE_AVAILABLE = "vnd.android.cursor.item/vnd.jp.co.milarix.jssharelib.share_available";
    public static final String TYPE_SHARE_SECURE_STRING = "vnd.android.cursor.item/vnd.jp.co.milarix.jssharelib.share_secure_string";

	/**
	 * Static, so the first attachInfo in the process builds it and every later instance reuses it;
	 * it is null until that first attachInfo runs.
	 */
	private static UriMatcher sMatcher;

    /**アプリ内暗号化されていないキーと暗号化対象を定義する*/
    private static final List<Pair<String, String>> obfuscationSrcKeyDstKeyParis = Arrays.asList(
            new Pair<String, String>("GCMReceiverregid", "ObfuscatedGCMReceiverregid"),
            new Pair<String, String>("token", "obfuscated_token"),
            new Pair<String, String>("devid", "obfuscated_devid"),
            new Pair<String, String>("ShareAuthPreferences", "ObfuscatedShareAuthPreferences"),
            new Pair<String, String>("jp.quaretix.android.milarix.jsphoto.provider.account.picasa.account",
                    "jp.quaretix.android.milarix.jsphoto.provider.account.picasa.obfuscatedaccount"),
            new Pair<String, String>("jp.quaretix.android.milarix.jsphoto.provider.account.googlecalendar.account",
                    "jp.quaretix.android.milarix.jsphoto.provider.account.googlecalendar.obfuscatedaccount")
    );
	/**
	 * Log tag for the unsupported and read-only operations.
	 */
	private String tag = JsPhotoV5Provider.class.getSimpleName();

	@Override
	public final void attachInfo(Context context, ProviderInfo info) {
		super.attachInfo(context, info);
		if (sMatcher == null) {
			UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
			matcher.addURI(info.authority, URI_SHARE_STRING, SHARE_STRING);
			matcher.addURI(info.authority, URI_SHARE_BOOLEAN, SHARE_BOOLEAN);
			matcher.addURI(info.authority, URI_SHARE_INT, SHARE_INT);
			matcher.addURI(info.authority, URI_SHARE_LONG, SHARE_LONG);
			matcher.addURI(info.authority, URI_SHARE_CACHE_VERSION, SHARE_CACHE_VERSION);
			matcher.addURI(info.authority, URI_SHARE_AVAILABLE, SHARE_AVAILABLE);
            matcher.addURI(info.authority, URI_SHARE_SECURE_STRING, SHARE_SECURE_STRING);
			sMatcher = matcher;
		}
	}

	@Override
	public String getType(Uri uri) {
		// Stays null when sMatcher returns NO_MATCH, because no case handles that code.
		String type = null;
		switch(sMatcher.match(uri)) {
		case SHARE_STRING:
			type = TYPE_SHARE_STRING;
			break;
		case SHARE_BOOLEAN:
			type = TYPE_SHARE_BOOLEAN;
			break;
		case SHARE_INT:
			type = TYPE_SHARE_INT;
			break;
		case SHARE_LONG:
			type = TYPE_SHARE_LONG;
			break;
		case SHARE_CACHE_VERSION:
			type = TYPE_SHARE_CACHE_VERSION;
			break;
		case SHARE_AVAILABLE:
			type = TYPE_SHARE_AVAILABLE;
			break;
        case SHARE_SECURE_STRING:
            type = TYPE_SHARE_SECURE_STRING;
            break;
		}
		return type;
	}

	@Override
	public boolean onCreate() {
        // Runs the move of plain-string keys before reporting success; a RuntimeException from the
        // AES helper is not caught here and propagates out of onCreate.
        obfuscate();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Returned as null for an unmatched URI, for selectionArgs that are missing or not exactly
		// one, or for a key absent from preferences. SHARE_AVAILABLE always yields a cursor, and
		// SHARE_CACHE_VERSION yields one even when no key matches.
		MatrixCursor c = null;
		switch(sMatcher.match(uri)) {
		case SHARE_STRING:
			if (selectionArgs != null && selectionArgs.length == 1) {
				String value = null;
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
				// Checking contains first means a missing key gives a null cursor rather than a
				// row holding the default value.
				if (pref.contains(selectionArgs[0])) {
					c = new MatrixCursor(new String[] { PREFERENCES_VALUE_STRING });
					value = pref.getString(selectionArgs[0], null);
					c.addRow(new String[] { value });
				}
			}
			break;
		case SHARE_BOOLEAN:
			if (selectionArgs != null && selectionArgs.length == 1) {
				Boolean value = false;
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
				if (pref.contains(selectionArgs[0])) {
					c = new MatrixCursor(new String[] { PREFERENCES_VALUE_BOOLEAN });
					value = pref.getBoolean(selectionArgs[0], false);
					// The boolean is sent as its text form, for example "true", because the row is
					// a String array.
					c.addRow(new String[] { String.valueOf(value) });
				}
			}
			break;
		case SHARE_INT:
			if (selectionArgs != null && selectionArgs.length == 1) {
				Integer value = 0;
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
				if (pref.contains(selectionArgs[0])) {
					c = new MatrixCursor(new String[] { PREFERENCES_VALUE_INT });
					value = pref.getInt(selectionArgs[0], 0);
					// The Integer row keeps the numeric value, so callers can read it with
					// Cursor.getInt.
					c.addRow(new Integer[] { value });
				}
			}
			break;
		case SHARE_LONG:
			if (selectionArgs != null && selectionArgs.length == 1) {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
				if (pref.contains(selectionArgs[0])) {
					c = new MatrixCursor(new String[] { PREFERENCES_VALUE_LONG });
					// The value is added as a Long, so callers can read it with Cursor.getLong.
					c.addRow(new Long[] {
							pref.contains(selectionArgs[0]) ? pref.getLong(selectionArgs[0], 0) : null
					});
				}
			}
			break;
		case SHARE_CACHE_VERSION:
			if (selectionArgs != null && selectionArgs.length == 1) {
                // The cursor is created before the scan, so a prefix that matches nothing returns
                // an empty cursor rather than null.
                c = new MatrixCursor(new String[] { PREFERENCES_KEY, PREFERENCES_VALUE_STRING });
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
                Map<String, ?> versions = pref.getAll();
                String prefix = selectionArgs[0];
                for (String versionKey : versions.keySet()) {
                    // Matches by prefix across every stored key. With prefix "cache_", the keys
                    // "cache_a" and "cache_b" each become one (key, value) row, in the iteration
                    // order of the map returned by getAll.
                    if (!TextUtils.isEmpty(versionKey) && versionKey.startsWith(prefix)) {
                        try {
                            // A stored null casts without error and is added as a null cell.
                            c.addRow(new String[] { versionKey, (String)versions.get(versionKey) });
                        } catch (Throwable e) {
                            // キャストに失敗すると条件に合致しない
                        }
                    }
                }
			}
			break;
		case SHARE_AVAILABLE:
			// This path ignores selectionArgs and always returns exactly one row.
			c = new MatrixCursor(new String[] { PREFERENCES_VALUE_STRING });
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
			// isConsentTerms is fixed at true, so the answer depends only on whether
			// friend_nickname holds a non-empty string; a missing nickname gives "false".
			boolean isConsentTerms = true;
			String nickname        = pref.getString("friend_nickname", null);

			// 利用可能か取得する
			boolean available = isConsentTerms && !TextUtils.isEmpty(nickname);
			c.addRow(new String[] { Boolean.toString(available) });
			break;
        case SHARE_SECURE_STRING:
            if (selectionArgs != null && selectionArgs.length == 1) {
                String value;
                SharedPreferences prf = PreferenceManager.getDefaultSharedPreferences(getContext());
                if (prf.contains(selectionArgs[0])) {
                    c = new MatrixCursor(new String[] { PREFERENCES_VALUE_SECURE_STRING });
                    value = prf.getString(selectionArgs[0], null);
                    // Decrypts the stored ciphertext before returning it. A null or empty stored
                    // value passes through unchanged, and a GeneralSecurityException while
                    // decrypting surfaces as a RuntimeException out of query.
                    value = ObfuscationUtil.unObfuscate(getContext(), value);
                    c.addRow(new String[] { value });
                }
            }
            break;
		}
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Writes go through update, which creates or replaces the key given in selectionArgs[0];
		// insert always returns null.
		Log.e(tag, "JsPhotoV5Provider.insert is unsupported operation");
		return null;
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		// Always reports zero rows inserted.
		Log.e(tag, "JsPhotoV5Provider.bulkInsert is unsupported operation");
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Each writable path returns 1 once the key is removed and committed, whether or not the
		// key existed. An unmatched URI, bad selectionArgs or the read-only path returns 0.
		int count = 0;
		switch(sMatcher.match(uri)) {
		case SHARE_STRING:
			if (selectionArgs != null && selectionArgs.length == 1) {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
				SharedPreferences.Editor edit = pref.edit();
				edit.remove(selectionArgs[0]);
				// commit writes synchronously, so the removal is stored before the count goes back
				// to the caller.
				edit.commit();
				count = 1;
			}
			break;
		case SHARE_BOOLEAN:
			if (selectionArgs != null && selectionArgs.length == 1) {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
				SharedPreferences.Editor edit = pref.edit();
				edit.remove(selectionArgs[0]);
				edit.commit();
				count = 1;
			}
			break;
		case SHARE_INT:
			if (selectionArgs != null && selectionArgs.length == 1) {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
				SharedPreferences.Editor edit = pref.edit();
				edit.remove(selectionArgs[0]);
				edit.commit();
				count = 1;
			}
			break;
		case SHARE_LONG:
			if (selectionArgs != null && selectionArgs.length == 1) {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
				SharedPreferences.Editor edit = pref.edit();
				edit.remove(selectionArgs[0]);
				edit.commit();
				count = 1;
			}
			break;
		case SHARE_CACHE_VERSION:
			// Removes only the exact key given, unlike query, which matches by prefix.
			if (selectionArgs != null && selectionArgs.length == 1) {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
				SharedPreferences.Editor edit = pref.edit();
				edit.remove(selectionArgs[0]);
				edit.commit();
				count = 1;
			}
			break;
		case SHARE_AVAILABLE:
			Log.e(tag, "SHARE_AVAILABLE is read only.");
			break;
        case SHARE_SECURE_STRING:
            if (selectionArgs != null && selectionArgs.length == 1) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor edit = pref.edit();
                edit.remove(selectionArgs[0]);
                edit.commit();
                count = 1;
            }
            break;
		}
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// A matched writable path with exactly one selection arg returns 1 after committing. The
		// value is read from the ContentValues column named for that type; for example, a
		// SHARE_INT update reads PREFERENCES_VALUE_INT.
		int count = 0;
		switch(sMatcher.match(uri)) {
		case SHARE_STRING:
			if (selectionArgs != null && selectionArgs.length == 1) {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
				SharedPreferences.Editor edit = pref.edit();
				edit.putString(selectionArgs[0], values.getAsString(PREFERENCES_VALUE_STRING));
				edit.commit();
				count = 1;
			}
			break;
		case SHARE_BOOLEAN:
			if (selectionArgs != null && selectionArgs.length == 1) {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
				SharedPreferences.Editor edit = pref.edit();
				// The column must be present: if it is missing, the null result fails to unbox and
				// throws NullPointerException before anything is written. The same holds for the
				// int and long paths.
				edit.putBoolean(selectionArgs[0], values.getAsBoolean(PREFERENCES_VALUE_BOOLEAN));
				edit.commit();
				count = 1;
			}
			break;
		case SHARE_INT:
			if (selectionArgs != null && selectionArgs.length == 1) {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
				SharedPreferences.Editor edit = pref.edit();
				edit.putInt(selectionArgs[0], values.getAsInteger(PREFERENCES_VALUE_INT));
				edit.commit();
				count = 1;
			}
			break;
		case SHARE_LONG:
			if (selectionArgs != null && selectionArgs.length == 1) {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
				SharedPreferences.Editor edit = pref.edit();
				edit.putLong(selectionArgs[0], values.getAsLong(PREFERENCES_VALUE_LONG));
				edit.commit();
				count = 1;
			}
			break;
		case SHARE_CACHE_VERSION:
			if (selectionArgs != null && selectionArgs.length == 1) {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
				SharedPreferences.Editor edit = pref.edit();
				// Stores the string under the exact key, which then appears in SHARE_CACHE_VERSION
				// queries whose prefix it starts with.
				edit.putString(selectionArgs[0], values.getAsString(PREFERENCES_VALUE_STRING));
				edit.commit();
				count = 1;
			}
			break;
		case SHARE_AVAILABLE:
			Log.e(tag, "SHARE_AVAILABLE is read only.");
			break;
        case SHARE_SECURE_STRING:
            if (selectionArgs != null && selectionArgs.length == 1) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor edit = pref.edit();
                // Encrypts before storing, so preferences hold Base64 ciphertext that only
                // SHARE_SECURE_STRING queries turn back into text; a null or empty value is stored
                // unchanged.
                String value = ObfuscationUtil.obfuscate(getContext(), values.getAsString(PREFERENCES_VALUE_SECURE_STRING));
                edit.putString(selectionArgs[0], value);
                edit.commit();
                count = 1;
            }
            break;
		}
		return count;
	}

    public static Uri getUriFor(Context context, String segName) {
        String authority = context.getString(R.string.jssl__authority_v5_provider);
        return Uri.parse(String.format("content://%s/%s", authority, segName));
    }

    /**
     * セキュアストレージに保存されていないデータを暗号化する
     */
    private synchronized void obfuscate() {
        // 暗号化キーが無ければ生成しておく
        ObfuscationUtil.getEncryptionKey(getContext());

        // 保存先
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        // One editor gathers every move, so all puts and removes land together in the single
        // commit after the loop.
        SharedPreferences.Editor editor = pref.edit();

        // After a move the source key is gone, so later starts skip that pair; if the source key
        // appears again, its encrypted value overwrites the destination.
        for (Pair<String, String> srcKeydstKeyPair : obfuscationSrcKeyDstKeyParis) {
            // まだアプリ内で暗号化されていないキー名を取得
            String srcKey = srcKeydstKeyPair.first;
            // 暗号化先のキー名を取得
            String dstKey = srcKeydstKeyPair.second;
            // 暗号化対象のキーが存在しなければ処理しない
            if (pref.contains(srcKey)) {
                // 暗号化対象の値を取得
                String srcValue = pref.getString(srcKey, null);
                // 暗号化実行
                String dstValue = ObfuscationUtil.obfuscate(getContext(), srcValue);
                // 暗号化先のキー名で、暗号化後の値を保存
                editor.putString(dstKey, dstValue);
                // アプリ内で暗号化されていないキーを削除
                editor.remove(srcKey);
            }
        }
        // Applies all collected puts and removes at once; if no source key was present, the batch
        // is empty.
        editor.commit();
    }

    /**
     * 文字列暗号化ユーティリティ
     */
    private static final class ObfuscationUtil {
        /**
         * Used as the IV for both encryption and decryption, which must match for ciphertext to
         * decode. Its 16 bytes equal the AES block size, so resizeBytesArray copies it unchanged.
         */
        private static final byte[] IV_BYTES = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
        };
        /**
         * Preference key that holds the generated key string. If this entry is removed, the next
         * call generates a new key, and values encrypted under the old key no longer decrypt.
         */
        private static final String KEY_ENCRYPTION_KEY = "encryption_key";

        /**
         * 文字列を暗号化します。
         */
        private static String obfuscate(Context context, String s) throws RuntimeException {
            // Null or empty input is returned unchanged, and no key is generated.
            if (!TextUtils.isEmpty(s)) {
                String encryptionKey = getEncryptionKey(context);
                try {
                    // The key bytes are resized to 32, which selects AES-256. The stored key
                    // string is an ID plus a 36-character UUID, so it is longer than 32 bytes and
                    // takes the XOR-folding branch of resizeBytesArray.
                    byte[] encKey = resizeBytesArray(encryptionKey.getBytes(), 32);
                    byte[] ivBytes = resizeBytesArray(IV_BYTES, 16);
                    IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
                    SecretKeySpec sksSpec = new SecretKeySpec(encKey, "AES");

                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    cipher.init(Cipher.ENCRYPT_MODE, sksSpec, ivSpec);
                    s = Base64.encodeToString(cipher.doFinal(s.getBytes()), Base64.DEFAULT);
                } catch (GeneralSecurityException e) {
                    // Checked crypto failures are rethrown as unchecked exceptions, so callers
                    // need no handler.
                    throw new RuntimeException(e);
                }
            }
            return s;
        }

        /**
         * 暗号化された文字列を復号します。
         */
        private static String unObfuscate(Context context, String text) throws RuntimeException {
            // Null or empty text is returned unchanged, matching the encrypt side.
            if (!TextUtils.isEmpty(text)) {
                try {
                    byte[] enCryptedBytes = Base64.decode(text, Base64.DEFAULT);
                    String encryptionKey = getEncryptionKey(context);
                    byte[] encKey = resizeBytesArray(encryptionKey.getBytes(), 32);
                    byte[] ivBytes = resizeBytesArray(IV_BYTES, 16);
                    IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
                    SecretKeySpec sksSpec = new SecretKeySpec(encKey, "AES");

                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    cipher.init(Cipher.DECRYPT_MODE, sksSpec, ivSpec);
                    byte[] decodeBytes = cipher.doFinal(enCryptedBytes);
                    // Bytes become text in the platform default charset, the same one getBytes
                    // used when encrypting.
                    text = new String(decodeBytes);
                } catch (GeneralSecurityException e) {
                    throw new RuntimeException(e);
                }
            }
            return text;
        }

        /**
         * 暗号化キーを取得します。
         */
        private static synchronized String getEncryptionKey(Context context) {
            // Synchronized on the class, so two first-time callers in one process cannot each
            // generate and store a different key.
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            String encryptionKey = pref.getString(KEY_ENCRYPTION_KEY, null);
            // A missing or empty entry triggers generation. commit stores the new key
            // synchronously before it is used, so ciphertext produced now can still be decrypted
            // after a restart.
            if (TextUtils.isEmpty(encryptionKey)) {
                encryptionKey = generateEncryptionKey(context);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString(KEY_ENCRYPTION_KEY, encryptionKey);
                editor.commit();
            }
            return encryptionKey;
        }

        /**
         * Androidのデバイス固有IDと、UUIDを結合して暗号化用キーを生成します。
         */
        private static String generateEncryptionKey(Context context) {
            // The device ID joined to a random UUID string; for example, a 16-character ID plus
            // the 36-character UUID gives a 52-character key.
            String androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            String uuid = UUID.randomUUID().toString();
            String encryptionKey = androidID + uuid;
            return encryptionKey;
        }

        /**
         * ベースとなるバイト配列をサイズ変更します。
         */
        private static byte[] resizeBytesArray(byte[] base, int length) {
            //リサイズ後の配列を確保
            byte[] resize = new byte[length];
            // Shorter input is copied into the start of the array and the remaining bytes stay
            // zero. Longer input is XOR-folded, wrapping every length bytes. For example, 52 bytes
            // into 32: bytes 0–31 fill positions 0–31, then bytes 32–51 are XORed into positions
            // 0–19.
            if (base.length <= length) {
                //元データのほうが短ければ詰めて入れる
                for (int i = 0; i < base.length; i++) {
                    resize[i] = base[i];
                }
            } else {
                //元データのほうが長ければリサイズ
                int position = 0;
                for (int i = 0; i < base.length; i++) {
                    // resize starts zeroed, so the first pass over each position is a plain copy
                    // and later passes XOR on top of it.
                    resize[position++] ^= base[i];
                    if (position >= resize.length) {
                        position = 0;
                    }
                }
            }
            return resize;
        }
    }
}
