/*
 * Operations a client for one external service provides: report its type, accept credentials, and
 * fetch thumbnails, content streams, content URLs and content types for a media item.
 */
package jp.co.milarix.jssharelib.v6.net.clients;

import android.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import jp.co.milarix.jssharelib.v6.model.MediaInterface;

public interface ExternalServiceClient {
	String getServiceType();
	/**
	 * Credentials are given as a string map and set on the client instead of passed to each call.
	 */
	void setAuthCredentials(Map<String, String> credentials);

	InputStream getThumbnail(MediaInterface media, int sizeHint)
			throws IOException;

	InputStream getLargeThumbnail(MediaInterface media)
			throws IOException;

	/**
	 * The only fetch method here that declares no IOException.
	 */
	Pair<String, String> getContentsUrl(MediaInterface media, String contentType);

	InputStream getMediaContent(MediaInterface media, String[] contentType)
			throws IOException;

	String getMediaContentType(MediaInterface media)
			throws IOException;
}
