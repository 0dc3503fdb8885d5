/*
 * Describes images served from fbcdn hosts for the image cache: a loose URI check, a hidden
 * .facebook cache folder, the URL to fetch and target pixel sizes. Download URLs come from the
 * two-argument constructor; the one-argument form leaves that URL null.
 */
package jp.quaretix.android.milarix.jsphoto.imagecache.impl;

import android.content.Context;
import android.graphics.Point;

import java.io.File;

import jp.quaretix.android.milarix.jsphoto.imagecache.IExternalService;
import jp.quaretix.android.milarix.jsphoto.imagecache.NetworkImageLoader;

/**
 * Facebookの画像サービスの情報を提供します。
 *
 */
public class Facebook implements IExternalService {
	public static final int S720_SIZE = 720;
	private Context mContext;
	private String mOriginalUrl;

	public Facebook(Context context) {
		mContext = context;
	}

	public Facebook(Context context, String originalUrl) {
		mContext = context;
		mOriginalUrl = originalUrl;
	}

	/**
	 * 指定したURI文字列が当サービスのものか判定します。
	 * 本判定では厳密に行いません。
	 * @param uri 判定するURI
	 * @return 対象の場合true、それ以外false
	 */
	public static boolean isServiceUri(String uri) {
		// String.matches needs the whole string to match, so the leading and trailing .* let fbcdn
		// appear anywhere; a null uri throws.
		String regex = ".*fbcdn.*";
		return uri.matches(regex);
	}

	@Override
	public File getCacheDir() {
		File dir = new File(
				mContext.getExternalCacheDir().getPath() + File.separator + ".facebook");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	@Override
	public String getDownloadUrl(NetworkImageLoader.Size size) {
		// The size is ignored: every size downloads the same original URL.
		return mOriginalUrl;
	}

	@Override
	public Point getSize(NetworkImageLoader.Size size) {
		// ORIGINAL has no case here and yields null.
		Point ret = null;
		switch (size) {
		case SMALL:
			ret = new Point(160, 160);
			break;
		case BIG:
			ret = new Point(S720_SIZE, S720_SIZE);
			break;
		}
		return ret;
	}
}
