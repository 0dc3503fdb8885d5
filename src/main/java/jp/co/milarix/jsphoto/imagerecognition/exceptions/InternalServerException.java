/*
 * Unchecked, with no message or cause, so callers need not declare it.
 */
package jp.co.milarix.jsphoto.imagerecognition.exceptions;

/**
 * サーバエラーが発生した場合の例外。
 */
public class InternalServerException extends RuntimeException {

	private static final long serialVersionUID = -3602420199374473324L;

}
