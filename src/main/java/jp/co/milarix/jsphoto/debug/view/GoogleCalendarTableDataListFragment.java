/*
 * Reuses the table viewer of TableDataListFragment but reads rows from a content provider URI
 * given in the arguments instead of the app database, and uses the URI's last path segment as the
 * table name shown in the header.
 */
package jp.co.milarix.jsphoto.debug.view;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

public class GoogleCalendarTableDataListFragment extends TableDataListFragment {

	public static final String EXTRA_URI = "uri";

	private Uri mUri;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The arguments must hold a Uri under EXTRA_URI; otherwise mUri is null and the next line
		// throws.
		mUri = getArguments().getParcelable(EXTRA_URI);
		mTableName = mUri.getLastPathSegment();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// These are added to the parent's date column names, so values in these columns are also
		// shown as formatted date-times.
		mDateColumns.add("date_started");
		mDateColumns.add("date_ended");
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new TableDataLoader(getActivity(), mUri);
	}

	private static class TableDataLoader extends CursorLoader {
		private Uri mUri;

		public TableDataLoader(Context context, Uri uri) {
			super(context);
			mUri = uri;
		}

		@Override
		public Cursor loadInBackground() {
			// Queries every column and row in the provider's default order.
			return getContext().getContentResolver().query(mUri, null, null, null, null);
		}
	}
}
