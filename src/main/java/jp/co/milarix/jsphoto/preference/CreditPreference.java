/*
 * Shows an about dialog with the app's version name as the message, a credits layout in the custom
 * area and a single OK button. Each time the builder is prepared, a background task downloads a
 * banner image over HTTP from a URL held in string resources. If an image arrives while the dialog
 * is still open, it replaces the layout's progress indicator.
 */
package jp.co.milarix.jsphoto.preference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.InputStream;

import jp.co.milarix.jsphoto.R;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public class CreditPreference extends BaseDialogPreference {

	public CreditPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		try {
			// The version name is looked up in the package manager for this app's own package.
			String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			setDialogMessage(versionName);
		} catch (PackageManager.NameNotFoundException e) {
			// 決して起こらない
		}
		setPositiveButtonText(R.string.ok);
	}
	
	/**
	 * The credits go in the custom area of the common dialog, below the version message.
	 */
	@Override
	protected View onCreateCustomView() {
		return LayoutInflater.from(getContext()).inflate(R.layout.preference_credit, null);
	}
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		
		// Started each time the dialog opens. The thread pool executor runs it alongside other
		// AsyncTasks instead of queueing it behind them.
		new AsyncTask<Void, Void, Bitmap>() {
			
			@Override
			protected Bitmap doInBackground(Void... params) {
				Bitmap bitmap = null;
				
		        DefaultHttpClient httpClient = new DefaultHttpClient();
		        HttpUriRequest httpGet = new HttpGet(getContext().getString(R.string.credit_banner_url));
		        HttpResponse httpResponse;
		        
				try {
					httpResponse = httpClient.execute(httpGet);
					
	                // HTTPレスポンスコード判定
	                int httpStatus = httpResponse.getStatusLine().getStatusCode();
	
	                // Any status other than 200 leaves bitmap null, and so does a network or
	                // decode failure, which is caught and logged below. A null result keeps the
	                // progress indicator showing.
	                if (httpStatus == HttpStatus.SC_OK) {
	                    // コンテントを取得
	                    HttpEntity httpEntity = httpResponse.getEntity();
	                    InputStream is = httpEntity.getContent();
	                    
	                    try {
	                        bitmap = BitmapFactory.decodeStream(is);
	                    } finally {
	                        is.close();
	                    }
	                }
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The client is shut down on every path, so each download uses a fresh client.
					httpClient.getConnectionManager().shutdown();
				}
				
				return bitmap;
			}
			
			@Override
			protected void onPostExecute(Bitmap result) {
				if (result != null) {
					Dialog d = getDialog();
					// the dialog may already be closed when the download finishes
					if (d == null) {
						return;
					}
					ProgressBar pb = (ProgressBar) d.findViewById(R.id.progress);
					ImageView iv = (ImageView) d.findViewById(R.id.imgGeoBanner);
					iv.setImageBitmap(result);
					
					pb.setVisibility(View.GONE);
					iv.setVisibility(View.VISIBLE);
				}
			};
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
		
		// Removes the negative button so only OK remains.
		builder.setNegativeButton(null, null);
	}

}
