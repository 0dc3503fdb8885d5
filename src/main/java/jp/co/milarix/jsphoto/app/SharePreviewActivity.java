/*
 * Shows a preview of a public album, found by token and album id, and reports the outcome to the
 * caller through the activity result. onCreate reads both values from the intent extras, wires the
 * buttons, shows empty fields and starts LoadData. LoadData fetches the album info and whether a
 * request was already made; its result sets mIsAlreadyShared and repaints the screen through
 * reflectValue. That flag decides what OK does. When false, the screen finishes with RESULT_OK and
 * no data; when true, RequestTask sends a request and turns the returned status code into a result
 * code plus the EXTRA_ALREADY_REQUEST flag. One LoadImageUtil serves all image loads and is
 * cancelled in onDestroy.
 */
package jp.co.milarix.jsphoto.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jssharelib.v6.JsShareLib;
import jp.co.milarix.jssharelib.v6.model.PublicAlbumInfo;
import jp.co.milarix.jssharelib.v6.util.LoadImageUtil;

/**
 * 公開アルバム プレビュー画面
 */
public class SharePreviewActivity extends AbstractActivity {
	/**
	 * Extra keys start with the fully qualified class name, so they cannot collide with another
	 * screen's keys; EXTRA_ALREADY_REQUEST goes back in the result Intent as the int 1, and the
	 * caller treats any non-zero value as set.
	 */
	public static final String EXTRA_ALBUM_TOKEN = 
			SharePreviewActivity.class.getName() + ".EXTRA_ALBUM_TOKEN";
	public static final String EXTRA_ALBUM_ID = 
			SharePreviewActivity.class.getName() + ".EXTRA_ALBUM_ID";
	public static final String EXTRA_ALREADY_REQUEST = 
			SharePreviewActivity.class.getName() + ".EXTRA_ALREADY_REQUEST";
	
	//公開アルバムトークン
	private String mAlbumToken = null;
	//アルバムID
	private String mAlbumId =  null;
	//既に申請済か否か
	private boolean mIsAlreadyShared = false;
	//画像読込み
	private LoadImageUtil mLoadImageUtil = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_share_preview);
        
        // インテントからパラメータを取得
        Bundle extras = getIntent().getExtras();
        // Either extra may be absent; the field then stays null and is handed to LoadData and
        // RequestTask as null.
        if (extras != null) {
            if (extras.containsKey(EXTRA_ALBUM_TOKEN)) {
            	mAlbumToken = extras.getString(EXTRA_ALBUM_TOKEN);
            }
            if (extras.containsKey(EXTRA_ALBUM_ID)) {
            	mAlbumId = extras.getString(EXTRA_ALBUM_ID);
            }
        }
        
        // Must exist before LoadData finishes, because reflectValue uses it to load the preview
        // images.
        mLoadImageUtil = new LoadImageUtil(new WeakReference<Context>(this));
        
        //画面初期化
        init();
        
        //データ読み込み&表示
        new LoadData(new WeakReference<Context>(this), mAlbumToken, mAlbumId).execute();
    }

	@Override
	protected void onDestroy() {
		// Stops the util's pending loads before the activity goes away; the null check covers a
		// destroy that happens before onCreate reached the assignment.
		if(mLoadImageUtil != null){
			mLoadImageUtil.cancel();
		}
		
		super.onDestroy();
	}

	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys are the simple class name plus the field name, for example
        // "SharePreviewActivity.mAlbumToken"; null or empty strings are not written, so they come
        // back as null on restore.
        String baseKey = this.getClass().getSimpleName();
        
        if (!TextUtils.isEmpty(mAlbumToken)) {
        	outState.putString(baseKey + ".mAlbumToken", mAlbumToken);
        }
        if (!TextUtils.isEmpty(mAlbumId)) {
        	outState.putString(baseKey + ".mAlbumId", mAlbumId);
        }
        
        // The flag is always saved, so a restored screen keeps the OK behaviour chosen by the last
        // LoadData.
        outState.putBoolean(baseKey + ".mIsAlreadyShared", mIsAlreadyShared);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        String baseKey = this.getClass().getSimpleName();
        
        // Runs after onCreate, so LoadData has already started with the intent values; restoring
        // only changes the fields read later by the OK button and by reflectValue.
        mAlbumToken = savedInstanceState == null ? null :
        	(savedInstanceState.containsKey(baseKey + ".mAlbumToken") ?
        		savedInstanceState.getString(baseKey + ".mAlbumToken") : null);
        
        mAlbumId = savedInstanceState == null ? null :
        	(savedInstanceState.containsKey(baseKey + ".mAlbumId") ?
        		savedInstanceState.getString(baseKey + ".mAlbumId") : null);
        
        mIsAlreadyShared = savedInstanceState == null ? false :
        	(savedInstanceState.containsKey(baseKey + ".mIsAlreadyShared") ?
        		savedInstanceState.getBoolean(baseKey + ".mIsAlreadyShared") : false);
    }
    
    /**
     * 画面初期化
     */
    private void init(){
    	//キャンセルボタン
    	((View)findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
    	
    	//OKボタン
    	((View)findViewById(R.id.btnOk)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// True only after LoadData reported an earlier request; RequestTask then sends it
				// with a null comment. Otherwise the caller gets RESULT_OK without
				// EXTRA_ALREADY_REQUEST and opens the request screen.
				if(mIsAlreadyShared){
					new RequestTask(new WeakReference<Context>(SharePreviewActivity.this), mAlbumToken).execute();
				}else{
					//Activity のresultにOKを設定
					SharePreviewActivity.this.setResult(Activity.RESULT_OK);
					SharePreviewActivity.this.finish();
				}
			}
		});
    	
    	//表示値反映
    	reflectValue(null);
    }
    
    /**
     * 画面表示の更新
     * @param info
     */
    @SuppressWarnings("deprecation")
	private void reflectValue(PublicAlbumInfo info) {
    	// Called with null from init to blank every field before data arrives, and again from
    	// LoadData; any null or empty value in info is shown as an empty string.
    	WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE); 
    	DisplayMetrics metrics = new DisplayMetrics();
    	wm.getDefaultDisplay().getMetrics(metrics);
    	
    	//アルバムタイトル
    	((TextView)findViewById(R.id.txtTitle)).setText(
    			getString(R.string.share_preview_title,
    					(info == null || TextUtils.isEmpty(info.albumName)) ? "" : info.albumName));
    	
    	//アルバム情報
    	if(!mIsAlreadyShared){
    		//未申請
    		((TextView)findViewById(R.id.txtDescription)).setText(
        			getString(R.string.share_preview_message,
        					(info == null || TextUtils.isEmpty(info.ownerNickname)) ? "" : info.ownerNickname,
        					(info == null || TextUtils.isEmpty(info.albumName)) ? "" : info.albumName));
    	}else{
    		//申請済
    		((TextView)findViewById(R.id.txtDescription)).setText(
        			getString(R.string.share_preview_message_2nd,
        					(info == null || TextUtils.isEmpty(info.ownerNickname)) ? "" : info.ownerNickname,
        					(info == null || TextUtils.isEmpty(info.albumName)) ? "" : info.albumName));
    		((Button)findViewById(R.id.btnOk)).setText(getString(R.string.share_preview_ok_2nd));
    	}
    	
    	//コメント
    	((TextView)findViewById(R.id.txtMessage)).setText(
    					(info == null || TextUtils.isEmpty(info.message)) ? "" : info.message);
    	
    	//プレビュー画像(最大3枚)
    	int[] imgSet = {
    			R.id.imgPrev1,
    			R.id.imgPrev2,
    			R.id.imgPrev3
    	};
		// Three fixed slots: slot i shows noticeMediaList[i] when it exists and is cleared
		// otherwise. A one-item list fills imgPrev1 and clears imgPrev2 and imgPrev3, and entries
		// past index 2 are ignored.
		for(int i = 0; i < imgSet.length; i++){
			if(info == null ||
					info.noticeMediaList == null ||
					i >= info.noticeMediaList.length){
				//画像無し(クリア)
				((ImageView)findViewById(imgSet[i])).setImageDrawable(null);
			}else{
				// The target size is 50 times scaledDensity, truncated to int: 2.0 gives 100 px
				// and 1.5 gives 75 px, and a non-positive density falls back to 1.0, giving 50.
				String imgUrl = info.noticeMediaList[i].mediaUri;
				//表示サイズは50dp相当
				mLoadImageUtil.loadOnlineImage(new WeakReference<ImageView>((ImageView)findViewById(imgSet[i])), imgUrl,
						(int) ((metrics.scaledDensity <= 0.0F ? 1.0F : metrics.scaledDensity) * 50.0F), null);
			}
		}
    }
    
    /**
     * データ読み込みクラス
     */
    private class LoadData extends AsyncTask<Void, Void, Pair<Boolean, PublicAlbumInfo>> {
    	/**
    	 * The context is held weakly so a task that outlives the activity does not keep it alive;
    	 * the token and id are the values current when the task was built.
    	 */
    	private final WeakReference<Context> weakContext;
    	private final String albumToken;
    	private final String albumId;
    	
    	public LoadData(WeakReference<Context> weakContext, String albumToken, String albumId){
    		this.weakContext = weakContext;
    		this.albumToken = albumToken;
    		this.albumId = albumId;
    	}
    	
		@Override
		protected Pair<Boolean, PublicAlbumInfo> doInBackground(Void... params) {
			// A cleared reference means the activity is gone, and returning null skips both
			// network calls.
			Context context = (weakContext == null) ? null : weakContext.get();
			if(context == null){
				//コンテキストが無い場合処理しない
				return null;
			}
			
			// An exception from either call yields a pair with null album info, which onPostExecute
			// handles by closing the screen.
			try {
				PublicAlbumInfo info = JsShareLib.getPublicAlbumInfo(context, albumToken, albumId);
				Boolean isAlreadyShared = JsShareLib.isAlreadyShared(context, albumToken);
				
				return new Pair<Boolean, PublicAlbumInfo>(isAlreadyShared, info);
			}catch(Exception e){
				//エラー
				return new Pair<Boolean, PublicAlbumInfo>(Boolean.FALSE, null);
			}
		}

		@Override
		protected void onPostExecute(Pair<Boolean, PublicAlbumInfo> result) {
			super.onPostExecute(result);
			// A non-null pair with null album info closes the screen at once; a null pair leaves
			// it open with empty fields and mIsAlreadyShared false.
			if(result != null && result.second == null){
				//閉じる
				finish();
				return;
			}
			
			// A null Boolean counts as false, so OK then finishes with RESULT_OK.
			mIsAlreadyShared = result != null && result.first != null ? result.first.booleanValue() : false;
			reflectValue(result == null ? null : result.second);
		}
    }
    
    /**
     * 申請送信クラス
     */
    private class RequestTask extends AsyncTask<Void, Void, Integer> {
    	private final WeakReference<Context> weakContext;
    	private final String albumToken;
    	
    	public RequestTask(WeakReference<Context> weakContext, String albumToken){
    		this.weakContext = weakContext;
    		this.albumToken = albumToken;
    	}

		@Override
		protected Integer doInBackground(Void... params) {
			// Unlike LoadData, a missing context does not return early; it gives a null result,
			// which onPostExecute maps to the cancel branch.
			Context context = (weakContext == null) ? null : weakContext.get();
			
			try {
				//申請処理を行う
				Integer result = (context == null) ? null :
					Integer.valueOf(JsShareLib.certifyUrlService(context, albumToken, null));
				
				//結果確認
				return result;
			}catch(Exception e){
				//エラー
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			// Status 200 gives RESULT_OK with the flag, and 202 gives RESULT_FIRST_USER with the
			// flag. Any other code, or null after an exception, gives RESULT_FIRST_USER with no
			// data, and every branch then finishes.
			if(result != null && result == 200){
				//OKなので、フラグを立てる
				Intent data = new Intent();
				data.putExtra(EXTRA_ALREADY_REQUEST, 1);
				//Activity のresultにOKを設定
				SharePreviewActivity.this.setResult(Activity.RESULT_OK, data);
			}else if(result != null && result == 202){
				//承認待ちなので、一度画一覧へ戻して、改めて選択してもらう
				Intent data = new Intent();
				data.putExtra(EXTRA_ALREADY_REQUEST, 1);
				SharePreviewActivity.this.setResult(Activity.RESULT_FIRST_USER, data);
			}else{
				//キャンセル
				SharePreviewActivity.this.setResult(Activity.RESULT_FIRST_USER);
			}
			
			finish();
		}
    }
}
