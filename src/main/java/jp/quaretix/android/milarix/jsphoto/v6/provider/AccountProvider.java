/*
 * Serves per-account settings for Google Calendar, Picasa and Facebook through a content provider,
 * matching the request URI to one of three Account objects created in onCreate. Each Account does
 * no storage of its own: its getters and setters read and write keyed values in the
 * JsPhotoV5Provider stores "share_secure_string", "share_boolean" and "share_long", passing the
 * subclass's key as the sole selection argument. query turns those values into a one-row cursor,
 * and update writes back only the columns present in the ContentValues. Facebook and Picasa also
 * send a change notification when their enabled flag flips.
 */
package jp.quaretix.android.milarix.jsphoto.v6.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jssharelib.v6.provider.JsPhotoV5Provider;

public class AccountProvider extends ContentProvider {
	public static final String AUTHORITY = "jp.quaretix.android.milarix.jsphoto.v6.provider.account";
	private static final Uri BASE_CONTENT_URI = Uri.parse("content://" + AUTHORITY);
	
	/**
	 * Match codes returned by sUriMatcher; query and update switch on them to pick the account
	 * object.
	 */
	private static final int CODE_ALL = 0;
	private static final int CODE_GOOGLECALENDAR = 100;
	private static final int CODE_PICASA = 200;
	private static final int CODE_FACEBOOK = 300;
	
	/**
	 * Built once when the class loads; URIs outside the four registered paths match NO_MATCH.
	 */
	private static UriMatcher sUriMatcher;
	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(AUTHORITY, "all", CODE_ALL);
		sUriMatcher.addURI(AUTHORITY, "googlecalendar", CODE_GOOGLECALENDAR);
		sUriMatcher.addURI(AUTHORITY, "picasa", CODE_PICASA);
		sUriMatcher.addURI(AUTHORITY, "facebook", CODE_FACEBOOK);
	}
	
	/**
	 * Created in onCreate, so query and update rely on onCreate having run first.
	 */
	private GoogleCalendar mGoogleCalendar;
	private Picasa mPicasa;
	private Facebook mFacebook;

	@Override
	public boolean onCreate() {
		Context context = getContext();
		mGoogleCalendar = new GoogleCalendar(context);
		mPicasa = new Picasa(context);
		mFacebook = new Facebook(context);
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
						String[] selectionArgs, String sortOrder) {
		Cursor cursor;
		// Only the three account paths are handled; any other code, "all" included, reaches
		// default and throws IllegalArgumentException.
		switch (sUriMatcher.match(uri)) {
			case CODE_GOOGLECALENDAR:
				cursor = mGoogleCalendar.query(projection);
				break;
			case CODE_PICASA:
				cursor = mPicasa.query(projection);
				break;
			case CODE_FACEBOOK:
				cursor = mFacebook.query(projection);
				break;
			default:
				throw new IllegalArgumentException();
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new IllegalAccessError();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int num;
		// Same dispatch as query; the returned count comes from Account.update, so it is 0 or 1.
		switch (sUriMatcher.match(uri)) {
			case CODE_GOOGLECALENDAR:
				num = mGoogleCalendar.update(values);
				break;
			case CODE_PICASA:
				num = mPicasa.update(values);
				break;
			case CODE_FACEBOOK:
				num = mFacebook.update(values);
				break;
			default:
				throw new IllegalArgumentException();
		}
		return num;
	}
	
	/**
	 * Base for one account's settings; subclasses supply the four storage keys, and all reads and
	 * writes go through the content resolver of the context given at construction.
	 */
	public static abstract class Account {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI, "all");
		public static final String COLUMN_NAME = "name";
		public static final String COLUMN_ENABLED = "enabled";
		public static final String COLUMN_TOKEN = "token";
		public static final String COLUMN_EXPIRES = "expires";

		/**
		 * Used when the caller passes a null projection, giving all four columns in this order.
		 */
		private static final String[] defaultColumns = {
			COLUMN_NAME, COLUMN_ENABLED, COLUMN_TOKEN, COLUMN_EXPIRES
		};

		private Context mContext;
		
		Account(Context context) {
			mContext = context;
		}
		
		/**
		 * Builds a cursor with exactly one row, where each cell is fetched separately from storage
		 * for the requested column; for example, projection {"enabled", "name"} yields the row
		 * {"1", stored name} when the flag is true.
		 */
		Cursor query(String[] columns) {
			if (columns == null) {
				columns = defaultColumns;
			}
			int l = columns.length;
			String[] row = new String[l];
			for (int i = 0; i < l; i++) {
				String column = columns[i];
				// A column name matching none of the four constants is left null in the row but
				// still appears in the cursor.
				if(column.equals(COLUMN_NAME)) {
					row[i] = getName();
				} else if(column.equals(COLUMN_ENABLED)) {
					row[i] = isEnabled() ? "1" : "0";
				} else if(column.equals(COLUMN_TOKEN)) {
					row[i] = getToken();
				} else if (column.equals(COLUMN_EXPIRES)) {
					row[i] = getExpires();
				}
			}
			// Initial capacity 1, since exactly one row is added.
			MatrixCursor cursor = new MatrixCursor(columns, 1);
			cursor.addRow(row);
			return cursor;
		}
		
		/**
		 * Applies only the keys present in values, in the order name, enabled, token, expires;
		 * each setter may update or delete the stored entry.
		 */
		int update(ContentValues values) {
			if(values.containsKey(COLUMN_NAME)) {
				String name = values.getAsString(COLUMN_NAME);
				setName(name);
			}
			if(values.containsKey(COLUMN_ENABLED)) {
				boolean enabled = values.getAsBoolean(COLUMN_ENABLED);
				setEnabled(enabled);
			}
			if(values.containsKey(COLUMN_TOKEN)) {
				String token = values.getAsString(COLUMN_TOKEN);
				setToken(token);
			}
			if(values.containsKey(COLUMN_EXPIRES)) {
				Long expires = values.getAsLong(COLUMN_EXPIRES);
				setExpires(expires);
			}
			// Reports 1 whenever values is non-empty, even if none of its keys is one of the four
			// columns; an empty set returns 0.
			return values.size() > 0 ? 1 : 0;
		}
		
		/**
		 * Passes a null observer to notifyChange, so every registered observer of the URI is
		 * notified.
		 */
		void notify(Uri uri) {
			mContext.getContentResolver().notifyChange(uri, null);
		}
		
		/**
		 * Subclasses return the key that names each setting in the shared stores; Picasa and
		 * GoogleCalendar return null for token and expires.
		 */
		abstract String getNameKey();
		abstract String getEnabledKey();
		abstract String getTokenKey();
		abstract String getExpiresKey();
		
		/**
		 * Looks up the key in the secure-string store and returns the first column of the first
		 * row; a null cursor, no rows or any exception gives null, and the cursor is always
		 * closed.
		 */
		String getName() {
			Cursor c = null;
			try{
				c = mContext.getContentResolver().query(
						JsPhotoV5Provider.getUriFor(mContext, "share_secure_string"),
						null, null, new String[] { getNameKey() }, null);
				if (c == null) return null;
				
				// Returns on the first row, so the loop body runs at most once.
				while(c.moveToNext()){
					return c.getString(0);
				}
			}catch(Exception e){
			} finally{
				if(c != null){
					c.close();
				}
			}
			return null;
		}
		
		void setName(String name) {
			String key = getNameKey();
			// A null or empty name deletes the stored entry instead of writing an empty value.
			if(!TextUtils.isEmpty(name)) {
				ContentValues values = new ContentValues();
				values.put("preferences_value_secure_string", name);
				mContext.getContentResolver().update(
						JsPhotoV5Provider.getUriFor(mContext, "share_secure_string"),
						values, null, new String[] { key });
			} else {
				mContext.getContentResolver().delete(
						JsPhotoV5Provider.getUriFor(mContext, "share_secure_string"),
						null, new String[]{ key });
			}
		}
		
		/**
		 * Reads the flag from the boolean store; a missing row, null cursor or exception all yield
		 * false.
		 */
		boolean isEnabled() {
			Cursor c = null;
			try{
				c = mContext.getContentResolver().query(
						JsPhotoV5Provider.getUriFor(mContext, "share_boolean"),
						null, null, new String[] { getEnabledKey() }, null);
				if (c == null) return false;
				
				while(c.moveToNext()){
					// The value is read as text, so only a case-insensitive "true" gives true.
					boolean enabled = Boolean.parseBoolean(c.getString(0));
					return enabled;
				}
			}catch(Exception e){
			} finally{
				if(c != null){
					c.close();
				}
			}
			return false;
			
		}
		
		/**
		 * Reads the current value first and writes only when it differs, so setting the same value
		 * again changes nothing.
		 */
		void setEnabled(boolean enabled) {
			boolean oldEnabled = isEnabled();
			if (oldEnabled != enabled) {
				ContentValues values = new ContentValues();
				values.put("preferences_value_boolean", enabled);
				mContext.getContentResolver().update(
						JsPhotoV5Provider.getUriFor(mContext, "share_boolean"),
						values, null, new String[]{ getEnabledKey() });
			}
		}
		
		/**
		 * Same lookup pattern as getName, but with the token key.
		 */
		String getToken() {
			Cursor cursor = null;
			try {
				cursor = mContext.getContentResolver().query(
						JsPhotoV5Provider.getUriFor(mContext, "share_secure_string"),
						null, null, new String[] { getTokenKey() }, null);
				if (cursor == null) {
					return null;
				}
				while (cursor.moveToNext()) {
					return cursor.getString(0);
				}
			} catch (Exception e) {
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return null;
		}
		
		/**
		 * As with setName, a null or empty token deletes the stored entry.
		 */
		void setToken(String token) {
			String key = getTokenKey();
			if (!TextUtils.isEmpty(token)) {
				ContentValues values = new ContentValues();
				values.put("preferences_value_secure_string", token);
				mContext.getContentResolver().update(
						JsPhotoV5Provider.getUriFor(mContext, "share_secure_string"),
						values, null, new String[] { key });
			} else {
				mContext.getContentResolver().delete(
						JsPhotoV5Provider.getUriFor(mContext, "share_secure_string"),
						null, new String[]{ key });
			}
		}
		
		/**
		 * The value comes from the long store but is returned as text, since query places it in a
		 * string row.
		 */
		String getExpires() {
			Cursor cursor = null;
			try {
				cursor = mContext.getContentResolver().query(
						JsPhotoV5Provider.getUriFor(mContext, "share_long"),
						null, null, new String[] { getExpiresKey() }, null);
				if (cursor == null) {
					return null;
				}
				while (cursor.moveToNext()) {
					return cursor.getString(0);
				}
			} catch (Exception e) {
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return null;
		}
		
		void setExpires(long expires) {
			String key = getExpiresKey();
			// -1 is treated as "no expiry" and deletes the entry; any other value, including 0, is
			// stored.
			if (expires != -1) {
				ContentValues values = new ContentValues();
				values.put("preferences_value_long", expires);
				mContext.getContentResolver().update(
						JsPhotoV5Provider.getUriFor(mContext, "share_long"),
						values, null, new String[] { key });
			} else {
				mContext.getContentResolver().delete(
						JsPhotoV5Provider.getUriFor(mContext, "share_long"),
						null, new String[] { key });
			}
		}
	}
	
	/**
	 * Account with all four settings stored; its keys come from string resources read once in the
	 * constructor.
	 */
	public static class Facebook extends Account {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI, "facebook");
		
		public static final Uri NOTIFY_ENABLE_CHANGED = Uri.withAppendedPath(CONTENT_URI, "enable_changed");

		private final String nameKey;
		private final String enabledKey;
		private final String tokenKey;
		private final String expiresKey;
		
		Facebook(Context context) {
			super(context);
			nameKey = context.getString(R.string.preference_obfuscated_facebook_account);
			enabledKey = context.getString(R.string.preference_facebook_enabled);
			tokenKey = context.getString(R.string.preference_facebook_token);
			expiresKey = context.getString(R.string.preference_facebook_expires);
		}
		
		@Override
		String getNameKey() {
			return nameKey;
		}

		@Override
		String getEnabledKey() {
			return enabledKey;
		}

		@Override
		String getTokenKey() {
			return tokenKey;
		}

		@Override
		String getExpiresKey() {
			return expiresKey;
		}
		
		@Override
		void setEnabled(boolean enabled) {
			// The old value must be captured before super.setEnabled writes the new one; otherwise
			// the comparison would always see them as equal and no notification would be sent.
			boolean oldEnabled = isEnabled();
			super.setEnabled(enabled);
			if (oldEnabled != enabled) {
				notify(NOTIFY_ENABLE_CHANGED);
			}
		}
	}
	
	/**
	 * Account with only a name and an enabled flag; changes to the flag notify
	 * NOTIFY_ENABLE_CHANGED, as in Facebook.
	 */
	public static class Picasa extends Account {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI, "picasa");
		
		public static final Uri NOTIFY_ENABLE_CHANGED = Uri.withAppendedPath(CONTENT_URI, "enable_changed");

		private final String nameKey;
		private final String enabledKey;
		
		Picasa(Context context) {
			super(context);
			nameKey = context.getString(R.string.preference_obfuscated_picasa_account);
			enabledKey = context.getString(R.string.preference_picasa_enabled);
		}
		
		@Override
		String getNameKey() {
			return nameKey;
		}

		@Override
		String getEnabledKey() {
			return enabledKey;
		}
		
		@Override
		void setEnabled(boolean enabled) {
			boolean oldEnabled = isEnabled();
			super.setEnabled(enabled);
			if (oldEnabled != enabled) {
				notify(NOTIFY_ENABLE_CHANGED);
			}
		}

		/**
		 * No token or expiry key for this account, so null is passed as the selection argument for
		 * those columns.
		 */
		@Override
		String getTokenKey() {
			return null;
		}

		@Override
		String getExpiresKey() {
			return null;
		}
	}
	
	/**
	 * Account with only a name and an enabled flag; it does not override setEnabled, so a change
	 * to the flag sends no notification.
	 */
	public static class GoogleCalendar extends Account{
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI, "googlecalendar");

		private final String nameKey;
		private final String enabledKey;
		
		GoogleCalendar(Context context) {
			super(context);
			nameKey = context.getString(R.string.preference_obfuscated_googlecalendar_account);
			enabledKey = context.getString(R.string.preference_googlecalendar_enabled);
		}

		@Override
		String getNameKey() {
			return nameKey;
		}

		@Override
		String getEnabledKey() {
			return enabledKey;
		}

		@Override
		String getTokenKey() {
			return null;
		}

		@Override
		String getExpiresKey() {
			return null;
		}
	}
	
}
