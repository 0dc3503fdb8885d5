/*
 * Measures milliseconds on the boot-relative clock from construction; lap returns the time since
 * the previous lap, or since start for the first lap, and keeps it in latestLap.
 */
package jp.co.milarix.jssharelib.v6.util;

import android.os.SystemClock;

public class StopWatch {
	public long latestLap = -1;
	public final long start = System.currentTimeMillis();
	private final long real = SystemClock.elapsedRealtime();
	private long lapReal = real;
	private StopWatch() {
		
	}

	public static StopWatch start() {
		return new StopWatch();
	}
	
	public long elapsed() {
		return SystemClock.elapsedRealtime() - real;
	}
	
	public long lap() {
		long r = SystemClock.elapsedRealtime();
		latestLap = r - lapReal;
		lapReal = r;
		return latestLap;
	}
}
