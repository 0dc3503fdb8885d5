/*
 * Stand-in helper for the local server (stubs/server): reads query strings, url-encoded forms and
 * multipart/form-data bodies, and writes answers.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Request bodies are read fully into memory before parsing. params starts from the query and then
 * adds the POST fields, so a body field replaces a query parameter of the same name. Only
 * multipart parts without a filename become params. The multipart parser expects CRLF line ends
 * and keeps only parts that have a name; a later part replaces an earlier one with the same name.
 * It stops at the closing delimiter, or at a part that lacks its header end or the next delimiter.
 * send always closes the exchange, and a null or empty body goes out with no body (length -1).
 */
public final class Http {

	/** One part of a multipart body. */
	public static final class Part {
		public String name;
		public String fileName;
		public String contentType;
		public byte[] data;

		public String text() {
			return new String(data, StandardCharsets.UTF_8);
		}
	}

	private Http() {
	}

	public static byte[] body(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	public static Map<String, String> query(HttpExchange exchange) {
		return decodeForm(exchange.getRequestURI().getRawQuery());
	}

	/** The query parameters, plus the form fields or text parts of a POST body. */
	public static Map<String, String> params(HttpExchange exchange, Map<String, Part> parts) throws IOException {
		Map<String, String> params = query(exchange);
		if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
			return params;
		}
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		byte[] body = body(exchange);
		if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
			Map<String, Part> read = multipart(type, body);
			for (Part part : read.values()) {
				if (part.fileName == null) {
					params.put(part.name, part.text());
				}
			}
			if (parts != null) {
				parts.putAll(read);
			}
		} else {
			params.putAll(decodeForm(new String(body, StandardCharsets.UTF_8)));
		}
		return params;
	}

	public static Map<String, String> decodeForm(String form) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (form == null || form.isEmpty()) {
			return map;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(decode(key), decode(value));
		}
		return map;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static Map<String, Part> multipart(String contentType, byte[] body) {
		Map<String, Part> parts = new LinkedHashMap<String, Part>();
		int b = contentType.indexOf("boundary=");
		String boundary = contentType.substring(b + 9).split(";")[0].trim();
		if (boundary.startsWith("\"")) {
			boundary = boundary.substring(1, boundary.length() - 1);
		}
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			start += 2; // CRLF
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(body, delimiter, headerEnd);
			if (headerEnd < 0 || next < 0) {
				break;
			}
			Part part = new Part();
			String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
			for (String line : headers.split("\r\n")) {
				String lower = line.toLowerCase();
				if (lower.startsWith("content-disposition:")) {
					part.name = attribute(line, "name");
					part.fileName = attribute(line, "filename");
				} else if (lower.startsWith("content-type:")) {
					part.contentType = line.substring(13).trim();
				}
			}
			int dataStart = headerEnd + 4;
			int dataEnd = next - 2; // CRLF before the delimiter
			part.data = new byte[Math.max(0, dataEnd - dataStart)];
			System.arraycopy(body, dataStart, part.data, 0, part.data.length);
			if (part.name != null) {
				parts.put(part.name, part);
			}
			pos = next;
		}
		return parts;
	}

	private static String attribute(String header, String name) {
		for (String piece : header.split(";")) {
			piece = piece.trim();
			if (piece.startsWith(name + "=")) {
				String value = piece.substring(name.length() + 1);
				if (value.startsWith("\"") && value.endsWith("\"")) {
					value = value.substring(1, value.length() - 1);
				}
				return value;
			}
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	public static void send(HttpExchange exchange, int status, String contentType, byte[] data) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		if (data == null || data.length == 0) {
			exchange.sendResponseHeaders(status, -1);
		} else {
			exchange.sendResponseHeaders(status, data.length);
			OutputStream out = exchange.getResponseBody();
			out.write(data);
		}
		exchange.close();
	}

	public static void text(HttpExchange exchange, int status, String text) throws IOException {
		send(exchange, status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
	}

	public static void json(HttpExchange exchange, int status, String json) throws IOException {
		send(exchange, status, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
	}
}
