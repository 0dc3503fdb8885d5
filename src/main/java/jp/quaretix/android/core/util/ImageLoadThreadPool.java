package jp.quaretix.android.core.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs the image loading jobs that are added to it on a small fixed pool of threads, in the
 * order they were added.
 */
public class ImageLoadThreadPool {

	private static final int POOL_SIZE = 3;

	private static ImageLoadThreadPool sInstance;

	private final ExecutorService mExecutor;

	private ImageLoadThreadPool() {
		mExecutor = Executors.newFixedThreadPool(POOL_SIZE, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "ImageLoadThreadPool");
				thread.setDaemon(true);
				return thread;
			}
		});
	}

	public static synchronized ImageLoadThreadPool getInstance() {
		if (sInstance == null) {
			sInstance = new ImageLoadThreadPool();
		}
		return sInstance;
	}

	/**
	 * The given thread is not started itself: its run() is called on a pool thread.
	 */
	public void add(Thread thread) {
		mExecutor.execute(thread);
	}
}
