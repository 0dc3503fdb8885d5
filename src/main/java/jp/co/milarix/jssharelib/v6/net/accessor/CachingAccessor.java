/*
 * Passes a media server client and an external service client up to ClientWrapper and keeps the
 * Context. Each of the four content methods it overrides, for thumbnails, large thumbnails, media
 * content and content type, throws UnsupportedOperationException. Any request for that content
 * through this class therefore fails with an unchecked exception instead of returning a stream, a
 * type or null.
 */
package jp.co.milarix.jssharelib.v6.net.accessor;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import jp.co.milarix.jssharelib.v6.model.MediaInterface;
import jp.co.milarix.jssharelib.v6.net.clients.ClientWrapper;
import jp.co.milarix.jssharelib.v6.net.clients.ExternalServiceClient;
import jp.co.milarix.jssharelib.v6.net.jsmedia.JsMediaServerClient;

public class CachingAccessor extends ClientWrapper {
	
	private final Context mContext;
	
	public CachingAccessor(Context context, JsMediaServerClient jsMedia, ExternalServiceClient external) {
		super(jsMedia, external);
		mContext = context;
	}

	@Override
	public InputStream getThumbnail(MediaInterface media, int sizeHint)
			throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public InputStream getLargeThumbnail(MediaInterface media)
			throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public InputStream getMediaContent(MediaInterface media,
			String[] out_contentType) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getMediaContentType(MediaInterface media) throws IOException {
		throw new UnsupportedOperationException();
	}
}
