/*
 * Downloads a video named by the launching intent into a jsphoto folder under the public Movies
 * directory, with a non-cancelable spinner shown meanwhile. onResume starts a VideoDownloadTask
 * and creates mProgress. The task reads the intent extras in the background and writes the file.
 * In onPostExecute it dismisses mProgress and registers the file with the media scanner. When
 * selectType is 2, the scanned content URI is passed to VideoShareActivity; in every other
 * outcome, including a failed download, the activity just finishes.
 */
package jp.co.milarix.jsphoto.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Window;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jssharelib.v6.util.IOUtil;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 動画のダウンロードを実施するアクティビティ
 * 
 */
public class VideoDownloadActivity extends BaseActivity {
	/** プログレスダイアログ */
	private ProgressDialog mProgress;

	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// タイトルを非表示にする
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (mProgress != null) {
			return;
		}

		// パラメータを取得してダウンロードを行う
		Intent i = getIntent();
		// The task starts only on the first resume, so returning to this screen does not repeat the download.
		VideoDownloadTask t = new VideoDownloadTask();
		// The task is executed before mProgress is assigned. This works because onPostExecute runs
		// on the main thread only after this onResume returns, and by then the dialog exists and
		// can be dismissed.
		t.execute(i);
		
		// ダウンロードのプログレスダイアログを作成し、表示する
		mProgress = new ProgressDialog(this);
		mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgress.setMessage(getString(R.string.slideshow_create_video_downloading));
		// Not cancelable, so Back cannot dismiss the spinner while the download runs; it closes
		// only in onPostExecute.
		mProgress.setCancelable(false);
		mProgress.show();	
	}	

	/**
	 * 動画のダウンロードを行うタスク
	 */
	private class VideoDownloadTask extends AsyncTask<Intent, Void, File> {
		/**
		 * The extras are read in doInBackground and kept on the task because the scan callback in
		 * onPostExecute still needs mSelectType.
		 */
		private String mVideoUri;
		private Long mVideoId;
		private Integer mSelectType;
		private Integer mNoticeType;

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected File doInBackground(Intent... params) {
			if (params == null || params.length == 0) {
				// パラメータなし
				return null;
			}
			
			File videoFile = null;
			Intent i = params[0];
			
			// Missing extras fall back to -1. A missing noticeType therefore never equals 6, and a
			// missing selectType never equals 2.
			mVideoId = i.getLongExtra("videoId", -1);
			mVideoUri = i.getStringExtra("videoUri");
			mSelectType = i.getIntExtra("selectType", -1);
			mNoticeType = i.getIntExtra("noticeType", -1);
			
			// Only noticeType 6 starts a download. Any other value leaves videoFile null, so
			// onPostExecute just finishes the activity.
			if(mNoticeType != null) {
				// ローカルに動画をダウンロードする
				if(mNoticeType == 6) {
					// 動画の保存先
					File parent = new File(
							Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
							"jsphoto");
						// ディレクトリ作成
						if (!parent.exists()) {
							parent.mkdirs();
						}
					// 保存する動画名
					videoFile = new File(parent, mVideoUri.substring(mVideoUri.lastIndexOf("/") + 1));
					try {
						
						HttpClient httpClient = new DefaultHttpClient();
						HttpGet httpGet = new HttpGet(mVideoUri);
						HttpResponse httpResponse = httpClient.execute(httpGet);
						int httpStatusCode =
								httpResponse.getStatusLine().getStatusCode();
			
						// Any status other than 200 yields null without creating the file.
						if (httpStatusCode == HttpStatus.SC_OK) {
							FileOutputStream fos = new FileOutputStream(videoFile);
							InputStream is = null;
							try {
								is = httpResponse.getEntity().getContent();
								IOUtil.copy(is, fos);
								fos.flush();
							} catch (IOException e) {
								// A partly copied file is deleted before the exception is
								// rethrown, so no truncated video is left behind. The outer catch
								// then turns the failure into null.
								videoFile.delete();
								throw e;
							} finally {
								// The nested finally closes fos even if closing the input stream
								// throws.
								try {
									if (is != null) {
										is.close();
									}
								} finally {
									fos.close();
								}
							}
						} else {
							videoFile = null;
						}
					} catch (IOException e) {
						e.printStackTrace();
						videoFile = null;
					}
				}
			}

			// Null means there were no params, noticeType was not 6, the response was not 200, or
			// an I/O error occurred. Otherwise this is the saved file.
			return videoFile;
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(File result) {
			// プログレスダイアログを消す
			mProgress.dismiss();
			// A null result means nothing was saved, so the screen closes. Otherwise the activity
			// finishes from the scan callback once the media scanner has added the file.
			if(result == null) {
				// 異常終了
				finish();
			} else {
				// MediaStoreに追加する
				MediaScannerConnection.scanFile(
						mContext,
						new String[] { result.getAbsolutePath() },
						new String[] { "video/mp4" },
						new MediaScannerConnection.OnScanCompletedListener() {
							
							@Override
							public void onScanCompleted(String path, Uri uri) {
								// 追加された動画のUriを共有画面に渡す
								if(mSelectType == 2) {
									// The callback's content URI, not the file path, is what
									// VideoShareActivity receives as the videoUri extra.
									Intent intent = new Intent(VideoDownloadActivity.this, VideoShareActivity.class);
									intent.putExtra("videoUri", uri.toString());
									startActivity(intent);
									finish();
								} else {
									finish();
								}
							}
						});
			}
		}
	}
}
