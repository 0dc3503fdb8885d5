/*
 * Unchecked, with no message or cause, so callers need not declare it.
 */
package jp.co.milarix.jsphoto.imagerecognition.exceptions;

/**
 * 前提処理失敗が発生した場合の例外。
 */
public class PreconditionFailedException extends RuntimeException {

	private static final long serialVersionUID = -3081033331876511710L;

}
