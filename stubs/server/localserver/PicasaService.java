/*
 * Stand-in for Picasa Web Albums (the GData feeds PicasaClient reads with the gdata library): the
 * Atom feeds of the albums and photos of the accounts a caller adds, and the photos' images, with
 * or without the size segment the app inserts (s160/, s720/, s0/). The bearer of the token
 * "local-token:<account>" (what the Play-services stand-in hands out) may read that account.
 */
package localserver;

import com.google.gdata.data.DateTime;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds accounts, albums and photos in insertion-ordered maps that addAlbum, addPhoto and
 * removePhoto fill, and serves them as Atom feeds built as strings, plus the stored JPEG bytes
 * under the image path. The mutators and handle share one lock. Each change stamps the album and
 * the account with a strictly increasing time, which the updated-since filter on photo feeds
 * compares against.
 */
public class PicasaService implements LocalServer.Service, HttpHandler {

	public static final String PREFIX = "/picasa/";

	public static final String FEED = PREFIX + "data/feed/api/user/";

	public static final String IMAGE = PREFIX + "image/";

	private static final Pattern UPDATED_FILTER = Pattern.compile("xs:dateTime\\(updated\\)>xs:dateTime\\('([^']+)'\\)");

	private static final class Photo {
		String id, fileName, summary;
		long timestamp, published, updated;
		Double latitude, longitude;
		byte[] jpeg;
	}

	private static final class Album {
		String id, title, albumType;
		long published, updated;
		final Map<String, Photo> photos = new LinkedHashMap<String, Photo>();
	}

	private static final class Account {
		long updated;
		final Map<String, Album> albums = new LinkedHashMap<String, Album>();
	}

	private final Map<String, Account> mAccounts = new LinkedHashMap<String, Account>();

	private long mClock;

	@Override
	public void register(HttpServer server) {
		server.createContext(PREFIX, this);
	}

	@Override
	public synchronized void reset() {
		mAccounts.clear();
	}

	/** Adds an album (albumType "InstantUpload" marks the instant-upload one, else null). */
	public synchronized void addAlbum(String account, String albumId, String title, long published, String albumType) {
		Account owner = mAccounts.get(account);
		if (owner == null) {
			owner = new Account();
			mAccounts.put(account, owner);
		}
		Album album = new Album();
		album.id = albumId;
		album.title = title;
		album.published = published;
		album.albumType = albumType;
		album.updated = owner.updated = now();
		owner.albums.put(albumId, album);
	}

	/** Adds a photo to an album; latitude and longitude may be null. */
	public synchronized void addPhoto(String account, String albumId, String photoId, String fileName, String summary,
			long timestamp, Double latitude, Double longitude, byte[] jpeg) {
		Photo photo = new Photo();
		photo.id = photoId;
		photo.fileName = fileName;
		photo.summary = summary;
		photo.timestamp = timestamp;
		photo.latitude = latitude;
		photo.longitude = longitude;
		photo.jpeg = jpeg;
		photo.published = photo.updated = touch(account, albumId);
		mAccounts.get(account).albums.get(albumId).photos.put(photoId, photo);
	}

	public synchronized void removePhoto(String account, String albumId, String photoId) {
		touch(account, albumId);
		mAccounts.get(account).albums.get(albumId).photos.remove(photoId);
	}

	private long touch(String account, String albumId) {
		long now = now();
		mAccounts.get(account).updated = now;
		mAccounts.get(account).albums.get(albumId).updated = now;
		return now;
	}

	/** The wall clock, but strictly later than any time handed out before. */
	private long now() {
		mClock = Math.max(mClock + 1, System.currentTimeMillis());
		return mClock;
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.startsWith(IMAGE)) {
			image(exchange, path.substring(IMAGE.length()).split("/"));
			return;
		}
		if (!path.startsWith(FEED)) {
			Http.text(exchange, 404, "not found: " + path);
			return;
		}
		String[] segments = path.substring(FEED.length()).split("/");
		Account account = mAccounts.get(segments[0]);
		if (account == null) {
			Http.text(exchange, 404, "Unknown user.");
			return;
		}
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		// Only this exact AuthSub header is accepted for the account named in the path; the Picasa
		// service also took other Google authorization schemes such as OAuth.
		if (auth == null || !auth.equals("AuthSub token=\"local-token:" + segments[0] + "\"")) {
			Http.text(exchange, 403, "Token invalid");
			return;
		}
		Map<String, String> query = Http.query(exchange);
		// Of the fields parameter, only the numphotos>0 and updated-since filters checked below
		// are recognised; any other field selection is ignored and full entries are always
		// returned, unlike GData partial responses, which trim each entry to the selected
		// elements.
		String fields = query.get("fields") == null ? "" : query.get("fields");
		int start = query.get("start-index") == null ? 1 : Integer.parseInt(query.get("start-index"));
		int max = query.get("max-results") == null ? 1000 : Integer.parseInt(query.get("max-results"));
		String xml;
		if (segments.length == 1) {
			List<String> entries = new ArrayList<String>();
			for (Album album : account.albums.values()) {
				if (!fields.contains("gphoto:numphotos>0") || !album.photos.isEmpty()) {
					entries.add(albumEntry(segments[0], album));
				}
			}
			xml = feed(segments[0], "user", account.updated, account.albums.size(), start, max, entries);
		} else if (segments.length == 3 && segments[1].equals("albumid") && account.albums.containsKey(segments[2])) {
			Album album = account.albums.get(segments[2]);
			Matcher filter = UPDATED_FILTER.matcher(fields);
			long since = filter.find() ? DateTime.parseDateTime(filter.group(1)).getValue() : Long.MIN_VALUE;
			List<String> entries = new ArrayList<String>();
			for (Photo photo : album.photos.values()) {
				if (photo.updated > since) {
					entries.add(photoEntry(segments[0], album, photo));
				}
			}
			xml = feed(segments[0], "album", album.updated, album.photos.size(), start, max, entries);
		} else {
			Http.text(exchange, 404, "not found: " + path);
			return;
		}
		Http.send(exchange, 200, "application/atom+xml; charset=UTF-8", xml.getBytes("UTF-8"));
	}

	/** image/<account>/<photo id>/[<size>/]<file name> */
	private void image(HttpExchange exchange, String[] segments) throws IOException {
		Account account = segments.length >= 3 ? mAccounts.get(segments[0]) : null;
		if (account != null) {
			for (Album album : account.albums.values()) {
				Photo photo = album.photos.get(segments[1]);
				// The size segment between photo id and file name is skipped, so s160, s720 or s0
				// all return the same stored bytes unscaled, unlike Picasa, which returns the
				// image scaled to the requested size.
				if (photo != null && photo.fileName.equals(segments[segments.length - 1])) {
					Http.send(exchange, 200, "image/jpeg", photo.jpeg);
					return;
				}
			}
		}
		Http.text(exchange, 404, "no such image");
	}

	private static String imageUrl(String account, Photo photo) {
		return LocalServer.ROOT + IMAGE + account + "/" + photo.id + "/" + photo.fileName;
	}

	private static String feed(String account, String kind, long updated, int total, int start, int max,
			List<String> entries) {
		StringBuilder xml = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>\n");
		xml.append("<feed xmlns='http://www.w3.org/2005/Atom' xmlns:openSearch='http://a9.com/-/spec/opensearch/1.1/'")
				.append(" xmlns:gphoto='http://schemas.google.com/photos/2007' xmlns:media='http://search.yahoo.com/mrss/'")
				.append(" xmlns:georss='http://www.georss.org/georss' xmlns:gml='http://www.opengis.net/gml'>");
		xml.append("<id>").append(LocalServer.ROOT).append(FEED).append(escape(account)).append("</id>");
		xml.append("<updated>").append(time(updated)).append("</updated>");
		xml.append(kind(kind));
		xml.append("<title type='text'>").append(escape(account)).append("</title>");
		xml.append("<openSearch:totalResults>").append(total).append("</openSearch:totalResults>");
		xml.append("<openSearch:startIndex>").append(start).append("</openSearch:startIndex>");
		xml.append("<openSearch:itemsPerPage>").append(max).append("</openSearch:itemsPerPage>");
		for (int i = start - 1; i < entries.size() && i < start - 1 + max; i++) {
			xml.append(entries.get(i));
		}
		return xml.append("</feed>").toString();
	}

	private static String albumEntry(String account, Album album) {
		StringBuilder xml = new StringBuilder("<entry>");
		xml.append("<id>").append(LocalServer.ROOT).append(FEED).append(escape(account)).append("/albumid/")
				.append(escape(album.id)).append("</id>");
		xml.append("<published>").append(time(album.published)).append("</published>");
		xml.append("<updated>").append(time(album.updated)).append("</updated>");
		xml.append(kind("album"));
		xml.append("<title type='text'>").append(escape(album.title)).append("</title>");
		xml.append("<gphoto:id>").append(escape(album.id)).append("</gphoto:id>");
		if (album.albumType != null) {
			xml.append("<gphoto:albumType>").append(escape(album.albumType)).append("</gphoto:albumType>");
		}
		xml.append("<gphoto:timestamp>").append(album.published).append("</gphoto:timestamp>");
		xml.append("<gphoto:numphotos>").append(album.photos.size()).append("</gphoto:numphotos>");
		xml.append("<media:group>");
		if (!album.photos.isEmpty()) {
			Photo cover = album.photos.values().iterator().next();
			xml.append("<media:content url='").append(escape(imageUrl(account, cover)))
					.append("' type='image/jpeg' medium='image'/>");
		}
		xml.append("<media:title type='plain'>").append(escape(album.title)).append("</media:title>");
		xml.append("</media:group>");
		return xml.append("</entry>").toString();
	}

	private static String photoEntry(String account, Album album, Photo photo) {
		StringBuilder xml = new StringBuilder("<entry>");
		xml.append("<id>").append(LocalServer.ROOT).append(FEED).append(escape(account)).append("/albumid/")
				.append(escape(album.id)).append("/photoid/").append(escape(photo.id)).append("</id>");
		xml.append("<published>").append(time(photo.published)).append("</published>");
		xml.append("<updated>").append(time(photo.updated)).append("</updated>");
		xml.append(kind("photo"));
		xml.append("<title type='text'>").append(escape(photo.fileName)).append("</title>");
		xml.append("<summary type='text'>").append(escape(photo.summary)).append("</summary>");
		xml.append("<gphoto:id>").append(escape(photo.id)).append("</gphoto:id>");
		xml.append("<gphoto:albumid>").append(escape(album.id)).append("</gphoto:albumid>");
		xml.append("<gphoto:timestamp>").append(photo.timestamp).append("</gphoto:timestamp>");
		xml.append("<media:group><media:content url='").append(escape(imageUrl(account, photo)))
				.append("' type='image/jpeg' medium='image'/></media:group>");
		if (photo.latitude != null && photo.longitude != null) {
			xml.append("<georss:where><gml:Point><gml:pos>").append(photo.latitude).append(' ')
					.append(photo.longitude).append("</gml:pos></gml:Point></georss:where>");
		}
		return xml.append("</entry>").toString();
	}

	private static String kind(String kind) {
		return "<category scheme='http://schemas.google.com/g/2005#kind' term='http://schemas.google.com/photos/2007#"
				+ kind + "'/>";
	}

	private static String time(long millis) {
		return new DateTime(millis, 0).toString();
	}

	private static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&apos;");
	}
}
