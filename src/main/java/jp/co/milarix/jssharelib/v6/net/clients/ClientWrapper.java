/*
 * Joins a media server client and an external service client behind both interfaces by forwarding
 * each call to one of them. Server-side calls, such as preferences, versions, credential lookup,
 * account creation and raw GETs, go to the media client. Content calls, such as thumbnails,
 * content URLs and streams, content type, service type and setting credentials, go to the external
 * client. The wrapper keeps no state of its own.
 */
package jp.co.milarix.jssharelib.v6.net.clients;

import android.util.Pair;

import com.google.api.client.http.HttpResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import jp.co.milarix.jssharelib.v6.model.MediaInterface;
import jp.co.milarix.jssharelib.v6.net.clients.model.AuthPreference;
import jp.co.milarix.jssharelib.v6.net.jsmedia.JsMediaServerClient;
import jp.co.milarix.jssharelib.v6.net.jsmedia.JsMediaUrl;

public class ClientWrapper implements JsMediaServerClient,
		ExternalServiceClient {

	/**
	 * Handles seven forwarded methods, from getAuthPreferences to getShareAuthPreferences.
	 */
	private final JsMediaServerClient mJsMedia;

	/**
	 * Handles the seven ExternalServiceClient methods.
	 */
	private final ExternalServiceClient mExternal;

	/**
	 * Neither argument is checked, so a null delegate only fails with NullPointerException when a
	 * method routed to it is called.
	 */
	public ClientWrapper(JsMediaServerClient jsMedia,
			ExternalServiceClient external) {
		this.mJsMedia = jsMedia;
		this.mExternal = external;
	}

	@Override
	public List<AuthPreference> getAuthPreferences(boolean refresh)
			throws IOException {
		return mJsMedia.getAuthPreferences(refresh);
	}

	@Override
	public Long getCurrentMediaVersion(String type, String account)
			throws IOException {
		return mJsMedia.getCurrentMediaVersion(type, account);
	}

	@Override
	public void setAuthCredentials(Map<String, String> authCredentials) {
		mExternal.setAuthCredentials(authCredentials);
	}

	@Override
	public InputStream getThumbnail(MediaInterface media, int length)
			throws IOException {
		// The length argument is passed on as the external client's sizeHint.
		return mExternal.getThumbnail(media, length);
	}

	@Override
	public InputStream getLargeThumbnail(MediaInterface media)
			throws IOException {
		return mExternal.getLargeThumbnail(media);
	}

	@Override
	public Pair<String, String> getContentsUrl(MediaInterface media,
			String contentType) {
		return mExternal.getContentsUrl(media, contentType);
	}

	@Override
	public InputStream getMediaContent(MediaInterface media,
			String[] contentType) throws IOException {
		return mExternal.getMediaContent(media, contentType);
	}

	@Override
	public String getMediaContentType(MediaInterface media) throws IOException {
		return mExternal.getMediaContentType(media);
	}

	@Override
	public String getServiceType() {
		// Reports the external client's type; the wrapper has none of its own.
		return mExternal.getServiceType();
	}

	@Override
	public boolean confirmExternalServiceCredentials() throws IOException {
		// Goes to the media client, not the external one, despite its name.
		return mJsMedia.confirmExternalServiceCredentials();
	}

	@Override
	public Map<String, String> getExternalServiceCredentials(String type,
			boolean refresh) throws IOException {
		return mJsMedia.getExternalServiceCredentials(type, refresh);
	}

	@Override
	public HttpResponse executeGet(JsMediaUrl mediaUrl) throws IOException {
		return mJsMedia.executeGet(mediaUrl);
	}

	@Override
	public Map<String, String> createAccount() throws IOException {
		return mJsMedia.createAccount();
	}

	@Override
	public AuthPreference getShareAuthPreferences(boolean refresh) throws IOException {
		return mJsMedia.getShareAuthPreferences(refresh);
	}
}
