/*
 * Gives dialog preferences one shared dialog look: the builder's own title and message are
 * blanked, and the same texts are written into a layout this class inflates. onCreateDialogView
 * inflates that layout, and onBindDialogView fills its title, message and custom area. Subclasses
 * add content through onCreateCustomView, and two gravity fields set how the title and message
 * text is aligned.
 */
package jp.co.milarix.jsphoto.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.co.milarix.jsphoto.R;

/**
 * 共通のデフォルトダイアログを利用する
 *
 */
public abstract class BaseDialogPreference extends DialogPreference {
	
	/**
	 * Default alignment for the title. It is read only in onBindDialogView, so a change takes
	 * effect the next time the dialog is bound.
	 */
	private int mTitleGravity = Gravity.CENTER_HORIZONTAL;
	private int mMessageGravity = Gravity.CENTER_HORIZONTAL;
	
	public BaseDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public final String getString(int resourceId) {
		return getContext().getResources().getString(resourceId);
	}
	
	public final void setDialogTitleGravity(int gravity) {
		mTitleGravity = gravity;
	}
	
	public final void setDialogMessageGravity(int gravity) {
		mMessageGravity = gravity;
	}
	
	@Override
	protected final View onCreateDialogView() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
			Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.simple_alertdialog_none, null, false);
		return view;
	}
	
	@Override
	protected final void onBindDialogView(View view) {
		TextView tvTitle = (TextView) view.findViewById(R.id.title);
		CharSequence title = getDialogTitle();
		// The text is written and the view shown only when there is text; a null or empty title
		// leaves the title view as the layout defines it.
		if (!TextUtils.isEmpty(title)) {
			tvTitle.setText(title);
			tvTitle.setVisibility(View.VISIBLE);
			tvTitle.setGravity(mTitleGravity);
		}
		
		TextView tvMessage = (TextView) view.findViewById(R.id.message);
		CharSequence message = getDialogMessage();
		if (!TextUtils.isEmpty(message)) {
			tvMessage.setText(message);
			tvMessage.setVisibility(View.VISIBLE);
			
			tvMessage.setGravity(mMessageGravity);
		}
		
		ViewGroup vgCustom = (ViewGroup) view.findViewById(R.id.custom);
		// Asked for on every bind; a null result leaves the custom container untouched.
		View customView = onCreateCustomView();
		if (customView != null) {
			vgCustom.addView(customView);
			vgCustom.setVisibility(View.VISIBLE);
		}
	}
	
	protected View onCreateCustomView() {
		return null;
	}
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		
		// Cleared so the builder draws no title or message of its own on top of the copies placed
		// in the custom layout.
		builder.setTitle(null);
		builder.setMessage(null);
	}
}
