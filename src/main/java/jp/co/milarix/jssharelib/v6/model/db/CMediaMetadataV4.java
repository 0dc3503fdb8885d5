/*
 * Holds the name of one database table and its five column names as constants. COLUMNS lists all
 * five in declaration order, for use as a query projection.
 */
package jp.co.milarix.jssharelib.v6.model.db;

public interface CMediaMetadataV4 {
	String TABLE_NAME = "media_metadata";
	
	String DIRPATH = "dirpath";
	String NAME = "name";
	String METADATA_TYPE = "metadata_type";
	String METADATA = "metadata";
	String UPDATE_TIMESTAMP = "update_timestamp";
	
	String[] COLUMNS = {
			DIRPATH,
			NAME,
			METADATA_TYPE,
			METADATA,
			UPDATE_TIMESTAMP};
}
