/*
 * Reverse-geocodes a photo's or the device's position, caches the place names for each map tile in
 * SQLite, and then either records the photo's location or decides whether to broadcast a reminder
 * listing matching photo IDs. onHandleIntent picks the coordinates from one of four sources: photo
 * EXIF, a passed Location, a recent stored fix or a fresh fix. It converts them to tile X/Y at a
 * fixed zoom and then branches on the mode extra. Photo modes store a photo_geo row after
 * reverseGeocoding fills tile_cache. Modes "2" and "3" compare the current tile against the four
 * most frequent living_area tiles in the lookback window. reverseGeocoding reads tile_cache first,
 * calls the HTTP API only on a miss or an all-empty row, and caches null rows on failure so
 * retryReverseGeocoding can revisit them.
 */
package jp.co.milarix.jsphoto.geo.service;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.geo.define.GeoConstants;
import jp.co.milarix.jsphoto.geo.helper.GeoDatabaseHelper;
import jp.co.milarix.jsphoto.geo.model.GeoResultInfo;
import jp.co.milarix.jsphoto.geo.provider.GeoPreference;
import jp.co.milarix.jsphoto.geo.util.ExifUtil;
import jp.co.milarix.jsphoto.geo.util.GeoUtil;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;

public class GeocodingService extends IntentService {
	private static final String TAG = GeocodingService.class.getSimpleName();
	/**
	 * Maximum photo age for mode "1", in milliseconds: 10 × 60 × 1000 = 600,000 ms, which is ten
	 * minutes.
	 */
	private static final long EXIF_INTERVAL = 10 * 60 * 1000;
	/**
	 * Place name chosen by positioningLivingArea and read back by onHandleIntent when it builds
	 * the reminder broadcast; it is reset only inside positioningLivingArea.
	 */
	private String mPlaceName = "";

	public GeocodingService() {
		// IntentService uses this name for its worker thread.
		super(TAG);
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the IntentService worker thread, one intent at a time, so the blocking network
		// calls and the location wait below do not stall the UI. Nothing happens unless the
		// positioningEnabled preference is on and a mode extra is present.
		if (intent != null) {
			String picturePath = "";
			//位置情報測位の設定確認
			boolean positioningEnabled =
					GeoPreference.getBoolean(getContentResolver(), "positioningEnabled");
			if (positioningEnabled) {
				Bundle bundle = intent.getExtras();
				// The mode decides both where the coordinates come from and what is done with
				// them: "5" reads photo EXIF, and every other value uses device location.
				String mode = bundle.getString("jp.co.milarix.jsphoto.EXTRA_GEO_MODE");
				if ( mode != null ) {

					double latitude;
					double longitude;
					Date positioningDate;
					Date takeDate;
					int tileX;
					int tileY;
					if ( mode.equals("5") ) {
						picturePath = bundle.getString("jp.co.milarix.jsphoto.EXTRA_GEO_PICTURE_PATH");
						if ( picturePath == null ) {
							return;
						}

						//EXIF情報の読み込み
						ExifUtil exif = createExifObject(bundle, picturePath);

						try {
							// createExifObject returns null for a file without readable EXIF; this
							// call then throws, and the catch below ends the request quietly.
							takeDate = new Date(exif.getDateTime());

							latitude = exif.getGpsLatitude();
							longitude = exif.getGpsLongtidue();
							// Exactly (0,0) is treated as a photo without GPS tags, and the photo
							// is skipped.
							if ((latitude == 0) && (longitude == 0)) {
								return;
							}

							//ズームレベルは14で固定
							tileX = GeoUtil.calculateTileX(longitude, GeoConstants.ZOOM_LEVEL);
							// Both tile indices use GeoConstants.ZOOM_LEVEL, the same level stored
							// with every row and used in the living_area filters, so tiles from
							// different sources compare directly.
							tileY = GeoUtil.calculateTileY(latitude, GeoConstants.ZOOM_LEVEL);
							positioningDate = takeDate;
						} catch ( Exception e ) {
							//例外時は何もせず終了
							return;
						}
					} else {
						// 位置情報取得日時情報から措置情報の取得
						long lastLocationFixedDate = GeoPreference.getLong(getContentResolver(), "lastLocationFixedDate");

						// For non-photo modes, the capture time recorded later is the moment this
						// intent is handled.
						takeDate = new Date();

						Location positionedLocation = bundle.getParcelable("jp.co.milarix.jsphoto.EXTRA_GEO_POSITIONED_LOCATION");
						Location currentLocation;
						if ( positionedLocation != null ) {
							currentLocation = positionedLocation;
							// The parcelled location's own timestamp is overwritten with the
							// stored last-fix time, so positioningDate below comes from the
							// preference, not from the Location.
							currentLocation.setTime(lastLocationFixedDate);

							latitude = currentLocation.getLatitude();
							longitude = currentLocation.getLongitude();
							tileX = GeoUtil.coordinateTileX(currentLocation, GeoConstants.ZOOM_LEVEL);
							tileY = GeoUtil.coordinateTileY(currentLocation, GeoConstants.ZOOM_LEVEL);
							positioningDate = new Date(currentLocation.getTime());
						} else {
							//３分以内に測位済みの場合は、その値でリバースジオコーディング処理を実行する
							if (new Date().getTime() - lastLocationFixedDate < GeoConstants.JUST_BEFORE_POSITIONING_TIMES) {
								// Reuses the stored coordinates when the last fix is younger than
								// JUST_BEFORE_POSITIONING_TIMES, so no new location request is
								// made in that case.
								longitude = GeoPreference.getDouble(getContentResolver(), "lastLocationFixedLongitude");
								latitude = GeoPreference.getDouble(getContentResolver(), "lastLocationFixedLatitude");
								tileX = GeoUtil.calculateTileX(longitude, GeoConstants.ZOOM_LEVEL);
								tileY = GeoUtil.calculateTileY(latitude, GeoConstants.ZOOM_LEVEL);
								positioningDate = new Date(lastLocationFixedDate);
							} else {
								// Blocks this worker thread until a fix arrives, the provider is
								// disabled or the timeout passes, then returns the provider's last
								// known location, which may be null.
								currentLocation = positioningCuurentLocation(getBaseContext());
								if ( currentLocation == null ) {
									Log.e(TAG, "Failed to positioning or Invalid Location parameter.");
									return;
								}

								latitude = currentLocation.getLatitude();
								longitude = currentLocation.getLongitude();
								tileX = GeoUtil.coordinateTileX(currentLocation, GeoConstants.ZOOM_LEVEL);
								tileY = GeoUtil.coordinateTileY(currentLocation, GeoConstants.ZOOM_LEVEL);
								positioningDate = new Date(currentLocation.getTime());

							}
						}
					}

					// Each photo mode needs a picture path and ends by inserting a photo_geo row
					// keyed by that path.
					if ( mode.equals("1") || mode.equals("4") || mode.equals("5")) {
						//お知らせ処理、単体タイルジオコーディングは写真を添付してDBに登録する
						if (!mode.equals("5")) {
							//写真取得処理
							picturePath = bundle.getString("jp.co.milarix.jsphoto.EXTRA_GEO_PICTURE_PATH");
							if ( picturePath == null ) {
								return;
							}

							// Only mode "1" applies the freshness check; mode "4" accepts a photo
							// of any age.
							if ( mode.equals("1") ) {
								//EXIF情報の読み込み
								ExifUtil exif = createExifObject(bundle, picturePath);

								// 写真を取得してから１０分以上経過していた場合は、リバースジオコーディング処理は行わない。
								try {
									Date now = new Date();
									// Example: if now is 1,000,000 ms, the cutoff is 400,000 ms. A
									// photo stamped 300,000 ms is older than ten minutes and is
									// skipped; one stamped 500,000 ms goes on.
									long interval = now.getTime() - EXIF_INTERVAL;
									if ( interval > exif.getDateTime() ) {
										return;
									}
								} catch ( Exception e ) {
									//例外時は何もせず終了
									return;
								}
							}
						} else {
							// 撮影した写真の場合は、同一写真が写真ジオコーディングデータベースに存在している場合
							// スルーする。
							if ( getCountPhotoGeo(picturePath) > 0 ) {
								// Mode "5" photos already in photo_geo are skipped, so repeated
								// intents do not add duplicate rows. A count of -1 from a failed
								// query is not greater than 0, so it does not stop the insert.
								return;
							}
						}

						//リバースジオコードの実行
						GeoResultInfo res = reverseGeocoding(tileX, tileY, positioningDate);
						// reverseGeocoding fills tile_cache for this tile. readPhotoIdList later
						// finds the photo only through its inner join with tile_cache, so this
						// call must run for the photo to be found.
						res.setPicturePath(picturePath);

						Date insertDate = new Date();
						// The picture path is stored as photo_id. insertDate goes into date and
						// yyyymmdd, and takeDate into take_date and take_yyyymmdd; a false result
						// from the insert is ignored here.
						insertPhotoGeo(picturePath, tileX, tileY,
								GeoConstants.ZOOM_LEVEL,
								latitude, longitude,
								insertDate, takeDate);

					} else if (mode.equals("2") || mode.equals("3")) {
						// Returns null when no reminder should be sent; only a non-empty list
						// triggers the broadcast.
						ArrayList<String> photoIdList = positioningLivingArea(tileX, tileY, positioningDate, mode);

						if (photoIdList != null && photoIdList.size() > 0) {
							//結果の入力
							Intent broadcastIntentNotify = new Intent();
							// Receivers get the photo IDs plus mPlaceName, which
							// positioningLivingArea set during the call just above.
							broadcastIntentNotify.putStringArrayListExtra("jp.co.milarix.jsphoto.EXTRA_GEO_LIVE_POSITIONING", photoIdList);
							broadcastIntentNotify.putExtra("jp.co.milarix.jsphoto.EXTRA_GEO_RESULT_PLACE_NAME", mPlaceName);
							broadcastIntentNotify.setAction("jp.co.milarix.jsphoto.REMIND_ALBUMS_GEO_NOTIFY");
							getBaseContext().sendBroadcast(broadcastIntentNotify);
						}
					}
				}
			}
		}
	}

	/**
	 * Wraps ExifUtil construction and returns null when the file has no EXIF data or construction
	 * throws, so callers must handle null.
	 */
	private ExifUtil createExifObject(Bundle bundle, String picturePath) {
		try {
			//EXIF情報の読み込み
			ExifUtil exif = new ExifUtil(picturePath);
			if (  exif == null || !exif.exist() ) {
				return null;
			} else {
				return exif;
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Linear search of resList for a matching country name. A null country argument never matches,
	 * because equals(null) is false.
	 */
	private boolean hasCountry(ArrayList<GeoResultInfo> resList, String country) {
		boolean hasCountry = false;
		for (GeoResultInfo res : resList) {
			String resCountry = res.getCountry();
			if (resCountry != null && resCountry.equals(country)) {
				hasCountry = true;
				break;
			}
		}
		return hasCountry;
	}

	/**
	 * Same search as hasCountry, over prefecture names, with the same rule for null.
	 */
	private boolean hasPrefecture(ArrayList<GeoResultInfo> resList, String prefecture) {
		boolean hasPrefecture = false;
		for (GeoResultInfo res : resList) {
			String resPrefecture = res.getPrefecture();
			if (resPrefecture != null && resPrefecture.equals(prefecture)) {
				hasPrefecture = true;
				break;
			}
		}
		return hasPrefecture;
	}

	/**
	 * True when any entry has exactly this tile pair; resList holds at most four entries.
	 */
	private boolean hasTileXY(ArrayList<GeoResultInfo> resList, int tileX, int tileY) {
		boolean hasTileXY = false;
		for (GeoResultInfo res : resList) {
			if (res.getTileX() == tileX &&
					res.getTileY() == tileY) {
				hasTileXY = true;
				break;
			}
		}
		return hasTileXY;
	}

	/**
	 * 居住区から離れた場所にいる場合に、リマインド対象の写真ＩＤ一覧を取得する
	 * @param tileX
	 * @param tileY
	 * @param positioningDate
	 * @param mode
	 * @return 写真ＩＤ一覧（通知しない場合はnull）
	 */
	private ArrayList<String> positioningLivingArea(int tileX, int tileY, Date positioningDate, String mode) {

		// Only mode "2" adds the current tile to living_area; mode "3" goes straight to the
		// reminder checks.
		if ( mode.equals("2")) {
			insertLivingArea(tileX, tileY, GeoConstants.ZOOM_LEVEL, positioningDate, mode);
		}

		// 前回の通知から３時間以内は通知しない
		long noticeLatestTime = GeoPreference.getLong(getContentResolver(), "remindNoticeLatestTime");
		// Throttle: if the time in remindNoticeLatestTime is less than REMIND_NOTICE_INTERBAL ago,
		// return before any database or network work.
		if ( new Date().getTime() - noticeLatestTime < GeoConstants.REMIND_NOTICE_INTERBAL ) {
			return null;
		}

		//通達日時集計（一ヶ月）
		long thirtyDaysAgo = new Date().getTime() - GeoConstants.LIVING_AREA_CALC_DAYS;
		// Below LIVING_AREA_COUNT_NUM rows in the window there is too little history, so the fixed
		// top-tile table is cleared and no reminder is made.
		int countTotal = countTargetLivingArea(thirtyDaysAgo);
		if ( countTotal < GeoConstants.LIVING_AREA_COUNT_NUM ) {
			deleteLiveAreaFixed();
			return null;
		}

		// Builds the top four tiles and, along the way, writes them to living_area_fixed and
		// reverse-geocodes each one, which can hit the network.
		ArrayList<GeoResultInfo> resList = readLivingAreaList(thirtyDaysAgo);
		if (resList == null || resList.size() == 0) {
			//トップ４がない場合は、ジオコーディングしないで通達は無視
			deleteLiveAreaFixed();
			return null;
		}

		//居住区エリア一覧に存在するタイルエックス値Ｙ値は無視
		if (hasTileXY(resList, tileX, tileY)) {
			// The current tile is one of the usual tiles, so nothing is sent.
			return null;
		}

		//リバースジオコーディングの実行
		GeoResultInfo currentArea = reverseGeocoding(tileX, tileY, positioningDate);
		// reverseGeocoding already sets these values; setting them again keeps the comparisons
		// below tied to the current tile.
		currentArea.setTileX(tileX);
		currentArea.setTileY(tileY);

		boolean isSameCountry = hasCountry(resList, currentArea.getCountry());
		boolean isSamePrefecture = hasPrefecture(resList, currentArea.getPrefecture());
		boolean isSameCity = hasTileXY(resList, currentArea.getTileX(), currentArea.getTileY());

		// Three cases narrow the photo query. Same country and prefecture matches the exact
		// current tile; same country only matches the prefecture; a different country matches the
		// country. Same prefecture with a different country fits no case and leaves this list
		// empty, so no broadcast follows.
		ArrayList<String> photoIdList = new ArrayList<String>();
		// Reset here so a name from an earlier intent never reaches the broadcast.
		mPlaceName = "";
		//パターン別にリマインド機能の抽出を行う。
		if (isSameCountry && isSamePrefecture) { // 国、県が同じ場合
			//同一県における現在地のタイルエックス値、タイルY値の情報と一致する写真一覧をＰＨＯＴＯテーブル上から取得
			photoIdList = readPhotoIdList(currentArea.getTileX(), currentArea.getTileY(), null, null);

			//お知らせ名の更新
			mPlaceName = currentArea.getCity();
			if ( mPlaceName.isEmpty() ) {
				mPlaceName = currentArea.getPrefecture();
			}
		} else if (isSameCountry && !isSamePrefecture) {	// 国が同じ
			//現在地の県と一致する写真一覧をＰＨＯＴＯテーブル上から取得
			photoIdList = readPhotoIdList(null, null, null, currentArea.getPrefecture());

			//お知らせ名の更新
			mPlaceName = currentArea.getPrefecture();
		} else if (!isSameCountry && !isSamePrefecture) {   // 国が違う
			//現在地の国と一致する写真一覧をＰＨＯＴＯテーブル上から取得
			photoIdList = readPhotoIdList(null, null, currentArea.getCountry(), null);

			//お知らせ名の更新
			mPlaceName = currentArea.getCountry();
		}

		// The reminder time is stored even when the list is empty, so the throttle restarts either
		// way. If storing fails, null is returned and no broadcast is sent.
		boolean result = GeoPreference.putLong(getContentResolver(), "remindNoticeLatestTime", new Date().getTime());
		if ( !result ) {
			photoIdList = null;
		}
		return photoIdList;
	}

	/**
	 * Counts living_area rows whose integer yyyymmdd is on or after the cutoff day, at the fixed
	 * zoom. The cutoff is written into the SQL as the literal from GeoUtil.formatYYYYMMDD. Returns
	 * 0 when the query fails or yields no row.
	 */
	private int countTargetLivingArea(long thirtyDaysAgo) {
		int total = 0;
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT COUNT(*) FROM ");
		sql.append("living_area").append(" ");
		sql.append(" where ");
		sql.append("    ").append("yyyymmdd");
		sql.append(" >= ").append(GeoUtil.formatYYYYMMDD(new Date(thirtyDaysAgo))).append(" and ");
		sql.append("    ").append("zoom_level");
		sql.append(" = ").append(GeoConstants.ZOOM_LEVEL).append(" ");

		GeoDatabaseHelper dbHelper = GeoDatabaseHelper.getInstance(this);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql.toString(), null);
			if (cursor.moveToNext()) {
				total = cursor.getInt(0);
			}
		} catch ( Exception e ) {
		} finally {
			if ( cursor != null ) cursor.close();
		}

		return total;
	}

	/**
	 * 写真写真ＩＤ取得処理（取得した緯度経度、タイルカラムの一致する写真をリストで渡す）
	 * @param tileX
	 * @param tileY
	 * @param country
	 * @param prefecture
	 * @return   photoIdList
	 */
	private ArrayList<String> readPhotoIdList(Integer tileX, Integer tileY, String country, String prefecture) {
		// Returns photo_id values of photo_geo rows whose tile also has a tile_cache row. A null
		// argument drops its filter, and a query failure returns null rather than an empty list.
		ArrayList<String> photoIdList = new ArrayList<String>();

		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ");
		sql.append("    a.").append("photo_id").append(", ");
		sql.append("    a.").append("tile_x").append(", ");
		sql.append("    a.").append("tile_y").append(", ");
		sql.append("    ").append("country").append(", ");
		sql.append("    ").append("prefecture").append(", ");
		sql.append("    ").append("city").append(" ");
		sql.append("FROM ");
		sql.append("    ").append("photo_geo").append(" a ");
		sql.append("    inner join ");
		sql.append("        ").append("tile_cache").append(" b ");
		sql.append("    on  a.").append("tile_x").append(" = b.").append("tile_x").append(" ");
		sql.append("    and a.").append("tile_y").append(" = b.").append("tile_y").append(" ");

		StringBuilder whereSql = new StringBuilder();
		ArrayList<String> whereArgs = new ArrayList<String>();

		if ( tileX != null ) {
			// Tile numbers are appended as literals. Country and prefecture use ? placeholders,
			// and their arguments are added in the same order as the clauses.
			whereSql.append("AND a.").append("tile_x").append(" = ").append(tileX).append(" ");
		}
		if ( tileY != null ) {
			whereSql.append("AND a.").append("tile_y").append(" = ").append(tileY).append(" ");
		}
		if ( country != null ) {
			whereSql.append("AND b.").append("country").append(" = ? ");
			whereArgs.add(country);
		}
		if ( prefecture != null ) {
			whereSql.append("AND b.").append("prefecture").append(" = ? ");
			whereArgs.add(prefecture);
		}
		if ( whereSql.length() > 0 ) {
			// Every clause starts with "AND", so replacing the first three characters makes a
			// WHERE clause: "AND b.country = ? AND b.prefecture = ? " becomes "WHERE b.country = ?
			// AND b.prefecture = ? ". With no filters, every joined row is returned.
			whereSql.replace(0, 3, "WHERE");
		}

		sql.append(whereSql);

		GeoDatabaseHelper dbHelper = GeoDatabaseHelper.getInstance(this);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql.toString(), whereArgs.toArray(new String[whereArgs.size()]));
			while( cursor.moveToNext() ) {
				String photoId = cursor.getString(0);
				photoIdList.add(photoId);
			}
		} catch ( Exception e ) {
			photoIdList = null;
		} finally {
			if ( cursor != null ) cursor.close();
		}

		return photoIdList;
	}

	/**
	 * 直近３０日間の居住区データ上位４件を取得して、それに合わせたる緯度経度リストを渡す。
	 * @param thirtyDaysAgo
	 * @return	resList(この中から、合致するものを順に参照していく。）
	 */
	private ArrayList<GeoResultInfo> readLivingAreaList(long thirtyDaysAgo) {

		// Groups the window's living_area rows by tile and keeps the four tiles with the most
		// rows, highest count first. Each tile is inserted into living_area_fixed and
		// reverse-geocoded, so up to four API calls can happen. Any exception discards partial
		// results and returns null.
		ArrayList<GeoResultInfo> resList = new ArrayList<GeoResultInfo>();

		StringBuilder sql = new StringBuilder();
		sql.append("select ");
		sql.append("    ").append("_id").append(", ");
		sql.append("    ").append("tile_x").append(", ");
		sql.append("    ").append("tile_y").append(", ");
		sql.append("    ").append("max(date) ");
		sql.append("from ");
		sql.append("    ").append("living_area").append(" ");
		sql.append("where ");
		sql.append("    ").append("yyyymmdd");
		sql.append(" >= ").append(GeoUtil.formatYYYYMMDD(new Date(thirtyDaysAgo))).append(" and ");
		sql.append("    ").append("zoom_level");
		sql.append(" = ").append(GeoConstants.ZOOM_LEVEL).append(" ");
		sql.append("group by ");
		sql.append("    ").append("tile_x").append(", ");
		sql.append("    ").append("tile_y").append(" ");
		sql.append("order by ");
		sql.append("    count(*) DESC LIMIT 4 ");

		GeoDatabaseHelper dbHelper = GeoDatabaseHelper.getInstance(this);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql.toString(), null);
			while( cursor.moveToNext() ) {
				int tileX = cursor.getInt(1);
				int tileY = cursor.getInt(2);
				Date positioningDate = new Date(cursor.getInt(0));

				// An insert error inside insertLivingAreaFixed only yields false, so it does not
				// stop this loop.
				insertLivingAreaFixed(tileX, tileY, cursor.getLong(3));

				GeoResultInfo res = reverseGeocoding(tileX, tileY, positioningDate);

				//緯度経度ラインの更新
				res.setTileX(tileX);
				res.setTileY(tileY);
				resList.add(res);
			}
		} catch ( Exception e ) {
			resList = null;
		} finally {
			if ( cursor != null ) cursor.close();
		}

		return resList;
	}

	/**
	 * タイルキャッシュテーブルからデータの読み込み
	 * @param tileX
	 * @param tileY
	 * @return    GeoResultInfo
	 */
	private GeoResultInfo readTileCache(int tileX, int tileY) {
		// Looks up the cached names for one tile. Returns null both for a missing row and on a
		// query error; with duplicate rows only the first is read, and its names may all be null
		// after a failed lookup.
		GeoResultInfo res = null;

		String[] cols = {
				"country",
				"prefecture",
				"city"
		};

		String selection = "tile_x" + " = ? AND "
				+ "tile_y" + " = ?";
		String[] selectionArgs = {
				String.valueOf(tileX),
				String.valueOf(tileY)
		};
		String groupBy = null;
		String having = null;
		String orderBy = null;

		GeoDatabaseHelper dbHelper = GeoDatabaseHelper.getInstance(this);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.query("tile_cache", cols, selection, selectionArgs, groupBy, having, orderBy);
			if (cursor.moveToNext()) {
				res = new GeoResultInfo();
				res.setCountry(cursor.getString(0));
				res.setPrefecture(cursor.getString(1));
				res.setCity(cursor.getString(2));
			}
		} catch ( Exception e ) {
			res = null;
		} finally {
			if ( cursor != null ) cursor.close();
		}

		return res;
	}

	/**
	 * TileCacheデータの書き込み、判断を行って、insert文かupdate文を自動実行
	 * @param tileX
	 * @param tileY
	 * @return    boolean
	 */
	private boolean writeTileCache(int tileX, int tileY, GeoResultInfo res, int zoomLevel, Date date) {

		boolean isSuccess;

		// A null from readTileCache, whether no row or a read error, leads to an insert. An
		// existing row, even one holding only nulls, is updated in place.
		GeoResultInfo existsCheckRes = readTileCache(tileX, tileY);
		if (existsCheckRes == null) {
			isSuccess = insertTileCache(tileX, tileY, res, zoomLevel, date);
		} else {
			isSuccess = updateTileCache(tileX, tileY, res);
		}
		return isSuccess;
	}

	/**
	 * タイルキャッシュテーブルからデータの登録
	 * @param tileX
	 * @param tileY
	 * @param res
	 * @param zoomLevel
	 * @param date
	 * @return    boolean
	 */
	private boolean insertTileCache(int tileX, int tileY, GeoResultInfo res, int zoomLevel, Date date) {
		//书き込むデータを準備
		ContentValues values = new ContentValues();
		values.put("tile_x", Integer.valueOf(tileX));
		values.put("tile_y", Integer.valueOf(tileY));
		values.put("country", res.getCountry());
		values.put("prefecture", res.getPrefecture());
		values.put("city", res.getCity());
		values.put("zoom_level", Integer.valueOf(zoomLevel));
		// The date is written only on insert; updateTileCache leaves date and zoom_level
		// untouched.
		values.put("date", GeoUtil.formatIso08601Date(date));

		//トランザクション開始
		GeoDatabaseHelper dbHelper = GeoDatabaseHelper.getInstance(this);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		boolean transaction = db.inTransaction();
		// Begins and commits its own transaction only when none is open; inside a caller's
		// transaction the insert joins it and the commit is left to that caller. An exception
		// skips setTransactionSuccessful, so endTransaction in the finally block rolls back, and
		// the finally still runs after the return false.
		if ( !transaction ) db.beginTransaction();

		try {
			db.insertOrThrow("tile_cache", null, values);
			if ( !transaction ) db.setTransactionSuccessful();
		} catch ( Exception e ) {
			return false;
		} finally {
			if ( !transaction ) db.endTransaction();
		}

		return true;
	}

	/**
	 * タイルキャッシュテーブルからデータの更新
	 * @param tileX
	 * @param tileY
	 * @param res
	 * @return
	 */
	private boolean updateTileCache(int tileX, int tileY, GeoResultInfo res) {
		//新たに書き込むデータを準備
		ContentValues values = new ContentValues();
		values.put("tile_x", Integer.valueOf(tileX));
		values.put("tile_y", Integer.valueOf(tileY));
		values.put("country", res.getCountry());
		values.put("prefecture", res.getPrefecture());
		values.put("city", res.getCity());

		//where句を準備
		String whereClause = "tile_x" + " = ? AND "
				+ "tile_y" + " = ?";
		String[] whereArgs = {
				String.valueOf(tileX),
				String.valueOf(tileY)
		};

		//トランザクション開始
		GeoDatabaseHelper dbHelper = GeoDatabaseHelper.getInstance(this);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		boolean transaction = db.inTransaction();
		// Same transaction handling as insertTileCache.
		if (!transaction) db.beginTransaction();

		try {
			// Zero matched rows still counts as success; only an exception returns false.
			long ret = db.update("tile_cache", values, whereClause, whereArgs);
			if (!transaction) db.setTransactionSuccessful();
		} catch ( Exception e ) {
			//TODO: エラーハンドリング
			return false;
		} finally {
			if (!transaction) db.endTransaction();
		}
		return true;
	}

	/**
	 * データの登録（フォト位置情報テーブル）
	 * @param photoId
	 * @param tileX
	 * @param tileY
	 * @param zoomLevel
	 * @param lat
	 * @param lon
	 * @param date
	 * @param take_date
	 * @return    boolean
	 */
	private boolean insertPhotoGeo(String photoId, int tileX, int tileY, int zoomLevel,
			double lat, double lon,
			Date date, Date take_date) {
		ContentValues values = new ContentValues();
		values.put("photo_id", photoId);
		values.put("tile_x", Integer.valueOf(tileX));
		values.put("tile_y", Integer.valueOf(tileY));
		values.put("zoom_level", Integer.valueOf(zoomLevel));
		values.put("lat", Double.valueOf(lat));
		values.put("lon", Double.valueOf(lon));
		values.put("date", GeoUtil.formatIso08601Date(date));
		// parseInt runs before the try blocks below, so a non-numeric result from formatYYYYMMDD
		// propagates to the caller instead of returning false.
		values.put("yyyymmdd", Integer.parseInt(GeoUtil.formatYYYYMMDD(date)));
		values.put("take_date", GeoUtil.formatIso08601Date(take_date));
		values.put("take_yyyymmdd", Integer.parseInt(GeoUtil.formatYYYYMMDD(take_date)));

		boolean isSuccess = false;
		// The outer catch covers opening the database; the inner one covers the insert and rolls
		// it back as in insertTileCache.
		try {
			GeoDatabaseHelper dbHelper = GeoDatabaseHelper.getInstance(this);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			boolean transaction = db.inTransaction();
			if ( !transaction ) db.beginTransaction();

			try {
				db.insertOrThrow("photo_geo", null, values);
				if ( !transaction ) db.setTransactionSuccessful();
			} catch ( Exception e ) {
				return false;
			} finally {
				if ( !transaction ) db.endTransaction();
			}
			isSuccess = true;
		} catch ( Exception e ) {
			isSuccess = false;
		}

		return isSuccess;
	}

	/**
	 * 写真位置情報テーブルに登録済みの同一写真ＩＤの件数取得
	 * @param photoId
	 * @return 該当件数
	 */
	private int getCountPhotoGeo(String photoId) {
		// -1 signals a failed query, which callers testing for > 0 treat like "not found".
		int iRet = -1;
		String[] cols = {
				"*"
		};
		String selection = "photo_id" + " = ?";
		String[] selectionArgs = {
				String.valueOf(photoId),
		};
		String groupBy = null;
		String having = null;
		String orderBy = null;

		GeoDatabaseHelper dbHelper = GeoDatabaseHelper.getInstance(this);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.query("photo_geo", cols, selection, selectionArgs, groupBy, having, orderBy);
			iRet = cursor.getCount();
		} catch ( Exception e ) {
		} finally {
			if ( cursor != null ) cursor.close();
		}

		return iRet;
	}

	/**
	 * 居住区データの登録
	 * @param tileX
	 * @param tileY
	 * @param zoomLevel
	 * @param date
	 * @return boolean
	 */
	private boolean insertLivingArea(int tileX, int tileY, int zoomLevel, Date date, String mode) {
		// Mode "3" rows are throttled: nothing is written when the stored last fix is less than
		// POSITIONING_INTERBAL after the time recorded at the previous successful mode "3" insert.
		if (mode.equals("3")) {
			long justBeforeLocationFixedDate = GeoPreference.getLong(getContentResolver(), "justBeforeLocationFixedDate");
			long lastLocationFixedDate = GeoPreference.getLong(getContentResolver(), "lastLocationFixedDate");
			if (lastLocationFixedDate - justBeforeLocationFixedDate < GeoConstants.POSITIONING_INTERBAL) {
				return false;
			}
		}
		//書き込むデータを準備
		ContentValues values = new ContentValues();
		values.put("tile_x", Integer.valueOf(tileX));
		values.put("tile_y", Integer.valueOf(tileY));
		values.put("zoom_level", Integer.valueOf(zoomLevel));
		values.put("date", GeoUtil.formatIso08601Date(date));
		// yyyymmdd is the integer form that the window filters in countTargetLivingArea and
		// readLivingAreaList compare against.
		values.put("yyyymmdd", Integer.parseInt(GeoUtil.formatYYYYMMDD(date)));

		//トランザクション開始
		GeoDatabaseHelper dbHelper = GeoDatabaseHelper.getInstance(this);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		boolean transaction = db.inTransaction();
		if ( !transaction ) db.beginTransaction();

		try {
			db.insertOrThrow("living_area", null, values);
			if ( !transaction ) db.setTransactionSuccessful();
		} catch ( Exception e ) {
			return false;
		} finally {
			if ( !transaction ) db.endTransaction();
		}

		if (mode.equals("3")) {
			// Recorded only after a successful insert, so a failed insert does not delay the next
			// attempt.
			GeoPreference.putLong(getContentResolver(), "justBeforeLocationFixedDate", new Date().getTime());
		}

		return true;
	}

	/**
	 * 居住区上位４件データの作成
	 * @param tileX
	 * @param tileY
	 * @return	boolean
	 */
	private boolean insertLivingAreaFixed(int tileX, int tileY, long date) {

		// Writes only the tile pair into living_area_fixed; deleteLiveAreaFixed empties that table
		// when the history check fails.
		ContentValues values = new ContentValues();
		values.put("tile_x", Integer.valueOf(tileX));
		values.put("tile_y", Integer.valueOf(tileY));

		//トランザクション開始
		GeoDatabaseHelper dbHelper = GeoDatabaseHelper.getInstance(this);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		boolean transaction = db.inTransaction();
		if ( !transaction ) db.beginTransaction();

		try {
			db.insertOrThrow("living_area_fixed", null, values);
			if ( !transaction ) db.setTransactionSuccessful();
		} catch ( Exception e ) {
			return false;
		} finally {
			if ( !transaction ) db.endTransaction();
		}

		return true;
	}

	/**
	 * 居住区上位４件データの削除
	 */
	private void deleteLiveAreaFixed() {
		StringBuilder sql = new StringBuilder();
		sql.append("delete from ");
		sql.append("living_area_fixed");

		GeoDatabaseHelper dbHelper = GeoDatabaseHelper.getInstance(this);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		boolean transaction = db.inTransaction();
		if ( !transaction ) db.beginTransaction();

		try {
			// Removes every row of living_area_fixed. Errors are swallowed, and the transaction
			// rolls back when it was opened here.
			db.execSQL(sql.toString());
			if ( !transaction ) db.setTransactionSuccessful();
		} catch ( Exception e ) {
		} finally {
			if ( !transaction ) db.endTransaction();
		}
	}

	/**
	 * リバースジオコーディング直近失敗データの読み込み
	 * @return    ArrayList<GeoResultInfo> failedList
	 */
	private ArrayList<GeoResultInfo> readFailedList() {
		// A tile_cache row with all three names null marks an earlier failed lookup, and only its
		// tile pair is returned. A query failure returns null.
		ArrayList<GeoResultInfo> resList = new ArrayList<GeoResultInfo>();

		String[] cols = {
				"tile_x",
				"tile_y"
		};

		String selection =
				"country" + " is null AND "
						+ "prefecture" + " is null AND "
						+ "city" + " is null";

		String[] selectionArgs = null;
		String groupBy = null;
		String having = null;
		String orderBy = null;

		GeoDatabaseHelper dbHelper = GeoDatabaseHelper.getInstance(this);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.query("tile_cache", cols, selection, selectionArgs, groupBy, having, orderBy);
			while( cursor.moveToNext() ) {
				GeoResultInfo res = new GeoResultInfo();
				res.setTileX(cursor.getInt(0));
				res.setTileY(cursor.getInt(1));
				resList.add(res);
			}
		} catch ( Exception e ) {
			resList = null;
		} finally {
			if ( cursor != null ) cursor.close();
		}

		return resList;
	}

	/**
	 * リバースジオコディグが失敗した過去データを再度ジオコーディングさせる。
	 */
	private void retryReverseGeocoding() {
		// Each failed tile is turned back into a coordinate with GeoUtil.getLat/getLng and
		// requested again, one HTTP call per tile. Rows are updated only when a response parses,
		// so tiles that fail again stay listed for the next retry.
		ArrayList<GeoResultInfo> failedList = readFailedList();

		for (GeoResultInfo res : failedList) {
			int tileY = res.getTileY();
			int tileX = res.getTileX();
			double lat = GeoUtil.getLat(tileY, GeoConstants.ZOOM_LEVEL);
			double lon = GeoUtil.getLng(tileX, GeoConstants.ZOOM_LEVEL);
			String response = requestReverseGeocodingApi(lat, lon);
			res = new GeoResultInfo();
			if ( response != null ) {
				GeoResultInfo parsedRes = parseResponseXml(response);
				if ( parsedRes != null ) {
					updateTileCache(tileX, tileY, parsedRes);
				}
			}
		}
	}

	/**
	 * リバースジオコーディング処理
	 * @param tileX
	 * @param tileY
	 * @param positioningDate
	 * @return    GeoResultInfo
	 */
	private GeoResultInfo reverseGeocoding(int tileX, int tileY, Date positioningDate) {
		// Uses the cached names when the tile_cache row has any non-empty field. Because && binds
		// tighter than ||, the condition reads: no row, or all three names empty.
		GeoResultInfo res = readTileCache(tileX, tileY);
		// キャッシュが無いか、キャッシュの結果が空の場合はAPIに問い合わせる
		if (res == null || TextUtils.isEmpty(res.getCountry()) && TextUtils.isEmpty(res.getPrefecture()) &&
				TextUtils.isEmpty(res.getCity())) {
			double lat = GeoUtil.getLat(tileY, GeoConstants.ZOOM_LEVEL);
			double lon = GeoUtil.getLng(tileX, GeoConstants.ZOOM_LEVEL);
			// The API receives the coordinate GeoUtil derives from the tile, not the original
			// position, so every position within one tile gets the same answer.
			String response = requestReverseGeocodingApi(lat, lon);
			res = new GeoResultInfo();
			if ( response != null ) {
				res = parseResponseXml(response);
				if ( res == null ) {
					//TODO: Invalid Responseの処理
					res = new GeoResultInfo();
					// An unparsable response is cached as an all-null row, which readFailedList
					// later picks up.
					res.setCountry(null);
					res.setPrefecture(null);
					res.setCity(null);
				}
				writeTileCache(tileX, tileY, res, GeoConstants.ZOOM_LEVEL, positioningDate);
				// After any response, even one just cached as nulls, all null rows are retried,
				// possibly including this tile.
				retryReverseGeocoding();
			} else {
				//TODO: Response null の処理
				res.setCountry(null);
				res.setPrefecture(null);
				res.setCity(null);
				// With no response at all, the null row is cached but no retry runs, so earlier
				// failures wait for a later successful call.
				writeTileCache(tileX, tileY, res, GeoConstants.ZOOM_LEVEL, positioningDate);
			}
		}

		// The result always carries the requested tile pair, whether it came from the cache, the
		// parser or a failure path.
		res.setTileX(tileX);
		res.setTileY(tileY);

		return res;
	}

	/**
	 * リバースジオコーディングAPIのレスポンス結果の解析
	 * @param responseXml
	 * @return    GeoResultInfo
	 */
	private GeoResultInfo parseResponseXml(String responseXml) {
		// XPath string evaluation yields "" when a path matches nothing, so missing elements
		// become empty strings, not null. Only a parse or XPath exception returns null.
		GeoResultInfo res = new GeoResultInfo();
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// Entity references are not expanded while parsing.
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder builder = dbFactory.newDocumentBuilder();
			Document document = builder.parse(new ByteArrayInputStream(responseXml.getBytes()));

			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();

			String country = xpath.evaluate("/YDF/Feature/Property/Country/Name/text()", document);
			// Selects the AddressElement whose Level text is "prefecture"; the city expression
			// works the same way with "city".
			String prefecture = xpath.evaluate("/YDF/Feature/Property/AddressElement[Level/text() = \"prefecture\"]/Name/text()", document);
			String city = xpath.evaluate("/YDF/Feature/Property/AddressElement[Level/text() = \"city\"]/Name/text()", document);
			String address = xpath.evaluate("/YDF/Feature/Property/Address/text()", document);
			if (TextUtils.isEmpty(prefecture)) {
				// Without a prefecture element, the full Address text is used as the prefecture.
				prefecture = address;
			}

			res.setCountry(country);
			res.setPrefecture(prefecture);
			res.setCity(city);
		} catch ( Exception e ) {
			//TODO: エラーハンドリング
			res = null;
		}

		return res;
	}

	/**
	 * リバースジオコーディングAPI リクエストクエリの構築
	 * @param lat
	 * @param lon
	 * @return    String
	 */
	private String requestReverseGeocodingApi(double lat, double lon) {
		// The URL comes from a string-resource template filled with latitude, longitude and an
		// application ID, in that order.
		String url = getString(R.string.reverse_geocodingapi_url,
				String.valueOf(lat),
				String.valueOf(lon),
				getString(R.string.yahoo_developer_app_id));

		HttpClient httpClient = new DefaultHttpClient();
		String responseBody;
		try {
			responseBody = httpClient.execute(new HttpGet(url), new ResponseHandler<String>(){

				@Override
				public String handleResponse(HttpResponse response)
						throws ClientProtocolException, IOException {
					// Only status 200 yields a body, decoded as UTF-8. Any other status gives null
					// just as a network exception does, and callers treat both as a failed lookup.
					return 200 == response.getStatusLine().getStatusCode() ?
							EntityUtils.toString(response.getEntity(), "UTF-8") : null;
				}

			});
		} catch ( Exception e ) {
			//TODO: エラーハンドリング
			responseBody = null;
		} finally {
			// A new client is created for each call, and its connection manager is shut down in
			// finally.
			httpClient.getConnectionManager().shutdown();
		}
		return responseBody;
	}

	/**
	 * 位置情報発見処理
	 * @param context
	 * @return    Location
	 */
	private Location positioningCuurentLocation(Context context) {

		Location location = null;
		// Requests location updates and blocks this worker thread on a zero-permit semaphore until
		// the listener releases it or POSITIONING_TIMEOUT passes.
		final LocationManager locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);
		String provider = judgeProvider(locationManager);
		if ( provider != null ) {
			final Semaphore semaphore = new Semaphore(0);
			final class ResultContainer {public Boolean value = false;};
			final ResultContainer result = new ResultContainer();
			final LocationListener locationListener = new LocationListener() {
				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
				}
				@Override
				public void onProviderEnabled(String provider) {
				}
				@Override
				public void onProviderDisabled(String provider) {
					result.value = false;
					// A disabled provider also releases the wait, so the method does not sit out
					// the full timeout.
					semaphore.release();
				}
				@Override
				public void onLocationChanged(Location location) {
					result.value = true;
					semaphore.release();
				}
			};
			// Callbacks go to the main looper because this thread is blocked in tryAcquire and
			// could not run them; the listener releases the semaphore from the main thread. Time
			// and distance 0 ask for updates as often as the provider gives them.
			locationManager.requestLocationUpdates(provider, 0,  0, locationListener, Looper.getMainLooper());
			try {
				// 最大３分間、測位結果を待つ
				boolean isSuccess = semaphore.tryAcquire(GeoConstants.POSITIONING_TIMEOUT, TimeUnit.MILLISECONDS);
				if (isSuccess) {
					boolean succeeded = result.value;
				}
			} catch (InterruptedException e) {
				//do nothing.
			} finally {
				// Updates are removed in every case: success, timeout or interruption.
				locationManager.removeUpdates(locationListener);
			}

			// Returns the provider's last known location, not the one passed to onLocationChanged.
			// It can be null, and after a timeout it may be an older fix.
			location = locationManager.getLastKnownLocation(provider);
		}
		return location;
	}

	/**
	 * 位置情報プロバイダ判定処理
	 * @param locationManager
	 * @return String
	 */
	private String judgeProvider(LocationManager locationManager) {
		// Network location is preferred, and GPS is used only when the network provider is off.
		// Null means neither is enabled, which makes positioningCuurentLocation return null.
		String ret = "network";
		if (!locationManager.isProviderEnabled("network")) {
			ret = "gps";
			if (!locationManager.isProviderEnabled("gps")) {
				return null;
			}
		}
		return ret;
	}
}
