/*
 * Shows a confirmation dialog for deleting slideshow albums and, once confirmed, deletes them off
 * the UI thread. doExecute reads the album id array from the fragment arguments and starts an
 * AsyncTask. The task first checks every id for a share session and rejects the whole batch if any
 * album is in one. Otherwise it deletes each album row through the content provider and, when a
 * delete succeeds, updates that album's additional-meta URI. onPostExecute turns the result code
 * into a toast, while the dialog is dismissed as soon as the task has been started, without
 * waiting for it.
 */
package jp.co.milarix.jsphoto.view;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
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

/**
 * スライドショーのアルバムを削除確認ダイアログ
 *
 */
public class SlideshowDeleteConfirmFragment extends BaseConfirmDialogFragment{

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// The base helper supplies the common dialog frame; the calls below only fill in the text,
		// buttons, icon and an extra view.
		DialogHelper builder = createBasicDialog();
		builder.setMessage(R.string.slideshow_remove_message);
		builder.setMessageGravity(Gravity.CENTER_HORIZONTAL);
		
		builder.updatePositiveButtonState(getResources().getString(R.string.ok), android.R.color.transparent);
		builder.updateNegativeButtonState(getResources().getString(R.string.cancel), android.R.color.transparent);
		
		builder.setTopIcon(getResources().getDrawable(R.drawable.ic_delete));
		
		// The red, centred TextView is the smaller secondary warning, added below the main message
		// as the dialog's custom view.
		TextView textview = new TextView(getActivity());
		textview.setText(getResources().getString(R.string.slideshow_remove_message_small));
		textview.setTextColor(Color.RED);
		textview.setGravity(Gravity.CENTER);
		
		builder.setView(textview);
		
		return builder.create();
	}

	@Override
	public void doExecute(Bundle args) {
		
		// The application context is captured so that the task and the toasts do not hold the
		// Activity after the dialog is dismissed at the end of this method.
		final Context context = getActivity().getApplicationContext();
		final long[] selectedItems =  getArguments().getLongArray("album_id");
		
		// With an empty array no task is started and the dialog is simply dismissed.
		if (selectedItems.length > 0) {
			// アルバムをDBから削除するタスク
			final AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>(){
				
				private static final int SUCCESS = 0;
				private static final int FAILED_ISSESSION = -1;
				private static final int FAILED_REMOVE = -2;
				
				@Override
				protected Integer doInBackground(Void... params) {
					int resultCode;
					
					boolean isSession = false;
					// A single album in a share session blocks the whole batch, and the loop stops
					// at the first match.
					for (long albumId : selectedItems) {
						if (ShareLogic.isShareSession(context, albumId)) {
							isSession = true;
							break;
						}
					}
					
					if (!isSession) {
						// アルバムをDBから削除
						ContentResolver cr = context.getContentResolver();
						int failedCount = 0;
						for (Long albumId : selectedItems) {
							// A delete counts as success only when the provider reports exactly
							// one row; both 0 and more than 1 count as failures.
							boolean isSuccess = (
									cr.delete(
											Uri.withAppendedPath(JsPhotoProvider.Album.CONTENT_URI_TABLE, String.valueOf(albumId)),
											null, 
											null) == 1);
							
							//削除に成功
							if (isSuccess) {
								// The update with empty ContentValues is sent only for an album
								// whose delete succeeded.
								cr.update(
										Uri.withAppendedPath(JsPhotoProvider.Album.CONTENT_URI_ADDITIONAL_META, String.valueOf(albumId)),
										new ContentValues(), 
										null, 
										null);
							} else {
								// 失敗した場合カウントアップ
								failedCount++;
							}
						}
						
						// For example, with three albums where one delete returns 0, failedCount
						// is 1 and the result is FAILED_REMOVE, but the other two deletions are
						// not undone.
						resultCode = (failedCount == 0) ? SUCCESS : FAILED_REMOVE;
					} else {
						resultCode = FAILED_ISSESSION;
					}
					
					return resultCode;
				}
				
				/* (非 Javadoc)
				 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
				 */
				@Override
				protected void onPostExecute(Integer result) {
					final int message;
					
					switch(result) {
						case SUCCESS:
							// Observers of the album table URI are notified only when every delete
							// succeeded.
							context.getContentResolver().notifyChange(JsPhotoProvider.Album.CONTENT_URI_TABLE, null);
							message = R.string.album_remove_success;
							// The message is final so that the runnable can capture it, and the
							// toast is posted to the main looper's Handler from a new thread.
							new Thread(new Runnable() {
								@Override
								public void run() {
									Handler handler = new Handler(Looper.getMainLooper());
									handler.post(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
										}
									});
								}
							}).start();
							break;
						case FAILED_ISSESSION:
							message = R.string.album_remove_failed_inshare;
							new Thread(new Runnable() {
								@Override
								public void run() {
									Handler handler = new Handler(Looper.getMainLooper());
									handler.post(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
										}
									});
								}
							}).start();
							break;
						// The default branch covers FAILED_REMOVE and any other code.
						default:
							message = R.string.album_remove_failed;
							new Thread(new Runnable() {
								@Override
								public void run() {
									Handler handler = new Handler(Looper.getMainLooper());
									handler.post(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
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
		
		getDialog().dismiss();
	}

}
