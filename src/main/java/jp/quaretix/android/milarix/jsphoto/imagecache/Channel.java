package jp.quaretix.android.milarix.jsphoto.imagecache;

import android.content.Context;

import java.util.LinkedList;

/**
 * The one request queue between NetworkImageLoader, which puts requests, and the WorkerThreads,
 * which take them. The first getInstance creates the queue and starts its workers; takeRequest
 * blocks while the queue is empty.
 */
class Channel {
    private static final int WORKER_COUNT = 3;

    private static Channel sInstance;

    private final LinkedList<Request> mQueue = new LinkedList<Request>();

    private Channel(Context context) {
        for (int i = 0; i < WORKER_COUNT; i++) {
            WorkerThread worker = new WorkerThread(context, "NetworkImageLoader-" + i, this);
            // Workers wait forever, so they must not keep the process alive.
            worker.setDaemon(true);
            worker.start();
        }
    }

    static synchronized Channel getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Channel(context.getApplicationContext());
        }
        return sInstance;
    }

    synchronized void putRequest(Request request) {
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
