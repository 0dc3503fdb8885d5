/*
 * Process-wide setup and shared access point for the app. onCreate starts crash reporting when the
 * user has agreed, configures the Universal Image Loader singleton, binds the synchronize and
 * share services, sets the early and nightly batch alarms and registers activity and power
 * listeners. The two ServiceConnection fields fill mSynchronizeManager and mJsShareService once
 * binding completes and clear them on disconnect, so the synchronize calls do nothing and
 * getJsShareService returns null until then. It also offers image display options, one
 * tutorial-state holder, the Picasa cache folder and a calendar auto-sync query.
 */
package jp.quaretix.android.milarix.jsphoto.v6;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SyncAdapterType;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.multidex.MultiDex;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;

import jp.co.milarix.common.AgreementManager;
import jp.co.milarix.common.util.BugSenseHelper;
import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.movie.service.MovieCreationService;
import jp.co.milarix.jssharelib.v6.IJsShareService;
import jp.co.milarix.jssharelib.v6.JsShareService;
import jp.quaretix.android.core.universalimageloader.ImageDownloader;
import jp.quaretix.android.milarix.jsphoto.batch.EarlyBatch;
import jp.quaretix.android.milarix.jsphoto.batch.NightlyBatch;
import jp.quaretix.android.milarix.jsphoto.v6.accessor.AccountAccessor;
import jp.quaretix.android.milarix.jsphoto.v6.gcm.GCMReceiver;
import jp.quaretix.android.milarix.jsphoto.v6.receiver.PowerReceiver;
import jp.quaretix.android.milarix.jsphoto.v6.synchronizer.ISynchronizeManager;
import jp.quaretix.android.milarix.jsphoto.v6.synchronizer.SynchronizeManager;
import jp.quaretix.android.milarix.jsphoto.v6.synchronizer.SynchronizeType;
import jp.quaretix.android.milarix.jsphoto.v6.util.ActivityTracker;

/**
 * JsPhotoアプリケーション定義クラス。
 */
public final class JsPhotoApplication extends Application {
	/** デバッグ実行フラグ */
	public static final boolean DEBUG = false;

	/**
	 * Set only by mSynchronizeManagerConnection; null before the bind completes and after a
	 * disconnect.
	 */
	private ISynchronizeManager mSynchronizeManager;
	/**
	 * Set only by mJsShareServiceConnection, with the same null rules.
	 */
	private IJsShareService mJsShareService;

	/**
	 * Becomes true when the app first goes to the background and stays true, so each later return
	 * to the foreground calls resume.
	 */
	private boolean mMovieSuspendFlag;

	/** シェア用共有サービスインターフェース */
	public IJsShareService getJsShareService() {
		// Returns null until the share service has connected, so callers must check.
		return mJsShareService;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		try {
			// Crash reporting starts only when the crash log agreement is accepted; a
			// NameNotFoundException from the check is printed and setup goes on.
			if (AgreementManager.CRASHLOG.isAgreed(this)) {
				BugSenseHelper.init(this, "YOUR_BUGSENSE_API_KEY");
				Log.i("bagsense hash", Integer.toHexString(hashCode()));
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Universal Image Loader Setup
		final int dispTh = 100;
		// 読み込みスレッド数
		final int threadPoolSize = 3;
		DisplayMetrics outMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(outMetrics);
		// Shifting right by one halves the screen size, so a 1080x1920 display caps cached images
		// at 540x960.
		int maxWidth = outMetrics.widthPixels >> 1;
		int maxHeight = outMetrics.heightPixels >> 1;
		//読み込みスレッドは3つにしておく
		resetImageLoader(maxWidth, maxHeight, dispTh, threadPoolSize);

		//取り込みサービスの起動(一応起動だけさせる)
		Intent intent = new Intent(this, SynchronizeManager.class);
		// BIND_AUTO_CREATE creates the service if needed; the interface arrives later through the
		// connection callback, not here.
		bindService(intent, mSynchronizeManagerConnection, Context.BIND_AUTO_CREATE);

		// JsPhotoShareサービスの起動
		Intent jsShareIntent = new Intent(this, JsShareService.class);
		bindService(jsShareIntent, mJsShareServiceConnection, Context.BIND_AUTO_CREATE);

		//アラームマネージャの設定(バッチ)
		EarlyBatch.setNextAlarm(this);
		NightlyBatch.setNextAlarm(this);
		setupActivityTracker();
		setupPowerReceiver();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex.install runs here, before onCreate, so classes in secondary dex files can load
		// once onCreate uses them.
		MultiDex.install(this);
	}


	/**
	 * 電源レシーバーを動的に登録をします。
	 */
	private void setupPowerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_POWER_CONNECTED);
		filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		// Registered in code rather than the manifest, so power events reach the receiver only
		// while this process is alive.
		registerReceiver(new PowerReceiver(), filter);
	}

	/**
	 * Activity監視クラスの設置。
	 */
	private void setupActivityTracker() {
		registerActivityLifecycleCallbacks(new ActivityTracker() {
			@Override
			protected void onActivityForeground() {
				if (mMovieSuspendFlag) {
					MovieCreationService.resume(getApplicationContext());
				}
			}

			@Override
			protected void onActivityBackground() {
				MovieCreationService.suspend(getApplicationContext());
				mMovieSuspendFlag = true;
			}
		});
	}

	/**
	 * GCMの登録IDを取得します。
	 */
	public String getGCMRegistrationId() {
		return GCMReceiver.getRegistrationId(this);
	}

	/**
	 * This method is called when the Application is terminated by the
	 * Android system. There are no lifecycle guarantees on Application being
	 * terminated by the system, so it definitely won't be called for all
	 * processes. It's useful primarily for simple, non process-specific teardown.
	 */
	@Override
	public void onTerminate() {
		super.onTerminate();
		// Each service is unbound only while its interface field is non-null, that is, while it is
		// connected.
		if (mJsShareService != null) {
			unbindService(mJsShareServiceConnection);
		}
		if (mSynchronizeManager != null) {
			unbindService(mSynchronizeManagerConnection);
		}
		GCMReceiver.cancelRegistration();
	}

	/**
	 * 同期処理を開始します（当メソッド発行時点の未処理の同期処理が一度だけ実行されます）。
	 */
	public void executeSynchronizeAll() {
		// A run without rebuild.
		executeSynchronizeAll(false);
	}

	/**
	 * 再構築の同期処理を開始します。
	 * @param rebuild 再構築実行の場合true
	 */
	public void executeSynchronizeAll(boolean rebuild) {
		// Does nothing while the synchronize service is not connected; a RemoteException from the
		// call is printed and swallowed.
		if (mSynchronizeManager != null) {
			try {
				mSynchronizeManager.executeAll(rebuild);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * 同期処理を開始します。
	 * @param types 開始する同期処理
	 */
	public void executeSynchronize(SynchronizeType[] types) {
		// Same null check and RemoteException handling as executeSynchronizeAll.
		if (mSynchronizeManager != null) {
			try {
				mSynchronizeManager.execute(true, types);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 取込を強制的に停止する。
	 *
	 * @param type
	 */
	public void cancelSynchronize(SynchronizeType type) {
		// Same null check and RemoteException handling as executeSynchronizeAll.
		if (mSynchronizeManager != null) {
			try {
				mSynchronizeManager.cancel(type);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * イメージローダー生成
	 * @param maxWidth  画像の幅
	 * @param maxHeight 画像の高さ
	 * @param dispth JPEG圧縮率
	 * @param threadPoolSize 同時読み込みスレッド数
	 */
	public void resetImageLoader(int maxWidth, int maxHeight, int dispth, int threadPoolSize) {
		// The 3 * 1024 * 1024 LRU memory cache holds 3,145,728 bytes; LIFO order loads the most
		// recently requested images first, and maxWidth and maxHeight bound images kept in both
		// memory and disc caches, with dispth as the JPEG quality for the disc copies.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext())
		.memoryCache(new LruMemoryCache(3 * 1024 * 1024))
		.denyCacheImageMultipleSizesInMemory()
		.tasksProcessingOrder(QueueProcessingType.LIFO)
		.threadPoolSize(threadPoolSize)
		.discCacheExtraOptions(maxWidth, maxHeight,
				Bitmap.CompressFormat.JPEG, dispth, null)
		.imageDownloader(new ImageDownloader(getApplicationContext()))
		.memoryCacheExtraOptions(maxWidth, maxHeight).build();
		// The ImageLoader singleton keeps the configuration it was first initialized with, so a
		// running instance is destroyed first; otherwise a second call here would not apply the
		// new settings.
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().destroy();
		}
		ImageLoader.getInstance().init(config);
	}

	/**
	 * 画像非同期読み込みオプション
	 * @return
	 */
	public static final DisplayImageOptions getDisplayImageOptions() {
		// Builds a new options object on every call: a stub while loading, ic_empty for empty URIs
		// and failures, EXIF orientation applied, cached in memory and on disc.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.bg_imageloader_stub)
		.cacheInMemory(true)
		.showImageForEmptyUri(R.drawable.ic_empty)
		.considerExifParams(true)
		.showImageOnFail(R.drawable.ic_empty)
		.cacheOnDisc(true)
		.build();
		return options;
	}

	/**
	 * 画像非同期読み込みオプション
	 * @return
	 */
	public static final DisplayImageOptions getPicasaImageOptions() {
		// A stub while loading, ic_photo_reflesh for empty URIs and failures, memory and disc
		// caching, with no EXIF handling.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.bg_imageloader_stub)
		.cacheInMemory()
		.showImageForEmptyUri(R.drawable.ic_photo_reflesh)
		.cacheOnDisc()
		.showImageOnFail(R.drawable.ic_photo_reflesh)
		.build();
		return options;
	}

	/**
	 * 画像非同期読み込みオプション
	 * @return
	 */
	public static final DisplayImageOptions getFacebookImageOptions() {
		// Same settings as getPicasaImageOptions.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.bg_imageloader_stub)
		.cacheInMemory()
		.showImageForEmptyUri(R.drawable.ic_photo_reflesh)
		.cacheOnDisc()
		.showImageOnFail(R.drawable.ic_photo_reflesh)
		.build();
		return options;
	}

	/**
	 * 同期サービスと接続するためのコネクション
	 */
	private ServiceConnection mSynchronizeManagerConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mSynchronizeManager = null;
		}
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// asInterface wraps the binder in the ISynchronizeManager used by the execute and
			// cancel methods.
			mSynchronizeManager = ISynchronizeManager.Stub.asInterface(service);
		}
	};

	/**
	 * JsPhotoShareサービスと接続するためのコネクション
	 */
	private ServiceConnection mJsShareServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mJsShareService = null;
		}
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// asInterface turns the binder into the IJsShareService handed out by
			// getJsShareService.
			mJsShareService = IJsShareService.Stub.asInterface(service);
		}
	};

	/**
	 * チュートリアルマネージャを取得します。
	 *
	 * @return
	 */
	public TutorialManager getTutorialManager() {
		return mTutorialManager;
	}
	/**
	 * One instance per Application, so every activity in the process sees the same tutorial state.
	 */
	private TutorialManager mTutorialManager =
			new TutorialManager();
	/**
	 * チュートリアル表示プリファレンスマネージャ。
	 */
	public final class TutorialManager {
		private String mTag;

		TutorialManager() {}

		/**
		 * チュートリアルが開いているか否かを返します。
		 * @return チュートリアルが開いていればtrue,開いていなければfalse
		 */
		public boolean isOpened () {
			// A null or empty tag both count as closed.
			return !TextUtils.isEmpty(mTag);
		}

		/**
		 * チュートリアルを開きます。
		 * 既に開いている場合には、タグの更新のみを行います。
		 * @param tag タグの値を入力(発動アクティビティのクラス名が望ましい)
		 */
		public void open(String tag) {
			mTag = tag;
		}

		/**
		 * 強制的にチュートリアルを閉じます。
		 *
		 * @param tag 本タグがopenに指定された、自分自身の場合のみクローズします
		 */
		public void close(String tag) {
			// Only the tag that opened the tutorial can close it; a different or null tag leaves
			// it open.
			if (mTag != null && mTag.equals(tag)) {
				mTag = null;
			}
		}

	}
	/**
	 * 着脱可能ストレージ上のPicasa画像キャッシュ保管ディレクトリ取得。
	 *
	 * @param context
	 * @return
	 */
	public static File getPicasaCacheDir(Context context) {
		// Builds the same .picasa folder as Picasa.getCacheDir, creating it on first use.
		File dir = new File(
				context.getExternalCacheDir().getPath() + File.separator + ".picasa");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * カレンダー同期指定状態取得。
	 *
	 * @param context
	 * @return trueの場合カレンダー同期が指定されている。
	 */
	public static boolean getCalendarSyncStatus(Context context) {
		boolean result = false;
		// The calendar account name is looked up among the accounts of every sync adapter type,
		// and the first account with that name decides the result.
		String name = AccountAccessor.getCalendarAccount(context);
		AccountManager acm = AccountManager.get(context);
		for (SyncAdapterType type : ContentResolver.getSyncAdapterTypes()) {
			Account[] acct = acm.getAccountsByType(type.accountType);
			for (int i = 0; i < acct.length; i++) {
				if (acct[i].name == name || acct[i].name.equals(name)) {
					// Reports whether that account auto-syncs the com.android.calendar authority;
					// false comes back when no account matches.
					result = ContentResolver.getSyncAutomatically(acct[i], "com.android.calendar");
					return result;
				}
			}
		}
		return result;
	}
}
