/*
 * Shows every row of one database table as a list of equal-width columns, under one header row
 * holding the table name and another holding the column names. onAttach reads the table name, and
 * onActivityCreated installs an empty adapter and starts loader 0. TableDataLoader then queries
 * the table in the background, and onLoadFinished fills the column header and swaps the cursor
 * into the adapter. Tapping a row shows a dialog listing each column with its displayed value.
 * Columns named in mDateColumns are shown as local date-times instead of raw numbers.
 */
package jp.co.milarix.jsphoto.debug.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.milarix.jsphoto.R;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBConnection;

public class TableDataListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	public static final String EXTRA_COLUMNNFO = "column_info";
	public static final String EXTRA_TABLENAME = "tablename";

	/**
	 * Package-private so a subclass can set it in its own onAttach.
	 */
	String mTableName;
	private LinearLayout mColumnsView;

	/**
	 * Names of columns that hold millisecond timestamps; bindView formats these, and subclasses
	 * add their own names in onCreate.
	 */
	final ArrayList<String> mDateColumns = new ArrayList<String>();
    
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mTableName = getArguments().getString(EXTRA_TABLENAME);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mDateColumns.add("date_added");
		mDateColumns.add("date_base");
		mDateColumns.add("date_expired");
		mDateColumns.add("date_updated");
		mDateColumns.add("reminded_date");
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		ListView listView = getListView();
		listView.setFastScrollEnabled(true);
		// ListView before API 19 rejects addHeaderView once an adapter is set, so any adapter is
		// cleared first; onActivityCreated sets the real one afterwards.
		if (listView.getAdapter() != null) {
			listView.setAdapter(null);
		}
		listView.addHeaderView(createTableNameView(mTableName));
		mColumnsView = createHeaderView();
		listView.addHeaderView(mColumnsView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Header rows report id -1, so taps on the table name or column header are
				// ignored.
				if(id != -1) {
					String result = "";
					result += mTableName + "\n";
					Cursor cursor = (Cursor)parent.getItemAtPosition(position);
					String[] columns = cursor.getColumnNames();
					// Reads the shown text of each cell rather than the cursor, so date columns
					// appear formatted; this relies on newView creating one TextView per column in
					// column order.
					for(int i =0; i < columns.length; i++) {
						ViewGroup layout = (ViewGroup)view;
						TextView textView = (TextView)layout.getChildAt(i);
						result += columns[i] +" : " + (String) textView.getText()+"\n";
					}
					onCreateDialog(result);
			    }				
			}
		});
	}
	
	/**
	 * Shows the text in a cancelable dialog whose OK button only dismisses it.
	 */
	public void onCreateDialog(String message) {
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
 
		// ダイアログの設定
		alertDialogBuilder.setMessage(message);
		alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDialogBuilder.setCancelable(true);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	@SuppressLint("NewApi")
	private LinearLayout createHeaderView() {
		Context context = getActivity();
		LinearLayout view = new LinearLayout(context);
		// Dividers between children need API 11, so older devices get the row without dividers.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			view.setDividerDrawable(getResources().getDrawable(R.drawable.divider_table));
			view.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
		}
		return view;
	}

	@SuppressLint("NewApi")
	private View createTableNameView(String tableName) {
		Context context = getActivity();
		LinearLayout view = new LinearLayout(context);
		// A weight sum of 1 with a single child of weight 1 lets the table name fill the whole row
		// width.
		view.setWeightSum(1);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			view.setDividerDrawable(getResources().getDrawable(R.drawable.divider_table));
			view.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
		}
		TextView columnNameView = new TextView(context);
		columnNameView.setSingleLine(true);
		LinearLayout.LayoutParams columnNameViewLayoutParams =
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
		columnNameViewLayoutParams.weight = 1;
		columnNameView.setText(tableName);
		view.addView(columnNameView, columnNameViewLayoutParams);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setListAdapter(new TableDataAdapter(getActivity()));
		// Keeps the list hidden behind the progress indicator until onLoadFinished calls
		// setListShown(true).
		setListShown(false);

		// Loader 0 calls back onCreateLoader and then onLoadFinished on this fragment.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new TableDataLoader(getActivity(), mTableName);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// A null cursor skips the column labels but is still handed to the adapter, which leaves
		// the list empty.
		if (data != null) {
			String[] columns = data.getColumnNames();
			int columnSize = columns.length;
			// The weight sum equals the column count and each label has weight 1, so each gets an
			// equal share; with 4 columns each label takes a quarter of the width.
			mColumnsView.setWeightSum(columnSize);
			for (int i = 0; i < columnSize; i++) {
				TextView columnNameView = new TextView(getActivity());
				columnNameView.setPadding(2, 2, 2, 2);
				columnNameView.setSingleLine(true);
				LinearLayout.LayoutParams columnNameViewLayoutParams =
						new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
				columnNameViewLayoutParams.weight = 1;
				columnNameView.setText(columns[i]);

				mColumnsView.addView(columnNameView, columnNameViewLayoutParams);
			}
		}
		CursorAdapter mTableDataAdapter = (CursorAdapter) getListAdapter();
		mTableDataAdapter.swapCursor(data);
		setListShown(true);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	private static class TableDataLoader extends CursorLoader {
		private String mTableName;

		public TableDataLoader(Context context, String tableName) {
			super(context);
			mTableName = tableName;
		}

		@Override
		public Cursor loadInBackground() {
			SQLiteDatabase db = DBConnection.getInstance(getContext()).getReadableDatabase();
			// Selects every column and row, newest first by _id, so the table must have an _id
			// column.
			return db.query(mTableName, null, null, null, null, null, "_id DESC");
		}
	}

	private class TableDataAdapter extends CursorAdapter {

		public TableDataAdapter(Context context) {
			// Starts with no cursor; rows only appear once onLoadFinished swaps one in.
			super(context, null, true);
		}

		@SuppressLint("NewApi")
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Builds one single-line TextView per column, each 0 wide with weight 1 against a sum
			// of columnCount, so the cells line up with the equal-width column header.
			int columnCount = cursor.getColumnCount();
			LinearLayout view = new LinearLayout(mContext);
			view.setWeightSum(columnCount);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				view.setDividerDrawable(mContext.getResources().getDrawable(R.drawable.divider_table));
				view.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
			}
			for (int i = 0; i < columnCount; i++) {
				TextView columnNameView = new TextView(mContext);
				columnNameView.setSingleLine(true);
				columnNameView.setPadding(2, 2, 2, 2);
				LinearLayout.LayoutParams columnNameViewLayoutParams =
						new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
				columnNameViewLayoutParams.weight = 1;

				view.addView(columnNameView, columnNameViewLayoutParams);
			}
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			int columnCount = cursor.getColumnCount();
			ViewGroup rootView = (ViewGroup) view;
			for (int i = 0; i < columnCount; i++) {
				String value = cursor.getString(i);
				String columnName = cursor.getColumnName(i);
				TextView columnNameView = (TextView) rootView.getChildAt(i);
				// A date column's value is read as milliseconds since the epoch and formatted in
				// the device's time zone as year-month-day hour:minute:second; any other column
				// shows its text as stored.
				if(TableDataListFragment.this.mDateColumns.contains(columnName)){
					Time time = new Time();
			    	time.set(cursor.getLong(i));
					columnNameView.setText(time.format("%Y-%m-%d %H:%M:%S"));
					
				}else{
					columnNameView.setText(value);
				}
			}
		}

	}
}
