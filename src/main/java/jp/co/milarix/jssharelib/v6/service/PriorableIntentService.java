package jp.co.milarix.jssharelib.v6.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

/**
 * IntentService whose worker thread runs at a given thread priority (android.os.Process
 * THREAD_PRIORITY_*). Intents are handled one at a time in arrival order; Runnables given to
 * postTask run on the same thread, in turn with them. The service stops itself when the last
 * started intent has been handled.
 */
public abstract class PriorableIntentService extends Service {

	private final String mName;
	private final int mPriority;
	private volatile Looper mServiceLooper;
	private volatile ServiceHandler mServiceHandler;

	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			onHandleIntent((Intent) msg.obj);
			stopSelf(msg.arg1);
		}
	}

	/**
	 * @param name 作業スレッドの名前
	 * @param priority 作業スレッドの優先度
	 */
	public PriorableIntentService(String name, int priority) {
		super();
		mName = name;
		mPriority = priority;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		HandlerThread thread = new HandlerThread("PriorableIntentService[" + mName + "]", mPriority);
		thread.start();
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Message msg = mServiceHandler.obtainMessage();
		msg.arg1 = startId;
		msg.obj = intent;
		mServiceHandler.sendMessage(msg);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		onStart(intent, startId);
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		mServiceLooper.quit();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * 作業スレッドで処理を実行します。受け付け済みのインテントの後に実行されます。
	 */
	public void postTask(Runnable task) {
		mServiceHandler.post(task);
	}

	/**
	 * 作業スレッドでインテントを1件ずつ処理します。
	 */
	protected abstract void onHandleIntent(Intent intent);
}
