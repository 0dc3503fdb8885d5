/*
 * Runs Google account selection and OAuth2 token retrieval for one scope through activity results.
 * chooseAccount builds a GoogleAccountCredential, checks Google Play services, and starts the
 * account picker on the receiving activity. The host activity must pass each onActivityResult to
 * dispatchOnActivityResult, which routes by the three request codes the subclass supplies. A
 * picked account has its token invalidated and fetched again off the main thread, and a
 * recoverable auth error launches the consent screen under the authorization code, whose result
 * comes back to the same method. Each outcome reaches the optional GooglePlayAuthListener as
 * completed, canceled or failed.
 */
package jp.quaretix.android.milarix.jsphoto.v6.authenticator;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import java.io.IOException;
import java.util.Collections;

import jp.co.milarix.jsphoto.R;
import jp.quaretix.android.milarix.jsphoto.v6.util.Log;

/**
 * PicasaとGoogleCalendarで共通のGoogle Play認証処理
 */
public abstract class BaseGooglePlayAuthenticator {
	
	private static final String TAG = "JSPhoto";
	private final Context mContext;
	/**
	 * dispatchOnActivityResult tells the steps apart only by these three values, so they must
	 * differ from each other and from any other code the host activity handles.
	 */
	private final int mRequestCodeGooglePlayServices;
	private final int mRequestCodeAuthorization;
	private final int mRequestCodeAccountPicker;

	/**
	 * Set by chooseAccount, or lazily by dispatchOnActivityResult. It holds the selected account
	 * name, which is set back to null on each cancel or failure.
	 */
	private GoogleAccountCredential mCredential;
	/**
	 * Launches the dialogs and pickers and so receives their results. It must be set before
	 * checkGooglePlayServicesAvailable runs, which is why chooseAccount assigns it first.
	 */
	private Activity mReceiveActivity;
	private GooglePlayAuthListener mGooglePlayAuthListener;
	
	public BaseGooglePlayAuthenticator(Context context,
			final int requestCodeGooglePlayServices,
			final int requestCodeAuthorization,
			final int requestCodeAccountPicker) {
		super();
		this.mContext = context;
		this.mRequestCodeGooglePlayServices = requestCodeGooglePlayServices;
		this.mRequestCodeAuthorization = requestCodeAuthorization;
		this.mRequestCodeAccountPicker = requestCodeAccountPicker;
	}
	
	public void setGooglePlayAuthListener(
			GooglePlayAuthListener googleCalendarAuthListener) {
		this.mGooglePlayAuthListener = googleCalendarAuthListener;
	}

	public GooglePlayAuthListener getGooglePlayAuthListener() {
		return mGooglePlayAuthListener;
	}

	/**
	 * 
	 * @param activity 認証結果受け取るアクティビティ
	 */
	public void chooseAccount(Activity activity, String scope) {
		// A new credential is made on each call, so any earlier account selection is dropped. The
		// scope set has exactly one entry.
		this.mCredential =
			GoogleAccountCredential.usingOAuth2(
					activity.getApplicationContext(),
					Collections.singleton(scope));
		
		this.mReceiveActivity = activity;
		// When the services need user repair, the error dialog is shown instead, and the picker
		// waits for that dialog's result under the Google Play services code.
		if (checkGooglePlayServicesAvailable()) {
			this.mReceiveActivity.startActivityForResult(
					this.mCredential.newChooseAccountIntent(),
					mRequestCodeAccountPicker);
		}
	}

	/**
	 * Returns false only for user-recoverable status codes, after queuing the error dialog on the
	 * UI thread. Success and non-recoverable codes both return true.
	 */
	private boolean checkGooglePlayServicesAvailable() {
		final int connectionStatusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
		if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
			mReceiveActivity.runOnUiThread(new Runnable() {
				public void run() {
					Dialog dialog =
							GooglePlayServicesUtil.getErrorDialog(
									connectionStatusCode,
									mReceiveActivity,
									mRequestCodeGooglePlayServices);
					dialog.show();
				}
			});
			return false;
		}
		return true;
	}

	public void dispatchOnActivityResult(Activity activity,
			String scope, int requestCode,
			int resultCode, Intent data) {
		// mCredentialがnullの時がある。
		if (mCredential == null) {	
			this.mCredential =
					GoogleAccountCredential.usingOAuth2(activity.getApplicationContext(),
							Collections.singleton(scope));
			this.mReceiveActivity = activity;
		}
		
		if (requestCode == mRequestCodeGooglePlayServices) {
			if (resultCode == Activity.RESULT_OK) {
				// The services were repaired, so the flow restarts from the availability check and
				// picker with the credential's own scope.
				chooseAccount(mReceiveActivity, mCredential.getScope());
			} else {
				mCredential.setSelectedAccountName(null);
				if (mGooglePlayAuthListener != null) {
					mGooglePlayAuthListener.onGooglePlayAuthCanceled();
				}
			}
		} else if (requestCode == mRequestCodeAuthorization) {
			if (resultCode == Activity.RESULT_OK) {
				if (mGooglePlayAuthListener != null) {
					String name = mCredential.getSelectedAccountName();
					mGooglePlayAuthListener.onGooglePlayAuthCompleted(name);
				}
			} else {
				mCredential.setSelectedAccountName(null);
				if (mGooglePlayAuthListener != null) {
					mGooglePlayAuthListener.onGooglePlayAuthCanceled();
				}
			}
			
		} else if (requestCode == mRequestCodeAccountPicker) {
			if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
				String accountName = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
				if (accountName != null) {
					mCredential.setSelectedAccountName(accountName);
					// getToken blocks on the network, so it runs in the background; onPostExecute
					// then reports on the main thread.
					new AsyncTask<Void, Void, Exception>() {
						@Override
						protected Exception doInBackground(Void... params) {
							try {
								// Invalidating the cached token first makes the second getToken
								// fetch a fresh one from the server instead of returning the same
								// cached token.
								mCredential.getGoogleAccountManager().invalidateAuthToken(mCredential.getToken());
								mCredential.getToken();
								return null;
							} catch (UserRecoverableAuthException e) {
								Log.w(TAG, e.getMessage());
								return e;
							} catch (IOException e) {
								Log.w(TAG, e.getMessage());
								return e;
							} catch (GoogleAuthException e) {
								Log.w(TAG, e.getMessage());
								return e;
							}
						}

						@Override
						protected void onPostExecute(Exception ex) {
							if (ex == null) {
								if (mGooglePlayAuthListener != null) {
									mGooglePlayAuthListener.onGooglePlayAuthCompleted(mCredential.getSelectedAccountName());
								}
							} else if (ex instanceof UserRecoverableAuthException) {
								// Consent is needed. Its intent is started under the authorization
								// code, and the OK or cancel result arrives in the authorization
								// branch above.
								Intent authIntent =
										((UserRecoverableAuthException) ex).getIntent();
								mReceiveActivity.startActivityForResult(
										authIntent, mRequestCodeAuthorization);
							} else if (ex instanceof IOException){
								mCredential.setSelectedAccountName(null);
								if (mGooglePlayAuthListener != null) {
									mGooglePlayAuthListener.onGooglePlayAuthFailed(
											GooglePlayAuthListener.AUTHRESULT_NETWORK_ERROR);
								}
							} else {
								mCredential.setSelectedAccountName(null);
								if (mGooglePlayAuthListener != null) {
									mGooglePlayAuthListener.onGooglePlayAuthFailed(
											GooglePlayAuthListener.AUTHRESULT_AUTH_ERROR);
								}
							}
						};
					}.execute();
				} else {
					// The picker returned OK but with no account name, and this is reported as an
					// auth error, not as a cancel.
					mCredential.setSelectedAccountName(null);
					if (mGooglePlayAuthListener != null) {
					mGooglePlayAuthListener.onGooglePlayAuthFailed(
								GooglePlayAuthListener.AUTHRESULT_AUTH_ERROR);
					}
				}
			} else {
				mCredential.setSelectedAccountName(null);
				if (mGooglePlayAuthListener != null) {
				mGooglePlayAuthListener.onGooglePlayAuthCanceled();
				}
			}
		}
	}
	
	/**
	 * The new thread only posts the toast to the main looper, so this can be called from any
	 * thread.
	 */
	public static void notifyUnknownError(final Context context) {
		new Thread(new Runnable() {
			public void run() {
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					public void run() {
						Toast.makeText(context,
								R.string.notification_unknown_error, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}).start();
	}
	
	public static void notifyNetworkConnectionFailed(final Context context) {
		new Thread(new Runnable() {
			public void run() {
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					public void run() {
						Toast.makeText(context,
								R.string.notification_connection_failed, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}).start();
	}
	
	public interface GooglePlayAuthListener {
		/**
		 * Interface fields are implicitly public static final. These are the values passed to
		 * onGooglePlayAuthFailed.
		 */
		static int AUTHRESULT_AUTH_ERROR = -2;
		static int AUTHRESULT_NETWORK_ERROR = 1;

		public void onGooglePlayAuthCompleted(String accountName);
		public void onGooglePlayAuthCanceled();
		public void onGooglePlayAuthFailed(int authResult);
	}
}
