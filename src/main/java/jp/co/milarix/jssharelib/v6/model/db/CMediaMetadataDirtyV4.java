/*
 * Holds the name of one database table and its three column names as constants, with COLUMNS
 * listing all three for use as a projection.
 */
package jp.co.milarix.jssharelib.v6.model.db;

public interface CMediaMetadataDirtyV4 {
	String TABLE_NAME = "media_metadata_dirty";
	
	String DIRPATH = "dirpath";
	String NAME = "name";
	String UPDATED_TIME = "updated_time";
	
	String[] COLUMNS = {
			DIRPATH,
			NAME,
			UPDATED_TIME};
}
