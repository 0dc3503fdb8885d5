/*
 * Asks the user to confirm removing a photo from favorites, then removes it on a background task
 * and reports success or failure to the inherited listener, dismissing the dialog without waiting
 * for the result.
 */
package jp.co.milarix.jsphoto.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import jp.co.milarix.jsphoto.R;
import jp.quaretix.android.milarix.jsphoto.v6.logic.AlbumLogic;

public class FavoriteReleaseDialogFragment extends BaseConfirmDialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = createBasicDialog();
		builder.setTitle(R.string.favorite_release_confirm);
		return builder.create();
	}

	@Override
	public void doExecute(Bundle args) {
		// The application context is captured for the background call instead of the activity.
		final Context appContext = getActivity().getApplicationContext();
		new AsyncTask<Long, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Long... params) {
				long photoId = params[0];
				// Success means removeFavorite returned exactly 1; any other count, including 0,
				// is reported through onFailed.
				return AlbumLogic.removeFavorite(
						appContext, photoId) == 1;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					if (mOnConfirmListener != null)
						mOnConfirmListener.onCompleted(getArguments());
				} else {
					if (mOnConfirmListener != null)
						mOnConfirmListener.onFailed(getArguments());
				}
			}
		}
				.execute(args.getLong(
						"photo_id"));
		getDialog().dismiss();
	}
}
