package jp.quaretix.android.milarix.jsphoto.v6.imagecache;

import android.content.Context;

import java.util.LinkedList;

/**
 * The one request queue that the WorkerThreads take their requests from. The first getInstance
 * creates the queue and starts its workers; takeRequest blocks while the queue is empty. The
 * workers decode with the window size of the context, so it must be an Activity.
 */
public class Channel {
	private static final int WORKER_COUNT = 2;

	private static Channel sInstance;

	private final LinkedList<Request> mQueue = new LinkedList<Request>();

	private Channel(Context context) {
		for (int i = 0; i < WORKER_COUNT; i++) {
			WorkerThread worker = new WorkerThread(context, "NetworkImageCache-" + i, this);
			worker.setDaemon(true);
			worker.start();
		}
	}

	public static synchronized Channel getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new Channel(context);
		}
		return sInstance;
	}

	public synchronized void putRequest(Request request) {
		mQueue.addLast(request);
		notifyAll();
	}

	synchronized Request takeRequest() {
		while (mQueue.isEmpty()) {
			try {
				wait();
			} catch (InterruptedException e) {
				// keep waiting: a worker lives as long as the process
			}
		}
		return mQueue.removeFirst();
	}
}
