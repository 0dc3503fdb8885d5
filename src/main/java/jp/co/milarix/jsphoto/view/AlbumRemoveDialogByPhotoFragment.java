/*
 * Shows a confirmation dialog that deletes one album, whose id comes from the "album_id" argument.
 * If the id is missing, it shows a toast and dismisses in onCreate. doExecute deletes the album
 * row in the background. On success it notifies the album table URI, which AlbumListFragment
 * observes, and a remove-photo URI carrying the album id; on failure it shows a toast. If still
 * attached, it then dismisses, opens AlbumListActivity and finishes the current activity.
 */
package jp.co.milarix.jsphoto.view;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.app.AlbumListActivity;
import jp.co.milarix.jsphoto.helper.DialogHelper;
import jp.quaretix.android.milarix.jsphoto.v6.content.JsPhotoIntent;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;

public class AlbumRemoveDialogByPhotoFragment extends BaseConfirmDialogFragment {
	private long mAlbumId;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		DialogHelper builder = createBasicDialog();
		builder.setMessage(R.string.album_remove_byphoto_message);
		builder.setMessageGravity(Gravity.CENTER_HORIZONTAL);
		builder.updatePositiveButtonState(getResources().getString(R.string.delete), android.R.drawable.ic_menu_delete);
		builder.updateNegativeButtonState(getResources().getString(R.string.cancel), android.R.drawable.ic_delete);
		return builder.create();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// -1 marks a missing argument, and such a dialog is dismissed at once.
		mAlbumId = getArguments().getLong("album_id", -1);

		if (mAlbumId == -1) {
			Toast.makeText(getActivity(), R.string.album_remove_validate_failed, Toast.LENGTH_SHORT).show();
			dismiss();
		}
	}

	@Override
	public void doExecute(Bundle args) {
		// The application context is captured so the delete and the notifications do not rely on
		// the activity still existing when the task runs.
		final Context appContext = getActivity().getApplicationContext();
		new AsyncTask<Long, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Long... params) {
				// アルバムを削除
				int result = appContext.getContentResolver().delete(Uri.withAppendedPath(JsPhotoProvider.Album.CONTENT_URI_TABLE, String.valueOf(params[0])), null, null);
				// Success means exactly one row was deleted; zero rows, or more than one, count as
				// failure.
				return result == 1;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				
				Context context = appContext;
				ContentResolver cr = context.getContentResolver();
				if (result) {
					cr.notifyChange(
							JsPhotoProvider.Album.CONTENT_URI_TABLE,
							null);
					cr.notifyChange(
							Uri.withAppendedPath(JsPhotoIntent.NOTIFY_REMOVE_PHOTO, String.valueOf(mAlbumId)),
							null);
				} else {
					new Thread(new Runnable() {
						@Override
						public void run() {
							// The failure toast is posted to the main looper, so it is shown on
							// the UI thread.
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(context, R.string.album_remove_failed, Toast.LENGTH_SHORT).show();
								}
							});
						}
					}).start();
				}
				// The dialog and the activity are touched only while the fragment is still
				// attached; after a detach, only the notification or toast happens.
				if (getActivity() == null) {
					return;
				}
				getDialog().dismiss();
				Intent intent = new Intent(context, AlbumListActivity.class);
				startActivity(intent);
				getActivity().finish();
			}
		}.execute(mAlbumId);
	}
}
