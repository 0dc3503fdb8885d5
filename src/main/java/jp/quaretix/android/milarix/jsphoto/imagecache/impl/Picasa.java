/*
 * Describes Picasa-hosted images for the image cache: a URI check against a pattern from string
 * resources, a hidden .picasa cache folder, size-specific download URLs and target sizes.
 * getDownloadUrl rewrites the URL given to the two-argument constructor, so that constructor must
 * be used before asking for URLs; with the one-argument form the URL is null and the matcher
 * throws.
 */
package jp.quaretix.android.milarix.jsphoto.imagecache.impl;

import android.content.Context;
import android.graphics.Point;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.milarix.jsphoto.R;
import jp.quaretix.android.milarix.jsphoto.imagecache.IExternalService;
import jp.quaretix.android.milarix.jsphoto.imagecache.NetworkImageLoader;

/**
 * Picasaの画像サービスの情報を提供します。
 *
 */
public class Picasa implements IExternalService {
	public static final int S720_SIZE = 720;
	private Context mContext;
	private String mOriginalUrl;

	public Picasa(Context context) {
		mContext = context;
	}

	public Picasa(Context context, String originalUrl) {
		mContext = context;
		mOriginalUrl = originalUrl;
	}

	/**
	 * 指定したURI文字列が当サービスのものか判定します。
	 * 本判定では厳密に行いません。
	 * @param uri 判定するURI
	 * @return 対象の場合true、それ以外false
	 */
	public static boolean isServiceUri(Context context, String uri) {
		// The pattern is the picasa_image_url_pattern setting.
		String regex = context.getString(R.string.picasa_image_url_pattern);
		return uri.matches(regex);
	}

	@Override
	public File getCacheDir() {
		File dir = new File(
				mContext.getExternalCacheDir().getPath() + File.separator + ".picasa");
		// The folder is the same one JsPhotoApplication.getPicasaCacheDir builds, so both share
		// one cache.
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	@Override
	public String getDownloadUrl(NetworkImageLoader.Size size) {
		String sizeString = "";
		switch (size) {
		case SMALL:
			sizeString = "s160";
			break;
		case BIG:
			sizeString = "s" + S720_SIZE;
			break;
		case ORIGINAL:
			sizeString = "s0";
			break;
		}

		String regex = "(^http.*\\/)(.+)$";
		Pattern pattern = Pattern.compile(regex);

		Matcher m = pattern.matcher(mOriginalUrl);
		String ret = m.replaceAll("$1" + sizeString + "/$2");
		return ret;
	}

	@Override
	public Point getSize(NetworkImageLoader.Size size) {
		Point ret = null;
		switch (size) {
		case SMALL:
			ret = new Point(160, 160);
			break;
		case BIG:
			ret = new Point(S720_SIZE, S720_SIZE);
			break;
		}
		// ORIGINAL has no case here and yields null.
		return ret;
	}
}
