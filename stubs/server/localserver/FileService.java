/*
 * Stand-in for the plain file hosts the app fetches from (media, icons, banners handed out as
 * absolute URLs): serves bytes that other services or a test put under /files/<name>.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileService implements LocalServer.Service, HttpHandler {

	public static final String PREFIX = "/files/";

	private final Map<String, byte[]> mFiles = new ConcurrentHashMap<String, byte[]>();

	private final Map<String, String> mTypes = new ConcurrentHashMap<String, String>();

	@Override
	public void register(HttpServer server) {
		server.createContext(PREFIX, this);
	}

	@Override
	public void reset() {
		mFiles.clear();
		mTypes.clear();
	}

	/** Keeps the bytes and answers the absolute URL they are served at. */
	public String put(String name, String contentType, byte[] data) {
		mFiles.put(name, data);
		mTypes.put(name, contentType);
		return LocalServer.ROOT + PREFIX + name;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring(PREFIX.length());
		byte[] data = mFiles.get(name);
		if (data == null) {
			Http.text(exchange, 404, "not found: " + name);
		} else {
			Http.send(exchange, 200, mTypes.get(name), data);
		}
	}
}
