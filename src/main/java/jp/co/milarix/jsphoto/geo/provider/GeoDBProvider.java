/*
 * Serves read-only geo queries: query takes the first path segment of the URI and hands it to
 * PhotoGeo, which runs a plain query on the v_photo_geo view, or to LiveAreaFixed, which computes
 * a one-row cursor comparing a requested tile with the living-area tiles and the tile_cache table.
 * Both reach the database through GeoDatabaseHelper.getInstance with the application context.
 * delete, insert, update and getType do nothing, and applyBatch runs its operations inside one
 * transaction. An unknown prefix, an unmatched path or any exception during a query gives the
 * caller null.
 */
package jp.co.milarix.jsphoto.geo.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import jp.co.milarix.jsphoto.geo.helper.GeoDatabaseHelper;
import jp.co.milarix.jsphoto.geo.model.GeoResultInfo;
import jp.co.milarix.jsphoto.geo.sql.DBParams;

public class GeoDBProvider extends ContentProvider {

	private static final String TAG = GeoDBProvider.class.getSimpleName();

	public static final String AUTHORITY = "jp.co.milarix.jsphoto.geo.dbprovider";
	private static final Uri BASE_CONTENT_URI = Uri.parse("content://"
			+ AUTHORITY);

	@Override
	public boolean onCreate() {
		return false;
	}

	@Override
	public ContentProviderResult[] applyBatch(
			ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		final SQLiteDatabase db = GeoDatabaseHelper.getInstance(
				getApplicationContext()).getWritableDatabase();
		// The transaction is only marked successful after every operation has applied; if one
		// throws, the finally block ends it without that mark and SQLite rolls back the whole
		// batch.
		db.beginTransaction();
		try {
			final int numOperations = operations.size();
			final ContentProviderResult[] results = new ContentProviderResult[numOperations];
			for (int i = 0; i < numOperations; i++) {
				results[i] = operations.get(i).apply(this, results, i);
			}
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		try {
			List<String> pathSegments = uri.getPathSegments();
			// A URI without any path throws IndexOutOfBoundsException here, which the catch below
			// turns into a null result.
			String topPath = pathSegments.get(0);
			if (PhotoGeo.PREFIX.equals(topPath)) {
				return PhotoGeo.query(getApplicationContext(), uri, projection,
						selection, selectionArgs, sortOrder);
			}
			if (LiveAreaFixed.PREFIX.equals(topPath)) {
				return LiveAreaFixed.query(getApplicationContext(), uri, projection,
						selection, selectionArgs, sortOrder);
			}
		} catch (Exception ignore) {
		}
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

	private Context getApplicationContext() {
		return getContext().getApplicationContext();
	}

	public static class PhotoGeo implements DBParams {
		private static final String PREFIX = "photoGeo";

		private static final int CODE_VIEW = 1;

		private static final Uri CONTENT_URI_BASE = Uri.withAppendedPath(
				BASE_CONTENT_URI, PREFIX);

		public static final Uri CONTENT_URI_TABLE = Uri.withAppendedPath(
				CONTENT_URI_BASE, "view");;

		/**
		 * Only the authority plus "photoGeo/view" maps to CODE_VIEW; every other path gives
		 * NO_MATCH and the query returns null.
		 */
		private static UriMatcher sUriMatcher = new UriMatcher(
				UriMatcher.NO_MATCH);

		static {
			sUriMatcher.addURI(AUTHORITY, PREFIX + "/view", CODE_VIEW);
		}

		private static Cursor query(Context context, Uri uri,
				String[] projection, String selection, String[] selectionArgs,
				String sortOrder) {
			int code = sUriMatcher.match(uri);
			switch (code) {
			case CODE_VIEW: {
				return query(context, "v_photo_geo", projection, selection,
						selectionArgs, sortOrder);
			}
			default: {
				return null;
			}
			}
		}

		/**
		 * Public so other code can query any table or view directly; groupBy and having are always
		 * null, any exception leaves the cursor null, and the caller owns and must close a
		 * returned cursor.
		 */
		public static final Cursor query(Context context, String table,
				String[] projection, String selection, String[] selectionArgs,
				String sortOrder) {
			Cursor cursor = null;
			GeoDatabaseHelper dbHelper = GeoDatabaseHelper
					.getInstance(context);
			final SQLiteDatabase db = dbHelper.getWritableDatabase();

			try {
				cursor = db.query(table, projection, selection, selectionArgs,
						null, null, sortOrder);
			} catch (Exception e) {
			}

			return cursor;
		}
	}
	
	/**
	 * Answers with a computed result row rather than table rows; the URI only selects the
	 * computation, while the tile coordinates come from selectionArgs.
	 */
	public static class LiveAreaFixed implements DBParams {

		private static final String PREFIX = "livingAreaFixed";

		private static final int CODE_VIEW = 1;

		private static final Uri CONTENT_URI_BASE = Uri.withAppendedPath(BASE_CONTENT_URI, PREFIX);

		public static final Uri CONTENT_URI_TABLE = Uri
				.withAppendedPath(CONTENT_URI_BASE, "view");;

		/**
		 * CODE_VIEW repeats PhotoGeo's value 1 without conflict, because each matcher is private
		 * and consulted only after the outer query has chosen the class by prefix.
		 */
		private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

		static {
			sUriMatcher.addURI(AUTHORITY, PREFIX + "/view", CODE_VIEW);
		}
		
		private static Cursor query(Context context, Uri uri, String[] projection,
				String selection, String[] selectionArgs, String sortOrder) {

			MatrixCursor cursor = null;

			switch (sUriMatcher.match(uri)) {
				case CODE_VIEW: {
					cursor = getLivingPositionControl(context, projection, selection, selectionArgs);
					break;
				}
			}

			return cursor;
		}
		
		/**
		 * Result codes written to the result column: -10 no usable tile cache, 0 the tile is
		 * itself a living-area tile, 1 neither country nor prefecture found in the living area, 2
		 * same country but another prefecture or an empty city, 3 same country and prefecture with
		 * a city, and -1 left when the prefecture matches but the country does not.
		 */
		private static final int RESULT_ERROR = -1;
		private static final int RESULT_COUNTRY = 1;
		private static final int RESULT_PREFECTURE = 2;
		private static final int RESULT_CITY = 3;
		private static final int RESULT_SAME_POSITION = 0;
		private static final int RESULT_NO_CHASH_TBL = -10;

		// selectionArgs[0], selectionArgs[1] のタイルXYを生活圏と比較した結果を1行で返す
		private static MatrixCursor getLivingPositionControl(Context context, String[] projection,
				String selection, String[] selectionArgs) {
			// projection and selection are ignored; a missing, short or non-numeric selectionArgs
			// throws here and the outer query catches it and returns null.
			int tileX = Integer.valueOf(selectionArgs[0]);
			int tileY = Integer.valueOf(selectionArgs[1]);
			
			ArrayList<GeoResultInfo> livingAreaList = readLivingAreaList(context);
			// 生活圏テーブルがなければ終了
			if(livingAreaList == null || livingAreaList.size() == 0) {
				return null;
			}
			
			// 生活圏区画であるか否か
			int result = RESULT_ERROR;
			// Marking the tile as the same position is not final: a missing tile cache entry below
			// still overrides it with RESULT_NO_CHASH_TBL.
			if(hasTileXY(livingAreaList, tileX, tileY)) {
				result = RESULT_SAME_POSITION;
			}
			
			// 渡されたXY座標を逆ジオコードして結果を取得する
			GeoResultInfo rqArea = reverseGeocoding(context, tileX, tileY);
			if(rqArea == null) {
				result = RESULT_NO_CHASH_TBL; // キャッシュがまだないことにする
				// The placeholder keeps the requested coordinates and empty strings so the result
				// row can still be built; prefecture is not set here and goes into the row as
				// whatever the new GeoResultInfo holds.
				rqArea = new GeoResultInfo();
				rqArea.setTileX(tileX);
				rqArea.setTileY(tileY);
				rqArea.setCountry("");
				rqArea.setPicturePath("");
				rqArea.setCity("");
			}
			
			// キャッシュがあり、生活圏区画でもない場合に国・県・市で比較する
			if(result != RESULT_NO_CHASH_TBL && result != RESULT_SAME_POSITION) {
				
				// Each check scans the whole living-area list for an exact, case-sensitive match.
				// Example: living tiles with country A and prefecture P1 and a request cached as
				// A, P2 give hasCountry true and hasPrefecture false, so the result is 2.
				boolean hasCountry = hasCountry(livingAreaList, rqArea.getCountry());
				boolean hasPrefecture = hasPrefecture(livingAreaList, rqArea.getPrefecture());
				boolean hasXY = hasTileXY(livingAreaList, rqArea.getTileX(), rqArea.getTileY());
				
				// 同じ国 かつ 同じ県
				if(hasCountry && hasPrefecture) {
					result = RESULT_CITY;
					
					// A null or empty city from the cache counts as the same prefecture only.
					if(TextUtils.isEmpty(rqArea.getCity())) {
						result = RESULT_PREFECTURE;
					}
					
				} 
				// 同じ国 かつ 県が異なる
				else if(hasCountry && !hasPrefecture) {
					result = RESULT_PREFECTURE;
				}
				// 国が異なる かつ 県が異なる
				else if(!hasCountry && !hasPrefecture) {
					// The remaining case, a known prefecture under an unknown country, matches no
					// branch and keeps RESULT_ERROR.
					result = RESULT_COUNTRY;
				}
			}
			
			// 結果
			MatrixCursor postionContolRes = new MatrixCursor(FROM, 1);
			// Every value is passed as a string, so the caller must parse result, tile_x and
			// tile_y back into numbers; the order must follow FROM.
			String[] row = new String[] {
					String.valueOf(result),
					String.valueOf(rqArea.getTileX()),
					String.valueOf(rqArea.getTileY()),
					rqArea.getCountry(),
					rqArea.getPrefecture(),
					rqArea.getCity() };
			postionContolRes.addRow(row);
			
			return postionContolRes;
		}

		private static final String[] FROM = { "result", "tile_x",
				"tile_y", "country", "prefecture", "city" };		
		
		private static ArrayList<GeoResultInfo> readLivingAreaList(Context context) {
			ArrayList<GeoResultInfo> resList = new ArrayList<GeoResultInfo>();
			
			StringBuilder sql = new StringBuilder();
			// 生活圏区画から国・都道府県・市町村のリストをすべて取得する
			sql.append("select * ");
			// The LEFT JOIN keeps living-area tiles that have no tile_cache row; their country,
			// prefecture and city read as null, which the has* checks skip.
			sql.append(" from living_area_fixed la LEFT JOIN tile_cache tc ");
			sql.append(" ON la.tile_x = tc.tile_x AND la.tile_y = tc.tile_y; ");
			
			final SQLiteDatabase db = GeoDatabaseHelper.getInstance(context)
					.getReadableDatabase();
			
			Cursor c = null;
			try {
				c = db.rawQuery(sql.toString(), null);
				while(c.moveToNext()) {
					GeoResultInfo res = new GeoResultInfo();
					res.setTileX(c.getInt(c.getColumnIndex("tile_x")));
					res.setTileY(c.getInt(c.getColumnIndex("tile_y")));
					res.setCountry(c.getString(c.getColumnIndex("country")));
					res.setPrefecture(c.getString(c.getColumnIndex("prefecture")));
					res.setCity(c.getString(c.getColumnIndex("city")));
					resList.add(res);
				}
			} catch(Exception e) {
				// On any failure the partial list is discarded and null is returned, which
				// getLivingPositionControl treats like an empty living area.
				resList = null;
			} finally {
				if(c != null) {
					c.close();
				}
			}
			
			return resList;
		}
		
		// 国がリストの中に含まれているかどうか
		private static boolean hasCountry(ArrayList<GeoResultInfo> resList, String srcCountry) {
			boolean hasCountry = false;
			for(GeoResultInfo res : resList) {
				String country = res.getCountry();
				if(country != null && country.equals(srcCountry)) {
					hasCountry = true;
					break;
				}
			}

			return hasCountry;
		}
		
		// 県がリストの中に含まれているかどうか
		private static boolean hasPrefecture(ArrayList<GeoResultInfo> resList, String srcPrefecture) {
			boolean hasPrefecture = false;
			for(GeoResultInfo res : resList) {
				String prefecture = res.getPrefecture();
				if(prefecture != null && prefecture.equals(srcPrefecture)) {
					hasPrefecture = true;
					break;
				}
			}

			return hasPrefecture;
		}

		// 同座標がリストの中に含まれているかどうか
		private static boolean hasTileXY(ArrayList<GeoResultInfo> resList, int tileX, int tileY) {
			boolean hasTileXY = false;
			for(GeoResultInfo res : resList) {
				if(res.getTileX() == tileX &&
						res.getTileY() == tileY) {
					hasTileXY = true;
					break;
				}
			}

			return hasTileXY;
		}
		
		/**
		 * Looks only in the local tile_cache; a missing row or one whose three place fields are
		 * all null or empty counts as no cache, and a usable row gets the tile coordinates copied
		 * in because readTileCache does not set them.
		 */
		private static GeoResultInfo reverseGeocoding(Context context, int tileX, int tileY) {
			
			GeoResultInfo res = readTileCache(context, tileX, tileY);
			if(res == null || 
					(TextUtils.isEmpty(res.getCountry()) 
							&& TextUtils.isEmpty(res.getPrefecture())
							&& TextUtils.isEmpty(res.getCity())) ) {
				res = null;
			} else {
				res.setTileX(tileX);
				res.setTileY(tileY);
			}
			
			return res;
		}
		
		/**
		 * Only the first matching row is used if there are several; columns are read by index in
		 * the order of cols, and no row or any exception gives null.
		 */
		private static GeoResultInfo readTileCache(Context context, int tileX, int tileY) {

			GeoResultInfo res = null;
			
			final String[] cols = { "country", "prefecture", "city" };
			final String selection = "tile_x = ? AND tile_y = ?";
			final String[] selectionArgs = { String.valueOf(tileX), String.valueOf(tileY) };
			final String groupBy = null;
			final String having = null;
			final String orderBy = null;

			final SQLiteDatabase db = GeoDatabaseHelper.getInstance(context)
					.getReadableDatabase();
			
			Cursor cursor = null;
			try {
				cursor = db.query("tile_cache", cols, selection,
						selectionArgs, groupBy, having, orderBy);
				
				if(cursor.moveToNext()) {
					res = new GeoResultInfo();
					res.setCountry(cursor.getString(0));
					res.setPrefecture(cursor.getString(1));
					res.setCity(cursor.getString(2));
				}
				
			} catch(Exception e) {
				res = null;
			} finally {
				if(cursor != null) {
					cursor.close();
				}
			}
			
			return res;
		}
		

	}
}
