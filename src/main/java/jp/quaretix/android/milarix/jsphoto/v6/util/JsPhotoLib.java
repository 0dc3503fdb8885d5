/*
 * Keeps the app's persistent flags and share-session records in one SharedPreferences file, plus
 * one content-provider lookup for the status-bar setting. Share sessions are a single comma-joined
 * string of "albumId=shareId" entries, e.g. "12=,34=567". newShareSession appends an entry,
 * putLatestShareSession fills in the share ID of the newest entry, and isShareSession,
 * getShareSession and clearShareSession scan, look up and remove entries. Every other method reads
 * or writes one boolean or int key, and each write is committed synchronously before the method
 * returns.
 */
package jp.quaretix.android.milarix.jsphoto.v6.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.google.common.base.Joiner;

import java.util.ArrayList;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jssharelib.v6.provider.JsPhotoV5Provider;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;

/**
 * 共有セッションや各種フラグをプリファレンスに保存する共通ライブラリです。
 * 
 */
public class JsPhotoLib {

	// 共有設定関連
	/** プリファレンスのキー */
	private static final String PREF_KEY = "jsphoto preference";
	/** アルバムに共有したことを表す共有セッション */
	private static final String SHARE_SESSION = "share_session";
	/** 共有セッションのアルバムID=共有IDの連結子 */
	private static final String KEYVALUE_CONNECTOR = "=";
	/** 共有セッションの連結子 */
	private static final String KEYVALUE_SPLITOR = ",";
	public static final long INVALID_LONG_ID = -1;
	/** 同意済みフラグ */
	private static final String AGREED = "Agreed";
	/** トップ画面情報表示確認済みフラグ */
	private static final String TOPTERMS = "TopTerms";
	/** トップ画面情報表示確認済みバージョンフラグ */
	private static final String TOPTERMS_VER = "TopTermsVer";
	/** 友だちの約款に同意済みフラグ */
	private static final String FRIENDTERMS = "FriendTerms";
	/** トップ画面チュートリアル表示済みフラグ */
	private static final String TOPTUTORIAL = "TopTutorial";
	/** アルバムリスト画面チュートリアル表示済みフラグ */
	private static final String PHOTOLISTTUTORIAL = "PhotoListTutorial";
	/** 全写真リスト画面チュートリアル表示済みフラグ */
	private static final String ALLPHOTOLISTTUTORIAL = "AllPhotoListTutorial";
	/** オンラインリンク有効化済みフラグ */
	private static final String ONLINELINK = "OnlineLink";
	
	// 各種リマインダ表示設定
	/** 場所リマインダを促す表示済みフラグ */
	private static final String REMINDPLACE = "RemindPlace";
	/** 日付リマインダを促す表示済みフラグ */
	private static final String REMINDDATEDATING = "RemindDatedating";
	/** 初期設定済みフラグ */
	private static final String INITIAL_SETTING_PREFERENCE = "InitialSettingPreference";
	
	//画像認識機能関連
	/** 画像認識機能が有効か */
	private static final String USE_IMAGE_RECOGNITION = "UseImageRecognition";
	/** 画像認識機能をWiFiでの接続時のみ限定するか */
	private static final String LIMIT_IMAGE_RECOGNITION_WITH_WIFI = "LimitImageRecognitionWithWiFi";
	/** 画像認識機能の画像データを送信するに同意しているか */
	private static final String SHOW_AGREEMENT_IMAGE_RECOGNITION = "ShowAgreementImageRecognition";
	/** 画像認識機能で編集されたアルバムタイトルを送信するか */
	private static final String SEND_EDITED_ALBUMTITLE_FOR_IMAGERECOGNITION = "SEND_EDITED_ALBUMTITLE_FOR_IMAGERECOGNITION";
	
	/**
	 * All keys live in this one file, fetched afresh on each call with MODE_MULTI_PROCESS rather
	 * than cached in a field.
	 */
	private static final SharedPreferences getPreference(final Context context) {
		final SharedPreferences pref = context.getSharedPreferences(PREF_KEY, Context.MODE_MULTI_PROCESS);
		return pref;
	}
	
	/**
	 * アルバム共有を開始したことを記録します。<br/>
	 * @param context
	 * @param parentAlbumId 共有開始アルバム
	 */
	public static final void newShareSession(final Context context, final long parentAlbumId) {
		// Records a session with no share ID yet, stored as e.g. "34=", which
		// putLatestShareSession can fill in later.
		newShareSession(context, parentAlbumId, null);
	}
	
	/**
	 * 関連する共同アルバムとともにアルバム共有を開始したことを記録します。<br/>
	 * @param context
	 * @param parentAlbumId
	 * @param childShareId 作成先の共同アルバム
	 */
	public static final void newShareSession(final Context context, final long parentAlbumId, final Long childShareId) {
		final SharedPreferences pref = getPreference(context);
		
		final String sessionsText = pref.getString(SHARE_SESSION, "");
		
		final String[] newKeyvalues;
		// An empty string means no sessions yet. Splitting it would give one blank element, so the
		// first session gets a one-slot array instead of being joined after a blank.
		if (TextUtils.isEmpty(sessionsText)) {
			newKeyvalues = new String[1];
		}
		else {
			// Existing entries keep their order and the new one goes last, the slot
			// putLatestShareSession treats as newest. No check is made for an existing entry with
			// the same album ID, so duplicates can build up.
			final String[] keyvalues	= sessionsText.split(KEYVALUE_SPLITOR);
			newKeyvalues = new String[keyvalues.length + 1];
			// 保存データを抽出
			System.arraycopy(keyvalues, 0, newKeyvalues, 0, keyvalues.length);
		}
		
		final String newSession = generateShareSessionText(parentAlbumId, childShareId);
		newKeyvalues[newKeyvalues.length - 1] = newSession;
		// Example: stored "12=" plus (34, 567) joins to "12=,34=567".
		final String value = Joiner.on(KEYVALUE_SPLITOR).join(newKeyvalues);
		pref.edit().putString(SHARE_SESSION, value).commit();
	}
	
	/**
	 * Builds one entry; a null child leaves the part after "=" empty, so (34, null) gives "34=".
	 */
	private static final String generateShareSessionText(final long parentAlbumId, final Long childShareId) {
		return new StringBuilder().append(parentAlbumId)
								  .append(KEYVALUE_CONNECTOR)
								  .append(childShareId != null ? String.valueOf(childShareId) : "")
								  .toString();
	}
	
	/**
	 * 最新の共有セッションに共有IDを記録します。<br/>
	 * 指定した共有IDを持つアルバムが存在しない場合のみ記録します。
	 * @param context
	 * @param shareId
	 */
	public static final void putLatestShareSession(final Context context, final long shareId) {
		final SharedPreferences pref = getPreference(context);
		
		// Only the last entry is touched. Splitting "34=" on "=" drops the trailing empty part and
		// gives ["34"], so keyvalue[0] is the album ID.
		final String[] keyvalues = pref.getString(SHARE_SESSION, "").split(KEYVALUE_SPLITOR);
		final int i = keyvalues.length - 1;
		final String[] keyvalue = keyvalues[i].split(KEYVALUE_CONNECTOR);
		// Asks the album table for at most one row with this share_id; the "limit 1" rides in the
		// sort-order argument.
		final Cursor cursor = context
				.getContentResolver()
				.query(JsPhotoProvider.Album.CONTENT_URI_TABLE, new String[]{"_id"}, "share_id=?", 
						new String[]{String.valueOf(shareId)}, "_id limit 1");
		if (cursor != null) {
			// Writes only when no album carries the share ID yet: "12=,34=" with shareId 9 becomes
			// "12=,34=9", and an existing "34=5" would also become "34=9". If an album has the ID,
			// or the query returns null, the preference is unchanged.
			if (cursor.getCount() == 0) {
				keyvalues[i] = generateShareSessionText(Long.valueOf(keyvalue[0]), shareId);
				final String value = Joiner.on(KEYVALUE_SPLITOR).join(keyvalues);
				pref.edit().putString(SHARE_SESSION, value).commit();
			}
			cursor.close();
		}
	}
	
	/**
	 * アルバムの共有セッションが存在するか判別します。<br/>
	 * @param context
	 * @param albumId
	 * @return
	 */
	public static final boolean isShareSession(final Context context, final long albumId) {
		boolean isOk = false;
		// An empty preference splits to one blank element, which never equals a numeric ID, so
		// having no sessions yields false.
		String[] keyvalues = getPreference(context).getString(SHARE_SESSION, "").split(KEYVALUE_SPLITOR);
		final int length = keyvalues.length;
		final String albumIdText = String.valueOf(albumId);
		for (int i=0; i<length; i++) {
			final String[] keyvalue = keyvalues[i].split(KEYVALUE_CONNECTOR);
			// Matches on the album part only, so an entry counts whether or not a share ID has
			// been filled in.
			if (albumIdText.equals(keyvalue[0])) {
				isOk = true;
				break;
			}
		}
		
		return isOk;
	}
	
	/**
	 * 指定した共有IDが関連付けられているアルバムを取得します。<br/>
	 * @param context
	 * @param shareId
	 * @return 見つかった場合は(AlbumId, ShareId)、見つからなかった場合はnullを返します。
	 */
	public static final Pair<Long, Long> getShareSession(final Context context, final long shareId) {
		final String[] keyvalues = getPreference(context).getString(SHARE_SESSION, "").split(KEYVALUE_SPLITOR);
		final int length = keyvalues.length;
		
		Pair<Long, Long> result = null;
		final String shareIdText = String.valueOf(shareId);
		for (int i=0; i<length; i++) {
			final String[] keyvalue = keyvalues[i].split(KEYVALUE_CONNECTOR);
			// Entries like "34=" split to one element and are skipped, since they have no share ID
			// to compare.
			if (keyvalue.length != 2) {
				continue;
			}
			// The first match in stored order wins; both halves are parsed back to Long, so the
			// pair's second value equals shareId.
			if (shareIdText.equals(keyvalue[1])) {
				result = new Pair<Long, Long>(Long.valueOf(keyvalue[0]), Long.valueOf(keyvalue[1]));
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * 共有セッションを解除します。
	 * @param context
	 * @param shareId
	 */
	public static final void clearShareSession(final Context context, final long shareId) {
		final SharedPreferences pref = getPreference(context);
		final String[] keyvalues = pref.getString(SHARE_SESSION, "").split(KEYVALUE_SPLITOR);
		final int length = keyvalues.length;
		
		final String shareIdText = String.valueOf(shareId);
		final ArrayList<String> newKeyvalues = new ArrayList<String>();
		for (int i=0; i<length; i++) {
			final String[] keyvalue = keyvalues[i].split(KEYVALUE_CONNECTOR);
			// Every entry whose share ID equals shareId is dropped, not just the first:
			// "12=,34=9,56=9" cleared with 9 leaves "12=".
			if (keyvalue.length == 2) {
				if (!shareIdText.equals(keyvalue[1])) {
					newKeyvalues.add(keyvalues[i]);
				}
			}
			else {
				// 異常データは残す
				newKeyvalues.add(keyvalues[i]);
			}
		}
		// Rewrites the whole string even when nothing matched; an empty stored value comes back as
		// one blank element and is written back as an empty string.
		final String value = Joiner.on(KEYVALUE_SPLITOR).join(newKeyvalues);
		pref.edit().putString(SHARE_SESSION, value).commit();
	}
	
	/**
	 * 同意済みとしてフラグを保存します。
	 * @param context
	 */
	public static final void saveAgreed(final Context context) {
		saveAgreed(context, true);
	}
	
	/**
	 * 同意済みとしてフラグを保存します。
	 * @param context
	 */
	public static final void saveAgreed(final Context context, boolean isChecked) {
		final SharedPreferences pref = getPreference(context);
		final SharedPreferences.Editor editor = pref.edit();
		// This overload can also store false, whereas the single-argument form always stores true.
		editor.putBoolean(AGREED, isChecked);
		
		editor.commit();
	}
	
	/**
	 * 利用規約に同意済みか調べます。
	 * @param context
	 * @return
	 */
	public static final boolean isAgreed(final Context context) {
		final SharedPreferences pref = getPreference(context);
		return pref.getBoolean(AGREED, false);
	}
	
	/**
	 * トップ画面情報を見たものとして、フラグを保存します。
	 * @param context
	 */
	public static final void saveTopTerms(final Context context) {
		// terms_ver must be a string resource holding a decimal integer; otherwise parseInt throws
		// NumberFormatException before anything is written.
		final int termsVer = Integer.parseInt(context.getString(R.string.terms_ver));
		
		final SharedPreferences pref = getPreference(context);
		final SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(TOPTERMS, true);
		// Storing the current version lets isTopTerms ask again once the resource's number is
		// raised.
		editor.putInt(TOPTERMS_VER, termsVer);
		
		editor.commit();
	}
	
	/**
	 * トップ画面情報を現在のバージョンで確認済みか調べます。
	 * @param context
	 * @return
	 */
	public static final boolean isTopTerms(final Context context) {
		final int termsVer = Integer.parseInt(context.getString(R.string.terms_ver));
		
		final SharedPreferences pref = getPreference(context);
		// True only if the flag is set and the stored version is at least the current one.
		// Example: stored 2 with resource 3 gives false until saveTopTerms stores 3; a missing
		// version reads as 0.
		return pref.getBoolean(TOPTERMS, false) &&
				(!(termsVer > pref.getInt(TOPTERMS_VER, 0)));
		
	}
	
	/**
	 * 友だち機能に関する利用規約に同意済みのフラグを保存します。
	 * @param context
	 */
	public static final void saveFriendTerms(final Context context) {
		final SharedPreferences pref = getPreference(context);
		final SharedPreferences.Editor editor = pref.edit();
		// Only ever writes true; no method in this class sets this key back to false.
		editor.putBoolean(FRIENDTERMS, true);
		editor.commit();
	}
	
	/**
	 * 利用規約に同意済みか調べます。
	 * @param context
	 * @return
	 */
	public static final boolean isFriendTerms(final Context context) {
		final SharedPreferences pref = getPreference(context);
		return pref.getBoolean(FRIENDTERMS, false);
	}
	
	/**
	 * トップ画面チュートリアルを確認したフラグを保存します。
	 * @param context
	 */
	public static final void saveTopTutorial(final Context context) {
		final SharedPreferences pref = getPreference(context);
		final SharedPreferences.Editor editor = pref.edit();
		// clearTutorial is the only method here that sets this flag back to false.
		editor.putBoolean(TOPTUTORIAL, true);
		editor.commit();
	}
	
	/**
	 * トップ画面チュートリアルを確認済みか調べます。
	 * @param context
	 * @return
	 */
	public static final boolean isTopTutorial(final Context context) {
		final SharedPreferences pref = getPreference(context);
		return pref.getBoolean(TOPTUTORIAL, false);
	}
	
	/**
	 * アルバムリスト画面チュートリアル表示済みフラグを保存します。
	 * @param context
	 */
	public static final void savePhotoListTutorial(final Context context) {
		final SharedPreferences pref = getPreference(context);
		final SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(PHOTOLISTTUTORIAL, true);
		editor.commit();
	}
	
	/**
	 * アルバムリスト画面チュートリアルの確認済みフラグを調べます。
	 * @param context
	 * @return
	 */	
	public static final boolean isPhotoListTutorial(final Context context) {
		final SharedPreferences pref = getPreference(context);
		return pref.getBoolean(PHOTOLISTTUTORIAL, false);
	}
	
	/**
	 * 全写真リスト画面チュートリアル表示済みフラグを保存します。
	 * @param context
	 */
	public static final void saveAllPhotoListTutorial(final Context context) {
		final SharedPreferences pref = getPreference(context);
		final SharedPreferences.Editor editor = pref.edit();
		// clearTutorial does not reset this flag, so once saved it stays set.
		editor.putBoolean(ALLPHOTOLISTTUTORIAL, true);
		editor.commit();
	}
	
	/**
	 * 全写真リスト画面チュートリアルの確認済みフラグを調べます。
	 * @param context
	 * @return
	 */	
	public static final boolean isAllPhotoListTutorial(final Context context) {
		final SharedPreferences pref = getPreference(context);
		return pref.getBoolean(ALLPHOTOLISTTUTORIAL, false);
	}
	
	/**
	 * オンラインリンクを有効化したフラグを保存します。
	 * @param context
	 */
	public static final void saveOnlineLink(final Context context) {
		final SharedPreferences pref = getPreference(context);
		final SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(ONLINELINK, true);
		editor.commit();
	}
	
	/**
	 * オンラインリンクを有効化しているかを取得できます。
	 * @param context
	 * @return
	 */	
	public static final boolean isOnlineLink(final Context context) {
		final SharedPreferences pref = getPreference(context);
		return pref.getBoolean(ONLINELINK, false);
	}
	
    /**
     * 場所に関するリマインドを設定します。
     * @param context
     */
    public static final void saveRemindedPlace(final Context context, boolean isChecked) {
        final SharedPreferences pref = getPreference(context);
        final SharedPreferences.Editor editor = pref.edit();
        // setInitialSettingPreference also writes this key, but only on its first run, so a value
        // stored here afterwards is kept.
        editor.putBoolean(REMINDPLACE, isChecked);
        editor.commit();
    }
    
    /**
     * 場所に関するリマインド設定を取得します。
     * @param context
     * @return
     */
    public static final boolean isRemindedPlace(final Context context) {
        final SharedPreferences pref = getPreference(context);
        // Reads false until this saver or setInitialSettingPreference has written the key.
        return pref.getBoolean(REMINDPLACE, false);
    }
    
    /**
     * 日付に関するリマインドを設定します。
     * @param context
     */
    public static final void saveRemindedDateDating(final Context context, boolean isChecked) {
        final SharedPreferences pref = getPreference(context);
        final SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(REMINDDATEDATING, isChecked);
        editor.commit();
    }
    
    /**
     * 日付に関するリマインド設定を取得します。
     * @param context
     * @return
     */
    public static final boolean isRemindedDateDating(final Context context) {
        final SharedPreferences pref = getPreference(context);
        return pref.getBoolean(REMINDDATEDATING, false);
    }
	
	/**
	 * ステータスバー表示設定を取得します。取得できない場合はtrueを返します。
	 * @param context
	 * @return
	 */
	public static final boolean isStatusbarShown(final Context context) {
		boolean bStatusbarShown;
		Cursor c = null;
		try {
			// Reads the setting from another provider through JsPhotoV5Provider. "status" is
			// passed as the selection argument, and the first column of the first row holds the
			// value.
			Uri uri = JsPhotoV5Provider.getUriFor(context, "share_boolean");
			c = context.getContentResolver().query(uri, null, null, new String[] { "status" }, null);
			if ((c != null) && c.moveToNext()) {
				// Boolean.parseBoolean gives true only for "true" in any letter case, so any other
				// text, including null, reads as false.
				bStatusbarShown = Boolean.parseBoolean(c.getString(0));
			}
			else {
				// A null cursor or an empty result defaults to true, the same as any exception
				// caught below.
				bStatusbarShown = true;
			}
		}
		catch (Exception e) {
			bStatusbarShown = true;
		}
		finally {
			// The finally block closes the cursor on every path, including after an exception from
			// the query.
			if (c != null) {
				c.close();
			}
		}
		return bStatusbarShown;
	}
	
	/**
	 * トップ画面とアルバムリスト画面のチュートリアルを見なかったことにします。
	 * @param context
	 */
	public static final void clearTutorial(final Context context) {
		final SharedPreferences pref = getPreference(context);
		final SharedPreferences.Editor editor = pref.edit();
		// Only these two flags are reset; the all-photo-list tutorial flag is left as it is.
		editor.putBoolean(TOPTUTORIAL, false);
		editor.putBoolean(PHOTOLISTTUTORIAL, false);
		editor.commit();
	}
	
    /**
     * 初回設定の際の設定を行います。<br/>
     * ここでは日付、場所リマインダーの通知は有効
     * @param context
     */
    public static final void setInitialSettingPreference(final Context context) {
    	// INITIAL_SETTING_PREFERENCE guards this, so only the first call writes and later calls do
    	// nothing, keeping any reminder choices saved since then.
    	boolean isInitialPreference = getPreference(context).getBoolean(INITIAL_SETTING_PREFERENCE, false);
    	if( !isInitialPreference){
    		final SharedPreferences pref = getPreference(context);
    		final SharedPreferences.Editor editor = pref.edit();
    		// The guard flag and both reminders go in one commit, so they are stored together.
    		editor.putBoolean(INITIAL_SETTING_PREFERENCE, true);
    		editor.putBoolean(REMINDPLACE, true);
    		editor.putBoolean(REMINDDATEDATING, true);
    		editor.commit();
    	}
    }
    
    /**
     * 画像認識機能を使用するかを設定します。
     * @param context
     */
    public static final void saveUseImageRecognition(final Context context, boolean isChecked) {
        final SharedPreferences pref = getPreference(context);
        final SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(USE_IMAGE_RECOGNITION, isChecked);
        editor.commit();
    }
    
    /**
     * 画像認識機能を使用するかを取得します。
     * @param context
     * @return
     */
    public static final boolean isUseImageRecognition(final Context context) {
        final SharedPreferences pref = getPreference(context);
        // Unlike the other flags here, image recognition defaults to on when the key was never
        // written.
        return pref.getBoolean(USE_IMAGE_RECOGNITION, true);
    }
    
    /**
     * 画像認識機能をWiFiのときだけ使用するかを設定します。
     * @param context
     */
    public static final void saveLimitImageRecognitionWithWiFi(final Context context, boolean isChecked) {
        final SharedPreferences pref = getPreference(context);
        final SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(LIMIT_IMAGE_RECOGNITION_WITH_WIFI, isChecked);
        editor.commit();
    }
    
    /**
     * 画像認識機能をWiFiのときだけ使用するかを取得します。
     * @param context
     * @return
     */
    public static final boolean isLimitImageRecognitionWithWiFi(final Context context) {
        final SharedPreferences pref = getPreference(context);
        return pref.getBoolean(LIMIT_IMAGE_RECOGNITION_WITH_WIFI, false);
    }
    
    /**
	 * 画像認識機能のための約款に同意済みとしてフラグを保存します。
	 * @param context
	 */
	public static final void saveShowAgreementImageRecognition(final Context context) {
		final SharedPreferences pref = getPreference(context);
		final SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(SHOW_AGREEMENT_IMAGE_RECOGNITION, true);
		
		editor.commit();
	}
	
	/**
	 * 画像認識機能のための約款に同意済みか調べます。
	 * @param context
	 * @return
	 */
	public static final boolean isShowAgreementImageRecognition(final Context context) {
		final SharedPreferences pref = getPreference(context);
		return pref.getBoolean(SHOW_AGREEMENT_IMAGE_RECOGNITION, false);
	}
	
	/**
     * 編集されたアルバムタイトルの画像認識サーバーの送信を設定します。
     * @param context
     */
	public static final void saveSendEditedAlbumTitleForImageRecognition(final Context context, boolean isUsing) {
		final SharedPreferences pref = getPreference(context);
		final SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(SEND_EDITED_ALBUMTITLE_FOR_IMAGERECOGNITION, isUsing);
		editor.commit();
	}
	
	/**
     * 編集されたアルバムタイトルの画像認識サーバーの送信を取得します。
     * @param context
     * @return
     */
	public static final boolean isSendEditedAlbumTitleForImageRecognition(final Context context) {
		return getPreference(context).getBoolean(SEND_EDITED_ALBUMTITLE_FOR_IMAGERECOGNITION, false);
	}
}
