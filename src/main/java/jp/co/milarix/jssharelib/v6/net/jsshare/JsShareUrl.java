/*
 * Builds request URLs for the sharing server. root joins two string resources into a base URL, and
 * each static factory appends a section name and an endpoint path to a fresh root instance.
 * Callers then fill the @Key fields, which GenericUrl sends as query parameters, and hand the URL
 * to a client call such as executeGet. Each factory call returns a new object, so setting fields
 * on one URL never changes another.
 */
package jp.co.milarix.jssharelib.v6.net.jsshare;

import android.content.Context;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.util.Key;

import jp.co.milarix.jsphoto.R;

public class JsShareUrl extends GenericUrl {

	@Key public String locale;
	
	@Key public String accountToken;
	
	@Key public String transactionKey;
	@Key public String nickname;
	@Key public String albumToken;
	@Key public String albumName;
	@Key public String message;
	/**
	 * Boxed types let a numeric parameter stay null and so be omitted; a primitive field would
	 * always send its default value, such as 0.
	 */
	@Key public Integer deviceType;
	@Key public Long albumId;
	@Key public Integer firstShareFlag;
	@Key public String comment;
	@Key public Long albumSharerId;
	@Key public Integer width;
	@Key public Integer height;
	@Key public Long from;
	@Key public Long lastDate;
	@Key public Integer accountLimit;
	@Key public String registrationId;
	@Key public Long to;
	@Key public String mailAddress;
	@Key public Integer mediaLimit;
	@Key public Long mediaId;
	@Key public Integer sortType;

	/**
	 * Leaves scheme, host and path unset, so all of them have to be filled in before the URL is
	 * built.
	 */
	public JsShareUrl() {
	}
	
	/**
	 * Parses an already encoded URL string; root builds every factory URL through this
	 * constructor.
	 */
	public JsShareUrl(String encodedUrl) {
		super(encodedUrl);
	}
	
	/**
	 * Concatenates the root and API path resources with nothing between them, so any needed "/"
	 * must already be in one of them. A new instance is built on each call.
	 */
	public static JsShareUrl root(Context context) {
		return new JsShareUrl(
				context.getString(R.string.jssl__jsshare_root) +
				context.getString(R.string.jssl__jsshare_api_path));
	}
	
	/**
	 * Adds each fragment with a "/" in front through appendRawPath, so the text is taken as
	 * already encoded. For example, "share", "transactionKey/" appends "/share/transactionKey/"
	 * and keeps the fragment's trailing slash. It changes this object and returns it for chaining;
	 * an empty argument list leaves the path as it was.
	 */
	public JsShareUrl appendPath(String... fragments) {
		for (String ele : fragments) {
			appendRawPath("/" + ele);
		}
		return this;
	}
	
	/**
	 * Every factory below follows the same pattern: a section ("share", "album", "account", "auth"
	 * or "movie") first, then the endpoint name with a trailing slash.
	 */
	public static JsShareUrl transactionKey(Context context) {
		return root(context).appendPath("share", "transactionKey/");
	}
	
	public static JsShareUrl createAlbum(Context context) {
		return root(context).appendPath("share", "createAlbum/");
	}
	
	public static JsShareUrl mediaUpload(Context context) {
		return root(context).appendPath("share", "mediaUpload/");
	}
	
	public static JsShareUrl sharerAdding(Context context) {
		return root(context).appendPath("share", "sharerAdding/");
	}
	
	public static JsShareUrl sharerDelete(Context context) {
		return root(context).appendPath("share", "sharerDelete/");
	}
	
	public static JsShareUrl mediaDelete(Context context) {
		return root(context).appendPath("share", "mediaDelete/");
	}
	
	public static JsShareUrl albumDelete(Context context) {
		return root(context).appendPath("share", "albumDelete/");
	}
	
	public static JsShareUrl mediaDownload(Context context) {
		return root(context).appendPath("album", "mediaDownload/");
	}
	
	public static JsShareUrl accountUpdate(Context context) {
		return root(context).appendPath("account", "accountUpdate/");
	}
	
	public static JsShareUrl albumUpdate(Context context) {
		return root(context).appendPath("share", "albumUpdate/");
	}

	public static JsShareUrl account(Context context) {
		return root(context).appendPath("account", "account/");
	}
	
	public static JsShareUrl currentVersion(Context context) {
		return root(context).appendPath("album", "currentVersion/");
	}

	public static JsShareUrl albumList(Context context) {
		return root(context).appendPath("album", "albumList/");
	}

	public static JsShareUrl mediaList(Context context) {
		return root(context).appendPath("album", "mediaList/");
	}

	public static JsShareUrl shareAccountList(Context context) {
		return root(context).appendPath("album", "shareAccountList/");
	}
	
	public static JsShareUrl historyList(Context context) {
		return root(context).appendPath("album", "historyList/");
	}
	
	public static JsShareUrl firstShareCheck(Context context) {
		return root(context).appendPath("auth", "firstShareCheck/");
	}
	
	public static JsShareUrl requestResult(Context context) {
		return root(context).appendPath("share", "requestResult/");
	}
	
	public static JsShareUrl noticeComp(Context context) {
		return root(context).appendPath("share", "noticeComp/");
	}
	
	public static JsShareUrl shareUriUpdate(Context context) {
		return root(context).appendPath("share", "shareUriUpdate/");
	}

	public static JsShareUrl shareUri(Context context) {
		return root(context).appendPath("album", "shareUri/");
	}
	
	public static JsShareUrl noticeList(Context context) {
		return root(context).appendPath("account", "noticeList/");
	}
	
	public static JsShareUrl uriAlbumInfo(Context context) {
		return root(context).appendPath("album", "uriAlbumInfo/");
	}
	
	public static JsShareUrl slideshowBgmList(Context context) {
		return root(context).appendPath("movie", "slideshowBgmList/");
	}
	
	public static JsShareUrl slideshowBgm(Context context) {
		return root(context).appendPath("movie", "slideshowBgm/");
	}
	
	/**
	 * The endpoint here is "movie/videoDownload/", not a path built from the method name.
	 */
	public static JsShareUrl slideshowVideo(Context context) {
		return root(context).appendPath("movie", "videoDownload/");
	}
	
	public static JsShareUrl videoMediaUpload(Context context) {
		return root(context).appendPath("movie", "videoMediaUpload/");
	}
}
