package jp.quaretix.android.milarix.jsphoto.v6.syncadapter;

import android.accounts.Account;
import android.app.ActivityManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.List;

import jp.quaretix.android.milarix.jsphoto.v6.accessor.AccountAccessor;
import jp.quaretix.android.milarix.jsphoto.v6.synchronizer.ISynchronizeManager;
import jp.quaretix.android.milarix.jsphoto.v6.synchronizer.SynchronizeManager;
import jp.quaretix.android.milarix.jsphoto.v6.synchronizer.SynchronizeType;

/**
 * Runs the app's sync by binding to the SynchronizeManager service; the actual work starts from
 * the connection callback, not from onPerformSync.
 */
public class JsPhotoSyncAdapter extends AbstractThreadedSyncAdapter{
	private ISynchronizeManager mSynchronizeManager;
	private ServiceConnection mSynchronizeManagerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Bound service may live in another process, so the binder is wrapped through the AIDL
			// stub.
			mSynchronizeManager = ISynchronizeManager.Stub.asInterface(service);
			// Sync starts as soon as the bind completes, so every successful bind triggers one
			// executeAll.
			performSync();
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Cleared so performSync and onSyncCanceled skip remote calls while the service is
			// gone.
			mSynchronizeManager = null;
		}};

	public JsPhotoSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority,
			ContentProviderClient provider, SyncResult syncResult) {
		ActivityManager manager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
		// Only the ten most recent tasks are checked, so an app task further back does not block
		// the sync.
		List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(10);
		if(tasks!=null){
			for(ActivityManager.RunningTaskInfo info : tasks){
				// Matches any task whose base activity's component string contains this package
				// name.
				if(info.baseActivity.toString().indexOf("jp.co.milarix.jsphoto")>=0){
					// アプリが起動しているときは同期処理を行わない
					return;
				}
			}
		}
		// Binds only when at least one of the three sources is enabled; otherwise this sync pass
		// does nothing.
		if(		AccountAccessor.isCalendarEnabled(getContext()) 
				|| AccountAccessor.isPicasaEnabled(getContext())
				|| AccountAccessor.isFacebookEnabled(getContext())){
			Intent intent = new Intent(getContext(), SynchronizeManager.class);
			// Returns right away; onPerformSync ends before the sync itself runs, and the service
			// is never unbound here.
			getContext().bindService(intent, mSynchronizeManagerConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Does nothing if the service is not connected; remote failures are only printed.
	 */
	private void performSync() {
		if(mSynchronizeManager!=null){
			try {
				mSynchronizeManager.executeAll(false);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onSyncCanceled() {
		// Cancels each of the three sync types separately; a RemoteException stops the remaining
		// cancels.
		if(mSynchronizeManager!=null){
			try {
				mSynchronizeManager.cancel(SynchronizeType.GOOGLE_CALENDAR);
				mSynchronizeManager.cancel(SynchronizeType.PICASAALBUM);
				mSynchronizeManager.cancel(SynchronizeType.FACEBOOKALBUM);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

}
