/*
 * Stand-in for the usage-statistics (KPI) server: takes the zipped CSV that KPIConnectService posts
 * to api/usInsert/, refuses a wrong secret, and keeps every row it unzipped for a test to read.
 */
package localserver;

import au.com.bytecode.opencsv.CSVReader;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class KpiService implements LocalServer.Service, HttpHandler {

	public static final String PREFIX = "/kpi/";

	/** The value of the app's kpi_server_key setting. */
	public static final String SECRET = "local-kpi-key";

	/** One accepted upload: the hashed account it came from and its CSV rows. */
	public static final class Upload {
		public String account;
		public List<String[]> rows = new ArrayList<String[]>();
	}

	private final List<Upload> mUploads = new ArrayList<Upload>();

	@Override
	public void register(HttpServer server) {
		server.createContext(PREFIX, this);
	}

	@Override
	public synchronized void reset() {
		mUploads.clear();
	}

	/** The uploads accepted so far, oldest first. */
	public synchronized List<Upload> uploads() {
		return new ArrayList<Upload>(mUploads);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
		if (!path.equals("api/usInsert/") || !"POST".equals(exchange.getRequestMethod())) {
			Http.text(exchange, 404, "not found: " + path);
			return;
		}
		Map<String, Http.Part> parts = new HashMap<String, Http.Part>();
		Map<String, String> params = Http.params(exchange, parts);
		if (!SECRET.equals(params.get("secret"))) {
			Http.text(exchange, 403, "wrong secret");
			return;
		}
		Http.Part content = parts.get("content");
		if (content == null || params.get("account") == null) {
			Http.text(exchange, 400, "account and content are required");
			return;
		}
		Upload upload = new Upload();
		upload.account = params.get("account");
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(content.data));
		for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
			Reader reader = new BufferedReader(new InputStreamReader(zip, StandardCharsets.UTF_8));
			reader.mark(1);
			if (reader.read() != '\uFEFF') {
				reader.reset();
			}
			upload.rows.addAll(new CSVReader(reader).readAll());
		}
		if (upload.rows.isEmpty()) {
			Http.text(exchange, 400, "no rows");
			return;
		}
		synchronized (this) {
			mUploads.add(upload);
		}
		Http.text(exchange, 200, "OK");
	}
}
