/*
 * Starts a platform action mode from a FragmentActivity, optionally shows a custom view in it, and
 * turns the mode's close button into an "execute" trigger. Clicking that button calls
 * Callback.onExecute, while the mode being destroyed calls onCancel. mState records only whether
 * start or stop was called last.
 */
package jp.co.milarix.jsphoto.helper;

import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * ActionModeのヘルパ。
 * 
 */
public class ActionModeCompat {

	private FragmentActivity mActivity;

	private View mCustomView;

	private ActionMode mActionMode;

	private View mDonwView;

	/**
	 * Set by startActionMode and cleared by stopActionMode; a mode ended by the system leaves it
	 * true, so isActionMode reflects calls, not the live mode.
	 */
	private boolean mState;

	public ActionModeCompat(FragmentActivity activity) {
		this(activity, null);
	}

	public ActionModeCompat(FragmentActivity activity, View customView) {
		mActivity = activity;
		mCustomView = customView;
	}

	public void startActionMode(final Callback callback) {
		mState = true;
		mActionMode = mActivity.startActionMode(callback);
		if (mCustomView != null && mActionMode != null) {
			mActionMode.setCustomView(mCustomView);
		}
		
		// The close button's id is looked up by name at runtime; getIdentifier returns 0 when no
		// such resource exists.
		int id = Resources.getSystem().getIdentifier("action_mode_close_button", "id", "android");
		mDonwView = mActivity.findViewById(id);
		if ( mDonwView != null && mDonwView instanceof ViewGroup ) {
			// Child index 1 of the close button is taken as its label and blanked.
			TextView textView = (TextView) ((ViewGroup)mDonwView).getChildAt(1);
			if( textView != null ){
				textView.setText("");
			}
		}
		//クリックするとExecuteを実行させる
		if( mDonwView != null ){
			// This replaces any click listener the close button already had.
			mDonwView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					callback.onExecute();
				}
			});
		}
	}
	
	public void stopActionMode(){
		mState = false;
		// mActionMode is null if startActionMode was never called or the platform returned no mode.
		if (mActionMode != null) {
			mActionMode.finish();
		}
	}
	
	public boolean isActionMode(){
		return mState;
	}

	/**
	 * The default onCreateActionMode returns false, which makes the platform refuse the mode, so
	 * subclasses must override it to return true. onDestroyActionMode is final so ending the mode
	 * always reaches onCancel.
	 */
	public static class Callback implements ActionMode.Callback {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			return false;
		}

		@Override
		public final void onDestroyActionMode(ActionMode mode) {
			onCancel();
		}

		public void onExecute() {
		}

		public void onCancel() {
		}
	};
}
