/*
 * Handles an album link: it opens the album directly when it already exists locally, and otherwise
 * leads the user through the terms, preview and request screens. onCreate looks up a local album
 * by the numeric last path segment of the link. If none is found, doConfirmCertifyService checks
 * the terms on a background thread and starts either the terms screen or the preview.
 * onActivityResult chains the screens by request code, and each path ends by starting
 * AlbumListActivity with share_state and an optional error message, then finishing. Each step
 * rereads the link from getIntent().getData().
 */
package jp.co.milarix.jsphoto.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jssharelib.v6.JsShareLib;
import jp.quaretix.android.milarix.jsphoto.v6.logic.AlbumLogic;
import jp.quaretix.android.milarix.jsphoto.v6.util.JsPhotoLib;
import jp.quaretix.android.milarix.jsphoto.v6.util.Log;

public class SharedAlbumDownloadActivity extends BaseActivity {
	
    private static final String TAG = "JsShare";
    
    /**
     * Request codes tell onActivityResult which child screen returned, so each must stay distinct.
     */
    private static final int REQUEST_TOS = 1;
	private static final int REQUEST_SHARE_PREV = 2;
	private static final int REQUEST_SHARE_REQ = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		new AsyncTask<Void, Void, Long>() {
			
			// These initialisers run on the main thread when the task is built, so the intent must
			// carry a data URI whose last path segment parses as a long; doSharePreview later
			// sends the same segment as a string album id.
			Uri uri = getIntent().getData();
			long shareId = Long.valueOf(uri.getLastPathSegment());
			
			@Override
			protected Long doInBackground(Void... params) {
				
				Long albumId = AlbumLogic.getAlbumByShareId(SharedAlbumDownloadActivity.this, shareId);
				return albumId;
			}
			
			@Override
			protected void onPostExecute(Long result) {
				// A local album id means no sharing steps are needed: the grid opens with
				// "album_id" and this activity finishes.
				if (result != null) {
					Intent intent = new Intent(
							SharedAlbumDownloadActivity.this, 
							SharePhotoGridActivity.class);
					intent.putExtra("album_id", result);
					startActivity(intent);
					finish();
				} else {
					doConfirmCertifyService();
				}
			}
		}.execute();
	}

	
	//スレッドを使う場合のonActivityResultの場合の取扱いに注意すること
	private void doConfirmCertifyService(){
		new AsyncTask<Void, Void, Boolean>(){
			@Override
			protected Boolean doInBackground(Void... params) {
				Context context = SharedAlbumDownloadActivity.this.getApplicationContext();
				
				// An exception is logged, and the task returns null instead of true or false.
				try{
					return JsShareLib.confirmCertifyService(context);
				}catch(Exception e){
					//エラー
					Log.e(TAG, e.getMessage(), e);
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				// false starts the terms screen under REQUEST_TOS; true goes straight to the
				// preview.
				if(result == null){
					doMoveAlbumList(false, null);
					finish();
				}else if(!result){
					//規約が承諾されていない場合の処理
					Intent intent = new Intent(SharedAlbumDownloadActivity.this.getApplicationContext(), TermsAndConditionsActivity.class);
					//ActivityのresultにOKが返ってくれば、閉じずに処理続行へ行く
			        SharedAlbumDownloadActivity.this.startActivityForResult(intent, REQUEST_TOS);
			    }else{
			    	//申請済であるのか、非公開アルバムなのかチェック
					//本処理は、URLスキームからのキック時のみ通過
					doSharePreview();
			    }
			}
		}.execute();
	}
	
	private void doSharePreview() {
		
		Uri uri = getIntent().getData();
		
		Intent i = new Intent(this, SharePreviewActivity.class);
		// The token and the id both come from the link URI; the id is the same last path segment
		// that onCreate parsed as shareId.
		i.putExtra(SharePreviewActivity.EXTRA_ALBUM_TOKEN, JsShareLib.extractAlbumToken(uri));
		i.putExtra(SharePreviewActivity.EXTRA_ALBUM_ID, uri.getLastPathSegment());
		
		startActivityForResult(i, REQUEST_SHARE_PREV);
	}

	private void doShareRequest() {
		
		Uri uri = getIntent().getData();
		
		Intent i = new Intent(this, ShareRequestActivity.class);
		i.putExtra(ShareRequestActivity.EXTRA_ALBUM_TOKEN, JsShareLib.extractAlbumToken(uri));
		i.putExtra(ShareRequestActivity.EXTRA_ALBUM_ID, uri.getLastPathSegment());
		
		startActivityForResult(i, REQUEST_SHARE_REQ);
	}
	
	/**
	 * CLEAR_TASK together with NEW_TASK starts the album list as the root of a fresh task, so the
	 * chain of share screens is discarded. share_state is true only after a request succeeded or
	 * was found to exist already.
	 */
	private void doMoveAlbumList(boolean shareState, String messageStr){
		Intent intent = new Intent(SharedAlbumDownloadActivity.this, AlbumListActivity.class);
		intent.putExtra("share_state", shareState);
		if(!TextUtils.isEmpty(messageStr)){
			intent.putExtra("error_message", messageStr);
		}
		intent.setAction(Intent.ACTION_MAIN);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		switch(requestCode){
		case REQUEST_TOS:
			if(resultCode == Activity.RESULT_OK){
				//JSPhoto側で承諾情報を保持
				JsPhotoLib.saveAgreed(this);
				
				//再度規約が承諾されているかチェックメソッドを呼び戻す
				//但し、onActivityResultのスレッドから直接呼び出すと、
				//その後の処理で結果が取れなくなるので、スレッドに仕事を任せる
				doConfirmCertifyService();
			}else{
				//規約に同意しなかったので、戻す
				doMoveAlbumList(false, null);
				finish();
			}
			break;
		case REQUEST_SHARE_PREV:
			// RESULT_OK without the flag means the preview found no earlier request. The request
			// screen then opens and this activity stays open to receive its result; with the flag
			// set, an accepted request returns to the list.
			if(resultCode == Activity.RESULT_OK){
				//申請済か否かのチェック
				if(data != null && data.getIntExtra(SharePreviewActivity.EXTRA_ALREADY_REQUEST, 0) != 0){
					//申請済
					doMoveAlbumList(true, null);
					
					finish();
				}else{
					//申請未なので申請画面へ
					doShareRequest();
				}
			}else{
				//申請済か否かのチェック
				if(data != null && data.getIntExtra(SharePreviewActivity.EXTRA_ALREADY_REQUEST, 0) != 0){
					//既に対象が「申請済」の場合
					doMoveAlbumList(false, getString(R.string.shared_album_download_already_request));
				}else{
					//プレビュー画面をキャンセルした場合(申請を戻した場合)
					doMoveAlbumList(false, getString(R.string.shared_album_download_no_request));
				}
				
				finish();
			}
			break;
		// RESULT_OK here comes only from status 200. Cancelling the request screen returns
		// RESULT_CANCELED with no data, which shows the no-request message.
		case REQUEST_SHARE_REQ:
			//申請成功
			if(resultCode == Activity.RESULT_OK){
				//アルバム一覧へ戻る
				doMoveAlbumList(true, null);
				
				finish();
			}else{
				//申請済か否かのチェック
				if(data != null && data.getIntExtra(ShareRequestActivity.EXTRA_ALREADY_REQUEST, 0) != 0){
					//既に対象が「申請済」の場合
					doMoveAlbumList(false, getString(R.string.shared_album_download_already_request));
				}else{
					//申請画面をキャンセルした場合(申請を戻した場合)
					doMoveAlbumList(false, getString(R.string.shared_album_download_no_request));
				}
				
				finish();
			}
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
}
