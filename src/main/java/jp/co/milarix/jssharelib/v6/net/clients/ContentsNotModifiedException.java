/*
 * Checked exception with no message or fields, used to signal that contents have not changed.
 */
package jp.co.milarix.jssharelib.v6.net.clients;

/**
 * コンテンツ更新なしエラー
 *
 */
public class ContentsNotModifiedException extends Exception {
	private static final long serialVersionUID = -3550598837145869384L;
}
