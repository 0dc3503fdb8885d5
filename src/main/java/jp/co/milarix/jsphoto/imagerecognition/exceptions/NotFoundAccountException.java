/*
 * Unchecked, with no message or cause, so callers need not declare it.
 */
package jp.co.milarix.jsphoto.imagerecognition.exceptions;

/**
 * アカウント情報が見つからなかった場合の例外。
 */
public class NotFoundAccountException extends RuntimeException {

	private static final long serialVersionUID = -8441974216133575879L;

}
