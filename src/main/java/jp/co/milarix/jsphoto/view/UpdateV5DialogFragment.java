/*
 * Presents a non-cancelable migration notice whose custom view has a button leading to a store
 * listing and, in some cases, a checkbox for migrating secrets. OK marks migration done through
 * V5MigrateManager, stores two secret-migration flags if the box is ticked, and dismisses.
 * Dismissal is forwarded to the listener given to setOnDismissListener.
 */
package jp.co.milarix.jsphoto.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.helper.DialogHelper;
import jp.quaretix.android.milarix.jsphoto.v6.util.Util;
import jp.quaretix.android.milarix.jsphoto.v6.v5.V5MigrateManager;

public class UpdateV5DialogFragment extends DialogFragment {
	
	private DialogInterface.OnDismissListener mOnDismissListener;

	private CheckBox migrateV4SecretCheckBox;

	/**
	 * Needs createContentView to have run first so the checkbox field is set; both flags are written in
	 * one commit, and the dialog is dismissed whether or not the box is ticked.
	 */
	DialogInterface.OnClickListener mOnPositiveClicked = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			V5MigrateManager.setMigrated(getApplicationContext(), true);
			if (migrateV4SecretCheckBox.isChecked()) {
				SharedPreferences pref = getSharedPreferences("jsphoto preference", Context.MODE_MULTI_PROCESS);
				pref.edit()
				.putBoolean("key.migrate.secrets", true)
				.putBoolean("key.heard.migrate.secrets", true)
				.commit();
			}
			dismiss();
		}
	};
	
	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		mOnDismissListener = listener;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new DialogHelper(getActivity())
		.setTitle(R.string.notice_migrate_from_v5_title)
		.setMessage(R.string.notice_migrate_from_v5_message)
		.setView(createContentView())
		.setPositiveButton(R.string.ok, mOnPositiveClicked)
		.setCancelable(false)
		.create();
	}
	
	/**
	 * Passes the dismissal on to the listener only, and does nothing when none is set.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		if (mOnDismissListener != null) {
			mOnDismissListener.onDismiss(dialog);
		}
	}

	/**
	 * Builds the dialog's custom content; despite the name, it is private and is called only from
	 * onCreateDialog.
	 */
	private View createContentView() {
		View view = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.layout_v5update, null, false);
		
		view.findViewById(R.id.updateV5)
		.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View action) {
				// Opens the store listing for another package in a new task, then ends this
				// process at once with System.exit.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(String.format("https://play.google.com/store/apps/details?id=%s", "jp.co.milarix.jsphoto2")));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				UpdateV5DialogFragment.this.startActivity(intent);
				System.exit(0);
			}
		});
		
		migrateV4SecretCheckBox = (CheckBox) view.findViewById(R.id.migrateV4Secret);
		View migrateV4SecretMessageView = view.findViewById(R.id.migrateV4SecretMessage);
		SharedPreferences pref = getSharedPreferences("jsphoto preference", Context.MODE_MULTI_PROCESS);
		// Shows the checkbox and its message only when the offer has not been seen before and
		// Util.existV4Files finds files; otherwise the layout's own visibility stays.
		if (!pref.getBoolean("key.heard.migrate.secrets", false) && Util.existV4Files()) {
			migrateV4SecretMessageView.setVisibility(View.VISIBLE);
			migrateV4SecretCheckBox.setVisibility(View.VISIBLE);
		}
		return view;
	}
	
	/**
	 * Both helpers need the fragment attached, since they go through getActivity.
	 */
	private Context getApplicationContext() {
		return getActivity().getApplicationContext();
	}
	
	private SharedPreferences getSharedPreferences(String name, int mode) {
		return getActivity().getSharedPreferences(name, mode);
	}
	
}
