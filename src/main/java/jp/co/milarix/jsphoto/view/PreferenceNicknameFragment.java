/*
 * Lets the user set a nickname and an optional avatar image for the sharing account. On start, a
 * background task loads the current nickname when the account is already certified and fills the
 * text box. Tapping the avatar picks a gallery image; convertFilePath reads that image's file path
 * from MediaStore, and the path is kept in the view's tag. The decision button checks the
 * nickname, then a background task saves the avatar cache and either registers or updates the
 * account, finishing with RESULT_OK on success.
 */
package jp.co.milarix.jsphoto.view;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jssharelib.v6.JsShareLib;
import jp.co.milarix.jssharelib.v6.util.AvatarCacheUtil;
import jp.quaretix.android.milarix.jsphoto.v6.JsPhotoApplication;
import jp.quaretix.android.milarix.jsphoto.v6.util.Log;

public class PreferenceNicknameFragment extends Fragment {
	
	/**
	 * Request code for the gallery pick; onActivityResult handles only this code.
	 */
	private static final int REQUEST_GALLERY = 1;
	
	/**
	 * Set by the background load; it stays null when the account is not certified or the load
	 * fails, which leaves the text box unchanged.
	 */
	private String mNickname;
	
	private EditText mEditText;
	private Button mDecisionView;
	private ImageView mAvatarView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.layout_pref_nickname, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		mEditText = (EditText) view.findViewById(R.id.nickname_edittext);
		mAvatarView = (ImageView) view.findViewById(R.id.avatar_image);
		mAvatarView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(
						Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, REQUEST_GALLERY);
			}
		});
		mDecisionView = (Button) view.findViewById(R.id.nickname_decision);
		mDecisionView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (validate()) {
					doCreateAccount();
				}
			}
			
		});
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		new AsyncTask<Void,Void,String>() {

			@Override
			protected String doInBackground(Void... params) {
				try {
					Context context = getActivity().getApplicationContext();
	        		boolean certify = JsShareLib.confirmCertifyService(
	        				context);
	        		// Only a certified account has a nickname to show; otherwise the task returns
	        		// null.
	        		if (certify) {
	        			return JsShareLib.getNickname(context);
	        		}
				} catch (Exception e) {
					// Any failure is logged and treated as having no nickname.
					Log.e("JsShare", e.getMessage(), e);
					return null;
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(String nickname) {
				mNickname = nickname;
				refleshNicknameView();
			};
			
		}.execute();
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int result,
			Intent data) {
		switch (requestCode) {
		case REQUEST_GALLERY:
			if (result == android.app.Activity.RESULT_OK) {
				// The picked content URI is turned into a file path; the preview is shown and the
				// path kept in the tag only when a bitmap could be made, so a failed decode leaves
				// any earlier tag in place.
				Uri uri = data.getData();
				if (uri != null) {
					Context context = getActivity().getApplicationContext();
					Pair<Uri,String> filePathPair = convertFilePath(context, uri);
					if (filePathPair != null) {
						Uri imageUri = filePathPair == null
								? null 
								: filePathPair.first;
						String mimeType = filePathPair == null
								? null 
								: filePathPair.second;
						Bitmap bmp = AvatarCacheUtil.createAvatarIconBitmap(
										new File(imageUri.getPath()));
						if (bmp != null) {
							mAvatarView.setImageBitmap(bmp);
							mAvatarView.setTag(imageUri.getPath());
						}
					}
				}
			}
			break;
		}
		super.onActivityResult(requestCode, result, data);
	}
	
	/**
	 * Writes the nickname into the box only when both the value and the view are present.
	 */
	private void refleshNicknameView() {
		if (mNickname != null) {
			if (mEditText != null) {
				mEditText.setText(mNickname);
			}
		}
	}

	private boolean validate(){
		boolean ret = false;

		String nick = mEditText.getText().toString();
		// Only an empty nickname is rejected; a single space, for example, has length 1 and
		// passes.
		if(nick.length()==0){
			Toast.makeText(getActivity(),
					R.string.setting_nickname_error,
					Toast.LENGTH_SHORT).show();
		}else{
			ret = true;
		}

		return ret;

	}
	
	private void doCreateAccount() {
		// Disabled to block a second submission while the task runs; onAccountCreated enables it
		// again only on failure.
		mDecisionView.setEnabled(false);
		
		String imageFilePath = null;
		// The tag holds a String path only after a successful gallery pick; otherwise null is
		// passed and no avatar is sent.
		if (mAvatarView != null && mAvatarView.getTag() instanceof String) {
			imageFilePath = (String) mAvatarView.getTag();
		}
		
		new AsyncTask<String, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(String... location) {
				try{
					Context context = getActivity().getApplicationContext();
					String nick = mEditText.getText().toString();
					// With no pick, the varargs array holds one null element, so locationPath is
					// null and the avatar step is skipped.
					String locationPath = location != null
							&& location.length > 0
							? location[0] 
							: null;

					File avatarFile = null;
					if (!TextUtils.isEmpty(locationPath)) {
						Bitmap bmp = null;
						
						try {
							bmp = AvatarCacheUtil.createAvatarIconBitmap(
									new File(locationPath));
							if (bmp != null) {
								// The old cache file is deleted before the new PNG is written, and
								// the bitmap is recycled in the finally block whether or not the
								// save succeeds.
								avatarFile = AvatarCacheUtil.getMyAvatarCacheFile(context);
								avatarFile.delete();
								AvatarCacheUtil.saveImage(avatarFile, bmp, Bitmap.CompressFormat.PNG);
							}
						} finally {
							if (bmp != null) {
								bmp.recycle();
							}
						}
					}
					
					boolean isSuccess = false;
					// An uncertified account is registered with the application's GCM registration
					// id; a certified one is updated instead, with the last argument true when no
					// new avatar file was made.
					if (!JsShareLib.confirmCertifyService(context)) {
						String gcmId = ((JsPhotoApplication) getActivity().getApplication()).getGCMRegistrationId();
						isSuccess = JsShareLib.certifyService(
								context,
								nick,
								gcmId,
								avatarFile != null ? avatarFile.getAbsolutePath() : null);
					} else {
						isSuccess = JsShareLib.updateAccount(
								context,
								nick,
								avatarFile != null ? avatarFile.getAbsolutePath() : null,avatarFile == null);
					}

					return isSuccess;
				} catch (Exception e) {
					Log.e("JsShare", e.getMessage(), e);
					return false;
				}
				
			}
			@Override
			protected void onPostExecute(Boolean result) {
				onAccountCreated(result);
				
			}
			
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,imageFilePath);
		
	}
	
	/**
	 * Called on the main thread from onPostExecute; success hands RESULT_OK back to the calling
	 * activity before finishing it.
	 */
	private void onAccountCreated(boolean isSuccess) {
		if (isSuccess) {
			getActivity().setResult(android.app.Activity.RESULT_OK);
			getActivity().finish();
		} else {
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(
									getActivity(),
									R.string.account_create_failed,
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			}).start();
			mDecisionView.setEnabled(true);
		}
	}
	
	/**
	 * Reads the DATA and MIME_TYPE columns of the first row for mediaUri. It returns null when the
	 * query throws, finds no row or has a null DATA value, and the cursor is closed in every case.
	 */
	public static Pair<Uri,String> convertFilePath(Context context,Uri mediaUri)  {

		Uri baseUrl = null;
		String mimeType = null;

		Cursor c = null;
		try {  
			c = context.getContentResolver().query(  
					mediaUri,   
					new String[]{ MediaStore.Images.ImageColumns.DATA,MediaStore.Images.ImageColumns.MIME_TYPE},null,null, null);
			if ( c != null && c.moveToNext() ) {  
				baseUrl = c.isNull(0) ? null : Uri.parse(c.getString(0));
				mimeType = c.getString(1);
			}  
		} catch (Exception e) {

		} finally {
			if ( c != null ) {  
				c.close();  
				c = null;  
			}  
		}

		return baseUrl == null ? null : new Pair<Uri,String>(baseUrl,mimeType);
	}
}
