/*
 * Stand-in for the Google Calendar API v3 as GoogleCalendarSynchronizer uses it through the real
 * calendar library: the calendar list and the events lists (one by one or in a multipart/mixed
 * batch) of the calendars and events a caller adds. The bearer of the token
 * "local-token:<account>" (what the Play-services stand-in hands out) reads that account.
 */
package localserver;

import com.google.api.client.util.DateTime;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers calendar-list and events-list GETs, singly or in a multipart batch, from in-memory
 * accounts that callers fill through addCalendar, addEvent and cancelEvent; handle and the
 * mutators are synchronized on the instance, and now() gives every change a strictly later updated
 * time.
 */
public class CalendarService implements LocalServer.Service, HttpHandler {

	public static final String PREFIX = "/gcal/";

	private static final String API = PREFIX + "calendar/v3/";

	private static final class Event {
		String id, summary, status = "confirmed";
		long start, end, updated;
	}

	private static final class Calendar {
		String id, summary;
		boolean selected, hidden;
		final Map<String, Event> events = new LinkedHashMap<String, Event>();
	}

	/** An answer: status and JSON body. */
	private static final class Answer {
		final int status;
		final String json;

		Answer(int status, String json) {
			this.status = status;
			this.json = json;
		}
	}

	private final Map<String, Map<String, Calendar>> mAccounts = new LinkedHashMap<String, Map<String, Calendar>>();

	private long mClock;

	@Override
	public void register(HttpServer server) {
		server.createContext(PREFIX, this);
	}

	@Override
	public synchronized void reset() {
		mAccounts.clear();
	}

	public synchronized void addCalendar(String account, String calendarId, String summary, boolean selected,
			boolean hidden) {
		Map<String, Calendar> calendars = mAccounts.get(account);
		if (calendars == null) {
			calendars = new LinkedHashMap<String, Calendar>();
			mAccounts.put(account, calendars);
		}
		Calendar calendar = new Calendar();
		calendar.id = calendarId;
		calendar.summary = summary;
		calendar.selected = selected;
		calendar.hidden = hidden;
		calendars.put(calendarId, calendar);
	}

	/** Adds or replaces a timed event (times in ms); it counts as updated now. */
	public synchronized void addEvent(String account, String calendarId, String eventId, String summary, long start,
			long end) {
		Event event = new Event();
		event.id = eventId;
		event.summary = summary;
		event.start = start;
		event.end = end;
		event.updated = now();
		mAccounts.get(account).get(calendarId).events.put(eventId, event);
	}

	/** Marks an event cancelled; lists asked with updatedMin still return it. */
	public synchronized void cancelEvent(String account, String calendarId, String eventId) {
		Event event = mAccounts.get(account).get(calendarId).events.get(eventId);
		event.status = "cancelled";
		event.updated = now();
	}

	/** The wall clock, but strictly later than any time handed out before. */
	private long now() {
		mClock = Math.max(mClock + 1, System.currentTimeMillis());
		return mClock;
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.equals(PREFIX + "batch") && "POST".equals(exchange.getRequestMethod())) {
			batch(exchange);
			return;
		}
		Answer answer = answer(exchange.getRequestHeaders().getFirst("Authorization"), exchange.getRequestURI());
		Http.json(exchange, answer.status, answer.json);
	}

	/** Answers one GET of the API. */
	private Answer answer(String authorization, URI uri) {
		String prefix = "Bearer local-token:";
		if (authorization == null || !authorization.startsWith(prefix)) {
			return error(401, "Invalid Credentials");
		}
		Map<String, Calendar> calendars = mAccounts.get(authorization.substring(prefix.length()));
		if (calendars == null) {
			calendars = Collections.emptyMap();
		}
		String path = uri.getPath();
		if (path.equals(API + "users/me/calendarList")) {
			JsonArray items = new JsonArray();
			for (Calendar calendar : calendars.values()) {
				JsonObject item = new JsonObject();
				item.addProperty("id", calendar.id);
				item.addProperty("summary", calendar.summary);
				item.addProperty("hidden", calendar.hidden);
				item.addProperty("selected", calendar.selected);
				items.add(item);
			}
			JsonObject list = new JsonObject();
			list.addProperty("kind", "calendar#calendarList");
			list.add("items", items);
			return new Answer(200, list.toString());
		}
		String[] segments = path.substring(Math.min(path.length(), API.length())).split("/");
		if (path.startsWith(API) && segments.length == 3 && segments[0].equals("calendars")
				&& segments[2].equals("events") && calendars.containsKey(segments[1])) {
			return new Answer(200, events(calendars.get(segments[1]), Http.decodeForm(uri.getRawQuery())));
		}
		return error(404, "Not Found");
	}

	/** The events that are in the time range, with the cancelled ones when updatedMin is given. */
	private static String events(Calendar calendar, Map<String, String> query) {
		long timeMin = time(query.get("timeMin"), Long.MIN_VALUE);
		long timeMax = time(query.get("timeMax"), Long.MAX_VALUE);
		long updatedMin = time(query.get("updatedMin"), Long.MIN_VALUE);
		int maxResults = query.get("maxResults") == null ? 250 : Integer.parseInt(query.get("maxResults"));
		List<Event> events = new ArrayList<Event>();
		for (Event event : calendar.events.values()) {
			boolean cancelled = event.status.equals("cancelled");
			if (event.end > timeMin && event.start < timeMax && event.updated >= updatedMin
					&& (!cancelled || query.containsKey("updatedMin"))) {
				events.add(event);
			}
		}
		// Any other orderBy, such as startTime, is ignored and insertion order kept, unlike the
		// API.
		if ("updated".equals(query.get("orderBy"))) {
			Collections.sort(events, new Comparator<Event>() {
				@Override
				public int compare(Event lhs, Event rhs) {
					return Long.compare(lhs.updated, rhs.updated);
				}
			});
		}
		JsonArray items = new JsonArray();
		// The list is cut at maxResults with no nextPageToken, unlike the API, which lets the rest
		// be paged.
		for (Event event : events.subList(0, Math.min(maxResults, events.size()))) {
			JsonObject item = new JsonObject();
			item.addProperty("id", event.id);
			item.addProperty("status", event.status);
			item.addProperty("updated", new DateTime(event.updated).toStringRfc3339());
			if (!event.status.equals("cancelled")) {
				item.addProperty("summary", event.summary);
				item.add("start", dateTime(event.start));
				item.add("end", dateTime(event.end));
			}
			items.add(item);
		}
		JsonObject list = new JsonObject();
		list.addProperty("kind", "calendar#events");
		list.addProperty("summary", calendar.summary);
		list.add("items", items);
		return list.toString();
	}

	private static JsonObject dateTime(long millis) {
		JsonObject dateTime = new JsonObject();
		dateTime.addProperty("dateTime", new DateTime(millis).toStringRfc3339());
		return dateTime;
	}

	private static long time(String rfc3339, long absent) {
		return rfc3339 == null ? absent : DateTime.parseRfc3339(rfc3339).getValue();
	}

	private static Answer error(int code, String message) {
		JsonObject error = new JsonObject();
		error.addProperty("code", code);
		error.addProperty("message", message);
		JsonObject body = new JsonObject();
		body.add("error", error);
		return new Answer(code, body.toString());
	}

	/**
	 * A multipart/mixed body of application/http parts, each a GET request line and its headers;
	 * the answer holds one application/http response part for each, in the same order.
	 */
	private void batch(HttpExchange exchange) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
		String body = new String(Http.body(exchange), StandardCharsets.UTF_8);
		StringBuilder out = new StringBuilder();
		String[] parts = body.split("--" + boundary);
		for (int i = 1; i < parts.length; i++) {
			String part = parts[i];
			if (part.startsWith("--")) {
				break;
			}
			// the part's own headers, then the embedded request
			String[] sections = part.split("\r\n\r\n", 2);
			String contentId = header(sections[0], "Content-ID");
			String[] request = sections[1].split("\r\n\r\n", 2)[0].split("\r\n");
			// The part's method is never read: each part is answered as a GET, unlike the API.
			String target = request[0].split(" ")[1];
			String authorization = null;
			for (int h = 1; h < request.length; h++) {
				if (request[h].toLowerCase().startsWith("authorization:")) {
					authorization = request[h].substring(14).trim();
				}
			}
			Answer answer = answer(authorization, URI.create(target));
			out.append("--batch_local\r\nContent-Type: application/http\r\n");
			if (contentId != null) {
				out.append("Content-ID: response-").append(contentId).append("\r\n");
			}
			out.append("\r\nHTTP/1.1 ").append(answer.status).append(answer.status == 200 ? " OK" : " Error")
					.append("\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n").append(answer.json)
					.append("\r\n");
		}
		out.append("--batch_local--\r\n");
		Http.send(exchange, 200, "multipart/mixed; boundary=batch_local", out.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static String header(String headers, String name) {
		for (String line : headers.split("\r\n")) {
			if (line.toLowerCase().startsWith(name.toLowerCase() + ":")) {
				return line.substring(name.length() + 1).trim();
			}
		}
		return null;
	}
}
