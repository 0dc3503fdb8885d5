/*
 * Stand-in helper for the local server (stubs/server): a Service whose calls are dispatched by
 * their path below the service's prefix to one handler per endpoint, one call at a time on the
 * state the service keeps.
 */
package localserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class EndpointService implements LocalServer.Service, HttpHandler {

	/** One endpoint's handler. */
	public interface Endpoint {
		void handle(Call call) throws IOException;
	}

	/** One call: its exchange, its parameters (query, form fields, text parts) and file parts. */
	public static final class Call {
		public final HttpExchange exchange;
		public final Map<String, String> params;
		public final Map<String, Http.Part> parts = new LinkedHashMap<String, Http.Part>();

		Call(HttpExchange exchange) throws IOException {
			this.exchange = exchange;
			this.params = Http.params(exchange, parts);
		}

		public String param(String name) {
			return params.get(name);
		}

		public void json(Object answer) throws IOException {
			Http.json(exchange, 200, GSON.toJson(answer));
		}

		public void text(int status, String text) throws IOException {
			Http.text(exchange, status, text);
		}
	}

	protected static final Gson GSON = new Gson();

	private final String mPrefix;

	private final Object mLock;

	private final Map<String, Endpoint> mEndpoints = new HashMap<String, Endpoint>();

	/** @param prefix the path prefix, e.g. "/jsshare"; @param lock what calls hold while they run */
	protected EndpointService(String prefix, Object lock) {
		mPrefix = prefix;
		mLock = lock;
	}

	/** Adds the handler of the path below the prefix, e.g. "account/account/". */
	protected void on(String path, Endpoint endpoint) {
		mEndpoints.put(path, endpoint);
	}

	@Override
	public void register(HttpServer server) {
		server.createContext(mPrefix + "/", this);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(mPrefix.length() + 1);
		Endpoint endpoint = mEndpoints.get(path);
		try {
			if (endpoint == null) {
				Http.text(exchange, 404, "no endpoint " + path);
				return;
			}
			Call call = new Call(exchange);
			synchronized (mLock) {
				endpoint.handle(call);
			}
		} catch (RuntimeException e) {
			Http.text(exchange, 500, String.valueOf(e));
		}
	}
}
