/*
 * Dialog item that shows the app's versionName as the dialog message, with OK as its only button.
 */
package jp.co.milarix.jsphoto.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.AttributeSet;

import jp.co.milarix.jsphoto.R;

public class VersionPreference extends BaseDialogPreference {

	public VersionPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		try {
			// If the lookup fails, no message is set and the dialog body stays empty.
			String version = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
			setDialogMessage(version);
		} catch (PackageManager.NameNotFoundException e) {
			// 自パッケージ名なのでここはスルー
		}

		setPositiveButtonText(R.string.ok);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);

		// Clearing the negative button leaves only the positive OK button.
		builder.setNegativeButton(null, null);
	}
}
