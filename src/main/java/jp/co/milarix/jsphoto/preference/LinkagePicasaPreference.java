/*
 * Settings item that switches Picasa album linkage on or off and paints its row with a thumbnail
 * of the newest linked photo. Its overrides give the base class the scope URL, the enabled flag
 * and account stored through AccountAccessor, and the list of sync jobs to run. The constructor
 * and notifySynchronizeFinished both call refleshBackgroundThumbnail. When linkage is enabled,
 * that method starts a background task that looks up the newest Picasa album row, downloads a
 * 720-size variant of its image and stores it in mBackgroundThumbnail for draw. When linkage is
 * disabled, it clears the field instead.
 */
package jp.co.milarix.jsphoto.preference;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Pattern;

import jp.co.milarix.jsphoto.R;
import jp.quaretix.android.core.util.BitmapUtil;
import jp.quaretix.android.milarix.jsphoto.v6.accessor.AccountAccessor;
import jp.quaretix.android.milarix.jsphoto.v6.authenticator.PicasaAuthenticator;
import jp.quaretix.android.milarix.jsphoto.v6.content.JsPhotoIntent;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;
import jp.quaretix.android.milarix.jsphoto.v6.synchronizer.SynchronizeType;

/**
 * PicasaAlbum共有オプション
 *
 */
public class LinkagePicasaPreference extends BaseGoogleServicePreference {

	/**
	 * Written only on the main thread, in onPostExecute or the disabled branch, and replaced with
	 * its masked copy in draw; while it is null, draw paints the plain background colour.
	 */
	private Bitmap mBackgroundThumbnail = null;

	public LinkagePicasaPreference(Context context, AttributeSet attrs) {
		super(context, attrs, new PicasaAuthenticator(context));

		//サムネイルの読み込み
		refleshBackgroundThumbnail();
	}

	@Override
	String getScope() {
		return "https://picasaweb.google.com/data/";
	}

	@Override
	int getDisableMessageResource() {
		return R.string.extserv_picasaalbum_message;
	}

	@Override
	boolean isPreferenceEnabled() {
		return AccountAccessor.isPicasaEnabled(getContext());
	}

	@Override
	void setPreferenceEnabled(boolean enabled) {
		AccountAccessor.setPicasaEnabled(getContext(), enabled);
	}

	@Override
	String getPreferenceAccount() {
		return AccountAccessor.getPicasaAccount(getContext());
	}

	@Override
	void setPreferenceAccount(String account) {
		AccountAccessor.setPicasaAccount(getContext(), account);
	}

	/**
	 * Enabling returns an account check, then album sync, then local sync, in that order. The
	 * account check carries oldAccount in its bundle under EXTRA_SYNCHRONIZE_ACCOUNT. Disabling
	 * returns a detach followed by local sync.
	 */
	@Override
	SynchronizeType[] getSynchronizeTypes(boolean enabled, String account, String oldAccount) {
		SynchronizeType[] types = null;
		if (enabled) {
			SynchronizeType accountCheck = SynchronizeType.PICASAACCOUNT;
			Bundle args = new Bundle();
			args.putString(JsPhotoIntent.EXTRA_SYNCHRONIZE_ACCOUNT, oldAccount);
			// PICASAACCOUNT is an enum constant, so this bundle stays attached to the single
			// shared instance after this call.
			accountCheck.setArguments(args);
			types = new SynchronizeType[] { accountCheck, SynchronizeType.PICASAALBUM, SynchronizeType.LOCAL };
		} else {
			types = new SynchronizeType[] { SynchronizeType.PICASADETACH, SynchronizeType.LOCAL };
		}
		return types;
	}

	@Override
	public void onGooglePlayAuthFailed(int status) {
		super.onGooglePlayAuthFailed(status);

		// Runs after the base handling: status -2 goes to the auth-failure notice, 1 to the
		// network notice, and any other value to the unknown-error notice.
		switch (status) {
		case -2:
			PicasaAuthenticator.notifyAuthFailed(getContext());
			break;
		case 1:
			PicasaAuthenticator.notifyNetworkConnectionFailed(getContext());
			break;
		default:
			PicasaAuthenticator.notifyUnknownError(getContext());
			break;
		}
	}

	@Override
	void notifySynchronizeFinished() {
		super.notifySynchronizeFinished();

		// Reloads after every sync, so the row shows the newest album image or is cleared if
		// linkage is now off.
		refleshBackgroundThumbnail();
	}

	/** 元画像URLからサムネイルURLを組み立てる */
	private String getThumbnailUrl(String originalImageUrl) {
		String targetPattern = "(^http.*\\/)(.+)$";
		Pattern p = Pattern.compile(targetPattern);
		String thumbnailImageUrl = p.matcher(originalImageUrl).replaceAll("$1s720/$2");

		return thumbnailImageUrl;
	}

	private void refleshBackgroundThumbnail() {
		boolean enabled = AccountAccessor.isPicasaEnabled(getContext());

		if (enabled) {
			AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
				@Override
				protected Bitmap doInBackground(Void... params) {
					String thumbnailUrl = null;
					Bitmap backgroundImg = null;

					// Reads the data column of the newest album by date_base whose priority is
					// either Picasa value. LIMIT rides on the sort clause because this query
					// overload has no limit argument.
					Cursor cursor = getContext().getContentResolver().query(
							JsPhotoProvider.Album.CONTENT_URI_TABLE,
							new String[] { "data" },
							"priority=? OR priority=?",
							new String[] { String.valueOf(DBParams.PRIORITY_PICASA), String.valueOf(DBParams.PRIORITY_PICASA_INSTANTUPLOAD) }, "date_base DESC  LIMIT 1");
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							thumbnailUrl = cursor.getString(0);
						}
						cursor.close();
					}

					// If there is no row or the URL is empty, the task returns null. A failed
					// download returns an empty array, which decodeByteArray cannot decode, so it
					// returns null and the row falls back to the colour.
					if (!TextUtils.isEmpty(thumbnailUrl)) {
						byte[] backgroundImgByte = getByteArrayFromURL(getThumbnailUrl(thumbnailUrl));
						backgroundImg = BitmapFactory.decodeByteArray(backgroundImgByte, 0, backgroundImgByte.length);
					}

					return backgroundImg;
				}

				@Override
				protected void onPostExecute(Bitmap result) {
					// Runs on the main thread; invalidate makes draw pick up the new bitmap.
					mBackgroundThumbnail = result;
					invalidate();
				}
			};

			// From Honeycomb on, plain execute runs tasks one at a time, so the thread pool lets
			// this download run alongside other tasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				task.execute();
			}
		} else {
			mBackgroundThumbnail = null;
			invalidate();
		}
	}

	// レスポンス受信：byte配列
	private byte[] getByteArrayFromURL(String strURL) {
		// Buffers the whole body in memory in 1024-byte reads. Any Exception or OutOfMemoryError
		// yields an empty array rather than null, so the caller can always read length.
		HttpURLConnection con = null;
		InputStream in = null;
		ByteArrayOutputStream out = null;
		byte[] bytes = null;
		byte[] buf = new byte[1024];
		int size = 0;
		try {
			URL url = new URL(strURL);
			con = (HttpURLConnection) url.openConnection();
			con.setUseCaches(true);
			con.setRequestMethod("GET");
			con.connect();
			in = con.getInputStream();
			out = new ByteArrayOutputStream();
			while ((size = in.read(buf)) != -1) {
				out.write(buf, 0, size);
			}
			bytes = out.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			bytes = new byte[0];
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			bytes = new byte[0];
		} finally {
			// Errors while closing are only logged, and the bytes collected above are still
			// returned.
			try {
				if (con != null) {
					con.disconnect();
				}
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bytes;
	}

	@Override
	public void draw(Canvas canvas) {
		// The thumbnail is drawn only while the item is checked and a bitmap has loaded.
		if(isChecked() && mBackgroundThumbnail != null){
			// 名前表示部分が背景色に覆われないようにmaskを描画する。
			BitmapDrawable mask = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.btn_picasaalbum_mask);
			// Crops to the mask bitmap's width and the thumbnail's own height, then stores the
			// result back into the field.
			mBackgroundThumbnail = BitmapUtil.mask(mBackgroundThumbnail, mask.getBitmap(), mask.getBitmap().getWidth() , mBackgroundThumbnail.getHeight());
			
			canvas.drawBitmap(mBackgroundThumbnail, 0, 0, getPaint());
		} else {
			canvas.drawColor(getContext().getResources().getColor(R.color.picasa_btn_bg_color));
		}

		// The base drawing runs last, so its content sits on top of the background.
		super.draw(canvas);
	}
}
