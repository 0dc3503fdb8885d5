/*
 * Holds the name of one database table and its five column names as string constants, so that SQL
 * code spells them the same way.
 */
package jp.co.milarix.jssharelib.v6.model.db;

public interface CExtsvCachedMetadata {
	String TABLE_NAME = "extsv_cached_metadata";
	
	String SERVICE_TYPE = "service_type";
	String SERVICE_ACCOUNT = "service_account";
	String MEDIA_ID = "media_id";
	String METADATA_TYPE = "metadata_type";
	String METADATA = "metadata";
	
	/**
	 * Lists all five columns in declaration order, for use as a full query projection.
	 */
	String[] COLUMNS = {
			SERVICE_TYPE,
			SERVICE_ACCOUNT,
			MEDIA_ID,
			METADATA_TYPE,
			METADATA};
}
