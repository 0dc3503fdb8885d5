/*
 * Unchecked, with no message or cause, so callers need not declare it.
 */
package jp.co.milarix.jsphoto.imagerecognition.exceptions;

/**
 * ファイルが見つからなかった場合の例外。
 */
public class NotFoundMediaException extends RuntimeException {

	private static final long serialVersionUID = -2419242292941138650L;

}
