/*
 * Plain holder for one typed metadata record of a named item in a directory, with its update time.
 */
package jp.co.milarix.jssharelib.v6.model;

public class MediaMetadata {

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
	public long update_timestamp;
	
	/**
	 * メタデータ種別。
	 */
	public String metadata_type;
	
	/**
	 * メタデータ。
	 */
	public String metadata;
	
}
