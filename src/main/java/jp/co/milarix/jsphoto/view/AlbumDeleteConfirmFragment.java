/*
 * Confirmation dialog for deleting the albums whose ids arrive in the album_id argument. doExecute
 * starts an AsyncTask. The task refuses the whole batch if any album is in a share session.
 * Otherwise it deletes each album row through the content provider, and after each single-row
 * delete it sends an empty update to that album's additional-meta URI. The task's result code
 * selects one of three toasts, and success also notifies observers of the album table. The dialog
 * is dismissed right after the task starts, and dismissal finishes the host activity unless
 * one_album is true.
 */
package jp.co.milarix.jsphoto.view;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.helper.DialogHelper;
import jp.quaretix.android.milarix.jsphoto.v6.logic.ShareLogic;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;

public class AlbumDeleteConfirmFragment extends BaseConfirmDialogFragment {
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    DialogHelper builder = createBasicDialog();
		builder.setMessage(R.string.album_remove_message);
		builder.setMessageGravity(Gravity.CENTER_HORIZONTAL);
		builder.updatePositiveButtonState(getResources().getString(R.string.ok), android.R.color.transparent);
		builder.updateNegativeButtonState(getResources().getString(R.string.cancel), android.R.color.transparent);
		builder.setTopIcon(getResources().getDrawable(R.drawable.ic_delete));
		TextView contentTextView = new TextView(getActivity());
		contentTextView.setText(getResources().getString(R.string.album_remove_message_small));
		contentTextView.setGravity(Gravity.CENTER);
		builder.setView(contentTextView);
		return builder.create();
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// A missing one_album reads as false, so by default any dismissal, by OK or cancel, also
		// closes the activity.
		boolean oneAlbum = getArguments().getBoolean("one_album", false);
		if (!oneAlbum)
		{
			getActivity().finish();
		}
	}
	
	@Override
	public void doExecute(Bundle arg) {
		// The application context outlives this fragment, which matters because onDismiss can
		// finish the activity before the task ends.
		final Context context = getActivity().getApplicationContext();
		final long[] selectedItems = getArguments().getLongArray("album_id");
		
		// With an empty array no task runs, but the dialog is still dismissed below.
		if(selectedItems.length > 0){
			AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
				// Result codes passed from doInBackground to onPostExecute.
				private static final int FAILED_ISSESSION = -1;
				private static final int FAILED_REMOVE = -2;
				private static final int SUCCESS = 0;
				
				@Override
				protected Integer doInBackground(Void... params) {
					boolean isSession = false;
					// One shared album blocks the whole batch: ids {4, 7} with 7 shared return
					// FAILED_ISSESSION and delete nothing.
					for (long album : selectedItems) {
						if(ShareLogic.isShareSession(context, album)){
							isSession = true;
							break;
						}
					}
					
					if(!isSession){
						ContentResolver cr = context.getContentResolver();
						int anError = 0;
						for (Long album : selectedItems) {
							// An album counts as deleted only when exactly one row is removed; any
							// other count is an error.
							boolean delete = cr.delete(Uri.withAppendedPath(JsPhotoProvider.Album.CONTENT_URI_TABLE, String.valueOf(album)), null, null) == 1;
							if(delete){
								// Sent only after a successful delete.
								cr.update(Uri.withAppendedPath(JsPhotoProvider.Album.CONTENT_URI_ADDITIONAL_META, String.valueOf(album)), new ContentValues(), null, null);
							}else{
								anError++;
							}
						}
						
						// Any failure gives FAILED_REMOVE, yet the other deletions stand: 3 ids
						// with 1 failure still remove 2 albums.
						return (anError == 0) ? SUCCESS : FAILED_REMOVE;
					}else{
						return FAILED_ISSESSION;
					}
				}
				
				@Override
				protected void onPostExecute(Integer result) {
					// Each branch shows its toast by posting to the main looper from a short-lived
					// thread.
					switch (result) {
					case FAILED_ISSESSION:
						new Thread(new Runnable() {
							@Override
							public void run() {
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(context, R.string.album_remove_failed_inshare, Toast.LENGTH_SHORT).show();
									}
								});
							}
						}).start();
						break;
						
					case SUCCESS:
						// Only full success sends a change notice, so a partial failure notifies
						// no observers even though some rows are gone.
						context.getContentResolver().notifyChange(JsPhotoProvider.Album.CONTENT_URI_TABLE, null);
						new Thread(new Runnable() {
							@Override
							public void run() {
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(context, R.string.album_remove_success, Toast.LENGTH_SHORT).show();
									}
								});
							}
						}).start();
						break;

					// Reached by FAILED_REMOVE.
					default:
						new Thread(new Runnable() {
							@Override
							public void run() {
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(context, R.string.album_remove_failed, Toast.LENGTH_SHORT).show();
									}
								});
							}
						}).start();
						break;
					}
				}
			};
			task.execute();
		}

		// Dismisses at once without waiting for the task, which runs onDismiss above.
		getDialog().dismiss();
	}
}
