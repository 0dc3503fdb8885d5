/*
 * Builds server clients by reflection from fixed class names. Media and share clients are kept one
 * per thread, while getExternalServiceClient creates a fresh share client on each call. Every path
 * returns null when the class cannot be built.
 */
package jp.co.milarix.jssharelib.v6.net.clients;

import android.content.Context;

import java.lang.reflect.Constructor;

import jp.co.milarix.jssharelib.v6.net.jsmedia.JsMediaServerClient;
import jp.co.milarix.jssharelib.v6.net.jsshare.JsShareServerClient;

/**
 * クライアントマネージャ
 *
 */
public class ClientManager {

	private ClientManager() {
	}

	/**
	 * ThreadLocal gives each thread its own client, so a client is never shared across threads by
	 * this cache.
	 */
	private static final ThreadLocal<JsMediaServerClient> mJsMedia = new ThreadLocal<JsMediaServerClient>();

	private static final ThreadLocal<JsShareServerClient> mJsShare = new ThreadLocal<JsShareServerClient>();

	/**
	 * JSHMサーバクライアント取得
	 */
	public static JsMediaServerClient getJsMediaServerClient(Context context) {
		// A failed build stores null, so the next call on this thread tries again.
		if (mJsMedia.get() == null) {
			JsMediaServerClient impl = newImplementation(
					"jp.co.milarix.jssharelib.v6.net.jsmedia.JsMediaClient",
					context);
			mJsMedia.set(impl);
		}
		return mJsMedia.get();
	}

	/**
	 * JSHSサーバクライアント取得
	 */
	public static JsShareServerClient getJsShareServerClient(Context context) {
		if (mJsShare.get() == null) {
			JsShareServerClient impl = newImplementation(
					"jp.co.milarix.jssharelib.v6.net.jsshare.JsShareClient",
					context);
			mJsShare.set(impl);
		}
		return mJsShare.get();
	}

	/**
	 * 外部サービスクライアント取得
	 */
	public static ExternalServiceClient getExternalServiceClient(
			Context context, String serviceType) {
		// Only ServiceType.SHARE yields a client; any other value, including null, gives null.
		if (ServiceType.SHARE.equals(serviceType)) {
			return getExternalServiceClient(context, JsShareServerClient.class);
		} else {
			return null;
		}
	}

	public static <T extends ExternalServiceClient> T getExternalServiceClient(
			Context context, Class<T> type) {
		// Matches the exact class object, so a subtype of JsShareServerClient also gives null; no
		// per-thread caching here.
		if (type == JsShareServerClient.class) {
			return newImplementation(
					"jp.co.milarix.jssharelib.v6.net.jsshare.JsShareClient",
					context);
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	static <T> T newImplementation(String className, Context context) {
		try {
			// The cast to Class<T> is unchecked, so a class of the wrong type gets through here
			// and only fails where the caller assigns the result.
			Class<T> mediaClientClass = (Class<T>) Class.forName(className);
			Constructor<T> constructor = mediaClientClass
					.getConstructor(new Class[] { Context.class });
			// Needs a public constructor taking a single Context; a missing class, missing
			// constructor or throwing constructor lands in the catch.
			T obj = constructor.newInstance(context);
			return obj;
		} catch (Exception e) {
			// 生成できない場合はnullを返す
		}
		// Reached only after an exception, so callers must handle null.
		return null;
	}
}
