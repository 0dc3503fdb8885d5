/*
 * Calendar setting screen: lists the device's synced, visible calendars with a switch each.
 * Turning a switch off stores the calendar as ignored (CalendarListAdapter writes the provider's
 * calendar table), so its events no longer make albums.
 */
package jp.co.milarix.jsphoto.app;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.widget.ListView;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.view.CalendarListAdapter;
import jp.quaretix.android.milarix.jsphoto.v6.content.CalendarListLoader;

/**
 * カレンダー設定画面
 */
public class PreferenceCalendarActivity extends BaseActivity {

	private static final int LOADER_CALENDARS = 0;

	private CalendarListAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.setting_calendar_title);

		ListView listView = new ListView(this);
		mAdapter = new CalendarListAdapter(this);
		listView.setAdapter(mAdapter);
		setContentView(listView);

		getSupportLoaderManager().initLoader(LOADER_CALENDARS, null, mLoaderCallbacks);
	}

	private final LoaderManager.LoaderCallbacks<Cursor> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			return new CalendarListLoader(getApplicationContext());
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			// A null cursor (no calendar provider) leaves the list empty.
			mAdapter.swapCursor(data);
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			mAdapter.swapCursor(null);
		}
	};
}
