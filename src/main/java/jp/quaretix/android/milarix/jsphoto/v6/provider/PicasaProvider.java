/*
 * Exposes a content provider that routes content URIs to album, media and parameter operations
 * over a shared SQLite database and a private preferences file. Each of delete, insert, query and
 * update matches the URI against one static UriMatcher. It hands the call to a static method of
 * the nested Parameters, Album or Media class, and throws IllegalAccessError for any code that
 * operation does not handle. Albums live in the tags table, media in photos, and the links between
 * them in photo_tags. Multi-step deletes run in their own transactions, and applyBatch wraps a
 * whole batch in one outer transaction so a thrown error rolls the batch back.
 */
package jp.quaretix.android.milarix.jsphoto.v6.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import jp.co.milarix.jsphoto.R;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBConnection;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;
import jp.quaretix.android.milarix.jsphoto.v6.sql.dao.AlbumDao;
import jp.quaretix.android.milarix.jsphoto.v6.util.Log;

public class PicasaProvider extends ContentProvider {

	public static final String AUTHORITY = "jp.quaretix.android.milarix.jsphoto.v6.provider.picasa";
	
	private static final Uri BASE_CONTENT_URI = Uri.parse("content://"
			+ AUTHORITY);

	/**
	 * Match codes returned by sUriMatcher; each CRUD method switches on them, and a code missing
	 * from a method's switch makes that method throw.
	 */
	private static final int CODE_PARAMETERS = 1;
	private static final int CODE_ALBUM = 10000;
	private static final int CODE_ALBUM_ITEM = 10001;
	private static final int CODE_ALBUM_INSTANTUPLOAD = 10100;
	private static final int CODE_MEDIA = 20000;
	private static final int CODE_MEDIA_ITEM = 20001;
	private static final int CODE_MEDIA_COUNT = 20002;
	private static final int CODE_MEDIA_RELATION = 20100;
	private static final int CODE_MEDIA_INSTANTUPLOAD = 20200;
	private static final int CODE_MEDIA_INSTANTUPLOAD_COUNT = 20201;

	/**
	 * Built once in the static block and shared by all calls; an unmatched URI gives NO_MATCH,
	 * which falls to the default branch.
	 */
	private static UriMatcher sUriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);

	static {
		sUriMatcher.addURI(AUTHORITY, "params", CODE_PARAMETERS);

		sUriMatcher.addURI(AUTHORITY, "album", CODE_ALBUM);
		// # matches only a numeric segment, so album/instantupload does not collide with album/#
		// and gets its own code.
		sUriMatcher.addURI(AUTHORITY, "album/#", CODE_ALBUM_ITEM);
		sUriMatcher.addURI(AUTHORITY, "album/instantupload", CODE_ALBUM_INSTANTUPLOAD);
	
		sUriMatcher.addURI(AUTHORITY, "media", CODE_MEDIA);
		sUriMatcher.addURI(AUTHORITY, "media/#", CODE_MEDIA_ITEM);
		sUriMatcher.addURI(AUTHORITY, "media/count", CODE_MEDIA_COUNT);
		// * matches any one segment; update reads it back as an album cloud id, so
		// media/relation/abc gives albumId "abc".
		sUriMatcher.addURI(AUTHORITY, "media/relation/*", CODE_MEDIA_RELATION); 
		sUriMatcher.addURI(AUTHORITY, "media/instantupload", CODE_MEDIA_INSTANTUPLOAD);
		sUriMatcher.addURI(AUTHORITY, "media/instantupload/count", CODE_MEDIA_INSTANTUPLOAD_COUNT); 
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

        int affected = 0;
        
		Context context = getContext();
		switch (sUriMatcher.match(uri)){
		case CODE_ALBUM: {
			affected =  Album.deleteAll(context);
			break;
		}
		case CODE_ALBUM_ITEM:{
			// The # pattern guarantees a digit-only segment, but a value beyond the long range
			// still throws NumberFormatException.
			long albumId = Long.valueOf(uri.getLastPathSegment());
			affected =  Album.delete(context, albumId);
			break;
		}
		case CODE_MEDIA_ITEM: {
			long mediaId = Long.valueOf(uri.getLastPathSegment());
			affected =  Media.delete(context, mediaId);
			break;	
		}
		case CODE_ALBUM_INSTANTUPLOAD:{
			affected =  Album.deleteInstantUploadAlbum(context);
			break;	
		}
		default:{
			throw new IllegalAccessError();
		}
		}
		
		return affected;
	}
	@Override
	public String getType(Uri uri) {
		return null;
	}
	@Override
	public boolean onCreate() {
		// Opens the shared connection's writable database as the provider starts; returning true
		// reports the provider as ready.
		DBConnection db = DBConnection.getInstance(getContext());
		db.getWritableDatabase();
		return true;
	}
	
	@Override
	public ContentProviderResult[] applyBatch(
			ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		SQLiteDatabase sql = DBConnection.getInstance(getContext()).getWritableDatabase();
		// One outer transaction spans every operation; Album.delete and Media.delete open nested
		// transactions inside it, and when one of them throws, setTransactionSuccessful is never
		// reached and endTransaction rolls the whole batch back.
		sql.beginTransaction();
		try{
			final int numOperations = operations.size();
	        final ContentProviderResult[] results = new ContentProviderResult[numOperations];
	        for (int i = 0; i < numOperations; i++) {
	            final ContentProviderOperation operation = operations.get(i);
	            // Passing results and i lets an operation use back references to earlier results
	            // in the same batch.
	            results[i] = operation.apply(this, results, i);
	        }
	        sql.setTransactionSuccessful();
	        return results;
		}finally{
			sql.endTransaction();
		}
	}
	@Override
	public Uri insert(Uri uri, ContentValues values) {

        Uri returnUri;
        
		Context context = getContext();
		// CODE_MEDIA_RELATION inserts a photo_tags link from values; the trailing path segment is
		// ignored here, unlike in update.
		switch(sUriMatcher.match(uri))
		{
		case CODE_ALBUM:{
			returnUri =  Album.insert(context, values);
			break;
		}
		case CODE_MEDIA:{
			returnUri =  Media.insert(context, values);
			break;
		}
		case CODE_MEDIA_RELATION:{
			returnUri =  Media.relation(context, values);
			break;
		}
		default:{
			throw new IllegalAccessError();
		}
		}
		
		return returnUri;
	}
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor c;
		
		Context context = getContext();
		// Single-item URIs such as album/5 are not routed here and throw; callers narrow by id
		// through selection instead.
		switch(sUriMatcher.match(uri))
		{
		case CODE_ALBUM:{
			c =  Album.query(context, projection, selection, selectionArgs,
					sortOrder);
			break;
		}
		case CODE_MEDIA:{
			c =  Media.query(context, projection, selection, selectionArgs,
					sortOrder);
			break;
		}
		case CODE_MEDIA_COUNT:{
			c =  Media.getCount(context, selection, selectionArgs);
			break;
		}
		case CODE_PARAMETERS:{
			c =  Parameters.get(context, projection);
			break;
		}
		case CODE_MEDIA_INSTANTUPLOAD_COUNT: {
			c =  Media.getInstantUploadCount(context, selection, selectionArgs);
			break;	
		}
		default:{
			throw new IllegalAccessError();
		}
		}
		
		return c;
	}
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int affected = 0;
		
		Context context = getContext();
		switch(sUriMatcher.match(uri))
		{
		case CODE_ALBUM:{
			// Album and media updates take the row id from the _id key in values; no branch uses
			// selection or selectionArgs.
			affected =  Album.update(getContext(), values);
			break;
		}
		case CODE_MEDIA:{
			affected =  Media.update(getContext(), values);
			break;
		}
		case CODE_MEDIA_RELATION:{
			// Passed as a string and compared against photos.album_cloud_id, not parsed as a
			// number.
			String albumId = uri.getLastPathSegment();
			affected =  Media.update(getContext(), values, albumId);
			break;
		}
		case CODE_PARAMETERS:{
			affected =  Parameters.put(context, values);
			break;	
		}
		default:{
			throw new IllegalAccessError();
		}
		}
		
		return affected;
	}
	
	/**
	 * Keeps sync timestamps as longs in a private SharedPreferences file and presents them through
	 * a single-row cursor, so callers reach them through the same provider as the tables.
	 */
	public static class Parameters{
		private static final String SHAREDPREFERENCE_NAME = "picasa_sharedpreference";
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI,
				"params");
		public static final String COLUMN_LATESTUPDATED = "latest_updated";
		public static final String COLUMN_INSTANTUPLOAD_LATESTUPDATED = "instant_upload_latest_updated";
		
		/**
		 * Keys that put and get accept; binarySearch needs this array sorted, which is why each
		 * lookup sorts it first.
		 */
		public static final String[] LONG_VALUES  = {
			COLUMN_LATESTUPDATED
			,COLUMN_INSTANTUPLOAD_LATESTUPDATED
			};
		
		/**
		 * Writes one key without the LONG_VALUES check; Album.deleteAll uses it to reset
		 * timestamps to 0.
		 */
		static void setParams(Context c, String name, long longValue){
			SharedPreferences pref = 
					c.getSharedPreferences(SHAREDPREFERENCE_NAME, Context.MODE_PRIVATE);
			pref.edit().putLong(name, longValue).commit();
		}
		
		static int put(Context c, ContentValues values){
			SharedPreferences pref = c.getSharedPreferences(SHAREDPREFERENCE_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = pref.edit();

			int count = 0;
			
			// Keys outside LONG_VALUES are skipped and not counted; e.g. {latest_updated=5, foo=1}
			// stores one value and returns 1.
			for(Map.Entry<String, Object> item : values.valueSet()){
				final String key = item.getKey();
				
				// only long-valued parameters are stored
				Arrays.sort(LONG_VALUES);
				if(Arrays.binarySearch(LONG_VALUES, key) >= 0){
					edit.putLong(key, values.getAsLong(key));
					count++;
				}
			}
			// All accepted keys go into one editor and are committed together.
			edit.commit();
			return count;
		}
		
		static Cursor get(Context c, String[] projections){
			
			SharedPreferences pref = c.getSharedPreferences(SHAREDPREFERENCE_NAME, Context.MODE_PRIVATE);
			// The cursor's columns are exactly the requested projection, so callers choose which
			// values to read and in what order.
			MatrixCursor cursor = new MatrixCursor(projections);
			

			Object[] values = new Object[projections.length];
			
			//latest_updated
			for(int i = 0; i < values.length; i++){
				String tmp = projections[i];
				Arrays.sort(LONG_VALUES);
				if(Arrays.binarySearch(LONG_VALUES, tmp) >= 0){
					// Unset keys read as -1 and columns not in LONG_VALUES stay null; e.g.
					// projection {latest_updated, x} with nothing stored yields the row {-1,
					// null}.
					values[i] = pref.getLong(tmp, -1);
				}
			}
			cursor.addRow(values);
			cursor.moveToFirst();
			return cursor;
		}
	}
	
	/**
	 * Album operations on the tags table; DBParams supplies the priority and media-flag constants
	 * that separate cloud albums from user albums.
	 */
	public static class Album implements DBParams{
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI,
				"album");
		
		public static final Uri CONTENT_URI_INSTANTUPLOAD = Uri.withAppendedPath(CONTENT_URI, 
				"instantupload");
		
		static Uri insert(Context context, ContentValues values){
			SQLiteDatabase sql = DBConnection.getInstance(context)
					.getWritableDatabase();
			
			// insert, or update the existing album with the same cloud id
			long rowId = sql.insertWithOnConflict("tags", null, values, SQLiteDatabase.CONFLICT_IGNORE);
			// -1 means the insert was ignored as a conflict, so the existing row is found by
			// cloud_id and overwritten with the same values. The returned URI carries whichever id
			// applies, e.g. .../album/7. If no row has that cloud_id, the id stays -1 and the
			// update touches nothing.
			if(rowId != -1){
				Log.v(context, R.string.format_mediaprovider_album_created, values.getAsString("name"), rowId);
			}else{
				rowId = getRowIdByCoundId(context, values.getAsString("cloud_id"));
				String whereClause = "_id = ?";
				String[] whereArgs = new String[]{String.valueOf(rowId)};
				sql.update("tags", values, whereClause, whereArgs);
				Log.v(context, R.string.format_mediaprovider_album_exists, values.getAsString("name"), rowId);
			}
			return Uri.withAppendedPath(CONTENT_URI, String.valueOf(rowId));
		}
		
		static int update(Context context, ContentValues values){
			// Without an _id key nothing is updated and 0 is returned; the key is removed from the
			// caller's values so it serves only in the WHERE clause and is never written as a
			// column.
			if(values.containsKey("_id")){
				long id = values.getAsLong("_id");
				values.remove("_id");
				SQLiteDatabase sql = DBConnection.getInstance(context)
						.getWritableDatabase();
				return sql.update("tags", values, "_id=?", new String[]{String.valueOf(id)});
			}
			return 0;
		}

		/**
		 * Returns the _id of the first tags row with the given cloud id, or -1 when none exists.
		 */
		static long getRowIdByCoundId(Context c ,String cloudId){
			SQLiteDatabase sql = DBConnection.getInstance(c).
						getReadableDatabase();
			
			String[] PROJECTION = new String[]{
					"_id"
			};
			
			String selection = "cloud_id = ?";
			String[] selectionArgs = new String[]{cloudId};
			
			Cursor cursor = sql.query("tags", PROJECTION, selection, selectionArgs, null, null, null, "1");
			
			long id = -1;
			if(cursor != null){
				if(cursor.moveToFirst()){
					id = cursor.getLong(0);
				}
				cursor.close();
			}
			return id;
		}
		
		/**
		 * Passes the caller's arguments straight to the tags table with no added filter, unlike
		 * Media.query.
		 */
		static Cursor query(Context context, String[] projection,
				String selection, String[] selectionArgs, String sortOrder){
			SQLiteDatabase db = DBConnection.getInstance(context)
					.getReadableDatabase();
			Cursor query = db.query("tags", projection, selection,
					selectionArgs, null, null, sortOrder);
			return query;
		}
		
		static int delete(Context c, long id){
			SQLiteDatabase sql = DBConnection.getInstance(c).
					getWritableDatabase();
			
			int i;
			sql.beginTransaction();
			try{
				// delete the album's media and relations
				String deleteMediaQuery = "DELETE FROM photos WHERE _id IN (SELECT photo_id FROM photo_tags WHERE tag_id=?)";
				// Photos are removed before their photo_tags links because the subquery finds them
				// through those links; reversing the order would leave the album's photos behind.
				sql.execSQL(deleteMediaQuery, new Object[]{id});
				sql.delete("photo_tags", "tag_id=?", 
						new String[]{String.valueOf(id)});
				
				// an album that still has shared directories becomes a user album
				boolean hasSharedAlbum = false;
				// Counts tag_directories rows naming this album as parent; any count above zero
				// keeps the album row and strips its cloud identity instead of deleting it.
				Cursor cursor = sql.query("tag_directories", new String[]{"COUNT(parent_id) AS _COUNT"},
						"parent_id=?", new String[]{String.valueOf(id)}, null, null, null);
				if(cursor != null){
					if(cursor.moveToFirst()){
						hasSharedAlbum = cursor.getInt(0) > 0;
					}
					cursor.close();
				}
				
				// Either way the result is the number of tags rows changed: 1 for an existing id,
				// 0 otherwise.
				i = hasSharedAlbum ? changeToUserAlbum(c, id)
						: sql.delete("tags", "_id=?", new String[]{String.valueOf(id)});
				sql.setTransactionSuccessful();
			}catch (Exception e) {
				Log.v(e.getMessage());
				// Rethrown, so an enclosing applyBatch rolls back and its caller sees the error.
				throw new IllegalStateException(e);
			}finally{
				sql.endTransaction();
			}
			return i;
		}
		
		/**
		 * Removes all cloud content in one transaction in a fixed order: relations, media,
		 * conversion of shared albums, then album rows. Returns 1 on success, or 0 when any step
		 * throws, in which case the database work is rolled back.
		 */
		static int deleteAll(Context c){
			SQLiteDatabase sql = DBConnection.getInstance(c)
					.getWritableDatabase();
			sql.beginTransaction();
			try{
				// delete relations of cloud media only
				sql.execSQL("DELETE FROM photo_tags WHERE photo_id IN (SELECT _id FROM v_photos WHERE media_flag=? OR media_flag=?)", 
						new String[]{
						String.valueOf(MEDIAFLAG_PICASA_PHOTO), 
						String.valueOf(MEDIAFLAG_PICASA_VIDEO)});
				
				// delete cloud media only
				sql.delete("photos", "media_flag = ? OR media_flag = ?", new String[]{
						String.valueOf(MEDIAFLAG_PICASA_PHOTO),
						String.valueOf(MEDIAFLAG_PICASA_VIDEO)
						});

				// Runs before the tags delete so albums with shared directories lose their cloud
				// priority and survive the priority-based delete below.
				changeToUserAlbum(c); 
				
				// delete cloud albums
				sql.delete("tags", 
						"priority = ? OR priority = ?",
						
						new String[] {
								String.valueOf(PRIORITY_PICASA),
								String.valueOf(PRIORITY_PICASA_INSTANTUPLOAD)});
				
				// reset the latest update times
				Parameters.setParams(c, Parameters.COLUMN_LATESTUPDATED, 0l);
				Parameters.setParams(c, Parameters.COLUMN_INSTANTUPLOAD_LATESTUPDATED, 0l);
				// The preference writes above go to SharedPreferences, outside this SQL
				// transaction.
				sql.setTransactionSuccessful();
				return 1;
			}catch (Exception e) {
				return 0;
			}finally{
				sql.endTransaction();
			}
		}
		
		static int deleteInstantUploadAlbum(Context c)
		{
			return 0;
		}
		
		
		/**
		 * Converts every cloud-priority album that v_tags reports as having a shared directory
		 * into a user album by setting PRIORITY_USER and clearing cloud_id, then calls
		 * AlbumDao.refleshMetaData; returns the number of albums converted.
		 */
		static int changeToUserAlbum(Context c){
			SQLiteDatabase db = DBConnection.getInstance(c).getWritableDatabase();
			
			String whereClause = "_id IN (SELECT _id FROM v_tags WHERE has_share_directory > 0)"
					+ " AND ("
					+ "priority=?"
					+ " OR priority=?)";
			
			String[] whereArgs = new String[]{
					String.valueOf(PRIORITY_PICASA),
					String.valueOf(PRIORITY_PICASA_INSTANTUPLOAD)
					};
			
			ContentValues values = new ContentValues();
			values.put("priority", PRIORITY_USER);
			values.put("cloud_id", (String)null);
			
			int result = db.update("tags", values, whereClause, whereArgs);
			
			AlbumDao.refleshMetaData(c);
			
			return result;
		}
		
		/**
		 * Same conversion for one album id, without checking its priority or directories;
		 * Album.delete calls it only after finding shared directories.
		 */
		static int changeToUserAlbum(Context c, long albumId){
			SQLiteDatabase db = DBConnection.getInstance(c).getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("priority", PRIORITY_USER);
			values.put("cloud_id", (String)null);
			
			int result = db.update("tags", values, "_id=?", new String[]{String.valueOf(albumId)});
			AlbumDao.refleshMetaData(c, albumId);
			return result;
		}
	}
	
	/**
	 * Media operations on photos and photo_tags; new media take ids from a separate sequence table
	 * offset by getPicasaPhotoPrefix.
	 */
	public static class Media implements DBParams{
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI,
				"media");
		
		public static final Uri CONTENT_URI_COUNT = Uri.withAppendedPath(CONTENT_URI, 
				"count");
		
		public static final Uri CONTENT_URI_INSTANTUPLOAD = Uri.withAppendedPath(CONTENT_URI, 
				"instantupload");
		
		public static final Uri CONTENT_URI_INSTANTUPLOAD_COUNT = Uri.withAppendedPath(CONTENT_URI_INSTANTUPLOAD, 
				"count");
		
		public static final Uri CONTENT_URI_RELATION_ALBUM = Uri.withAppendedPath(CONTENT_URI,
				"relation");
		
		public static long getPicasaPhotoPrefix(){
			return 1000000L;
		}

		static int delete(Context c, long mediaId){
			SQLiteDatabase sql = DBConnection.getInstance(c).
					getWritableDatabase();
			
			int i =0;
			sql.beginTransaction();
			try{
				// Links go before the photo row, inside one transaction, so no photo_tags row is
				// left pointing at the removed photo; the result counts only photos rows deleted.
				sql.delete("photo_tags", "photo_id=?", new String[]{String.valueOf(mediaId)});
				i =  sql.delete("photos", "_id=?", new String[]{String.valueOf(mediaId)});
				sql.setTransactionSuccessful();
			}catch (Exception e) {
				Log.v(e.getMessage());
				throw new IllegalStateException(e);
			}finally{
				sql.endTransaction();
			}
			
			return i;
		}
		
		private static long createNewPhotoId(Context c){
			SQLiteDatabase sql = DBConnection.getInstance(c).
					getWritableDatabase();
			ContentValues values = new ContentValues();
			// A null _id lets SQLite assign the next row id, which serves only as a counter.
			values.put("_id", (Long)null);
			long rowId = sql.insert("photo_sequence", null, values);
			
			// Example: sequence row 42 gives photo id 1000042.
			return getPicasaPhotoPrefix() + rowId;
		}
		
		static Uri insert(Context context, ContentValues values){
			
			Long tagId = null;
			// tag_id is not written to photos; it is pulled out before the insert and used
			// afterwards to link the new photo to that album.
			if(values.containsKey("tag_id")){
				tagId = values.getAsLong("tag_id");
				values.remove("tag_id");
			}
			
			SQLiteDatabase sql = DBConnection.getInstance(context)
					.getWritableDatabase();
			
			long rowId = Media.createNewPhotoId(context);
			// The provider picks the id itself, overwriting any _id in the caller's values.
			values.put("_id", rowId);
					
			sql.insert("photos", null, values);
			Log.v(context, R.string.format_mediaprovider_media_created, "["+rowId+"]" + values.getAsString("data"));
			
			if(tagId != null){
				// The caller's ContentValues object is reused, so after this call it no longer
				// holds the photo columns.
				values.clear();
				values.put("tag_id", tagId);
				values.put("photo_id", rowId);
				
				// create the relation to the album
				Media.relation(context, values);
			}
			
			return Uri.withAppendedPath(CONTENT_URI, String.valueOf(rowId));
		}
		
		private static int update(Context context, ContentValues values){
			Long id = null;
			if(values.containsKey("_id")){
				id = values.getAsLong("_id");
				values.remove("_id");
			}
			int result = 0;
			if(id != null){
				String selection = "_id=?";
				String[] selectionArgs = new String[]{String.valueOf(id)};
				result = DBConnection.getInstance(context)
						.getWritableDatabase()
						.update("photos",
								values,
								selection, 
								selectionArgs);
			}
			return result;
		}
		
		/**
		 * Updates every photo_tags row whose photo belongs to the album with this cloud id; e.g.
		 * segment "abc" affects links of all photos with album_cloud_id = abc.
		 */
		private static int update(Context c, ContentValues values, String albumId)
		{
			
			SQLiteDatabase sql = DBConnection.getInstance(c).
					getWritableDatabase();
			
			
			String selection = "photo_id" +
					" IN (SELECT _id FROM photos WHERE album_cloud_id=?)";
			
			String[] selectionArgs = new String[]{
					albumId
			};
						
			return sql.update("photo_tags", values, selection, selectionArgs);
		}
		
		static Uri relation(Context context, ContentValues values){
			SQLiteDatabase sql = DBConnection.getInstance(context)
					.getWritableDatabase();
					
			// Duplicates are ignored rather than failing, so repeating an existing link returns -1
			// and takes the else branch.
			long rowId = sql.insertWithOnConflict("photo_tags", null, values, 
					SQLiteDatabase.CONFLICT_IGNORE);
			
			if(rowId != -1){
				Log.v(context, R.string.format_mediaprovider_relation_created, 
						values.getAsString("photo_id"),
						values.getAsString("tag_id")
						);
				
				// also relate the media to tag 0
				if(values.containsKey("tag_id")){
					// Each new link is mirrored with tag 0 for the same photo; that insert also
					// ignores conflicts, so an existing tag-0 link is kept.
					values.remove("tag_id");
					values.put("tag_id", 0);
					sql.insertWithOnConflict("photo_tags", null, values, 
							SQLiteDatabase.CONFLICT_IGNORE);
				}
				// The URI carries the row id of the first link, not of the tag-0 link.
				return Uri.withAppendedPath(CONTENT_URI_RELATION_ALBUM, String.valueOf(rowId));
			}else{
				Log.v(context, R.string.format_mediaprovider_relation_exists, 
						values.getAsString("photo_id"),
						values.getAsString("tag_id")
						);
				// An existing link returns the bare relation URI with no id appended.
				return CONTENT_URI_RELATION_ALBUM;
			}
			
		}
		
		static Cursor query(Context context, String[] projection,
				String selection, String[] selectionArgs, String sortOrder){
			SQLiteDatabase db = DBConnection.getInstance(context)
					.getReadableDatabase();
			
			// Every media query is limited to these two media_flag values; a caller's selection is
			// ANDed inside parentheses so its OR terms cannot widen the filter.
			String instantUploadSelection = "media_flag=10000"
					+ " OR " 
					+ "media_flag=10001"; 
			
			 if(selection != null){
			    	selection = "(" + instantUploadSelection + ")" + " AND (" + selection + ")";
			    }else{
			    	selection = instantUploadSelection;
			    }
			
			// Reads from relation_tag_photo, not photos, so projection and selection must name its
			// columns.
			Cursor query = db.query("relation_tag_photo", projection, selection,
					selectionArgs, null, null, sortOrder);
			
			return query;
		}
		
		static Cursor getCount(Context context, String selection,
				String[] selectionArgs) {
			String projection[] = new String[]{
					"COUNT(photo_id) AS _count"
			};
			// Reuses query, so the count keeps the same media_flag filter; moveToFirst puts the
			// cursor on its single aggregate row.
			Cursor cursor = query(context, projection, selection, selectionArgs, null);
			cursor.moveToFirst();
			return cursor;
		}
		
		static Cursor getInstantUploadCount(Context context, String selection,
				String[] selectionArgs) {
			
			// Example: selection x=? becomes tag_id IN (...) AND (x=?), which query then wraps as
			// (media_flag=10000 OR media_flag=10001) AND (tag_id IN (...) AND (x=?));
			// selectionArgs pass through unchanged.
			String instantUploadSelection = "tag_id IN (SELECT _id FROM tags WHERE priority = 1001)";
			
			if(selection != null){
				selection = instantUploadSelection + " AND (" + selection + ")";
			}else{
				selection = instantUploadSelection;
			}
			
			return getCount(context, selection, selectionArgs);
		}
	}
}
