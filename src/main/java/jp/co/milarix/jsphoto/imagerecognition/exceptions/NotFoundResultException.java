/*
 * Unchecked, with no message or cause, so callers need not declare it.
 */
package jp.co.milarix.jsphoto.imagerecognition.exceptions;

/**
 * 解析結果が見つからなかった場合の例外。
 */
public class NotFoundResultException extends RuntimeException {

	private static final long serialVersionUID = 6010326751319842482L;

}
