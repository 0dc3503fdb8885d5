/*
 * Watches GPS status events and turns them into reported fixes. On each satellite-status event it
 * reads the passive provider's last known location, and a fresh one with an accuracy within the
 * threshold goes to a HighAccuracyLocationDetector, which reports its most accurate sample back
 * through onDetect after a delay. A GPS-stopped event makes a pending detector report early, or
 * else falls back to a fresh passive location. onDetect stores the fix time and coordinates in
 * GeoPreference and passes the location on. The expected order is start, then events, then stop,
 * and results arriving after stop are dropped.
 */
package jp.co.milarix.jsphoto.geo.util;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;

import jp.co.milarix.jsphoto.geo.provider.GeoPreference;

/**
 * GPSステータスを監視して適したタイミングを指定の期間だけ探すクラス
 *
 */
public class GpsStatusMonitor implements GpsStatus.Listener, HighAccuracyLocationDetector.OnDetectListener {
	
	private static final String TAG = GpsStatusMonitor.class.getSimpleName();
	
	/**
	 * A passive location older than 15 seconds is skipped in checkLocation;
	 * SUB_FRESHNESS_THRESHOLD applies the same limit in the GPS-stopped fallback.
	 */
	public static final long FRESHNESS_THRESHOLD = 15000l;
	
	/**
	 * Long.MAX_VALUE is widened to float in the comparison, so any accuracy value passes the
	 * fallback check.
	 */
	public static final long SUB_ACCURACY_THRESHOLD = Long.MAX_VALUE;
	
	public static final long SUB_FRESHNESS_THRESHOLD = 15000l;
	
	private OnLocationFixedListener mListener;

	private Context fContext;
	
	/** 判定アルゴリズムに使用する精度閾値. */
	private final float fAccuracyThreshold;
	
	/** 前回の測位完了から次の判定を行うまでの最小間隔. */
	private final long fIntervalThreshold;
	
	/** 高精度ロケーションを検出するまでの待機時間. */
	private final long fHighAccuracyDetectTimeThreshold;
	
	private final LocationManager fLocationManager;
	
	/**
	 * Loaded from lastLocationFixedDate in start and advanced in onDetect; both location paths
	 * wait until fIntervalThreshold has passed since this time.
	 */
	private long mLastLocationFixedDate;
	
	/**
	 * 監視中か否か.
	 */
	private volatile boolean mIsMonitoring;
	
	/**
	 * 高位置精度取得器.<br>
	 * 初期値は null です。
	 */
	private HighAccuracyLocationDetector mHighAccLocDetector;
	
	public GpsStatusMonitor(Context ctx,
			float accuracyThreshold,
			long intervalThreshold,
			long highAccuracyDetectTimeThreshold) {
		fContext = ctx;
		fAccuracyThreshold = accuracyThreshold;
		fIntervalThreshold = intervalThreshold;
		fHighAccuracyDetectTimeThreshold = highAccuracyDetectTimeThreshold;

		fLocationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		
		mIsMonitoring = false;
	}

	/**
	 * LocationFixedListenerを登録します。
	 * @param listener リスナ
	 */
	public void setOnLocationFixedListener(OnLocationFixedListener listener) {
		mListener = listener;
	}

	/**
	 * 監視を開始します。
	 */
	public synchronized void start() {
		
		// Repeated start calls are ignored while monitoring, so the status listener is registered
		// only once.
		if (!mIsMonitoring) {
			
			// 前回の測位完了時刻を取得
			mLastLocationFixedDate = GeoPreference.getLong(fContext.getContentResolver(), "lastLocationFixedDate");
			
			mIsMonitoring = true;
			
			// GPSステータスの変化リスナを登録
			fLocationManager.addGpsStatusListener(this);
			
		}
		
	}
	
	/**
	 * 監視を停止します。
	 */
	public synchronized void stop() {
		
		// Only the status listener is removed. A detector that has already started keeps its timer
		// running, but its result is ignored while monitoring is stopped.
		if (mIsMonitoring) {
			
			// GPSステータスの変化リスナを解除
			fLocationManager.removeGpsStatusListener(this);
			
			mIsMonitoring = false;
			
		}
		
	}

	/**
	 * GPSステータスが変化した時に呼ばれるメソッドです。
	 * @param event イベント定義値
	 */
	@Override
	public void onGpsStatusChanged(int event) {
		
		switch (event) {
		
		case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
			
			// 現在の有効なロケーションが存在した場合にそれを取得
			checkLocation();
			
			break;
			
		case GpsStatus.GPS_EVENT_STOPPED:
			
			// GPS受信が停止した場合は強制的に検出を行う
			forceDetect();
			
			break;
			
		default:
			// 何もしない
			
		}
		
	}
	
	
	/**
	 * GPS停止時に強制的に検出を行います.
	 */
	private void forceDetect() {
		
		// A detector still waiting is cut short and reports its best sample now. When there is no
		// detector, or it has already reported, the passive fallback below runs instead.
		if (mHighAccLocDetector != null && !mHighAccLocDetector.isDetected()) {
			// 高位置精度取得器が存在して、かつ、既に取得した位置が報告されていない時は
			// 高位置精度取得器によって取得された位置の報告を呼び出す。
			mHighAccLocDetector.forceDetect();
			
		} else {
			// 高位置取得器が存在しない or 既に取得した位置の報告が済んでいる場合は
			// passive から位置を補う。
			
			final long modokoiteruka = System.currentTimeMillis();
			
			final long btwn = modokoiteruka - mLastLocationFixedDate;
			// Uses the same interval rule as checkLocation; for example, with the service's 1000
			// ms threshold, a fix recorded 800 ms ago suppresses this fallback.
			if (btwn > fIntervalThreshold) {
				
				// passive プロバイダから位置を取得する。
				Location loc = fLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
				// Unlike checkLocation, a location that passes here bypasses the detector and is
				// reported at once through onDetect.
				if (loc != null) {
					
					// null 以外であること。
					
					if ((modokoiteruka - loc.getTime()) <= SUB_FRESHNESS_THRESHOLD
							&& loc.hasAccuracy() && loc.getAccuracy() <= SUB_ACCURACY_THRESHOLD) {
						
						// 一定時間内に更新されたものであること
						
						onDetect(loc);
					}
				}
			}
			
		}
		
	}

	/**
	 * GPSステータスが変化した時に現在の有効なロケーション（文字通り有効なGPSロケーション）が存在した場合にそれを取得
	 */
	private void checkLocation() {
		
		long modokoiteruka = System.currentTimeMillis();
		
		long btwn = modokoiteruka - mLastLocationFixedDate;
		
		// Samples are collected only after fIntervalThreshold has elapsed since the last fix, so a
		// fix that was just reported does not immediately start another detector.
		if (btwn > fIntervalThreshold) {
			
			// passive プロバイダ から位置を取得
			Location loc = fLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
			if (loc != null) {
				
				// null 以外であること。
				
				if ((modokoiteruka - loc.getTime()) <= FRESHNESS_THRESHOLD
						&& loc.hasAccuracy() && loc.getAccuracy() <= fAccuracyThreshold) {
					// 一定時間内に更新されたものであること。
					// 有効な精度が設定されていること。
					// 有効な精度が求める精度の範囲内であること。
					
					if (mHighAccLocDetector == null || mHighAccLocDetector.isDetected()) {
						// 高位置精度取得器が存在しないか、既に結果を出し終えたのであれば、
						// 新規に高位置精度取得器を生成して実行開始させる。
						
						// 新しく高位置取得器を生成して起動させる。
						mHighAccLocDetector = new HighAccuracyLocationDetector(fHighAccuracyDetectTimeThreshold);
						// 高位置取得器(mHighAccLocDetector)のコールバックとして自己参照を設定する。
						mHighAccLocDetector.setOnDetectListener(this);
						// Starting the detector begins its delay countdown; samples from later
						// status events go into this same detector until it reports.
						mHighAccLocDetector.start();
					}
					
					// 取得した高位置精度地点を高位置取得器へ登録する。
					mHighAccLocDetector.addLocation(loc);
				}
			}
		}
		
	}
	
	/**
	 * 有効な地点が取得された時に返ってくるメソッドです。
	 * @param location
	 */
	@Override
	public void onDetect(Location location) {
		
		// Null results from an empty detector, and results arriving after stop, are dropped
		// without storing or reporting anything.
		if (location != null && mIsMonitoring) {
			
			final long renew = System.currentTimeMillis();
			mLastLocationFixedDate = renew;
			// The stored time is what GpsStatusMonitorService's start check and the next start of
			// this monitor read.
			GeoPreference.putLong(fContext.getContentResolver(), "lastLocationFixedDate", renew);
			GeoPreference.putDouble(fContext.getContentResolver(), "lastLocationFixedLatitude", location.getLatitude());
			GeoPreference.putDouble(fContext.getContentResolver(), "lastLocationFixedLongitude", location.getLongitude());
			
			// Runs on whichever thread delivered onDetect: the Looper thread the detector was
			// built on, or the caller in the fallback path.
			if (mListener != null) {
				mListener.onLocationFixed(location);
			}
			
			
		}
		
	}
	
	/**
	 * 測位完了した時に呼ばれるリスナインタフェースです。
	 */
	public static interface OnLocationFixedListener {
		/**
		 * 測位完了した時に呼ばれるメソッドです。
		 * @param location 測位完了した時のLocation
		 */
		void onLocationFixed(Location location);
	}
}
