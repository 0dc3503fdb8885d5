/*
 * Loads, off the main thread, the ID, name and account name of every calendar in the system
 * calendar provider that is both synced and visible.
 */
package jp.quaretix.android.milarix.jsphoto.v6.content;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;

import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;

public class CalendarListLoader extends CursorLoader implements DBParams {

	private Context mContext;

	public CalendarListLoader(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	public Cursor loadInBackground() {

		ContentResolver cr = mContext.getContentResolver();
		// Run query
		Cursor cur = null;
		String[] projection = new String[] { "_id",
				"name", "account_name" };
		Uri uri = Uri.parse("content://com.android.calendar/calendars");
		// Both flags are compared with the string "1". The calendar provider needs the
		// read-calendar permission for this query, and a null cursor from it is returned
		// unchanged.
		String selection = "sync_events" + "=?";
		selection += " AND " + "visible" + "=?";
		String[] selectionArgs = new String[] { "1", "1" };

		// Submit the query and get a Cursor object back.
		cur = cr.query(uri.buildUpon().build(), projection, selection,
				selectionArgs, null);
		return cur;
	}

}
