/*
 * Shows the category list as a dialog grid fed by a loader. onCreateView builds the adapter and
 * wires the click handler, then onActivityCreated starts the loader, whose callbacks swap each
 * loaded cursor into that adapter, so the adapter must exist before the first callback. The click
 * handler hands a cell's item id to the listener and then dismisses.
 */
package jp.co.milarix.jsphoto.view;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.milarix.jsphoto.R;
import jp.quaretix.android.milarix.jsphoto.v6.content.CategoryOrderLoader;
import jp.quaretix.android.milarix.jsphoto.v6.helper.CategoryHelper;

/**
 * Dialog with a grid of every category, in the order of the category table. A tap passes the
 * category's id to the listener and closes the dialog.
 */
public class SelectCategoryFragment extends DialogFragment {

	public static interface OnActionListener {
		void onSelected(int category);
	}

	/**
	 * Not saved with the fragment, so after the system recreates it the listener is null until set
	 * again and taps only close the dialog.
	 */
	private OnActionListener mOnActionListener;

	private CategoryAdapter mAdapter;

	public SelectCategoryFragment() {
	}

	public void setOnActionListener(OnActionListener onActionListener) {
		mOnActionListener = onActionListener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().setTitle(R.string.category_title);
		View view = inflater.inflate(R.layout.fragment_select_category, container, false);
		GridView grid = (GridView) view.findViewById(R.id.list);
		mAdapter = new CategoryAdapter(getActivity());
		grid.setAdapter(mAdapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (mOnActionListener != null) {
					// Narrowing the long id to int keeps the value only while category numbers fit
					// in 32 bits.
					mOnActionListener.onSelected((int) id);
				}
				// The dialog closes on every tap, whether or not a listener is set.
				dismiss();
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loader id 0; if that loader already exists, as after a configuration change, it is
		// reused and its last cursor is delivered again.
		getLoaderManager().initLoader(0, null, mLoaderCallbacks);
	}

	private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			return new CategoryOrderLoader(getActivity());
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			// swapCursor does not close the previous cursor; the loader owns and closes the
			// cursors it delivers.
			mAdapter.swapCursor(data);
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			// Drops the adapter's reference before the loader closes the cursor, so the grid never
			// reads a closed cursor.
			mAdapter.swapCursor(null);
		}
	};

	private static class CategoryAdapter extends CursorAdapter {
		private final LayoutInflater mInflater;

		public CategoryAdapter(Context context) {
			// Starts with no cursor and autoRequery off; cells appear only once onLoadFinished
			// swaps in data.
			super(context, null, false);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return mInflater.inflate(R.layout.line_categorygrid, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// The row's _id is the category number, which CursorAdapter also reports as item id.
			int category = cursor.getInt(cursor.getColumnIndex("_id"));
			((ImageView) view.findViewById(R.id.icon)).setImageDrawable(
					CategoryHelper.getIcon(context, category));
			((TextView) view.findViewById(R.id.name)).setText(
					CategoryHelper.getName(context, category));
		}
	}
}
