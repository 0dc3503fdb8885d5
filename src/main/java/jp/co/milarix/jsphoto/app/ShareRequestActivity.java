/*
 * Lets the user send a request, with a short message, to join a public album, and reports the
 * outcome through the activity result. onCreate takes the album token and id from the intent,
 * wires the buttons, shows empty fields and starts LoadData. LoadData fetches the album info and
 * the user's own account and passes both to reflectValue. The OK button checks the message text
 * before starting RequestTask, whose status code becomes the result code and, for 202, the
 * EXTRA_ALREADY_REQUEST flag. Unlike the preview screen, a failed or empty load never closes this
 * screen; it only leaves the fields blank.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jssharelib.v6.JsShareDefine;
import jp.co.milarix.jssharelib.v6.JsShareLib;
import jp.co.milarix.jssharelib.v6.model.PublicAlbumInfo;
import jp.co.milarix.jssharelib.v6.net.jsshare.model.Account;
import jp.co.milarix.jssharelib.v6.util.LoadImageUtil;

/**
 * 公開アルバム 申請画面
 */
public class ShareRequestActivity extends AbstractActivity {
	/**
	 * Keys carry this class's full name, so they differ from SharePreviewActivity's keys; only
	 * EXTRA_ALREADY_REQUEST is sent back, as the int 1 in the 202 case.
	 */
	public static final String EXTRA_ALBUM_TOKEN = 
			ShareRequestActivity.class.getName() + ".EXTRA_ALBUM_TOKEN";
	public static final String EXTRA_ALBUM_ID = 
			ShareRequestActivity.class.getName() + ".EXTRA_ALBUM_ID";
	public static final String EXTRA_ALREADY_REQUEST = 
			ShareRequestActivity.class.getName() + ".EXTRA_ALREADY_REQUEST";
	
	//公開アルバムトークン
	private String mAlbumToken = null;
	//アルバムID
	private String mAlbumId =  null;
	//画像読込み
	private LoadImageUtil mLoadImageUtil = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_share_request);
        
        // インテントからパラメータを取得
        Bundle extras = getIntent().getExtras();
        // Missing extras leave the fields null, and they reach LoadData and RequestTask as null.
        if (extras != null) {
            if (extras.containsKey(EXTRA_ALBUM_TOKEN)) {
            	mAlbumToken = extras.getString(EXTRA_ALBUM_TOKEN);
            }
            if (extras.containsKey(EXTRA_ALBUM_ID)) {
            	mAlbumId = extras.getString(EXTRA_ALBUM_ID);
            }
        }
        
        // Needed by reflectValue once LoadData returns an account, to fetch the avatar.
        mLoadImageUtil = new LoadImageUtil(new WeakReference<Context>(this));
        
        //画面初期化
        init();
        
        //データ読み込み&表示
        new LoadData(new WeakReference<Context>(this), mAlbumToken, mAlbumId).execute();
        
    }

	@Override
	protected void onDestroy() {
		// Stops pending loads before the activity goes away; it is null only if the activity is
		// destroyed before onCreate set it.
		if(mLoadImageUtil != null){
			mLoadImageUtil.cancel();
		}
		
		super.onDestroy();
	}

	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        String baseKey = this.getClass().getSimpleName();
        
        // Only non-empty values are saved, under keys such as "ShareRequestActivity.mAlbumToken";
        // nothing else on this screen is saved here.
        if (!TextUtils.isEmpty(mAlbumToken)) {
        	outState.putString(baseKey + ".mAlbumToken", mAlbumToken);
        }
        if (!TextUtils.isEmpty(mAlbumId)) {
        	outState.putString(baseKey + ".mAlbumId", mAlbumId);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        String baseKey = this.getClass().getSimpleName();
        
        // Runs after onCreate has already started LoadData with the intent values, so it only
        // changes the token used by a later OK tap.
        mAlbumToken = savedInstanceState == null ? null :
        	(savedInstanceState.containsKey(baseKey + ".mAlbumToken") ?
        		savedInstanceState.getString(baseKey + ".mAlbumToken") : null);
        
        mAlbumId = savedInstanceState == null ? null :
        	(savedInstanceState.containsKey(baseKey + ".mAlbumId") ?
        		savedInstanceState.getString(baseKey + ".mAlbumId") : null);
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
				//申請ロジックへ
				String requestMessage = ((TextView)findViewById(R.id.txtMessage)).getText().toString();
				// The message must have 1 to 200 characters. An empty field shows one toast and
				// 201 or more characters show another; in both cases no request is sent and the
				// screen stays open.
				if(TextUtils.isEmpty(requestMessage)){
					//メッセージが無い場合はエラーとして戻す
					Toast.makeText(ShareRequestActivity.this.getApplicationContext(), 
							getString(R.string.share_request_error_nomessage), Toast.LENGTH_LONG).show();
					return;
				}else if(requestMessage.length() > JsShareDefine.MAX_COMMENT){
					//メッセージが長すぎる場合はエラーとして戻す
					Toast.makeText(ShareRequestActivity.this.getApplicationContext(), 
							getString(R.string.share_request_error_message_overflow), Toast.LENGTH_LONG).show();
					return;
				}
				
				// The text is sent exactly as typed, since only emptiness and length are checked.
				new RequestTask(new WeakReference<Context>(ShareRequestActivity.this), mAlbumToken, requestMessage).execute();
			}
		});
        
        //表示値反映
        reflectValue(null, null);
    }
    
    /**
     * 画面表示の更新
     * @param info
     */
    @SuppressWarnings("deprecation")
	private void reflectValue(PublicAlbumInfo info, Account account) {
    	// Called with nulls from init and again from LoadData; a null info or account leaves the
    	// matching text empty, and a null account also clears the avatar.
    	WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE); 
    	DisplayMetrics metrics = new DisplayMetrics();
    	wm.getDefaultDisplay().getMetrics(metrics);
    	
    	//アルバム情報
		((TextView)findViewById(R.id.txtDescription)).setText(
    			getString(R.string.share_request_message,
    					(info == null || TextUtils.isEmpty(info.ownerNickname)) ? "" : info.ownerNickname));
    	
    	//ニックネーム
		((TextView)findViewById(R.id.nickname_edittext)).setText(
    			(account == null || TextUtils.isEmpty(account.nickname)) ? "" : account.nickname);
		
		//アイコン(100dp相当)
		if(account == null){
			((ImageView)findViewById(R.id.avatar_image)).setImageDrawable(null);
		}else{
			// The avatar size is 100 times scaledDensity, truncated to int, so 1.5 gives 150 px
			// and a non-positive density gives 100. The resource from getAvatarResource for
			// iconNum is passed as the fourth argument, where the preview screen passes null.
			mLoadImageUtil.loadOnlineImage(new WeakReference<ImageView>((ImageView)findViewById(R.id.avatar_image)), 
					account.iconUri, (int) ((metrics.scaledDensity <= 0.0F ? 1.0F : metrics.scaledDensity) * 100.0F),
					JsShareLib.getAvatarResource(account.iconNum));
		}
    }
    
    /**
     * データ読み込みクラス
     */
    private class LoadData extends AsyncTask<Void, Void, Pair<PublicAlbumInfo, Account>> {
    	private final WeakReference<Context> weakContext;
    	private final String albumToken;
    	private final String albumId;
    	
    	public LoadData(WeakReference<Context> weakContext, String albumToken, String albumId){
    		this.weakContext = weakContext;
    		this.albumToken = albumToken;
    		this.albumId = albumId;
    	}
    	
		@Override
		protected Pair<PublicAlbumInfo, Account> doInBackground(Void... params) {
			// A cleared reference means the activity is gone, so neither call is made.
			Context context = (weakContext == null) ? null : weakContext.get();
			if(context == null){
				//コンテキストが無い場合処理しない
				return null;
			}
			
			// An exception from either call discards both results, so a failed account lookup also
			// hides the album owner's nickname.
			try {
				PublicAlbumInfo info = JsShareLib.getPublicAlbumInfo(context, albumToken, albumId);
				//ニックネーム
				Account account = JsShareLib.getAccount(context);
				
				return new Pair<PublicAlbumInfo, Account>(info, account);
			}catch(Exception e){
				//エラー
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Pair<PublicAlbumInfo, Account> result) {
			super.onPostExecute(result);
			
			// A null pair blanks every field but keeps the screen open, so the user can still send
			// a request.
			reflectValue(result == null ? null : result.first, result == null ? null : result.second);
		}
    }
    
    /**
     * 申請送信クラス
     */
    private class RequestTask extends AsyncTask<Void, Void, Integer> {
    	private final WeakReference<Context> weakContext;
    	private final String albumToken;
    	private final String comment;
    	
    	public RequestTask(WeakReference<Context> weakContext, String albumToken, String comment){
    		this.weakContext = weakContext;
    		this.albumToken = albumToken;
    		this.comment = comment;
    	}

		@Override
		protected Integer doInBackground(Void... params) {
			// A missing context gives a null result instead of an early return, and that falls
			// into the cancel branch.
			Context context = (weakContext == null) ? null : weakContext.get();
			
			try {
				//申請処理を行う
				Integer result = (context == null) ? null :
					Integer.valueOf(JsShareLib.certifyUrlService(context, albumToken, comment));
				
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
			
			// 200 finishes with RESULT_OK and no data, and 202 finishes with RESULT_FIRST_USER and
			// the flag set to 1. Any other code, or null after an exception, finishes with
			// RESULT_FIRST_USER and no data, so the caller tells these last two apart only by the
			// flag.
			if(result != null && result == 200){
				//OKなので、Activity のresultにOKを設定
				ShareRequestActivity.this.setResult(Activity.RESULT_OK);
			}else if(result != null && result == 202){
				//承認待ちなので、一度画一覧へ戻して、改めて選択してもらう
				Intent data = new Intent();
				data.putExtra(EXTRA_ALREADY_REQUEST, 1);
				ShareRequestActivity.this.setResult(Activity.RESULT_FIRST_USER, data);
			}else{
				//キャンセル
				ShareRequestActivity.this.setResult(Activity.RESULT_FIRST_USER);
			}
			
			finish();
		}
    }
}
