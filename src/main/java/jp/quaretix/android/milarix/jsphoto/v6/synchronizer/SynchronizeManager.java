/*
 * Bound Android service that runs a queue of synchronizer tasks one at a time. execute builds the
 * queue through SynchronizeBuilder, starts the head task on a new thread and broadcasts that album
 * sync has started. Each task signals its end by broadcast, and SyncCompleteReceiver then drops
 * the head, reacts to FAILED codes, adds up the calendar-event counts and starts the next head on
 * another thread. When the queue runs empty, exit discards it and broadcasts completion with the
 * rebuild flag and the totals. mTasks and the counters are shared by binder threads, worker
 * threads and the receiver, which runs on the main thread.
 */
package jp.quaretix.android.milarix.jsphoto.v6.synchronizer;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.milarix.jsphoto.movie.service.MovieServiceIntent;
import jp.quaretix.android.milarix.jsphoto.v6.accessor.AccountAccessor;
import jp.quaretix.android.milarix.jsphoto.v6.authenticator.FacebookAuthenticator;
import jp.quaretix.android.milarix.jsphoto.v6.authenticator.GoogleCalendarAuthenticator;
import jp.quaretix.android.milarix.jsphoto.v6.authenticator.PicasaAuthenticator;
import jp.quaretix.android.milarix.jsphoto.v6.content.JsPhotoIntent;
import jp.quaretix.android.milarix.jsphoto.v6.sql.dao.AlbumDao;

/** Synchronizer を管理します。<br /> */
public class SynchronizeManager extends Service {

	/** 実行待ちの同期タスクのリストです。先頭が実行中のタスクです。 */
	private List<ISynchronizer> mTasks;
	
	/**
	 * Running total taken from each completion broadcast. It is reset when a new batch starts in
	 * execute and reported by exit.
	 */
	private int mAlbumNumWithCalendarEvent = 0;
	private int mCategoryNumWithCalendarEvent = 0;
	/**
	 * Overwritten by every execute call, including calls made while a batch is already running
	 * that queue nothing.
	 */
	private boolean mAfterRebuild = false;
	
	
	/** 同期タスクからの結果を受け取るReceiver です。 */
	private final BroadcastReceiver mCompleteReceiver = new SyncCompleteReceiver();
	
	/** 外部からアクセスするためのBinder です。*/
	private final ISynchronizeManager.Stub mBinder = new ISynchronizeManager.Stub() {

		// Each Stub method runs on a binder thread and only delegates. execute and cancel lock on
		// the service, but isIdle does not.
		@Override
		public boolean isIdle() throws RemoteException {
			return SynchronizeManager.this.isIdle();
		}

		@Override
		public void executeAll(boolean afterRebuild) throws RemoteException {
			SynchronizeManager.this.executeAll(afterRebuild);
		}

		@Override
		public void execute(boolean afterRebuild, SynchronizeType[] types) throws RemoteException {
			SynchronizeManager.this.execute(afterRebuild, types);
		}

		@Override
		public void cancel(SynchronizeType type) throws RemoteException {
			SynchronizeManager.this.cancel(type);
		}
		
	};
	
	@Override
	public IBinder onBind(Intent intent) {
		
		// The same Stub instance is returned for every bind.
		return mBinder;
	}
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		
		// Any broadcast matching this filter removes the queue head, so each task must end with
		// exactly one of these actions or the queue stalls. An action left out of this filter,
		// such as ACTION_LOCAL_CANCELED, never advances the queue.
		final IntentFilter filter = new IntentFilter();
		filter.addAction(SynchronizeIntent.ACTION_LOCAL_COMPLETED);
		filter.addAction(SynchronizeIntent.ACTION_SHARE_COMPLETED);
		filter.addAction(SynchronizeIntent.ACTION_JSPHOTO2LITE_COMPLETED);
		filter.addAction("jp.co.milarix.jssharelib.v6.action.RESULT_CONFIRM_UPDATE");
		filter.addAction(SynchronizeIntent.ACTION_GOOLECALENDAR_COMPLETED);
		filter.addAction(SynchronizeIntent.ACTION_GOOLECALENDAR_CANCELED);
		filter.addAction(SynchronizeIntent.ACTION_GOOLECALENDAR_FAILED);
		filter.addAction(SynchronizeIntent.ACTION_PICASAALBUM_COMPLETED);
		filter.addAction(SynchronizeIntent.ACTION_PICASAALBUM_CANCELED);
		filter.addAction(SynchronizeIntent.ACTION_PICASAALBUM_FAILED);
		filter.addAction(SynchronizeIntent.ACTION_PICASAACCOUNT_COMPLETED);
		filter.addAction(SynchronizeIntent.ACTION_PICASAACCOUNT_CANCELED);
		filter.addAction(SynchronizeIntent.ACTION_PICASAACCOUNT_FAILED);
		filter.addAction(SynchronizeIntent.ACTION_FACEBOOKALBUM_COMPLETED);
		filter.addAction(SynchronizeIntent.ACTION_FACEBOOKALBUM_CANCELED);
		filter.addAction(SynchronizeIntent.ACTION_FACEBOOKALBUM_FAILED);
		filter.addAction(SynchronizeIntent.ACTION_FACEBOOKACCOUNT_COMPLETED);
		filter.addAction(SynchronizeIntent.ACTION_FACEBOOKACCOUNT_CANCELED);
		filter.addAction(SynchronizeIntent.ACTION_FACEBOOKACCOUNT_FAILED);
		filter.addAction(MovieServiceIntent.ACTION_SLIDESHOW_COMPLETED);
		filter.addAction(MovieServiceIntent.ACTION_SLIDESHOW_CANCELED);
		filter.addAction(MovieServiceIntent.ACTION_SLIDESHOW_FAILED);
		
		registerReceiver(mCompleteReceiver, filter);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// The intent is ignored; START_STICKY asks the system to recreate the service if it is
		// killed.
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mCompleteReceiver);
	}
	
	/**
	 * 実行中のタスクがないかを判定します。
	 * @return
	 */
	private boolean isIdle() {
		
		// mTasks is null before the first batch and after exit. Both null and empty count as idle.
		if(mTasks != null) {
			return mTasks.isEmpty();
		}
		return true;
	}
	
	/**
	 * 一括同期を実行します。
	 */
	private void executeAll(boolean afterRebuild) {
		
		// The builder keeps insertion order, so local sync runs first and SHARE runs last.
		ArrayList<SynchronizeType> tasks = new ArrayList<SynchronizeType>();
		tasks.add(SynchronizeType.LOCAL);
		tasks.add(SynchronizeType.GOOGLE_CALENDAR);
		tasks.add(SynchronizeType.PICASAALBUM);
		tasks.add(SynchronizeType.FACEBOOKALBUM);
		tasks.add(SynchronizeType.SHARE);
		execute(afterRebuild, tasks.toArray(new SynchronizeType[] {}));
	}
	
	/**
	 * 複数の同期タスクを実行します。
	 * @param types
	 */
	private synchronized void execute(boolean afterRebuild, SynchronizeType[] types) {
		
		mAfterRebuild = afterRebuild;
		
		// While a batch is running, the requested types are ignored and the head is only asked to
		// report progress. For example, execute(false, [SHARE]) during a batch does not queue
		// SHARE.
		if(mTasks != null && !mTasks.isEmpty()) mTasks.get(0).requestNotifyProgress();
		else {
			// Tasks are constructed with the application context, not with the service itself.
			SynchronizeBuilder builder = new SynchronizeBuilder(getApplicationContext());
			// types must yield at least one task, because the worker thread reads element 0
			// without checking.
			for(SynchronizeType type : types) builder.add(type);
			mTasks = builder.build();
			
			/* 実行に必要な情報を初期化します。 */
			mAlbumNumWithCalendarEvent = 0;
			mCategoryNumWithCalendarEvent = 0;
			
			// The head runs off the caller's thread so the binder call returns at once. A task
			// reports its end by broadcast, not by returning.
			new Thread(new Runnable() {

				@Override
				public void run() {
					/*
					 * 先頭の同期タスクを取得し同期処理を実行します。
					 * mTask は常に非null が想定されるので判定をしない。
					 */
					mTasks.get(0).execute();
				}
				
			}).start();
			/* アルバム同期の開始をアピールします。 */
			sendBroadcast(new Intent(JsPhotoIntent.ACTION_SYNCHRONIZE_ALBUM_STARTED));
		}
	}
	
	/**
	 * 実行中の同期処理をキャンセルします。
	 * @param type
	 */
	private synchronized void cancel(SynchronizeType type) {
		// Nothing can be cancelled before the first batch or after exit.
		if(mTasks == null) return;
		ISynchronizer cancel = null;
		for(ISynchronizer sync : mTasks) {
			// Only the first task of the given type is affected; later duplicates stay queued.
			if(sync.getType().equals(type)) {
				cancel = sync; 
				break;
			}
		}
		if(cancel != null) {
			// A queued task never started, so it is only removed; the running head is cancelled
			// and its cancel broadcast removes it.
			if(mTasks.get(0) != cancel) mTasks.remove(cancel);
			else cancel.cancel();
		}
	}
	
	/**
	 * タスクを破棄し, 同期の終了を通知します。
	 */
	private synchronized void exit() {
		
		// Setting mTasks to null makes isIdle true, so the next execute call builds a fresh batch.
		if(mTasks != null) mTasks.clear();
		mTasks = null;
		
		/* アルバム同期の終了をアピールします。 */
		Intent intent = new Intent(JsPhotoIntent.ACTION_SYNCHRONIZE_ALBUM_COMPLETED);
		// These extras report the totals for the whole batch, not for a single task.
		intent.putExtra(JsPhotoIntent.EXTRA_SYNCHRONIZE_IS_AFTER_REBUILD, mAfterRebuild);
		intent.putExtra(JsPhotoIntent.EXTRA_SYNCHRONIZE_ALBUM_NUM_WITH_CALENDAR_EVENT, mAlbumNumWithCalendarEvent);
		intent.putExtra(JsPhotoIntent.EXTRA_SYNCHRONIZE_CATEGORY_NUM_WITH_CALENDAR_EVENT, mCategoryNumWithCalendarEvent);
		sendBroadcast(intent);
	}
	
	/**
	 * オンライン同期タスクを削除します。
	 */
	void removeOnlineTask() {
		
		// Called after a network failure. Because the receiver has already dropped the finished
		// head, this filters only the pending tasks.
		if(mTasks == null) return;
		Iterator<ISynchronizer> iter = mTasks.iterator();
		while(iter.hasNext()) {
			ISynchronizer task = iter.next();
			// Removes every task for which isOnlineTask is true, while offline tasks keep their
			// order and still run.
			if(task.isOnlineTask()) iter.remove();
		}
	}
	
	private class SyncCompleteReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// The head is removed on the assumption that the broadcast came from it; the action is
			// not checked against the head's type.
			if(mTasks != null && mTasks.size() > 0) mTasks.remove(0);
			
			final String action;
			action = intent.getAction();
			
			// Only the three FAILED actions get special handling. Every other action, including
			// cancels, just advances the queue.
			if(action.equals(SynchronizeIntent.ACTION_GOOLECALENDAR_FAILED)) {
				
				// A missing extra defaults to EXCEPTION_UNKNOWN and so leads to
				// notifyUnknownError.
				switch(intent.getIntExtra(SynchronizeIntent.EXTRA_EXCEPTION, SynchronizeIntent.EXCEPTION_UNKNOWN)) {
				case SynchronizeIntent.EXCEPTION_IOEXCEPTION:
					GoogleCalendarAuthenticator.notifyNetworkConnectionFailed(context);
					// After an IOException, the remaining online tasks are dropped instead of each
					// one failing in turn.
					removeOnlineTask();
					break;
				case SynchronizeIntent.EXCEPTION_AUTHORIZATION:
					GoogleCalendarAuthenticator.notifyAuthFailed(context);
					break;
				default:
					GoogleCalendarAuthenticator.notifyUnknownError(context);
					break;
				}
				
			} else if(action.equals(SynchronizeIntent.ACTION_PICASAALBUM_FAILED)) {
				
				switch(intent.getIntExtra(SynchronizeIntent.EXTRA_EXCEPTION, SynchronizeIntent.EXCEPTION_UNKNOWN)) {
				case SynchronizeIntent.EXCEPTION_IOEXCEPTION:
					PicasaAuthenticator.notifyNetworkConnectionFailed(context);
					removeOnlineTask();
					break;
				case SynchronizeIntent.EXCEPTION_AUTHORIZATION:
					/* メタデータを更新します。 */
					AlbumDao.refleshMetaData(context, 1L);
					/* 認証が失敗した場合, その事をアピールしそれ以降の同期を停止します。 */
					AccountAccessor.setPicasaEnabled(context, false);
					// Picasa has already been disabled above, so later batches no longer run
					// Picasa sync.
					PicasaAuthenticator.notifyAuthFailed(context);
					break;
				default:
					PicasaAuthenticator.notifyUnknownError(context);
					break;
				}
				
			} else if(action.equals(SynchronizeIntent.ACTION_FACEBOOKALBUM_FAILED)) {

				switch(intent.getIntExtra(SynchronizeIntent.EXTRA_EXCEPTION, SynchronizeIntent.EXCEPTION_UNKNOWN)) {
				case SynchronizeIntent.EXCEPTION_IOEXCEPTION:
					FacebookAuthenticator.notifyNetworkConnectionFailed(context);
					removeOnlineTask();
					break;
				case SynchronizeIntent.EXCEPTION_AUTHORIZATION:
					/* メタデータを更新します。 */
					AlbumDao.refleshMetaData(context, 1L);
					/* 認証が失敗した場合, その事をアピールしそれ以降の同期を停止します。 */
					AccountAccessor.setFacebookEnabled(context, false);
					// Facebook has already been disabled above, so later batches no longer run
					// Facebook sync.
					FacebookAuthenticator.notifyAuthFailed(context);
					break;
				default:
					FacebookAuthenticator.notifyUnknownError(context);
					break;
				}
				
			}
			
			// Summed over every handled broadcast, including cancels and failures; an absent extra
			// adds 0.
			mAlbumNumWithCalendarEvent += intent.getIntExtra(JsPhotoIntent.EXTRA_SYNCHRONIZE_ALBUM_NUM_WITH_CALENDAR_EVENT, 0);
			mCategoryNumWithCalendarEvent += intent.getIntExtra(JsPhotoIntent.EXTRA_SYNCHRONIZE_CATEGORY_NUM_WITH_CALENDAR_EVENT, 0);
			
			if(mTasks != null && mTasks.size() > 0) {
				
				new Thread(new Runnable() {

					@Override
					public void run() {
						
						ISynchronizer next = null;
						// The head is read again under the service lock, because cancel or another
						// receiver call may have changed the queue since the size check.
						synchronized(SynchronizeManager.this) {
							if(mTasks != null && !mTasks.isEmpty()) next = mTasks.get(0);
						}
						if(next != null) {
							next.execute();
						} else {
							// Reached when the queue emptied between the check and this thread
							// running.
							exit();
						}
					}
					
				}).start();
			}
			else exit();
		}
		
	}

}
