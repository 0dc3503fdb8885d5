/*
 * Stand-in: the one local HTTP server on 127.0.0.1 that replaces the remote parties the app talks to
 * (the share server, jsmedia, KPI, image recognition, geocoding, Picasa, Calendar, Facebook data, plain
 * files). Each party is a Service under its own path prefix; the app's string resources point at
 * ROOT. Started by the tests and by the README's start command; state lives in memory.
 */
package localserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public final class LocalServer {

	public static final int PORT = 18765;

	public static final String ROOT = "http://127.0.0.1:" + PORT;

	/** One remote party: registers its contexts and can forget its state. */
	public interface Service {
		void register(HttpServer server);

		void reset();
	}

	private static HttpServer sServer;

	private static final List<Service> SERVICES = new ArrayList<Service>();

	private LocalServer() {
	}

	/** The services, one per remote party; each adds itself here. */
	private static List<Service> services() {
		List<Service> list = new ArrayList<Service>();
		FileService files = new FileService();
		list.add(files);
		ShareState share = new ShareState();
		list.add(new JsMediaService(share));
		list.add(new ShareService(share, files));
		list.add(new KpiService());
		list.add(new ImageRecognitionService());
		list.add(new GeocoderService());
		list.add(new PicasaService());
		list.add(new CalendarService());
		list.add(new FacebookService(files));
		return list;
	}

	/** Starts the server once per JVM; later calls do nothing. */
	public static synchronized void start() {
		if (sServer != null) {
			return;
		}
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
			server.setExecutor(Executors.newCachedThreadPool());
			SERVICES.addAll(services());
			for (Service service : SERVICES) {
				service.register(server);
			}
			server.start();
			sServer = server;
		} catch (IOException e) {
			throw new IllegalStateException("local server could not start on port " + PORT, e);
		}
	}

	/** Forgets every service's state (between tests). */
	public static synchronized void reset() {
		for (Service service : SERVICES) {
			service.reset();
		}
	}

	@SuppressWarnings("unchecked")
	public static synchronized <T extends Service> T get(Class<T> type) {
		start();
		for (Service service : SERVICES) {
			if (type.isInstance(service)) {
				return (T) service;
			}
		}
		throw new IllegalArgumentException(type.getName());
	}
}
