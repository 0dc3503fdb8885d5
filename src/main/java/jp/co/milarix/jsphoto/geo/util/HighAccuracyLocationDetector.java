/*
 * Collects candidate locations and, after a delay from start, reports the most accurate one to its
 * listener at most once. A dedicated thread sleeps for the delay and then calls detect.
 * forceDetect interrupts that sleep and detects immediately, and mDetected, set under the object
 * lock, keeps the report to one. The callback is posted to the Looper of the thread that built the
 * detector when there is one; otherwise it runs on the detecting thread.
 */
package jp.co.milarix.jsphoto.geo.util;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 高精度のロケーションを指定の延長期間だけ探すクラスです。
 */
public class HighAccuracyLocationDetector implements Runnable {
	
	private static final String TAG = HighAccuracyLocationDetector.class.getSimpleName();
	
	/**
	 * 検出対象のロケーション一覧.
	 */
	private final ArrayList<Location> fLocationList; 
	
	/**
	 * 検出結果を通知済みか否か.
	 */
	private boolean mDetected;
	
	/** スレッド. */
	private final Thread fThread;
	
	/** 検出までの遅延ミリ秒.*/
	private final long fDelayMillis;
	
	/** コールバック用オブジェクト. */
	private OnDetectListener mOnDetectListener;
	
	/** スレッド用のハンドラ. */
	private final Handler fCallbackHandler;
	
	/**
	 * コンストラクタです。
	 * @param delayMillis 最初にLocationが追加されてからLocationを取得するまでを遅延させるミリ秒
	 */
	public HighAccuracyLocationDetector(long delayMillis) {
		
		// Negative delays are rejected; zero is accepted and makes the thread detect right after
		// start.
		if (delayMillis < 0) {
			throw new IllegalArgumentException("delayMillis required larger than 0.");
		}
		fLocationList = new ArrayList<Location>();
		mDetected = false;
		fDelayMillis = delayMillis;
		// The thread is created only once, so start can be called once per instance; a second
		// Thread.start throws IllegalThreadStateException.
		fThread = new Thread(this, HighAccuracyLocationDetector.class.getSimpleName() + " thread");
		// Capturing the constructing thread's Looper makes the callback run on that thread later
		// rather than on the worker thread.
		fCallbackHandler = Looper.myLooper() != null ? new Handler(Looper.myLooper()) : null;
	}
	
	public void setOnDetectListener(OnDetectListener listener) {
		mOnDetectListener = listener;
	}
	
	public void start() {
		fThread.start();
	}
	
	public boolean isDetected() {
		return mDetected;
	}
	
	public void forceDetect() {
		cancel();
		detect();
	}
	
	public void cancel() {
		if (fThread.isAlive()) {
			// Interrupting the sleep makes run leave through the InterruptedException catch
			// without calling detect.
			fThread.interrupt();
		}
	}
	
	/**
	 * スレッドの実処理
	 */
	@Override
	public void run() {
		try {
			Thread.sleep(fDelayMillis);
			detect();
		} catch (InterruptedException e) {
			// nop
		}
	}
	
	/**
	 * 最も精度の高い位置をリスナへ通知します.<br>
	 */
	private synchronized void detect() {
		if (!mDetected) {
			// Setting the flag first means a second caller, such as the worker thread racing
			// forceDetect, finds it true and does nothing.
			mDetected = true;
			// 既に有効な位置を取得して戻り値を送信し終わっている場合は何もしない
			
			final Location bestLocation = getBestAccuracyLocation();
			
			final OnDetectListener listener = mOnDetectListener;
			Runnable callbackRunnable = new Runnable() {
				@Override
				public void run() {
					// Without a listener the detector is still marked as done, so its result is
					// discarded.
					if (listener != null) {
						listener.onDetect(bestLocation);
					}
				}
			};
			if (fCallbackHandler != null) {
				fCallbackHandler.post(callbackRunnable);
			} else {
				callbackRunnable.run();
			}
			
		}
		
	}
	
	public synchronized void addLocation(Location location) {
		fLocationList.add(location);
	}
	
	private synchronized Location getBestAccuracyLocation() {
		
		Location bestAccLocation = null;
		
		// With no samples the listener receives null.
		if (fLocationList.size() == 0) {
			bestAccLocation = null;
			
		} else {
			
			// Locations with an accuracy sort first, smallest radius first; equal accuracy, or no
			// accuracy on both, puts the newer time first. For example, samples of 12 m, 5 m and
			// one without accuracy sort as 5 m, 12 m, then the one without.
			Collections.sort(fLocationList, new Comparator<Location>(){

				@Override
				public int compare(Location lhs, Location rhs) {
					int result;
					if(lhs.hasAccuracy() && rhs.hasAccuracy()){
						result = Float.compare(lhs.getAccuracy(), rhs.getAccuracy());
					}else if(lhs.hasAccuracy() && !rhs.hasAccuracy()){
						result = -1;
					}else if(!lhs.hasAccuracy() && rhs.hasAccuracy()){
						result = 1;
					}else{
						result = 0;
					}
					if(result == 0){
						result = (Long.valueOf(rhs.getTime())).compareTo(Long.valueOf(lhs.getTime()));
					}
					return result;
				}});
			
			// The sort reorders fLocationList in place; because both methods are synchronized,
			// addLocation cannot insert during the sort.
			bestAccLocation = fLocationList.get(0);
			
		}
		
		return bestAccLocation;
	}
	
	/**
	 * コールバック用インターフェースです。
	 */
	public interface OnDetectListener {
		void onDetect(Location location);
	}
	
}
