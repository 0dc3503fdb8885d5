/*
 * Stand-in for the reverse geocoding API (YDF XML) that GeocodingService asks for the corner of a
 * map tile: answers from a small table of regions the caller adds (a coordinate box each) and an
 * empty YDF elsewhere. It also serves the geocoder's credit banner, a plain one-colour placeholder.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class GeocoderService implements LocalServer.Service, HttpHandler {

	public static final String PREFIX = "/geo/";

	/** The value of the app's yahoo_developer_app_id setting. */
	public static final String APP_ID = "local-geo-app";

	private static final class Region {
		double south, west, north, east;
		String country, prefecture, city, address;
	}

	private final List<Region> mRegions = new ArrayList<Region>();

	@Override
	public void register(HttpServer server) {
		server.createContext(PREFIX, this);
	}

	@Override
	public synchronized void reset() {
		mRegions.clear();
	}

	/**
	 * Names the box from south/west (inclusive) to north/east; the first box holding the asked
	 * point answers. A null prefecture or city leaves that element out.
	 */
	public synchronized void addRegion(double south, double west, double north, double east,
			String country, String prefecture, String city, String address) {
		Region region = new Region();
		region.south = south;
		region.west = west;
		region.north = north;
		region.east = east;
		region.country = country;
		region.prefecture = prefecture;
		region.city = city;
		region.address = address;
		mRegions.add(region);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
		if (path.equals("banner.gif")) {
			Http.send(exchange, 200, "image/gif", banner());
			return;
		}
		Map<String, String> params = Http.query(exchange);
		if (!path.equals("reverseGeoCoder")) {
			Http.text(exchange, 404, "not found: " + path);
		} else if (!APP_ID.equals(params.get("appid"))) {
			Http.text(exchange, 403, "unknown appid");
		} else {
			double lat;
			double lon;
			try {
				lat = Double.parseDouble(params.get("lat"));
				lon = Double.parseDouble(params.get("lon"));
			} catch (RuntimeException e) {
				Http.text(exchange, 400, "lat and lon are required");
				return;
			}
			Http.send(exchange, 200, "application/xml; charset=UTF-8", ydf(find(lat, lon)).getBytes("UTF-8"));
		}
	}

	private synchronized Region find(double lat, double lon) {
		for (Region region : mRegions) {
			if (lat >= region.south && lat < region.north && lon >= region.west && lon < region.east) {
				return region;
			}
		}
		return null;
	}

	private static String ydf(Region region) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<YDF>");
		xml.append("<ResultInfo><Count>").append(region == null ? 0 : 1).append("</Count></ResultInfo>");
		if (region != null) {
			xml.append("<Feature><Property>");
			xml.append("<Country><Name>").append(escape(region.country)).append("</Name></Country>");
			xml.append("<Address>").append(escape(region.address)).append("</Address>");
			element(xml, region.prefecture, "prefecture");
			element(xml, region.city, "city");
			xml.append("</Property></Feature>");
		}
		return xml.append("</YDF>").toString();
	}

	private static void element(StringBuilder xml, String name, String level) {
		if (name != null) {
			xml.append("<AddressElement><Name>").append(escape(name)).append("</Name><Level>").append(level)
					.append("</Level></AddressElement>");
		}
	}

	private static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static byte[] banner() throws IOException {
		BufferedImage image = new BufferedImage(250, 34, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				image.setRGB(x, y, 0x3366CC);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "gif", out);
		return out.toByteArray();
	}
}
