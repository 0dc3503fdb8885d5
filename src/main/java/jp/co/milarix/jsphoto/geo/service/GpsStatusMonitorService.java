/*
 * Runs GPS monitoring as a started service. ACTION_START_SERVICE or ACTION_GPS_MONITORING_START
 * creates a GpsStatusMonitor with this service as its fix listener. A fix is handed to
 * GeocodingService in mode "3", then the monitor and the service stop. The gpsStatusMonitor field
 * is the only shared state: startGpsMonitoring stops the previous monitor before replacing it, and
 * onDestroy stops whichever one is current. A start request stops the service instead when a fix
 * was recorded within GeoConstants.POSITIONING_INTERBAL, and onCreate stops it when positioning is
 * disabled.
 */
package jp.co.milarix.jsphoto.geo.service;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;

import java.util.Date;

import jp.co.milarix.jsphoto.geo.define.GeoConstants;
import jp.co.milarix.jsphoto.geo.provider.GeoPreference;
import jp.co.milarix.jsphoto.geo.util.GpsStatusMonitor;

/**
 * GPSステータスを監視して適したタイミングを待って取得するサービス
 */
public class GpsStatusMonitorService extends Service implements GpsStatusMonitor.OnLocationFixedListener {

	public static final String TAG = GpsStatusMonitorService.class.getSimpleName();
	public static final String ACTION_START_SERVICE = GpsStatusMonitorService.class.getName().concat(".ACTION_START_SERVICE");
	public static final String ACTION_SHUTDOWN_SERVICE =  GpsStatusMonitorService.class.getName().concat(".ACTION_SHUTDOWN_SERVICE");
	public static final String ACTION_GPS_MONITORING_START = GpsStatusMonitorService.class.getName().concat(".ACTION_GPS_MONITORING_START"); 
	public static final String ACTION_GPS_MONITORING_STOP = GpsStatusMonitorService.class.getName().concat(".ACTION_GPS_MONITORING_STOP");
	
	/**
	 * 閾値. {@link GpsStatusMonitor} に渡す閾値.
	 */
	final float ACCURACY_THRESHOLD = Float.MAX_VALUE;
	
	/**
	 * 閾値. {@link GpsStatusMonitor} に渡す閾値.
	 */
	final long INTERVAL_THRESHOLD = 1000l;
	
	/**
	 * 閾値. {@link GpsStatusMonitor} に渡す閾値.
	 */
	final long HIGH_ACCURACY_DETECT_TIME_THRESHOLD = 5000l;
	
	/** GpsStatusMonitor. */
	private GpsStatusMonitor gpsStatusMonitor = null;

	@Override
	public IBinder onBind(Intent intent) {
		// 進入不可
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// プリファレンスによる制御チェック
		boolean positioningEnabled = GeoPreference.getBoolean(getContentResolver(), "positioningEnabled");
		
		if (!positioningEnabled) {
			// positioningが無効な場合は即無効化する
			stopSelf();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Stays START_NOT_STICKY for refused, shutdown, unknown or failing requests, so a service
		// killed after those is not recreated; only the two monitoring branches switch to
		// START_STICKY.
		int result = START_NOT_STICKY;
		
		try {
			
			if (intent == null) {
				// 自動復帰なので intent==null のときがあるはずだが、処理できないため停止しておく
				stopSelf();
			
			} else {
			
				// Intent に格納されたアクションを確認
				final String action = intent.getAction();
				
				if (ACTION_START_SERVICE.equals(action)) {
					// 直前Positioning完了時刻を取得
					final long lastLocationFixedDate = GeoPreference.getLong(
							getContentResolver(),
							"lastLocationFixedDate");
					
					// 1時間以内に測位完了していれば何もせず終了する
					if ((new Date()).getTime() - lastLocationFixedDate < GeoConstants.POSITIONING_INTERBAL) {
						stopSelf();
						// Returning here keeps the START_NOT_STICKY result.
						return result;
					}
					
					// Gpsの監視を開始
					startGpsMonitoring();
					result = START_STICKY;
					
				} else if (ACTION_SHUTDOWN_SERVICE.equals(action)) {
					// サービス停止
					stopSelf();
					
				} else if (ACTION_GPS_MONITORING_START.equals(action)) {
					// Gpsの監視を開始
					startGpsMonitoring();
					result = START_STICKY;
					
				} else if (ACTION_GPS_MONITORING_STOP.equals(action)) {
					// Gpsの監視を停止
					stopGpsMonitoring();
					// Monitoring stops but the service keeps running and stays sticky until a
					// shutdown action, a fix or an exception ends it.
					result = START_STICKY;
					
				} else {
					// よくわからないintentは処理せずに終了する
					stopSelf();
				}
				
			}
			
		} catch (Exception e) {
			// 例外が発生した場合はとにかく終了する
			stopSelf();
		}
		
		return result;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters the monitor's GPS status listener, so no further status events reach a
		// destroyed service.
		stopGpsMonitoring();
	}
	
	/**
	 * 測位完了した時に呼ばれるリスナ.
	 * @param location 取得したLocation.
	 */
	@Override
	public void onLocationFixed(Location location) {

		// 測位時ジオコーディング処理を起動する
		final Intent it = new Intent(getBaseContext(), GeocodingService.class);
		it.putExtra("jp.co.milarix.jsphoto.EXTRA_GEO_MODE", "3");
		// GpsStatusMonitor.onDetect never forwards a null location, so in practice the extra is
		// always present.
		if (location != null) {
			it.putExtra("jp.co.milarix.jsphoto.EXTRA_GEO_POSITIONED_LOCATION", location);
		}
		startService(it);
		
		
		// 監視終了
		stopGpsMonitoring();
		// A fix ends the run: the listener is unregistered first, then the service stops.
		stopSelf();
		
	}
	
	/**
	 * Gps監視を開始します。
	 */
	private void startGpsMonitoring() {
		// 既存の監視を停止
		stopGpsMonitoring();
		// GPS監視開始
		gpsStatusMonitor = new GpsStatusMonitor(this, ACCURACY_THRESHOLD, INTERVAL_THRESHOLD, HIGH_ACCURACY_DETECT_TIME_THRESHOLD);
		// The monitor reports through onLocationFixed, so the listener is set before start to
		// catch the first fix.
		gpsStatusMonitor.setOnLocationFixedListener(this);
		gpsStatusMonitor.start();
	}
	
	/**
	 * Gps監視を停止します。
	 */
	private void stopGpsMonitoring() {
		// The monitor object is kept after stop; a second stop does nothing because
		// GpsStatusMonitor.stop only acts while monitoring.
		if (gpsStatusMonitor != null) {
			gpsStatusMonitor.stop();
		}
	}

}
