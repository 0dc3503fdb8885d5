/*
 * Stand-in for the image recognition API that APIClient calls: creates device accounts, answers
 * the model name, stores each uploaded JPEG with its fields, answers the media list and keeps the
 * album titles the user edited (mediaEditInsert, by media id). It
 * recognises nothing itself: the caller (a test or the start command's setup) sets the result of
 * a photo through setTags, setWords and setPoi; a photo without one answers null results.
 */
package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImageRecognitionService implements LocalServer.Service, HttpHandler {

	public static final String PREFIX = "/reco/";

	/** The value of the app's imagerecognition_api_secret setting. */
	public static final String SECRET = "local-reco-secret";

	/** One uploaded photo as the app sent it. */
	public static final class Media {
		public long id;
		public String deviceId;
		public long tagId;
		public long photoId;
		public String location;
		public String locale;
		public byte[] jpeg;
		/** The album title the user gave it later, or null. */
		public String editTitle;
	}

	private static final class Result {
		JsonArray tags;
		JsonArray words;
		JsonArray pois;
	}

	private final Set<String> mDevices = new HashSet<String>();

	private final Map<Long, Media> mMedia = new HashMap<Long, Media>();

	private final Map<Long, Result> mResults = new HashMap<Long, Result>();

	private String mModelName = "model-1";

	private long mLastId;

	@Override
	public void register(HttpServer server) {
		server.createContext(PREFIX, this);
	}

	@Override
	public synchronized void reset() {
		mDevices.clear();
		mMedia.clear();
		mResults.clear();
		mModelName = "model-1";
		mLastId = 0;
	}

	/** A new name makes the app send its recognised photos again. */
	public synchronized void setModelName(String name) {
		mModelName = name;
	}

	/** The recognised tags of a photo with their scores, best first; the app reads five. */
	public synchronized void setTags(long photoId, String[] tags, double[] scores) {
		JsonArray array = new JsonArray();
		for (int i = 0; i < tags.length; i++) {
			JsonObject tag = new JsonObject();
			tag.addProperty("tag", tags[i]);
			tag.addProperty("score", String.valueOf(scores[i]));
			array.add(tag);
		}
		result(photoId).tags = array;
	}

	/**
	 * The words read in a photo (character recognition), each with the category the recogniser put
	 * it in (the app looks for its special categories, such as a school or a museum).
	 */
	public synchronized void setWords(long photoId, String[] words, String[] categories) {
		JsonArray array = new JsonArray();
		for (int i = 0; i < words.length; i++) {
			JsonObject text = new JsonObject();
			text.addProperty("text", words[i]);
			text.addProperty("category", categories[i]);
			array.add(text);
		}
		result(photoId).words = array;
	}

	/** The place a photo was taken at. */
	public synchronized void setPoi(long photoId, String name, double distance, String category, long checkinsCount) {
		JsonObject poi = new JsonObject();
		poi.addProperty("name", name);
		poi.addProperty("distance", String.valueOf(distance));
		poi.addProperty("category", category);
		poi.addProperty("checkinsCount", String.valueOf(checkinsCount));
		JsonArray array = new JsonArray();
		array.add(poi);
		result(photoId).pois = array;
	}

	/** The uploads so far, oldest first. */
	public synchronized List<Media> media() {
		List<Media> list = new ArrayList<Media>();
		for (long id = 1; id <= mLastId; id++) {
			list.add(mMedia.get(id));
		}
		return list;
	}

	private Result result(long photoId) {
		Result result = mResults.get(photoId);
		if (result == null) {
			result = new Result();
			mResults.put(photoId, result);
		}
		return result;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
		Map<String, Http.Part> parts = new HashMap<String, Http.Part>();
		Map<String, String> params = Http.params(exchange, parts);
		if (path.equals("api/account/createAccount/")) {
			if (!SECRET.equals(params.get("secret"))) {
				Http.text(exchange, 403, "wrong secret");
				return;
			}
			JsonObject answer = new JsonObject();
			answer.addProperty("devid", createDevice());
			Http.json(exchange, 200, answer.toString());
			return;
		}
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		String prefix = "RecolleAuth devid=";
		String deviceId = auth != null && auth.startsWith(prefix) ? auth.substring(prefix.length()) : null;
		synchronized (this) {
			if (!mDevices.contains(deviceId)) {
				Http.text(exchange, 401, "unknown device");
			} else if (path.equals("api/data/mediaRecoModel/")) {
				Http.text(exchange, 200, mModelName);
			} else if (path.equals("api/data/mediaUpload/") && parts.get("content") != null
					&& params.get("media") != null) {
				Http.json(exchange, 200, upload(deviceId, params.get("media"), parts.get("content").data));
			} else if (path.equals("api/data/mediaEditInsert/") && params.get("media") != null) {
				JsonObject edit = JsonParser.parseString(params.get("media")).getAsJsonObject();
				Media media = mMedia.get(edit.get("id").getAsLong());
				if (media == null || !media.deviceId.equals(deviceId)) {
					Http.text(exchange, 400, "unknown media");
				} else {
					media.editTitle = edit.has("editTitle") ? edit.get("editTitle").getAsString() : null;
					Http.text(exchange, 200, "OK");
				}
			} else if (path.equals("api/data/mediaList/") && params.get("mediaIdList") != null) {
				JsonArray list = list(deviceId, params.get("mediaIdList"));
				if (list.size() == 0) {
					Http.send(exchange, 204, "application/json", null);
				} else {
					Http.json(exchange, 200, list.toString());
				}
			} else {
				Http.text(exchange, 404, "not found: " + path);
			}
		}
	}

	private synchronized String createDevice() {
		String deviceId = "reco-device-" + (mDevices.size() + 1);
		mDevices.add(deviceId);
		return deviceId;
	}

	private String upload(String deviceId, String json, byte[] jpeg) {
		JsonObject fields = JsonParser.parseString(json).getAsJsonObject();
		Media media = new Media();
		media.id = ++mLastId;
		media.deviceId = deviceId;
		media.tagId = Long.parseLong(fields.get("tagId").getAsString());
		media.photoId = Long.parseLong(fields.get("photoId").getAsString());
		media.location = fields.get("location").getAsString();
		media.locale = fields.get("locale").getAsString();
		media.jpeg = jpeg;
		mMedia.put(media.id, media);
		JsonObject answer = new JsonObject();
		answer.addProperty("id", media.id);
		answer.addProperty("tagId", String.valueOf(media.tagId));
		answer.addProperty("photoId", String.valueOf(media.photoId));
		return answer.toString();
	}

	/** Each known media of the device with its result; unknown ids are left out. */
	private JsonArray list(String deviceId, String idList) {
		JsonArray answer = new JsonArray();
		for (JsonElement id : JsonParser.parseString(idList).getAsJsonArray()) {
			Media media = mMedia.get(id.getAsLong());
			if (media == null || !media.deviceId.equals(deviceId)) {
				continue;
			}
			Result result = mResults.get(media.photoId);
			JsonObject item = new JsonObject();
			item.addProperty("id", media.id);
			item.addProperty("tagId", media.tagId);
			item.addProperty("photoId", media.photoId);
			item.addProperty("locale", media.locale);
			item.addProperty("recoResult", result == null || result.tags == null ? null : result.tags.toString());
			JsonObject word = null;
			if (result != null && result.words != null) {
				word = new JsonObject();
				word.addProperty("word", result.words.toString());
			}
			item.addProperty("recoResultChar", word == null ? null : word.toString());
			item.addProperty("recoResultPoi", result == null || result.pois == null ? null : result.pois.toString());
			answer.add(item);
		}
		return answer;
	}
}
