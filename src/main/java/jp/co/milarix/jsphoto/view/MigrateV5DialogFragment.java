/*
 * Builds the migration notice from a layout with a v5 checkbox and a v4-secret checkbox. The
 * v4-secret checkbox is shown only when the user has not yet been asked about secrets and v4 files
 * exist. Pressing OK stores the v5 flag through V5MigrateManager and the secret choices in
 * "jsphoto preference", then dismisses. The checkbox fields are set in createContentView during
 * onCreateDialog and read in the OK handler, which relies on the dialog having been built first.
 */
package jp.co.milarix.jsphoto.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.helper.DialogHelper;
import jp.quaretix.android.milarix.jsphoto.v6.util.Util;
import jp.quaretix.android.milarix.jsphoto.v6.v5.V5MigrateManager;

/**
 * Non-cancelable notice that records whether to migrate data from v5 and, optionally, v4 secret
 * files. Dismissal is passed on to the listener given to setOnDismissListener.
 */
public class MigrateV5DialogFragment extends DialogFragment {

	private DialogInterface.OnDismissListener mOnDismissListener;

	private CheckBox migrateV5CheckBox;
	private CheckBox migrateV4SecretCheckBox;

	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		mOnDismissListener = listener;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (mOnDismissListener != null) {
			mOnDismissListener.onDismiss(dialog);
		}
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

	private View createContentView() {

		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(
				R.layout.layout_v5migrate,
				null,
				false);

		migrateV5CheckBox = (CheckBox) view.findViewById(R.id.migrateV5);
		migrateV4SecretCheckBox = (CheckBox) view.findViewById(R.id.migrateV4Secret);
		
		View migrateV4SecretMessageView = view.findViewById(R.id.migrateV4SecretMessage);
		// The secret option is made visible only if "key.heard.migrate.secrets" is false and
		// Util.existV4Files() is true; otherwise both views keep the visibility the layout gives
		// them.
		if (!getSharedPreferences("jsphoto preference", Context.MODE_MULTI_PROCESS).getBoolean("key.heard.migrate.secrets",false)
				&& Util.existV4Files()
		) {
			migrateV4SecretMessageView.setVisibility(View.VISIBLE);
			migrateV4SecretCheckBox.setVisibility(View.VISIBLE);
		}

		return view;
	}

	DialogInterface.OnClickListener mOnPositiveClicked = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {

			// The stored flag is the inverse of the checkbox: checked stores false, unchecked
			// stores true.
			V5MigrateManager.setMigrated(getApplicationContext(), !migrateV5CheckBox.isChecked());
			
			SharedPreferences pref = getSharedPreferences("jsphoto preference", Context.MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = pref.edit();
			// The heard flag is set on every OK, so the secret option is not shown again;
			// "key.migrate.secrets" is written only when the box is checked, and only as true.
			editor.putBoolean("key.heard.migrate.secrets", true);
			
			if (migrateV4SecretCheckBox.isChecked()) {
                editor.putBoolean("key.migrate.secrets", true);
			}
			
			// commit writes synchronously, so the values are saved before dismiss notifies the
			// listener.
			editor.commit();
			
			dismiss();
		}
	};
	
	private Context getApplicationContext() {
		return getActivity().getApplicationContext();
	}
	
	/**
	 * Every preference read and write in this class goes through the activity with
	 * MODE_MULTI_PROCESS.
	 */
	private SharedPreferences getSharedPreferences(String name, int mode) {
		return getActivity().getSharedPreferences(name, mode);
	}
}
