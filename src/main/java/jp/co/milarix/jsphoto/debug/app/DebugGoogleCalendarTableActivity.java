/*
 * Debug viewer that pages through Google Calendar provider data. Each ViewPager page is a
 * GoogleCalendarTableDataListFragment that receives one content URI under the "uri" argument.
 */
package jp.co.milarix.jsphoto.debug.app;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.app.BaseActivity;
import jp.co.milarix.jsphoto.debug.view.GoogleCalendarTableDataListFragment;
import jp.quaretix.android.milarix.jsphoto.v6.provider.GoogleCalendarProvider;

public class DebugGoogleCalendarTableActivity extends BaseActivity {

	/**
	 * TABLES only sets the page count, while getItem reads URIs at the same index. Both arrays
	 * must keep the same length and order, or a page gets the wrong URI or the index goes out of
	 * range.
	 */
	private static final String[] TABLES = {
		"v_events",
		"calendars",
	};

	
	private static final Uri[] URIs = {
			GoogleCalendarProvider.Event.CONTENT_URI,
			GoogleCalendarProvider.Calendar.CONTENT_URI,
	};
	
	private ViewPager mViewPager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.debug_activity_tables);
		mViewPager = (ViewPager)findViewById(R.id.viewpager);
		mViewPager.setAdapter(new TableListAdapter(getSupportFragmentManager()));
	}

	private static class TableListAdapter extends FragmentPagerAdapter {

		public TableListAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * FragmentPagerAdapter calls this only when no fragment exists yet for that position.
		 * Position 0 gets the events URI and position 1 the calendars URI.
		 */
		@Override
		public Fragment getItem(int position) {
			Bundle args = new Bundle();
			args.putParcelable("uri", URIs[position]);

			GoogleCalendarTableDataListFragment f = new GoogleCalendarTableDataListFragment();
			f.setArguments(args);
			return f;
		}

		@Override
		public int getCount() {
			return TABLES.length;
		}
	}
}
