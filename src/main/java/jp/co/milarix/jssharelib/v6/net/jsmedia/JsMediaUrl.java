/*
 * Builds the JsMedia API URLs: root joins two string resources, and each factory appends fixed
 * path parts, leaving service and account for callers to set.
 */
package jp.co.milarix.jssharelib.v6.net.jsmedia;

import android.content.Context;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.util.Key;

import jp.co.milarix.jsphoto.R;

/**
 * URL for the JsMedia server API, built like JsShareUrl: fields marked with Key become query
 * parameters when set.
 */
public class JsMediaUrl extends GenericUrl {

	/** 外部サービス種別 (例: net.jsShare) */
	@Key public String service;

	/** 外部サービスのアカウント名 */
	@Key public String account;

	public JsMediaUrl() {
	}

	public JsMediaUrl(String encodedUrl) {
		super(encodedUrl);
	}

	public static JsMediaUrl root(Context context) {
		return new JsMediaUrl(
				context.getString(R.string.jssl__jsmedia_root) +
				context.getString(R.string.jssl__jsmedia_api_path));
	}

	public JsMediaUrl appendPath(String... fragments) {
		for (String ele : fragments) {
			// Each fragment is appended as already-encoded text with a leading slash; for example
			// the root plus account and create/ ends in /account/create/, keeping the trailing
			// slash.
			appendRawPath("/" + ele);
		}
		// Returns this URL itself so calls can be chained.
		return this;
	}

	public static JsMediaUrl createAccount(Context context) {
		return root(context).appendPath("account", "create/");
	}

	public static JsMediaUrl authPreferences(Context context) {
		return root(context).appendPath("auth", "preferences/");
	}

	public static JsMediaUrl credentials(Context context) {
		return root(context).appendPath("auth", "credentials/");
	}

	public static JsMediaUrl currentVersion(Context context) {
		return root(context).appendPath("media", "currentVersion/");
	}
}
