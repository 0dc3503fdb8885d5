/*
 * Abstract cursor adapter for a friend list in which each row is either a section header or a
 * friend entry, told apart by an id equal to HEADER_ID. Subclasses supply the column names, and
 * bindView uses them to show the header text, or the friend's name, avatar and an optional
 * selection checkbox. In a selectable list, checked rows are kept in a map from id to the
 * selected-item column value, which getSelectedIds hands to the caller. Avatar loads go through
 * one LoadImageUtil that cancelLoadImage can stop.
 */
package jp.co.milarix.jsphoto.view;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jssharelib.v6.ui.views.ClipImageView;
import jp.co.milarix.jssharelib.v6.util.LoadImageUtil;

public abstract class FriendListAdapter extends CursorAdapter {
	/**
	 * Rows whose id column holds -1 are drawn as headers rather than friends.
	 */
	public static final long HEADER_ID = -1;

	private final LayoutInflater mInflater;

	private final LoadImageUtil mLoadImageUtil;

	private final boolean mIsSelectable;
	/**
	 * Keyed by row id, so checking the same friend again replaces its entry rather than adding a
	 * second one.
	 */
	private final Map<Long, String> mSelectedIds;
	
	private final DisplayMetrics mDisplayMetrics;

	public FriendListAdapter(Context context, Cursor c, boolean flgSelectable) {
		// The false flag turns off auto-requery, so the adapter does not refresh itself when the
		// underlying data changes.
		super(context, c, false);
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mLoadImageUtil = new LoadImageUtil(new WeakReference<Context>(context));
		mIsSelectable = flgSelectable;
		mSelectedIds = new HashMap<Long, String>();
		
		mDisplayMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(mDisplayMetrics);
		
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = mInflater.inflate(R.layout.line_friendlist, parent, false);
		return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		// Row views are recycled between headers and friends, so each branch sets the visibility
		// of both layouts and clears any icon left by an earlier row.
		if (cursor.getLong(cursor.getColumnIndex(getColumnNameForId())) == HEADER_ID) {

			view.findViewById(R.id.layHeader).setVisibility(View.VISIBLE);
			view.findViewById(R.id.layData).setVisibility(View.GONE);

			// 画像をクリア
			ImageView imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
			if (imgIcon != null) {
				
				if (imgIcon instanceof ClipImageView) {
					((ClipImageView) imgIcon).clearClip();
				}
				
				// Clearing drawable and tag first means a recycled view keeps nothing from its
				// previous row while a new load is pending.
				imgIcon.setImageDrawable(null);
				imgIcon.setTag(null);
			}

			// テキストを設定
			TextView txtHeader = (TextView) view.findViewById(R.id.txtHeader);
			if (txtHeader != null) {
				int index = cursor.getColumnIndex(getColumnNameForName());
				// A missing name column shows an empty string instead of failing.
				String name = index == -1 ? "" : cursor.getString(index);
				txtHeader.setText(name);
			}
		} else {

			view.findViewById(R.id.layHeader).setVisibility(View.GONE);
			view.findViewById(R.id.layData).setVisibility(View.VISIBLE);

			// 画像をクリア
			ImageView imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
			if (imgIcon != null) {
				
				if (imgIcon instanceof ClipImageView) {
					((ClipImageView) imgIcon).clearClip();
				}
				
				imgIcon.setImageDrawable(null);
				imgIcon.setTag(null);

				// アイコン情報を取得
				int index = cursor.getColumnIndex(getColumnNameForIconUrl());
				// An absent column or an SQL NULL gives null for both the URL and the icon number;
				// the load is skipped only when the URL is empty and the number is null.
				String iconUrl = index == -1 ? null : cursor.isNull(index) ? null
						: cursor.getString(index);
				index = cursor.getColumnIndex(getColumnNameForIconNum());
				Integer iconNum = index == -1 ? null : cursor.isNull(index) ? null
						: cursor.getInt(index);

				// 画像更新
				if (!TextUtils.isEmpty(iconUrl) || iconNum != null) {
					
					if (LoadImageUtil.isSupportedClipImage()) {
						mLoadImageUtil.loadAvatarIcon(
								new WeakReference<ImageView>(imgIcon), iconUrl,
								iconNum);
					} else {
						
						// Without clip-image support an explicit size is passed: 45 times the
						// scaled density, with non-positive densities treated as 1. For example,
						// 2.0 gives 90 and 1.5 gives 67.5, truncated to 67.
						mLoadImageUtil.loadAvatarIcon(
								new WeakReference<ImageView>(imgIcon), iconUrl,
								iconNum,
                                ((int) (45.0f * 
                                        (mDisplayMetrics.scaledDensity <= 0 ?
                                                1.0f: mDisplayMetrics.scaledDensity))));
					}
				}
			}

			// テキストを設定
			TextView txtName = (TextView) view.findViewById(R.id.txtName);
			if (txtName != null) {
				int index = cursor.getColumnIndex(getColumnNameForName());
				String name = index == -1 ? "" : cursor.getString(index);
				txtName.setText(name);
			}
			
			CheckBox chkSelect = (CheckBox) view.findViewById(R.id.chkSelect);
			if (chkSelect != null) {
				if (mIsSelectable) {
					final long id = cursor
							.getLong(cursor
									.getColumnIndex(getColumnNameForId()));
					final String selectedItem = cursor
							.getString(cursor
									.getColumnIndex(getColumnNameForSelectedItem()));
					
					// The listener is removed before setChecked, so restoring a recycled
					// checkbox's state does not fire the previous row's listener and change the
					// map.
					chkSelect.setOnCheckedChangeListener(null);
					chkSelect.setChecked(mSelectedIds.containsKey(id));
					chkSelect.setOnCheckedChangeListener(
							new CompoundButton.OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(
										CompoundButton buttonView,
										boolean isChecked) {
									if (isChecked) {
										mSelectedIds.put(id, selectedItem);
									} else {
										mSelectedIds.remove(id);
									}
								}
							});
				} else {
					// In a non-selectable list the checkbox is hidden, and no selections are
					// recorded.
					chkSelect.setVisibility(View.GONE);
				}
			}

		}

	}
	
	public void cancelLoadImage() {
		if (mLoadImageUtil != null) {
			mLoadImageUtil.cancel();
		}
	}
	
	/**
	 * Returns the live map rather than a copy, so caller changes affect which checkboxes appear
	 * checked on the next bind.
	 */
	public Map<Long, String> getSelectedIds() {
		return mSelectedIds;
	}

	protected abstract String getColumnNameForId();

	protected abstract String getColumnNameForName();
	
	protected abstract String getColumnNameForSelectedItem();

	protected abstract String getColumnNameForIconUrl();

	protected abstract String getColumnNameForIconNum();
}
