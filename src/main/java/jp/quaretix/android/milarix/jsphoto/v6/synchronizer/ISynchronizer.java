/*
 * Contract for one sync task: start it, report its type and online need, cancel it, and broadcast
 * progress.
 */
package jp.quaretix.android.milarix.jsphoto.v6.synchronizer;

public interface ISynchronizer {

	/** 
	 * 処理を開始する。
	 */
	void execute();
	
	boolean isOnlineTask();
	
	SynchronizeType getType();
	
	boolean isCancelled();
	
	/**
	 * 処理をキャンセル要求する。
	 */
	void cancel();
	
	void requestNotifyProgress();
}
