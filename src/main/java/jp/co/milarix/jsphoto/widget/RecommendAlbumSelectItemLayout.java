/*
 * Adds a checkbox to the recommended album card and tags it with the bound reminder's album id, so
 * a shared change listener can tell which album was toggled.
 */
package jp.co.milarix.jsphoto.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import jp.co.milarix.jsphoto.R;
import jp.quaretix.android.milarix.jsphoto.v6.entity.Reminder;

public class RecommendAlbumSelectItemLayout extends RecommendAlbumItemLayout {

	private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener;

	/**
	 * The listener may be set before or after inflation. It is stored and applied in
	 * onFinishInflate, or applied at once when the checkbox already exists.
	 */
	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
		mOnCheckedChangeListener = listener;
		if (mCheckboxView != null) {
			mCheckboxView.setOnCheckedChangeListener(listener);
		}
	}

	public CheckBox mCheckboxView;

	public RecommendAlbumSelectItemLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mCheckboxView = (CheckBox) findViewById(R.id.checkbox);
		mCheckboxView.setOnCheckedChangeListener(mOnCheckedChangeListener);
	}

	@Override
	public void bind(Reminder reminder) {
		super.bind(reminder);
		// The album id goes under the key R.string.viewid_id; a listener reads it back with getTag
		// using that same key.
		mCheckboxView.setTag(R.string.viewid_id, reminder.album_id);
	}

}
