/*
 * Names SQLite's internal sqlite_sequence table and its two columns.
 */
package jp.co.milarix.jssharelib.v6.net.cache.db;

/**
 * SQLite内部テーブルsqlite_sequence　テーブルレイアウト
 *
 */
public interface CSqliteSequence extends CServiceIdentifier {
	String $TABLE = "sqlite_sequence";
	/* カラム名 */
	String NAME = "name";
	/**
	 * Holds the last AUTOINCREMENT value for the table named in NAME.
	 */
	String SEQ = "seq";

}
