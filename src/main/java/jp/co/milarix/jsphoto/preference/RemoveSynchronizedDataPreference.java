/*
 * Dialog item that wipes synced Calendar, Picasa and Facebook data and rebuilds the albums. On
 * confirm, RemoveTask registers mSynchronizedReceiver, shows a non-cancelable progress dialog and
 * deletes the three providers' data in the background. If both album deletes report 1, it
 * refreshes metadata for the all and favorite albums and clears the network image cache. On
 * success it turns all three linkages off, shows a toast and calls executeSynchronizeAll(true);
 * the album-completed broadcast then makes the receiver dismiss the dialog, unregister itself and
 * set RESULT_OK. On failure, the dialog and receiver are torn down at once.
 */
package jp.co.milarix.jsphoto.preference;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.Toast;

import jp.co.milarix.jsphoto.R;
import jp.quaretix.android.milarix.jsphoto.imagecache.NetworkImageLoader;
import jp.quaretix.android.milarix.jsphoto.v6.JsPhotoApplication;
import jp.quaretix.android.milarix.jsphoto.v6.accessor.AccountAccessor;
import jp.quaretix.android.milarix.jsphoto.v6.content.JsPhotoIntent;
import jp.quaretix.android.milarix.jsphoto.v6.provider.FacebookProvider;
import jp.quaretix.android.milarix.jsphoto.v6.provider.GoogleCalendarProvider;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;
import jp.quaretix.android.milarix.jsphoto.v6.provider.PicasaProvider;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;

public class RemoveSynchronizedDataPreference extends BaseDialogPreference {
	/**
	 * Set in onPreExecute and nulled by whichever path dismisses it. The null check keeps the
	 * dialog from being dismissed, and the receiver from being unregistered, twice.
	 */
	private ProgressDialog mProgressDialog;

	private class RemoveTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Registered before any deletion starts, so the completion broadcast from the later
			// sync cannot arrive unheard.
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(JsPhotoIntent.ACTION_SYNCHRONIZE_ALBUM_COMPLETED); 
			getContext().registerReceiver(mSynchronizedReceiver, intentFilter);

			mProgressDialog = new ProgressDialog(getContext());
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setTitle(getContext().getText(R.string.album_rebuild_title));
			mProgressDialog.setMessage(getContext().getText(R.string.album_rebuild_message));
			mProgressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Context context = getContext();
			ContentResolver cr = context.getContentResolver();
			// The calendar delete count is ignored; only the Picasa and Facebook counts decide
			// success.
			cr.delete(GoogleCalendarProvider.Calendar.CONTENT_URI, null, null);
			int picasaResult = cr.delete(PicasaProvider.Album.CONTENT_URI, null, null);
			int facebookResult = cr.delete(FacebookProvider.Album.CONTENT_URI, null, null);
			// Each album delete must return exactly 1. Any other count, including 0, takes the
			// failure path and leaves the linkage flags on.
			if (picasaResult == 1 && facebookResult == 1) {
				// 全件表示アルバムのメタ情報を更新
				Cursor allAlbums = cr.query(
						JsPhotoProvider.Album.CONTENT_URI_TABLE,
						new String[]{ "_id" },
						"priority = ?",
						new String[] { String.valueOf(DBParams.PRIORITY_ALL) }, null);
				// Requires a row with PRIORITY_ALL to exist; the first row's _id is used.
				allAlbums.moveToFirst();
				long allAlbumId = allAlbums.getLong(0);
				allAlbums.close();
				// The album id is appended to the additional-meta URI and the ContentValues are
				// empty, so the provider's handling of that URI does the work.
				cr.update(Uri.withAppendedPath(JsPhotoProvider.Album.CONTENT_URI_ADDITIONAL_META, String.valueOf(allAlbumId)),
						new ContentValues(), null, null);
				// お気に入りアルバムのメタ情報を更新
				Cursor favoriteAlbums = cr.query(
						JsPhotoProvider.Album.CONTENT_URI_TABLE,
						new String[]{ "_id" },
						"priority = ?",
						new String[] { String.valueOf(DBParams.PRIORITY_FAVORITE) }, null);
				favoriteAlbums.moveToFirst();
				long favoriteAlbumId = favoriteAlbums.getLong(0);
				favoriteAlbums.close();
				cr.update(Uri.withAppendedPath(JsPhotoProvider.Album.CONTENT_URI_ADDITIONAL_META, String.valueOf(favoriteAlbumId)),
						new ContentValues(), null, null);

				NetworkImageLoader.clearCache(getContext()); // キャッシュを破棄
				return true;
			} else {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			Context context = getContext();
			if (result) {
				// 成功時は削除完了の表示、連携オプションの解除を行う
				AccountAccessor.setPicasaEnabled(context, false);
				AccountAccessor.setCalendarEnabled(context, false);
				AccountAccessor.setFacebookEnabled(context, false); 

				// A new thread posts the toast to the main looper, so it shows on the main thread.
				// The next statement casts the context to Activity to reach the application that
				// starts the sync.
				new Thread(new Runnable() {
					public void run() {
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							public void run() {
								Toast.makeText(getContext(), R.string.preference_sync_remove_completed, Toast.LENGTH_SHORT).show();
							}
						});
					}
				}).start();
				((JsPhotoApplication) ((Activity) getContext()).getApplication()).executeSynchronizeAll(true);
			} else {
				// No sync broadcast follows a failure, so this path dismisses the dialog and
				// unregisters the receiver itself.
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
					context.unregisterReceiver(mSynchronizedReceiver);
				}
				new Thread(new Runnable() {
					public void run() {
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							public void run() {
								Toast.makeText(getContext(), R.string.preference_sync_remove_failed, Toast.LENGTH_SHORT).show();
							}
						});
					}
				}).start();
			}
		}
	}
	
	public RemoveSynchronizedDataPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			new RemoveTask().execute();
		}

		super.onDialogClosed(positiveResult);
	}
	
	/**
	 * Acts only while mProgressDialog is set, so a repeated or late broadcast does nothing.
	 * setResult requires the receiving context to be an Activity.
	 */
	private BroadcastReceiver mSynchronizedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals(JsPhotoIntent.ACTION_SYNCHRONIZE_ALBUM_COMPLETED) && mProgressDialog != null){
				mProgressDialog.dismiss();
				mProgressDialog = null;
				context.unregisterReceiver(this);
				
				((Activity) context).setResult(Activity.RESULT_OK);
			}
		}
	};
}
