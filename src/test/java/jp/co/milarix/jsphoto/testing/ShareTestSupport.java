package jp.co.milarix.jsphoto.testing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.RemoteException;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jssharelib.v6.JsShareLib;
import jp.co.milarix.jssharelib.v6.JsShareService;
import jp.co.milarix.jssharelib.v6.service.MediaShareService;
import jp.quaretix.android.milarix.jsphoto.v6.JsPhotoApplication;
import jp.quaretix.android.milarix.jsphoto.v6.synchronizer.ISynchronizeManager;
import jp.quaretix.android.milarix.jsphoto.v6.synchronizer.SynchronizeManager;
import jp.quaretix.android.milarix.jsphoto.v6.synchronizer.SynchronizeType;

import localserver.LocalServer;
import localserver.ShareService;
import localserver.ShareState;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * What the share tests share: a signed-in app, the app's own local sync, the share services
 * run as the system would run the intents the app starts, and waiting for background work.
 */
public final class ShareTestSupport {

	private ShareTestSupport() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * A fresh device for a share test: new app singletons, a mounted external storage with an
	 * empty MediaStore, and an empty local server.
	 */
	public static void setUpDevice() {
		AppTestSupport.resetSingletons();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A device's cache folders hold the package name, which the app's image downloader tells
		// cached images by; Robolectric's internal one does not, so the image loader is set up
		// again, as the app does when it starts, to cache in the external one.
		shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		((JsPhotoApplication) app()).resetImageLoader(240, 400, 100, 3);
		AppTestSupport.installMediaStore();
		LocalServer.start();
		LocalServer.reset();
	}

	/** Runs the main looper until the condition holds (background threads are real), or fails. */
	public static void waitFor(String what, Callable<Boolean> condition) {
		long limit = System.currentTimeMillis() + 20000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > limit) {
					throw new AssertionError("timed out waiting for " + what);
				}
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			shadowOf(Looper.getMainLooper()).idle();
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The share server's state. */
	public static ShareState share() {
		return LocalServer.get(ShareService.class).state();
	}

	/** Signs the app in to the share server with the nickname, as the nickname screen does. */
	public static void signIn(String nickname) throws IOException {
		if (!JsShareLib.certifyService(app(), nickname, registrationId(), null)) {
			throw new IllegalStateException("sign-in failed");
		}
	}

	/** The app's GCM registration id (the Play services stand-in's). */
	public static String registrationId() throws IOException {
		return GoogleCloudMessaging.getInstance(app()).register(app().getString(R.string.gcm_sender_id));
	}

	/** Delivers the pushes the share server queued for the app, as GCM RECEIVE broadcasts. */
	public static void deliverPushes() throws IOException {
		for (Map<String, String> push : share().takePushes(registrationId())) {
			Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app().getPackageName());
			for (Map.Entry<String, String> extra : push.entrySet()) {
				intent.putExtra(extra.getKey(), extra.getValue());
			}
			app().sendBroadcast(intent);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the app's synchronizers of these types (LOCAL: albums from the MediaStore, SHARE: the
	 * share services) to the end.
	 */
	public static void synchronize(SynchronizeType... types) throws RemoteException {
		final ISynchronizeManager manager = ISynchronizeManager.Stub.asInterface(
				Robolectric.buildService(SynchronizeManager.class).create().get().onBind(null));
		manager.execute(false, types);
		waitFor("synchronization", new Callable<Boolean>() {
			@Override
			public Boolean call() throws RemoteException {
				runShareServices();
				return manager.isIdle();
			}
		});
	}

	/**
	 * Connects the services the app binds to: the share library's JsShareService (bound when the
	 * application started) and the app's ShareService (the local albums behind shared ones).
	 */
	public static void bindShareService() throws Exception {
		Field connection = JsPhotoApplication.class.getDeclaredField("mJsShareServiceConnection");
		connection.setAccessible(true);
		((ServiceConnection) connection.get(app())).onServiceConnected(new ComponentName(app(), JsShareService.class),
				Robolectric.buildService(JsShareService.class).create().get().onBind(null));
		ServiceController<jp.quaretix.android.milarix.jsphoto.v6.service.ShareService> controller = Robolectric
				.buildService(jp.quaretix.android.milarix.jsphoto.v6.service.ShareService.class).create();
		ComponentName name = new ComponentName(app(), controller.get().getClass());
		shadowOf(app()).setComponentNameAndServiceForBindService(name,
				controller.get().onBind(new Intent().setComponent(name)));
	}

	/** Runs each MediaShareService intent the app started, and those they start, to the end. */
	public static void runShareServices() {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			if (!MediaShareService.class.getName().equals(intent.getComponent().getClassName())) {
				continue;
			}
			final ServiceController<MediaShareService> controller = Robolectric.buildService(MediaShareService.class,
					intent).create().startCommand(0, 1);
			waitFor(intent.getAction(), new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return shadowOf(controller.get()).getStopSelfId() == 1;
				}
			});
			controller.destroy();
		}
	}

	/** Starts the activity that the activity started last, with that intent. */
	public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("expected " + type.getSimpleName() + ", got " + intent);
		}
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** A second device on the share server, talking HTTP to it as another copy of the app would. */
	public static final class Device {
		public String accountToken;

		private String mAuthorization;

		/** Share API calls with the account token of a signed-in account, e.g. the app's own. */
		public static Device as(String accountToken) {
			Device device = new Device();
			device.accountToken = accountToken;
			return device;
		}

		/** A device signed up with the nickname and the GCM registration id. */
		public static Device signUp(String nickname, String registrationId) throws IOException {
			Device device = new Device();
			Map<String, String> jsmedia = json(request("POST", LocalServer.ROOT + "/jsmedia/account/create/", null, null));
			device.mAuthorization = "JsMedia devid=" + jsmedia.get("devid") + ", token=" + jsmedia.get("token");
			device.accountToken = json(device.certify("nickname", nickname, "registrationId", registrationId,
					"deviceType", "0", "locale", "en-US")).get("token");
			return device;
		}

		/** Uploads a JPEG to the album in the transaction, as the uploader does; the new media id. */
		public String upload(String albumToken, String transactionKey, byte[] jpeg) throws IOException {
			String boundary = "local-boundary";
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			String[] fields = { "transactionKey", transactionKey, "accountToken", accountToken, "albumToken", albumToken,
					"media", "{\"fileName\":\"photo.jpg\",\"contentType\":\"image/jpeg\"}" };
			for (int i = 0; i < fields.length; i += 2) {
				body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n"
						+ fields[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
			}
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"content\"; filename=\"photo.jpg\"\r\n"
					+ "Content-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			body.write(jpeg);
			body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
			HttpURLConnection connection = (HttpURLConnection) new URL(ShareService.BASE + "/share/mediaUpload/")
					.openConnection();
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			connection.getOutputStream().write(body.toByteArray());
			return json(new String(readAll(connection.getInputStream()), StandardCharsets.UTF_8)).get("mediaId");
		}

		/** Asks to join the album of the share URL, as the share request screen does; the status. */
		public int join(String shareUrl, String comment) throws IOException {
			try {
				certify("accountToken", accountToken, "albumToken", Uri.parse(shareUrl).getQueryParameter("albumToken"),
						"comment", comment);
				return 200;
			} catch (HttpStatusException e) {
				return e.status;
			}
		}

		private String certify(String... params) throws IOException {
			String preferences = request("GET", LocalServer.ROOT + "/jsmedia/auth/preferences/", mAuthorization, null);
			List<Map<String, Object>> list = GSON.fromJson(preferences, new TypeToken<List<Map<String, Object>>>() {
			}.getType());
			String authUrl = (String) list.get(0).get("authUrl");
			return request("POST", authUrl, null, form(params));
		}

		/** A share API call (path below the share base) with the account token; the answer's body. */
		public String call(String method, String path, String... params) throws IOException {
			String[] all = Arrays.copyOf(params, params.length + 2);
			all[params.length] = "accountToken";
			all[params.length + 1] = accountToken;
			String url = ShareService.BASE + "/" + path;
			return "GET".equals(method) ? request(method, url + "?" + form(all), null, null)
					: request(method, url, null, form(all));
		}
	}

	private static final Gson GSON = new Gson();

	/** A status other than 2xx. */
	public static final class HttpStatusException extends IOException {
		public final int status;

		HttpStatusException(int status, String body) {
			super(status + " " + body);
			this.status = status;
		}
	}

	/** Sends a request with an optional form body; answers the body of a 2xx answer. */
	static String request(String method, String url, String authorization, String form) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		if (authorization != null) {
			connection.setRequestProperty("Authorization", authorization);
		}
		if (form != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(form.getBytes(StandardCharsets.UTF_8));
			out.close();
		}
		int status = connection.getResponseCode();
		InputStream in = status < 300 ? connection.getInputStream() : connection.getErrorStream();
		String body = in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
		if (status >= 300) {
			throw new HttpStatusException(status, body);
		}
		return body;
	}

	/** The bytes served at the URL. */
	public static byte[] download(String url) throws IOException {
		return readAll(new URL(url).openStream());
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	/** name, value, name, value... as an url-encoded form, leaving out null values. */
	static String form(String... params) throws IOException {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < params.length; i += 2) {
			if (params[i + 1] != null) {
				form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(params[i], "UTF-8")).append('=')
						.append(URLEncoder.encode(params[i + 1], "UTF-8"));
			}
		}
		return form.toString();
	}

	public static Map<String, String> json(String json) {
		return GSON.fromJson(json, new TypeToken<Map<String, String>>() {
		}.getType());
	}
}
