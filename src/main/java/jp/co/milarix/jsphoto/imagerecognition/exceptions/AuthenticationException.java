/*
 * Unchecked, with no message or cause, so callers need not declare it.
 */
package jp.co.milarix.jsphoto.imagerecognition.exceptions;

/**
 * 認証エラーが発生した場合の例外。
 */
public class AuthenticationException extends RuntimeException {

	private static final long serialVersionUID = 279257956042831676L;

}
