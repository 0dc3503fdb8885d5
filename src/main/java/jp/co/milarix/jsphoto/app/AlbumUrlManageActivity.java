/*
 * Dialog-style screen that manages the public URL of one shared album, identified by the long
 * extra "share_id". Each URL action first looks up the album's token in the share provider's
 * cached albums by album_id. It then asks the share service for the current URL on open, or for a
 * new one when the renew button is pressed, each in a background task behind a spinner. The share
 * button checks the share-service certification off the UI thread and, only on success, opens
 * AlbumSharerAddActivity for the same album id. onCreate sets mShareId and mShareService once, and
 * every task reads them.
 */
package jp.co.milarix.jsphoto.app;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jssharelib.v6.IJsShareService;
import jp.co.milarix.jssharelib.v6.JsShareLib;
import jp.co.milarix.jssharelib.v6.net.cache.db.CCachedShareAlbums;
import jp.co.milarix.jssharelib.v6.provider.JorlleShareProvider;
import jp.co.milarix.jssharelib.v6.util.DBUtil;
import jp.quaretix.android.milarix.jsphoto.v6.JsPhotoApplication;

public class AlbumUrlManageActivity extends AbstractActivity {
	/**
	 * album id
	 */
	private long mShareId = -1L;
	/**
	 * share service object
	 */
	private IJsShareService mShareService = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_manage_album_url);
		
		mShareId = getIntent().getLongExtra("share_id", -1L);
		// -1 marks a missing extra; finish() does not return from onCreate, so return here to
		// skip the setup below.
		if (mShareId == -1L) {
			Toast.makeText(this, R.string.album_remove_validate_failed, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
		// Fetched once here and used by both URL tasks.
		mShareService = ((JsPhotoApplication)getApplication()).getJsShareService();
		
		// アルバムURL取得
		EditText txtAlbumUrl = (EditText)findViewById(R.id.txtAlbumUrl);
		// Loading starts at once, so the URL field fills without any user action.
		setAlbumUrl(txtAlbumUrl, mShareId);
		// URL変更ボタン
		Button btnChange = (Button)findViewById(R.id.btnRenew);
		btnChange.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeUrl();
			}
		});
		// 追加共有ボタン
		Button btnShare = (Button)findViewById(R.id.btnShare);
		btnShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareAlbum(mShareId);
			}
		});
		// 閉じるボタン
		Button btnClose = (Button)findViewById(R.id.positive);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * アルバムURLを取得してTextViewに設定する
	 * @param txt
	 * @param albumId
	 */
	private void setAlbumUrl(final EditText txt, long albumId) {
		AsyncTask<Long, Void, String> task = new AsyncTask<Long, Void, String>() {
			/**
			 * ProgressDialog
			 */
			private ProgressDialog mProgress;
			
			@Override
			protected void onPreExecute() {
				mProgress = new ProgressDialog(AlbumUrlManageActivity.this, ProgressDialog.STYLE_SPINNER);
				mProgress.setMessage(getString(R.string.label_url_getting));
				// show() is posted to the UI thread's queue rather than called directly, so it
				// runs after onPreExecute has returned.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						mProgress.show();
					}
				});
			}
			
			@Override
			protected String doInBackground(Long... params) {
				String url = null;
				if (params.length > 0) {
					long albumId = params[0];
					// A missing cached row yields a null token, which is passed to the service as
					// is.
					String albumToken = getAlbumToken(albumId);
					try {
						url = mShareService.getSharingURL(albumToken);
					} catch (RemoteException re) {
						re.printStackTrace();
					}
					try {
						// A fixed one-second pause keeps the spinner visible for at least that
						// long, even when the service answers at once.
						Thread.sleep(1000L);
					} catch (InterruptedException ie) {}
				}
				return url;
			}
			
			@Override
			protected void onPostExecute(String result) {
				mProgress.dismiss();
				txt.setText(result);
				txt.invalidate();
			}
		};
		task.execute(albumId);
	}
	
	/**
	 * URL変更
	 */
	private void changeUrl() {
		AsyncTask<Long, Void, String> task = new AsyncTask<Long, Void, String>() {
			/**
			 * ProgressDialog
			 */
			private ProgressDialog mProgress;
			
			@Override
			protected void onPreExecute() {
				mProgress = new ProgressDialog(AlbumUrlManageActivity.this, ProgressDialog.STYLE_SPINNER);
				mProgress.setMessage(getString(R.string.label_url_changing));
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						mProgress.show();
					}
				});
			}

			@Override
			protected String doInBackground(Long... params) {
				// Reads the mShareId field rather than the task parameter; both hold the same
				// value.
				String albumToken = getAlbumToken(mShareId);
				String renewedUrl = null;
				try {
					renewedUrl = mShareService.changeSharingURL(albumToken);
				} catch (RemoteException re) {
					re.printStackTrace();
				}
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e) {}
				return renewedUrl;
			}
			
			@Override
			protected void onPostExecute(String result) {
				mProgress.dismiss();
				// The field is found again by id here because this task captures no reference to
				// it; a failed renewal keeps the current URL.
				EditText txt = (EditText)findViewById(R.id.txtAlbumUrl);
				if (result != null) {
					txt.setText(result);
				}
			}
		};
		task.execute(mShareId);
	}
	
	/**
	 * アルバムトークン取得
	 * @param shareId 
	 * @return　albumToken
	 */
	private String getAlbumToken(long shareId){
		ContentResolver cr = this.getContentResolver();
		// Queries by album_id and reads album_token from the first row only; the cursor is closed
		// whether or not a row was found.
		Cursor shareAlbumCursor = cr.query(
				JorlleShareProvider.getUriFor(this, "extsv_cached_share_albums"),
				CCachedShareAlbums.PROJECTION,
				"album_id=?",
				new String[] {String.valueOf(shareId)}, 
				null
				);
		String albumToken = null;
		if (shareAlbumCursor != null) {
			if (shareAlbumCursor.moveToNext()) {
				albumToken = DBUtil.getString(shareAlbumCursor, "album_token");
			}
			shareAlbumCursor.close();
		}
		return albumToken;
	}
	
	/**
	 * アルバムを追加共有する
	 */
	private void shareAlbum(final long shareId) {
		/**
		 * 共有サービスの認証確認
		 */
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				Boolean result = false;
				try {
					result = JsShareLib.confirmCertifyService(AlbumUrlManageActivity.this);
				} catch (Exception e) {
					// Any exception counts as not certified.
					result = false;
				}
				return result;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				// Without certification nothing happens and no message is shown; on success the
				// add screen is started without waiting for a result.
				if (result) {
					Intent intent = new Intent(AlbumUrlManageActivity.this, AlbumSharerAddActivity.class);
					intent.putExtra(AlbumSharerAddActivity.EXTRA_ALBUM_ID, shareId);
					startActivity(intent);
				}
			}
		};
		task.execute();
	}
}
