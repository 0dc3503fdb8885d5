/*
 * Lists calendars from a cursor, one row per calendar with a name and a switch. A switch that is
 * on means the provider's calendar table has no row for that calendar id. Turning it off inserts a
 * row with ignore_flag 1, and turning it on deletes every row for that id. Each bind queries the
 * provider once to set the switch.
 */
package jp.co.milarix.jsphoto.view;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import jp.co.milarix.jsphoto.R;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;

public class CalendarListAdapter extends CursorAdapter implements DBParams {

	private final LayoutInflater mInflater;
	class ViewHolder {
		TextView calendarName;
		Switch ignoreFlag;
	}
	
	public CalendarListAdapter(Context context) {
		// Starts with no cursor and without auto-requery, so rows appear only once a cursor is
		// supplied.
		super(context, null, false);
        mInflater = (LayoutInflater) context .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public void bindView(View v, Context context, Cursor cursor) {
		final ViewHolder holder = (ViewHolder) v.getTag();
		final int calId = cursor.getInt(cursor.getColumnIndex("_id"));
		final String calName = cursor.getString(cursor.getColumnIndex("name"));
		holder.calendarName.setText(calName);
		// Views are reused, so the state is reset on every bind. The previous row's listener is
		// detached first, so it does not fire with this value.
		holder.ignoreFlag.setOnCheckedChangeListener(null);
		// Defaults to on and flips off only when a row exists for this id.
		holder.ignoreFlag.setChecked(true);
		if (!isCalendarEnabled(calId)) {
			holder.ignoreFlag.setChecked(false);
		}
		holder.ignoreFlag.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(
					CompoundButton buttonView,
					boolean isChecked) {
				ContentValues values = new ContentValues();
				ContentResolver cr = mContext.getContentResolver();
				// The calendar id and name are captured at bind time, so the write always targets
				// the row that was bound.
				if(isChecked){
					cr.delete(JsPhotoProvider.Calendar.CONTENT_URI_TABLE, "calendar_id=?", new String[]{String.valueOf(calId)});
				}else{
					values.put("calendar_id", calId);
					values.put("name", calName);
					values.put("ignore_flag", 1);
					cr.insert(JsPhotoProvider.Calendar.CONTENT_URI_TABLE, values);
				}
				
			}
		});
	}

	@SuppressLint("InflateParams")
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflated without a parent. The holder is stored as the tag and read back in bindView.
		final View view = mInflater.inflate(R.layout.line_calendarlist, null);
		final ViewHolder holder = new ViewHolder();
		holder.calendarName = (TextView)view.findViewById(R.id.calendarname);
		holder.ignoreFlag = (Switch)view.findViewById(R.id.ignoreflag);
		view.setTag(holder);
		return view;
	}

	/**
	 * Returns true when no row exists for the id, or when the query returns null. True means
	 * the calendar is not ignored.
	 */
	private boolean isCalendarEnabled(int id){
		ContentResolver cr = mContext.getContentResolver();
		Cursor c = cr.query(JsPhotoProvider.Calendar.CONTENT_URI_TABLE, null, "calendar_id=?", new String[]{String.valueOf(id)}, null);
		boolean result = true;
		if(c == null || c.getCount() == 0){
			result = true;
			if (c != null) {
				c.close();
			}
		}
		else{
			result = false;
			c.close();
		}
		return result;

	}
}
