package jp.co.milarix.jsphoto.testing;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Lets the app's background work that a test started (syncs, downloads, loader and AsyncTask work)
 * end before the next test starts: on a phone the process would end with its screens, here the
 * threads outlive the test and would open the app's singletons again on the old test's files.
 * Registered with surefire as a listener.
 */
public class QuietBetweenTests extends RunListener {

	private static final long LIMIT_MS = 15000;

	@Override
	public void testStarted(Description description) throws InterruptedException {
		long end = System.currentTimeMillis() + LIMIT_MS;
		List<String> busy;
		while (!(busy = busyThreads()).isEmpty()) {
			if (System.currentTimeMillis() > end) {
				System.err.println("QuietBetweenTests: still busy before " + description.getDisplayName() + ": " + busy);
				return;
			}
			Thread.sleep(50);
		}
	}

	/** Threads other than this one that are working (not parked for good) inside the app's code. */
	private static List<String> busyThreads() {
		List<String> busy = new ArrayList<String>();
		for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
			Thread thread = entry.getKey();
			if (thread == Thread.currentThread() || thread.getState() == Thread.State.WAITING) {
				continue;
			}
			for (StackTraceElement frame : entry.getValue()) {
				String name = frame.getClassName();
				if (name.startsWith("jp.") || name.startsWith("com.nostra13.")) {
					busy.add(thread.getName() + " in " + frame);
					break;
				}
			}
		}
		return busy;
	}
}
