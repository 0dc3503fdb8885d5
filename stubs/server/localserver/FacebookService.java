/*
 * Stand-in for Facebook's Graph API "fql" path as the Facebook SDK stand-in (stubs/lib
 * com.facebook.android.Facebook.request) sends to it: runs the simple FQL the app asks (SELECT
 * columns FROM album|photo|video|place WHERE column = value|me() [ORDER BY column [ASC|DESC]])
 * over the albums, photos, videos and places a caller adds, and answers {"data":[...]}. The token
 * "local-token:<user>" (the SDK stand-in's session uses "local-token:me") is that user's. Images
 * and videos are served by FileService under names holding "fbcdn", as the app expects of them.
 */
package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FacebookService implements LocalServer.Service, HttpHandler {

	public static final String PREFIX = "/facebook/";

	private static final Pattern FQL = Pattern.compile("(?is)\\s*SELECT\\s+(.+?)\\s+FROM\\s+(\\w+)"
			+ "\\s+WHERE\\s+(\\w+)\\s*=\\s*(me\\(\\)|\"[^\"]*\"|'[^']*'|\\d+)"
			+ "(?:\\s+ORDER\\s+BY\\s+(\\w+)(?:\\s+(ASC|DESC))?)?\\s*");

	private final FileService mFiles;

	/** Rows per FQL table, each a map of column to value. */
	private final Map<String, List<Map<String, JsonElement>>> mTables = new LinkedHashMap<String, List<Map<String, JsonElement>>>();

	public FacebookService(FileService files) {
		mFiles = files;
	}

	@Override
	public void register(HttpServer server) {
		server.createContext(PREFIX, this);
	}

	@Override
	public synchronized void reset() {
		mTables.clear();
	}

	/** Adds an album of the user; times in ms (FQL answers seconds). */
	public synchronized void addAlbum(String user, String albumId, String name, long created, long modified) {
		Map<String, JsonElement> row = row("album", "owner", user);
		row.put("object_id", new JsonPrimitive(albumId));
		row.put("type", new JsonPrimitive("normal"));
		row.put("name", new JsonPrimitive(name));
		row.put("created", new JsonPrimitive(created / 1000));
		row.put("modified", new JsonPrimitive(modified / 1000));
		row.put("photo_count", new JsonPrimitive(0));
	}

	/** Adds a photo to an album of the user and counts it there; placeId may be null. */
	public synchronized void addPhoto(String user, String albumId, String photoId, String caption, long created,
			long modified, String placeId, byte[] jpeg) {
		Map<String, JsonElement> row = row("photo", "owner", user);
		row.put("album_object_id", new JsonPrimitive(albumId));
		row.put("object_id", new JsonPrimitive(photoId));
		row.put("caption", new JsonPrimitive(caption));
		row.put("created", new JsonPrimitive(created / 1000));
		row.put("modified", new JsonPrimitive(modified / 1000));
		row.put("src_big", new JsonPrimitive(mFiles.put("fbcdn/photo/" + photoId + ".jpg", "image/jpeg", jpeg)));
		row.put("place_id", placeId == null ? JsonNull.INSTANCE : new JsonPrimitive(placeId));
		for (Map<String, JsonElement> album : mTables.get("album")) {
			if (album.get("object_id").getAsString().equals(albumId)) {
				album.put("photo_count", new JsonPrimitive(album.get("photo_count").getAsInt() + 1));
			}
		}
	}

	/** Adds a video of the user (the app puts them all in one album); times in ms. */
	public synchronized void addVideo(String user, String videoId, String description, long created, long updated,
			byte[] thumbnailJpeg, byte[] mp4) {
		Map<String, JsonElement> row = row("video", "owner", user);
		row.put("vid", new JsonPrimitive(videoId));
		row.put("description", new JsonPrimitive(description));
		row.put("created_time", new JsonPrimitive(created / 1000));
		row.put("updated_time", new JsonPrimitive(updated / 1000));
		row.put("src", new JsonPrimitive(mFiles.put("fbcdn/hvideo/" + videoId + ".mp4", "video/mp4", mp4)));
		row.put("thumbnail_link", new JsonPrimitive(mFiles.put("fbcdn/vthumb/" + videoId + ".jpg", "image/jpeg",
				thumbnailJpeg)));
	}

	public synchronized void addPlace(String placeId, String name, double latitude, double longitude) {
		Map<String, JsonElement> row = row("place", "page_id", placeId);
		row.put("name", new JsonPrimitive(name));
		row.put("latitude", new JsonPrimitive(latitude));
		row.put("longitude", new JsonPrimitive(longitude));
	}

	private Map<String, JsonElement> row(String table, String key, String value) {
		List<Map<String, JsonElement>> rows = mTables.get(table);
		if (rows == null) {
			rows = new ArrayList<Map<String, JsonElement>>();
			mTables.put(table, rows);
		}
		Map<String, JsonElement> row = new LinkedHashMap<String, JsonElement>();
		row.put(key, new JsonPrimitive(value));
		rows.add(row);
		return row;
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
		Map<String, String> query = Http.query(exchange);
		String token = query.get("access_token");
		if (token == null || !token.startsWith("local-token:")) {
			error(exchange, 190, "OAuthException", "Invalid OAuth access token.");
		} else if (!path.equals("fql")) {
			error(exchange, 2500, "OAuthException", "Unknown path components: /" + path);
		} else {
			Matcher fql = FQL.matcher(query.get("q") == null ? "" : query.get("q"));
			if (!fql.matches() || !fql.group(2).matches("(?i)album|photo|video|place")) {
				error(exchange, 601, "OAuthException", "(#601) Parser error: unexpected query");
				return;
			}
			JsonObject answer = new JsonObject();
			answer.add("data", select(fql, token.substring("local-token:".length())));
			Http.json(exchange, 200, answer.toString());
		}
	}

	/** The selected columns of the rows whose column equals the value and that the user may see. */
	private JsonArray select(Matcher fql, String user) {
		List<Map<String, JsonElement>> rows = mTables.get(fql.group(2).toLowerCase());
		String value = fql.group(4).equalsIgnoreCase("me()") ? user : fql.group(4).replaceAll("^[\"']|[\"']$", "");
		List<Map<String, JsonElement>> found = new ArrayList<Map<String, JsonElement>>();
		if (rows != null) {
			for (Map<String, JsonElement> row : rows) {
				JsonElement cell = row.get(fql.group(3).toLowerCase());
				JsonElement owner = row.get("owner");
				if (cell != null && !cell.isJsonNull() && cell.getAsString().equals(value)
						&& (owner == null || owner.getAsString().equals(user))) {
					found.add(row);
				}
			}
		}
		final String order = fql.group(5) == null ? null : fql.group(5).toLowerCase();
		final int sign = "DESC".equalsIgnoreCase(fql.group(6)) ? -1 : 1;
		if (order != null) {
			Collections.sort(found, new Comparator<Map<String, JsonElement>>() {
				@Override
				public int compare(Map<String, JsonElement> lhs, Map<String, JsonElement> rhs) {
					return sign * Double.compare(number(lhs.get(order)), number(rhs.get(order)));
				}
			});
		}
		JsonArray data = new JsonArray();
		for (Map<String, JsonElement> row : found) {
			JsonObject item = new JsonObject();
			for (String column : fql.group(1).split(",")) {
				JsonElement cell = row.get(column.trim().toLowerCase());
				item.add(column.trim(), cell == null ? JsonNull.INSTANCE : cell);
			}
			data.add(item);
		}
		return data;
	}

	private static double number(JsonElement cell) {
		return cell == null || cell.isJsonNull() ? 0 : cell.getAsDouble();
	}

	private static void error(HttpExchange exchange, int code, String type, String message) throws IOException {
		JsonObject error = new JsonObject();
		error.addProperty("message", message);
		error.addProperty("type", type);
		error.addProperty("code", code);
		JsonObject answer = new JsonObject();
		answer.add("error", error);
		Http.json(exchange, 400, answer.toString());
	}
}
