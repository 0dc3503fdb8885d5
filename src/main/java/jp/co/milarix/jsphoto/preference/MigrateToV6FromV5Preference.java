/*
 * Settings item that reruns the v5 data migration. It is enabled only when V5MigrateManager
 * reports that migration is possible. After a positive dialog close, a background task clears the
 * migrated flag and then starts a full sync, which carries out the migration.
 */
package jp.co.milarix.jsphoto.preference;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;

import jp.quaretix.android.milarix.jsphoto.v6.JsPhotoApplication;
import jp.quaretix.android.milarix.jsphoto.v6.v5.V5MigrateManager;

public class MigrateToV6FromV5Preference extends BaseDialogPreference {


	public MigrateToV6FromV5Preference(Context context, AttributeSet attrs) {
		super(context, attrs);

		boolean canMigrate = V5MigrateManager.canMigrate(context);
		setEnabled(canMigrate);
	}


	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			new Task().execute();
		}

		super.onDialogClosed(positiveResult);
	}

	private class Task extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean ret = false;

			// An IllegalStateException from either call makes the task return false instead of
			// ending the worker with an error.
			try {
				//v5からのマイグレーションフラグをFalseにして同期すると、マイグレーションが走る
				V5MigrateManager.setMigrated(getContext(), false);

				((JsPhotoApplication) getContext().getApplicationContext()).executeSynchronizeAll();

				ret = true;

			} catch (IllegalStateException e) {
				ret = false;
			}


			return ret;
		}

	}
}
