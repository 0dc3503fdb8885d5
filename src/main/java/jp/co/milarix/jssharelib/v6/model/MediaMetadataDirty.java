/*
 * Plain holder of a directory path, a name and an update time.
 */
package jp.co.milarix.jssharelib.v6.model;

public class MediaMetadataDirty {

	/**
	 * ディレクトリパス。
	 */
	public String dirpath;
	
	/**
	 * 名前。
	 */
	public String name;
	
	/**
	 * 更新日時。
	 */
	public long updated_time;
	
}
