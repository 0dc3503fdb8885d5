/*
 * Unchecked, with no message or cause, so callers need not declare it.
 */
package jp.co.milarix.jsphoto.imagerecognition.exceptions;

/**
 * リクエストエラーが発生した場合の例外。
 */
public class BadRequestException extends RuntimeException {

	private static final long serialVersionUID = 6031556604589621110L;

}
