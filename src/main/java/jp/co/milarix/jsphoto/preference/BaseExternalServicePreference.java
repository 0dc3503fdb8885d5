/*
 * A toggle button that switches the link to an external service on and off. Turning it off first
 * asks for confirmation in a yes/no dialog, and the start and end of a sync are reported to an
 * optional listener. Once setOnSynchronizeListener is called, the class registers itself as the
 * toggle's checked-change listener. setOnCheckedChangeListener only stores an internal listener,
 * which onPreferenceChanged calls when the checked state does not change. Subclasses supply the
 * confirmation text and extend onPreferenceChanged to store the new state and sync it.
 */
package jp.co.milarix.jsphoto.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.Gravity;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.helper.DialogHelper;
import jp.co.milarix.jsphoto.widget.SpaceDrawable;
import jp.co.milarix.jsphoto.widget.TextDrawable;
import jp.quaretix.android.core.widget.ToggleButton;

public abstract class BaseExternalServicePreference extends ToggleButton
	implements ToggleButton.OnCheckedChangeListener {
	
	public static interface OnSynchronizeListener {
		void onSynchronizeStarted();
		void onSynchronizeFinished();
	}
	
	private static final float TEXT_WIDTH_RATE = 0.27f;
	boolean mReady;
	
	private OnSynchronizeListener mOnSynchronizeListener;
	
	public void setOnSynchronizeListener(OnSynchronizeListener onSynchronizeListener) {
		mOnSynchronizeListener = onSynchronizeListener;
		// Toggle events from the super class reach this object, and so the subclass's
		// onCheckedChanged. This registration happens only here, so no toggle events arrive until
		// a synchronize listener is set.
		super.setOnCheckedChangeListener(this);
	}
	
	private OnCheckedChangeListener mInternalOnCheckedChangeListener;
	@Override
	public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener) {
		// Outside listeners never reach the super class; the one stored here is called only from
		// onPreferenceChanged.
		mInternalOnCheckedChangeListener = onCheckedChangeListener;
	}
	
	public BaseExternalServicePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	private Drawable createToggleDrawable(int width, int height, int res) {
		LayerDrawable ld = new LayerDrawable(new Drawable[] {
			getBackground(),
			new SpaceDrawable(width, height),
			new TextDrawable(getContext(), res)
		});
		return ld;
	}
	
	void onPreferenceChanged(boolean isEnabled, String selectedAccountName,
		boolean synchronize) {
		// setChecked runs with notify false, so no event fires. When the state is unchanged, the
		// internal listener is called by hand with isInTouch false. Example: the toggle is checked
		// and isEnabled is true, so the listener gets (this, true, false).
		boolean lastEnabled = isChecked();
		setChecked(isEnabled, false);
		if (lastEnabled == isEnabled && mInternalOnCheckedChangeListener != null) {
			mInternalOnCheckedChangeListener.onCheckedChanged(this, isEnabled, false);
		}
	}
	
	@Override
	public void setChecked(boolean checked, boolean notify) {
		super.setChecked(checked, notify);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Once the view is in a window, it is marked ready and the current checked state is
		// applied again without notifying.
		mReady = true;
		setChecked(isChecked(), false);
	}

	private boolean isReady() {
		return mReady;
	}
	
	abstract int getDisableMessageResource();
	
	void disable() {
		// Cancel and back both report a finish and restore the enabled state without a sync; yes
		// disables the link and requests a sync.
		DialogHelper dialogHelper = new DialogHelper(getContext(), R.layout.simple_alertdialog_yesno);
		dialogHelper.setMessage(getDisableMessageResource())
			.setMessageGravity(Gravity.CENTER)
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					notifySynchronizeFinished();
					onPreferenceChanged(true, null, false);
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					notifySynchronizeFinished();
					onPreferenceChanged(true, null, false);
					dialog.dismiss();
				}
			})
			.setPositiveButton(R.string.extserv_yes, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// No finish is reported here. In BaseGoogleServicePreference the finish comes
					// from the sync-completed broadcast.
					onPreferenceChanged(false, null, true);
					dialog.dismiss();
				}
			})
			.show();
	}
	
	void notifySynchronizeStarted() {
		if (mOnSynchronizeListener != null) {
			mOnSynchronizeListener.onSynchronizeStarted();
		}
	}
	
	void notifySynchronizeFinished() {
		if (mOnSynchronizeListener != null) {
			mOnSynchronizeListener.onSynchronizeFinished();
		}
	}
}
