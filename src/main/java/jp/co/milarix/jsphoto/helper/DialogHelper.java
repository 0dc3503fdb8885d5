/*
 * Dialog builder that draws title, top icon, message, buttons and custom content in its own
 * inflated layout instead of the platform's areas. The first call to any of those setters inflates
 * the layout once and hands it to the builder as the dialog view; later calls find child views by
 * id and make them visible. The many plain overrides only narrow the return type to DialogHelper
 * so chained calls keep these methods. show stretches the dialog to full width and keeps the
 * dialog so button listeners can pass it on and dismiss it.
 */
package jp.co.milarix.jsphoto.helper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.DialogInterface.OnMultiChoiceClickListener;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import jp.co.milarix.jsphoto.R;

public class DialogHelper extends AlertDialog.Builder {
	/**
	 * The layout must provide ids title, topicon, message, custom, buttonbar, positive, neutral
	 * and negative with the view types the setters cast them to.
	 */
	private int mLayoutResource;
	private View mRootView;
	private Context mContext;
	/**
	 * Set only by show; if the dialog is made through create instead, button listeners receive
	 * null and the negative button cannot dismiss it.
	 */
	private AlertDialog mDialog;

	public DialogHelper(Context context) {
		this(context, R.layout.simple_alertdialog);
	}
	
	public DialogHelper(Context context, int layoutResource) {
		super(context);
		mContext = context;
		mLayoutResource = layoutResource;
	}
	
	@Override
	public DialogHelper setTitle(int titleId) {
		CharSequence title = mContext.getText(titleId);
		// Routed to the CharSequence version so the text lands in the custom layout, not the
		// platform title; getText keeps any styling spans.
		return this.setTitle(title);
	}
	
	@Override
	public DialogHelper setTitle(CharSequence title) {
		ensureCustomView();
		// Parts of the layout are shown only when set, so unused ones keep the visibility the
		// layout gives them.
		TextView titleView = (TextView)mRootView.findViewById(R.id.title);
		titleView.setText(title);
		titleView.setVisibility(View.VISIBLE);
		return this;
	}
	
	private void ensureCustomView() {
		if (mRootView == null) {
			LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mRootView = inflater.inflate(mLayoutResource, null, false);
			// Calls super.setView directly, because the overridden setView would nest the root
			// inside its own custom area.
			super.setView(mRootView);
		}
	}

	public DialogHelper setTopIcon( Drawable icon ) {
		ensureCustomView();
		ImageView image = (ImageView)mRootView.findViewById(R.id.topicon);
		image.setImageDrawable(icon);
		image.setVisibility(View.VISIBLE);
		return this;
	}
	
	@Override
	public DialogHelper setMessage(int messageId) {
		CharSequence message = mContext.getText(messageId);
		return this.setMessage(message);
	}
	
	@Override
	public DialogHelper setMessage(CharSequence message) {
		ensureCustomView();
		TextView messageView = (TextView)mRootView.findViewById(R.id.message);
		messageView.setText(message);
		messageView.setVisibility(View.VISIBLE);
		return this;
	}
	
	public DialogHelper setMessageGravity(int gravity) {
		ensureCustomView();
		TextView messageView = (TextView)mRootView.findViewById(R.id.message);
		// Affects only the message view and may be called before or after setMessage.
		messageView.setGravity(gravity);
		return this;
	}
	
	@Override
	public AlertDialog show() {
		mDialog = super.show();
		// Applied after super.show so the width change reaches the window of the dialog just
		// shown.
		LayoutParams params = mDialog.getWindow().getAttributes();
		params.width = LayoutParams.MATCH_PARENT;
		mDialog.getWindow().setAttributes(params);
		return mDialog;
	}

	@Override
	public DialogHelper setAdapter(ListAdapter adapter, OnClickListener listener) {
		// Lists from this and the setItems, choice and cursor setters go to the platform's list
		// area, outside the custom layout.
		return (DialogHelper) super.setAdapter(adapter, listener);
	}

	@Override
	public DialogHelper setCancelable(boolean cancelable) {
		return (DialogHelper) super.setCancelable(cancelable);
	}

	@Override
	public DialogHelper setCursor(Cursor cursor, OnClickListener listener,
			String labelColumn) {
		return (DialogHelper) super.setCursor(cursor, listener, labelColumn);
	}

	@Override
	public DialogHelper setCustomTitle(View customTitleView) {
		// Uses the platform title area, unrelated to the custom R.id.title view.
		return (DialogHelper) super.setCustomTitle(customTitleView);
	}

	@Override
	public DialogHelper setIcon(Drawable icon) {
		// Sets the platform icon, not the custom top icon; setTopIcon covers the latter.
		return (DialogHelper) super.setIcon(icon);
	}

	@Override
	public DialogHelper setIcon(int iconId) {
		return (DialogHelper) super.setIcon(iconId);
	}

	@Override
	public DialogHelper setIconAttribute(int attrId) {
		return (DialogHelper) super.setIconAttribute(attrId);
	}

	@Override
	public DialogHelper setInverseBackgroundForced(
			boolean useInverseBackground) {
		return (DialogHelper) super
				.setInverseBackgroundForced(useInverseBackground);
	}

	@Override
	public DialogHelper setItems(CharSequence[] items,
			OnClickListener listener) {
		return (DialogHelper) super.setItems(items, listener);
	}

	@Override
	public DialogHelper setItems(int itemsId, OnClickListener listener) {
		return (DialogHelper) super.setItems(itemsId, listener);
	}

	@Override
	public DialogHelper setMultiChoiceItems(CharSequence[] items,
			boolean[] checkedItems,
			OnMultiChoiceClickListener listener) {
		return (DialogHelper) super.setMultiChoiceItems(items, checkedItems,
				listener);
	}

	@Override
	public DialogHelper setMultiChoiceItems(Cursor cursor,
			String isCheckedColumn, String labelColumn,
			OnMultiChoiceClickListener listener) {
		return (DialogHelper) super.setMultiChoiceItems(cursor, isCheckedColumn,
				labelColumn, listener);
	}

	@Override
	public DialogHelper setMultiChoiceItems(int itemsId,
			boolean[] checkedItems,
			OnMultiChoiceClickListener listener) {
		return (DialogHelper) super.setMultiChoiceItems(itemsId, checkedItems,
				listener);
	}

	@Override
	public DialogHelper setNegativeButton(CharSequence text,
			final OnClickListener listener) {
		ensureCustomView();
		// The shared button bar is revealed by whichever button setter runs first.
		mRootView.findViewById(R.id.buttonbar).setVisibility(View.VISIBLE);
		Button negativeView = (Button)mRootView.findViewById(R.id.negative);
		negativeView.setText(text);
		negativeView.setVisibility(View.VISIBLE);
		negativeView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v ) {
				if( listener != null ){
					// After the listener runs, the dialog is always dismissed, whether or not a
					// listener was given.
					listener.onClick(mDialog, Dialog.BUTTON_NEGATIVE);
				}
				// 強制的にDISMISSさせる。
				if( mDialog != null ){
					mDialog.dismiss();
				}
			}
		});
		return this;
	}

	@Override
	public DialogHelper setNegativeButton(int textId, OnClickListener listener) {
		return this.setNegativeButton(mContext.getText(textId), listener);
	}

	@Override
	public DialogHelper setNeutralButton(CharSequence text,
			final OnClickListener listener) {
		ensureCustomView();
		mRootView.findViewById(R.id.buttonbar).setVisibility(View.VISIBLE);
		Button neutralView = (Button)mRootView.findViewById(R.id.neutral);
		neutralView.setText(text);
		neutralView.setVisibility(View.VISIBLE);
		neutralView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v ) {
				if( listener != null ){
					// The neutral button never dismisses the dialog; the listener must close it if
					// needed.
					listener.onClick(mDialog, Dialog.BUTTON_NEUTRAL);
				}
			}
		});
		return this;
	}

	@Override
	public DialogHelper setNeutralButton(int textId, OnClickListener listener) {
		return this.setNeutralButton(mContext.getText(textId), listener);
	}

	@Override
	public DialogHelper setOnCancelListener(
			OnCancelListener onCancelListener) {
		return (DialogHelper) super.setOnCancelListener(onCancelListener);
	}

	@Override
	public DialogHelper setOnItemSelectedListener(
			OnItemSelectedListener listener) {
		return (DialogHelper) super.setOnItemSelectedListener(listener);
	}

	@Override
	public DialogHelper setOnKeyListener(OnKeyListener onKeyListener) {
		return (DialogHelper) super.setOnKeyListener(onKeyListener);
	}

	@Override
	public DialogHelper setPositiveButton(CharSequence text,
			final OnClickListener listener) {
		ensureCustomView();
		mRootView.findViewById(R.id.buttonbar).setVisibility(View.VISIBLE);
		Button positiveView = (Button)mRootView.findViewById(R.id.positive);
		positiveView.setText(text);
		positiveView.setVisibility(View.VISIBLE);
		positiveView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v ) {
				// The positive button disables itself before the listener runs, so repeated taps
				// cannot fire it twice; it stays disabled and the dialog stays open unless the
				// listener dismisses it or re-enables the button.
				v.setEnabled(false);
				if( listener != null ){
					listener.onClick(mDialog, Dialog.BUTTON_POSITIVE);
				}
			}
		});
		return this;
	}

	@Override
	public DialogHelper setPositiveButton(int textId, OnClickListener listener) {
		return this.setPositiveButton(mContext.getText(textId), listener);
	}

	@Override
	public DialogHelper setSingleChoiceItems(CharSequence[] items,
			int checkedItem, OnClickListener listener) {
		return (DialogHelper) super.setSingleChoiceItems(items, checkedItem,
				listener);
	}

	@Override
	public DialogHelper setSingleChoiceItems(Cursor cursor, int checkedItem,
			String labelColumn, OnClickListener listener) {
		return (DialogHelper) super.setSingleChoiceItems(cursor, checkedItem,
				labelColumn, listener);
	}

	@Override
	public DialogHelper setSingleChoiceItems(int itemsId, int checkedItem,
			OnClickListener listener) {
		return (DialogHelper) super.setSingleChoiceItems(itemsId, checkedItem,
				listener);
	}

	@Override
	public DialogHelper setSingleChoiceItems(ListAdapter adapter,
			int checkedItem, OnClickListener listener) {
		return (DialogHelper) super.setSingleChoiceItems(adapter, checkedItem,
				listener);
	}

	@Override
	public DialogHelper setView(View view) {
		ensureCustomView();
		ViewGroup customView = (ViewGroup)mRootView.findViewById(R.id.custom);
		customView.setVisibility(View.VISIBLE);
		// Each call appends another view to the custom container; earlier views are not removed.
		customView.addView(view);
		return this;
	}

	/*******片側に画像が必ず必要なボタンのみ用 ********/
	public DialogHelper updateNegativeButtonState(CharSequence text,
			int drawable) {
		// Skips ensureCustomView, so the layout must already be inflated, normally by
		// setNegativeButton; the drawable goes on the left, and 0 for the others means no drawable
		// there.
		Button negativeView = (Button) mRootView.findViewById(R.id.negative);
		negativeView.setText(text);
		negativeView.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);

		return this;
	}

	public DialogHelper updateNeutralButtonState(CharSequence text,
			int drawable) {
		// Same precondition as the negative variant, applied to the neutral button; its click
		// listener and visibility are left as they are.
		Button negativeView = (Button) mRootView.findViewById(R.id.neutral);
		negativeView.setText(text);
		negativeView.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);

		return this;
	}

	public DialogHelper updatePositiveButtonState(CharSequence text,
			int drawable) {
		// Same precondition as the negative variant, applied to the positive button; it does not
		// re-enable a button disabled by an earlier tap.
		Button negativeView = (Button) mRootView.findViewById(R.id.positive);
		negativeView.setText(text);
		negativeView.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);

		return this;
	}
}
