/*
 * Converts between degrees and Web Mercator tile indices on a grid of 2^zoom by 2^zoom tiles,
 * using 256-unit world coordinates as an intermediate, and formats dates as strings. The calculate
 * methods map a coordinate to a tile index. getLat and getLng map an index back to the mean of
 * that tile's edge latitudes or longitudes.
 */
package jp.co.milarix.jsphoto.geo.util;

import static java.lang.Math.PI;
import static java.lang.Math.asin;
import static java.lang.Math.exp;
import static java.lang.Math.log;
import static java.lang.Math.pow;
import static java.lang.Math.sin;

import android.location.Location;
import android.text.format.DateFormat;

import java.util.Date;

/**
 * 地理情報に関するユーティリティクラス
 */
public class GeoUtil {
	
	private static final String TAG = GeoUtil.class.getSimpleName();
	
	/**
	 * 引数で渡されたLocationから X座標を算出して返します。
	 * @param loc 座標
	 * @param zoom ズームレベル
	 * @return X座標
	 */
	public static int coordinateTileX(Location loc, int zoom) {
		int tile_x;

		double longitude = loc.getLongitude();
		tile_x = calculateTileX(longitude, zoom);
		
		return tile_x;
	}
	
	public static int calculateTileX(double longitude, int zoom) {
		int tile_x;

		final double lng_rad = longitude * PI / 180.0;
		// world_x runs from 0 at longitude -180 through 128 at 0 to 256 at 180; for example,
		// longitude 0 at zoom 1 gives 128 * 2 / 256 = 1, the eastern of two columns.
		final double world_x = 256 * (0.5 + lng_rad/(2.0 * PI));
		tile_x = (int) Math.floor(world_x * Math.pow(2.0, (double)zoom) / 256.0);
		
		return tile_x;
	}

	/**
	 * 引数で渡されたLocationから Y座標を算出して返します。
	 * @param loc 座標
	 * @param zoom ズームレベル
	 * @return Y座標
	 */
	public static int coordinateTileY(Location loc, int zoom) {
		int tile_y;

		final float latitude = (float) loc.getLatitude();

		tile_y = calculateTileY(latitude, zoom);
		
		return tile_y;
	}

	public static int calculateTileY(double latitude, int zoom) {
		int tile_y;

		final double lat_rad = latitude * PI / 180.0;
		// Latitude 0 gives world_y 128, and northern latitudes give smaller values, so at zoom 1
		// the equator starts row 1 and the northern hemisphere is row 0.
		final double world_y = 256 * (0.5 - log((1.0 + sin(lat_rad))/(1.0 - sin(lat_rad))) / (4.0 * PI));
		tile_y = (int) Math.floor(world_y * Math.pow(2.0, (double)zoom) / 256.0);
		
		return tile_y;
	}

	/**
	 * Y座標から緯度を求めて返します。
	 * @param tile_y Y座標
	 * @param zoom ズームレベル
	 * @return 緯度
	 */	
	public static double getLat(final int tile_y, final int zoom) {
		// Returns the plain mean of the tile's north and south edge latitudes.
		return (getNorthLat(tile_y, zoom) + getSouthLat(tile_y, zoom)) / 2.0;
	}

	/**
	 * X座標から経度を求めて返します。
	 * @param tile_x X座標
	 * @param zoom ズームレベル
	 * @return 経度
	 */
	public static double getLng(final int tile_x, final int zoom) {
		return (getWestLng(tile_x, zoom) + getEastLng(tile_x, zoom)) / 2.0;
	}
	
	private static double getNorthLat(final int tile_y, final int zoom) {
		// Inverts the projection at the tile's top edge; with tile_y 0 and zoom 0, tile_p is
		// e^(2π) and the asin gives about 85.05 degrees, the top of the Mercator grid.
		final double tile_p = exp((0.5 - (double)tile_y / pow(2.0, (double)zoom)) * 4.0 * PI);
		final double lat = asin((tile_p - 1.0) / (1.0 + tile_p)) * 180.0 / PI;
		return lat;
	}

	private static double getSouthLat(final int tile_y, final int zoom) {
		final double tile_p = exp((0.5 - (double)(tile_y + 1) / pow(2.0, (double)zoom)) * 4.0 * PI);
		final double lat = asin((tile_p - 1.0) / (1.0 + tile_p)) * 180.0 / PI;
		return lat;
	}

	private static double getWestLng(final int tile_x, final int zoom) {
		// Columns split 360 degrees evenly: at zoom 1, column 0 spans -180 to 0 and column 1 spans
		// 0 to 180.
		final double lng = ((double)tile_x / pow(2.0, (double)zoom) * 360.0) - 180.0;
		return lng;
	}

	private static double getEastLng(final int tile_x, final int zoom) {
		final double lng = ((double)(tile_x + 1) / pow(2.0, (double)zoom) * 360.0) - 180.0;
		return lng;
	}
	
	/**
	 * DateをISO8601形式のStringに変換して返します。
	 * @param date Date
	 * @return ISO8601形式のString
	 */
	public static String formatIso08601Date(Date date) {
		final String ISO8601_DATE_FORMAT = "yyyy-MM-dd'T'kk:mm:ssz";
		final String formatted = (String)DateFormat.format(ISO8601_DATE_FORMAT, date);
		// The first 19 characters hold the date and time, so splitting at index 22 inserts a colon
		// after the first three characters of the zone text.
		return formatted.substring(0,22) + ":" + formatted.substring(22);
	}
	
	/**
	 * DateをyyyyMMdd形式のStringに変換して返します。
	 * @param date Date
	 * @return yyyyMMdd形式のString
	 */
	public static String formatYYYYMMDD(Date date) {
		final String YYYYMMDD_FORMAT = "yyyyMMdd";
		final String formatted = (String)DateFormat.format(YYYYMMDD_FORMAT, date);
		return formatted;
	}
}
