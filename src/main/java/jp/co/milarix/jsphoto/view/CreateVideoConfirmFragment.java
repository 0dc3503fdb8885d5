/*
 * Confirms with the user, then uploads a slideshow's prepared images and metadata to the share
 * server as a video request on a background thread, and reports the outcome with toasts. Tapping
 * the positive button runs doExecute off the UI thread. doExecute starts a second task with the
 * fragment arguments and finishes the hosting activity right away. That task reads the account and
 * album, lets SendingSetup copy the files, and uploads each image in turn. Failures become result
 * codes that onPostExecute turns into messages. Negative clicks and dialog cancellation both
 * forward the arguments to the optional OnConfirmListener.
 */
package jp.co.milarix.jsphoto.view;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.helper.AlbumHelper;
import jp.co.milarix.jsphoto.helper.DialogHelper;
import jp.co.milarix.jsphoto.movie.maker.SendingSetup;
import jp.co.milarix.jsphoto.movie.util.RecolleMovieUtil;
import jp.co.milarix.jssharelib.v6.JsShareLib;
import jp.co.milarix.jssharelib.v6.net.clients.ClientManager;
import jp.co.milarix.jssharelib.v6.net.jsshare.AbstractJsShareClient;
import jp.co.milarix.jssharelib.v6.net.jsshare.JsShareServerClient;
import jp.co.milarix.jssharelib.v6.net.jsshare.model.Account;
import jp.co.milarix.jssharelib.v6.net.jsshare.model.Media;
import jp.co.milarix.jssharelib.v6.util.IOUtil;
import jp.co.milarix.jssharelib.v6.util.MediaUtil;
import jp.quaretix.android.milarix.jsphoto.v6.entity.Album;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;

public class CreateVideoConfirmFragment extends DialogFragment {
	/**
	 * Optional listener; every call site checks it for null before use.
	 */
	protected OnConfirmListener mOnConfirmListener;
	
	public void doExecute(Bundle args) {
		
		new AsyncTask<Bundle,Void,Integer>() {
			private Context mContext = getActivity();
			// Result codes are Integer constants 0 to 3 compared with equals; a null result means
			// every upload went through and no toast is shown.
			private final Integer RESULT_NOT_EXIST = 0;
			private final Integer RESULT_CREATE_FAILED = RESULT_NOT_EXIST + 1;
			private final Integer RESULT_ALREADY_REQUESTED = RESULT_CREATE_FAILED + 1;
			private final Integer RESULT_CONNECTION_FAILED = RESULT_ALREADY_REQUESTED + 1;
			
			@Override
			protected Integer doInBackground(Bundle... params) {
				Account account;
				JsShareServerClient jsShare = ClientManager
						.getJsShareServerClient(mContext);
				// Context is captured in a field when the task is created because onPostExecute
				// needs it after the activity has been finished below.
				//API実行
				try {
					account = JsShareLib.getAccount(mContext);
					// A missing account is turned into an IOException so it takes the same
					// connection-failure path as a lookup that throws.
					if (account == null) {
						throw new IOException("can not find account info.");
					}					
				} catch (IOException e) {
					e.printStackTrace();
					return RESULT_CONNECTION_FAILED;
				}
				// "share_video" picks the selectType sent with the last image, and "album_id"
				// selects both the database row and the metadata path; missing keys read as false
				// and 0.
				boolean share = params[0].getBoolean("share_video");
				long albumId = params[0].getLong("album_id");
				Integer result;
				// The album may be null if no row matches the id; that case is reported like a
				// missing slideshow.
				Album album = getAlbum(mContext, albumId);
				String metadataPath = RecolleMovieUtil.getMetadataPath(mContext, albumId);
				File metaFile;
				List<File> copiedImages;
				if (album == null || !new File(metadataPath).exists()) {
					return RESULT_NOT_EXIST;
				}
				// The second argument is true when the album has no shareId.
				SendingSetup sendingSetup = new SendingSetup(metadataPath, album.shareId == null);
				try {
					sendingSetup.setup();
					metaFile = sendingSetup.getNewMetaFile();
					copiedImages = sendingSetup.getCopiedImages();
				} catch (Exception e) {
					// Any failure during setup, including in the two getters, cleans up what
					// SendingSetup prepared and is reported as a connection failure.
					sendingSetup.cleanUp();
					e.printStackTrace();
					return RESULT_CONNECTION_FAILED;
				}
				try {
					int endFlag = 0;
					String albumName = null;
					int selectType = -1;
					String meta = null; 
					// The metadata text is read once as UTF-8 and sent unchanged with every image
					// upload.
					meta = IOUtil.readString(metaFile, Charset.forName("UTF-8"));
					for(File img : copiedImages) {
						endFlag = 0;
						albumName = null;
						selectType = -1;
						// The last image is found with indexOf, so for images a, b, c only c's
						// upload carries endFlag 1, the album name and a selectType, while a and b
						// send 0, null and -1.
						if(copiedImages.indexOf(img) == copiedImages.size() - 1) {
							endFlag = 1;
							albumName = AlbumHelper.getName(
									mContext, album.name, album.priority,
									album.dateBase);
							if (share) {
								// selectType is 2 when the video should be shared and 1 otherwise.
								selectType = 2;
							} else {
								selectType = 1;
							}
						}
						String name = img.getName();
						Media media = new Media();
						media.fileName = name;
						media.contentType = MediaUtil.getMimeTypeFromPath(name);
						
						InputStream inputStream;
						inputStream = new FileInputStream(img);
						// Uploads run one after another; an exception on any image leaves the
						// loop, so the images after it are not sent.
						jsShare.uploadVideoMedia(
								account.accountToken,
								endFlag,
								media,
								inputStream,
								meta,
								albumName,
								selectType
								);
					}
					result = null;
				} catch (Exception e) {
					e.printStackTrace();
					// An HTTP 403 from the share client maps to the already-requested code; every
					// other exception, including file errors, counts as a creation failure.
					if(e instanceof AbstractJsShareClient.HttpStatusCodeException
							&& ((AbstractJsShareClient.HttpStatusCodeException)e).getHttpStatusCode() == 403) {
						result = RESULT_ALREADY_REQUESTED;
					} else {
						result = RESULT_CREATE_FAILED;
					}
				}
				return result;
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				if(result != null) {
					if(result.equals(RESULT_NOT_EXIST)){
						Toast.makeText(mContext, R.string.slideshow_does_not_exist, Toast.LENGTH_LONG).show();
					} else if(result.equals(RESULT_CREATE_FAILED)){
						toastFailed(mContext);
					} else if(result.equals(RESULT_ALREADY_REQUESTED)){
						Toast.makeText(mContext, R.string.slideshow_create_already_requested, Toast.LENGTH_LONG).show();
					} else if(result.equals(RESULT_CONNECTION_FAILED)){
						Toast.makeText(mContext, R.string.slideshow_create_connection_failed, Toast.LENGTH_LONG).show();
					}
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
		// The activity is finished as soon as the task is queued, without waiting for its result.
		getActivity().finish();
	}
	private void toastFailed(Context context) {
		Toast.makeText(context, R.string.slideshow_create_video_failed, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Loads one album row by _id through the content provider and returns null when the cursor is
	 * null or empty; the cursor is closed in both cases.
	 */
	private Album getAlbum(Context context, long albumId) {
		Album album = null;
		
        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(JsPhotoProvider.Album.CONTENT_URI_TABLE, null,
                "_id=?", new String[] {Long.toString(albumId)}, null);
        if (c != null && c.moveToFirst()) {
        	album = new Album();
        	album.id = c.getLong(c.getColumnIndex("_id"));
        	album.name = c.getString(c.getColumnIndex("name"));
        	album.priority = c.getInt(c.getColumnIndex("priority"));
        	album.category = c.getInt(c.getColumnIndex("category"));
        	album.dateBase = c.getLong(c.getColumnIndex("date_base"));
        	// share_id is NULL for an album that was never shared, and shareId stays null then.
        	if (!c.isNull(c.getColumnIndex("share_id"))) {
        		album.shareId = c.getLong(c.getColumnIndex("share_id"));
        	}
        }
        if (c != null) {
            c.close();
        }
		return album;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Adds the centred confirm message, OK and Cancel labels and transparent button colours on
		// top of the click handlers from createBasicDialog.
		DialogHelper builder = createBasicDialog();
		builder.setMessage(R.string.slideshow_create_video_confirm);
		builder.setMessageGravity(Gravity.CENTER_HORIZONTAL);
		builder.updatePositiveButtonState(
				getResources().getString(R.string.ok),
				android.R.color.transparent
				);
		builder.updateNegativeButtonState(
				getResources().getString(R.string.cancel),
				android.R.color.transparent
				);
		builder.setTitle(R.string.slideshow_create_video_conritm_title);
		return builder.create();
	}
	
	public void setOnConfirmListener(OnConfirmListener listener) {
		mOnConfirmListener = listener;
	}




	/**
	 * Builds the yes/no dialog: yes calls doExecute on a pool thread with the fragment arguments,
	 * and no dismisses the dialog and tells the listener onCancel.
	 */
	protected DialogHelper createBasicDialog() {
		DialogHelper builder = new DialogHelper(getActivity(), R.layout.simple_alertdialog_yesno);
		builder.setPositiveButton(android.R.string.yes,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				new AsyncTask<Void,Void,Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						doExecute(getArguments());
						return null;
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
		builder.setNegativeButton(android.R.string.no,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// When the callback receives no dialog, the fragment's own dialog is dismissed if
				// it exists.
				if (dialog == null) {
					if (getDialog() != null) {
						getDialog().dismiss();
					}
				} else {
					dialog.dismiss();
				}
				if (mOnConfirmListener != null)
					mOnConfirmListener.onCancel(getArguments());
			}
		});
		return builder;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling the dialog itself, not only the no button, also reports onCancel with the
		// arguments.
		super.onCancel(dialog);
		if (mOnConfirmListener != null)
			mOnConfirmListener.onCancel(getArguments());
	}

	/**
	 * No-op listener, so callers can override only the callbacks they need.
	 */
	public static class SimpleConfiemListener implements OnConfirmListener {
		@Override
		public void onCompleted(Bundle args) {}
		@Override
		public void onCancel(Bundle args) {}

		@Override
		public void onFailed(Bundle args) {}
	}
	/**
	 * Each callback receives the fragment's argument bundle; within this class only onCancel is
	 * ever called.
	 */
	public interface OnConfirmListener {
		void onCompleted(Bundle args);
		void onCancel(Bundle args);
		void onFailed(Bundle args);
	}

}
