/*
 * Unchecked, with no message or cause, so callers need not declare it.
 */
package jp.co.milarix.jsphoto.imagerecognition.exceptions;

/**
 * 実行可能なStateではない場合の例外。
 */
public class NotExecutableStateException extends RuntimeException {

	private static final long serialVersionUID = 8189286598720050243L;

}
