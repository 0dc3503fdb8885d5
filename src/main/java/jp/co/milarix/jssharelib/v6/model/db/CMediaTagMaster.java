/*
 * Holds the name of one database table and its three column names as constants, with COLUMNS
 * listing all three for use as a projection.
 */
package jp.co.milarix.jssharelib.v6.model.db;

public interface CMediaTagMaster {
	String TABLE_NAME = "media_tag_master";
	
	String NAME = "name";
	String HIDE = "hide";
	String FILTER = "filter";
	
	String[] COLUMNS = {
			NAME,
			HIDE,
			FILTER};
}
