/*
 * Extends Android's FileObserver into a tree: each instance watches one directory for create,
 * delete and move events and keeps one child observer per accepted subdirectory, built through the
 * overridable createChildObserver. Files created in a watched directory that the geocoding filter
 * maps to a media type are passed to the listener. Each instance moves once from pending to
 * running to finished, so it can be started only once and cannot be restarted after stopping.
 * Stopping a parent stops its whole subtree.
 */
package jp.co.milarix.jsphoto.fileobserver.util;

import android.content.Context;
import android.os.FileObserver;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class RecursiveDirObserver extends FileObserver {
	private static final String TAG = "RecursiveDirObserver";
	private static final int STATUS_PENDING = 0;
	private static final int STATUS_RUNNING = 1;
	private static final int STATUS_FINISHED = 2;
	private static final int EVENT_MASK = FileObserver.CREATE | FileObserver.DELETE
			| FileObserver.MOVED_FROM | FileObserver.MOVED_TO;
	private static final int UNKNOWN_EVENT_1 = 0x8000;
	private static final int UNKNOWN_EVENT_2 = 0x2000;

	private final ConcurrentHashMap<File, FileObserver> mChildObserverMap = new ConcurrentHashMap<File, FileObserver>();
	private final ExternalDirObserver.GeocodingTargetFileFilter mGeocodingTargetFileFilter;
	private final FileFilter mObservationTargetFileFilter;
	private final OnGeocodingTargetFileUpdateListener mListener;
	/**
	 * Volatile because onEvent runs on the FileObserver thread while start and stop may be called
	 * elsewhere; every transition happens inside a synchronized method.
	 */
	private volatile int mStatus = STATUS_PENDING;
	private final File mMonitoredFile;
	private final Context mContext;

	public RecursiveDirObserver(Context context, File monitoredDir,
			ExternalDirObserver.GeocodingTargetFileFilter getcodingTargetFileFilter,
			FileFilter observationTargetFileFilter,
			OnGeocodingTargetFileUpdateListener listener) {
		super(monitoredDir.getPath(), EVENT_MASK);
		mContext = context;
		mMonitoredFile = monitoredDir;
		mGeocodingTargetFileFilter = getcodingTargetFileFilter;
		mObservationTargetFileFilter = observationTargetFileFilter;
		mListener = listener;
	}

	@Override
	public void onEvent(int event, String path) {
		// Events exactly equal to either constant are dropped before any path is built.
		if (event == UNKNOWN_EVENT_1 || event == UNKNOWN_EVENT_2) {
			return;
		}

		File file = new File(mMonitoredFile, path);
		// Masking clears bits outside the four watched events, so extra flags do not keep a case
		// from matching; a value combining two watched events matches no case and is only logged.
		switch (event & EVENT_MASK) {
		case CREATE: {
			int mediaType = mGeocodingTargetFileFilter.accept(file);
			if (mediaType != -1) {
				mListener.onGeocodingTargetFileUpdate(file, mediaType);
			}
			
			// A directory created here starts with geocoding, so media files written into it
			// before its own watch began are still reported.
			if (mObservationTargetFileFilter.accept(file)) {
				addChildObserver(file, true);
			}
			break;
		}
		case DELETE: {
			removeChildObserver(file);
			break;
		}
		case MOVED_FROM: {
			removeChildObserver(file);
			break;
		}
		case MOVED_TO: {
			// Moved-in directories start without geocoding and a moved-in file is not reported;
			// among events, only CREATE reaches the listener.
			if (mObservationTargetFileFilter.accept(file)) {
				addChildObserver(file, false);
			}
			break;
		}
		default:
			Log.w(TAG, "unknownEvent=" + event);
			break;
		}
	}

	public synchronized void startWatching() {
		if (mStatus != STATUS_PENDING) {
			throw new IllegalStateException(
					"can not startWatching: has already started");
		}
		mStatus = STATUS_RUNNING;
		super.startWatching();

		// listFiles returns null when the directory cannot be read, which leaves this observer
		// running with no children.
		File[] childDirectoryArray = mMonitoredFile.listFiles(mObservationTargetFileFilter);
		if (childDirectoryArray != null) {
			for (File childDirectory : childDirectoryArray) {
				addChildObserver(childDirectory, false);
			}
		}
	}
	
	private synchronized void startWatchingWithGeocoding() {
		if (mStatus != STATUS_PENDING) {
			throw new IllegalStateException(
					"can not startWatching: has already started");
		}
		mStatus = STATUS_RUNNING;
		super.startWatching();

		// Reports every existing matching file, then starts each accepted subdirectory the same
		// way, so a newly created tree is reported down to its leaves.
		File[] childFileArray = mMonitoredFile.listFiles();
		if (childFileArray != null) {
			for (File childFile : childFileArray) {
				int mediaType = mGeocodingTargetFileFilter.accept(childFile);
				if (mediaType != -1) {
					mListener.onGeocodingTargetFileUpdate(childFile, mediaType);
				}
			}
		}
		
		File[] childDirectoryArray = mMonitoredFile.listFiles(mObservationTargetFileFilter);
		if (childDirectoryArray != null) {
			for (File childDirectory : childDirectoryArray) {
				addChildObserver(childDirectory, true);
			}
		}
	}

	public synchronized void stopWatching() {
		if (mStatus == STATUS_RUNNING) {
			super.stopWatching();
			// ConcurrentHashMap value iterators support remove, and each child's stopWatching
			// stops its own children, so the whole subtree ends.
			for (Iterator<FileObserver> itr = mChildObserverMap.values()
					.iterator(); itr.hasNext();) {
				FileObserver childObserver = itr.next();
				childObserver.stopWatching();
				itr.remove();
			}
			// Set only from running; stopping a pending observer leaves it pending and still
			// startable.
			mStatus = STATUS_FINISHED;
		}
	}

	private synchronized void addChildObserver(File childDirectory, boolean isGeocodingChildOnStartWatching) {
		// Drops events arriving before start or after stop, so a finished observer never gains
		// children.
		if (mStatus != STATUS_RUNNING) {
			return;
		}
		
		RecursiveDirObserver childObserver = createChildObserver(childDirectory);
		if (isGeocodingChildOnStartWatching) {
			childObserver.startWatchingWithGeocoding();
		} else {
			childObserver.startWatching();
		}
		
		// Replacing an entry for the same path, for example on a repeated CREATE, stops the
		// observer it held so only one watch per directory remains.
		FileObserver prevObserver = mChildObserverMap.put(childDirectory,
				childObserver);
		if (prevObserver != null) {
			prevObserver.stopWatching();
		}
	}

	private synchronized void removeChildObserver(File child) {
		if (mStatus != STATUS_RUNNING) {
			return;
		}
		
		// Paths with no child observer, such as deleted plain files, remove nothing.
		FileObserver childObserver = mChildObserverMap.remove(child);
		if (childObserver != null) {
			childObserver.stopWatching();
		}
	}
	
	/**
	 * Passes this observer's filters unchanged, so a subtree shares one media-type list;
	 * subclasses override this to choose filters per directory.
	 */
	protected RecursiveDirObserver createChildObserver(File dir) {
		return new RecursiveDirObserver(
				mContext,
				dir,
				mGeocodingTargetFileFilter,
				mObservationTargetFileFilter,
				mListener
		);
	}
	
	private static String toEventString(int event) {
		String desc;
		// Only the low twelve bits are compared; the default text carries the full event value.
		switch (event & 0xfff) {
		case ACCESS:
			desc = "ACCESS";
			break;
		case MODIFY:
			desc = "MODIFY";
			break;
		case ATTRIB:
			desc = "ATTRIB";
			break;
		case CLOSE_WRITE:
			desc = "CLOSE_WRITE";
			break;
		case CLOSE_NOWRITE:
			desc = "CLOSE_NNOWRITE";
			break;
		case OPEN:
			desc = "OPEN";
			break;
		case MOVED_FROM:
			desc = "MOVED_FROM";
			break;
		case MOVED_TO:
			desc = "MOVED_TO";
			break;
		case CREATE:
			desc = "CREATE";
			break;
		case DELETE:
			desc = "DELETE";
			break;
		case DELETE_SELF:
			desc = "DELETE_SELF";
			break;
		case MOVE_SELF:
			desc = "MOVE_SELF";
			break;
		default:
			desc = "UNKNOWN(" + event + ")";
			break;
		}
		return desc;
	}
	
	public static interface OnGeocodingTargetFileUpdateListener {
		/**
		 * ジオコーディング対象のファイルが作成された際、またはジオコーディング付きで監視を開始した際に呼び出される
		 * @param file 対象のファイル
		 * @param mediaType メディア種別
		 */
		void onGeocodingTargetFileUpdate(File file, int mediaType);
	}
}
