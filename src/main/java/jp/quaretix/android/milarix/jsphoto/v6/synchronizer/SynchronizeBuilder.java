/*
 * Builds the ordered list of synchronizer tasks that SynchronizeManager runs one after another.
 * Each add call turns one SynchronizeType into a new task object built with the builder's Context,
 * appended at the end. The insertion order is the execution order. build hands back a synchronized
 * view over the same LinkedList rather than a copy.
 */
package jp.quaretix.android.milarix.jsphoto.v6.synchronizer;

import android.content.Context;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * アルバム同期が依存性を持っている順に実行するためにチェインになるクラスです。
 * 
 */
final class SynchronizeBuilder {

	private final Context mContext;
	
	/**
	 * Holds the tasks in the order they were added; element 0 is the first task the manager runs.
	 */
	private final LinkedList<ISynchronizer> mTask;
	
	/**
	 * コンストラクタ
	 * @param context
	 */
	public SynchronizeBuilder(Context context) {
		
		mContext = context;
		mTask = new LinkedList<ISynchronizer>();
	}
	
	/**
	 * 同期タスクの実体クラスを追加します。<br />
	 * 実体クラスのコンストラクタの第一引数はこのビルダーに渡されたContext
	 * @param e
	 * @return
	 */
	SynchronizeBuilder add(SynchronizeType e) {
		
		// PICASAFILE and FACEBOOKFILE have no case here, so they reach default and add nothing.
		// Duplicates are not filtered: adding LOCAL twice queues two separate
		// LocalMediaSynchronizer instances.
		switch(e) {
			case LOCAL:
				mTask.add(new LocalMediaSynchronizer(mContext));
				break;
			case SHARE:
				mTask.add(new ShareSynchronizer(mContext));
				break;
			case JSPHOTO2LITE:
				mTask.add(new JsPhoto2LiteSynchronizer(mContext));
				break;
			case GOOGLE_CALENDAR:
				mTask.add(new GoogleCalendarSynchronizer(mContext));
				break;
			case PICASAALBUM:
				mTask.add(new PicasaAlbumSynchronizer(mContext));
				break;
			case PICASADETACH:
				mTask.add(new PicasaDetachSharedSynchronizer(mContext));
				break;
			case PICASAACCOUNT:
				// Only this task receives the Bundle attached to the enum constant. Because enum
				// constants are shared, this is whatever Bundle was last set on PICASAACCOUNT.
				AccountSynchronizer sync = new AccountSynchronizer(mContext);
				sync.setArguments(e.getArguments());
				mTask.add(sync);
				break;
			case SLIDESHOW:
				mTask.add(new SlideshowSynchronizer(mContext));
				break;
			case FACEBOOKALBUM:
				mTask.add(new FacebookAlbumSynchronizer(mContext));
				break;
			case FACEBOOKDETACH:
				mTask.add(new FacebookDetachSharedSynchronizer(mContext));
				break;
			default:
				break;
		}
		// Returns the same builder so that calls can be chained.
		return this;
	}
	
	/**
	 * 追加したタスクをList にして返します。
	 * @return
	 */
	List<ISynchronizer> build() {
		
		// synchronizedList wraps mTask without copying it, so the returned list and this builder
		// share one list; iterating the result still requires manual locking on it.
		return Collections.synchronizedList(mTask);
	}
	
}
