/*
 * Unchecked, with no message or cause, so callers need not declare it.
 */
package jp.co.milarix.jsphoto.imagerecognition.exceptions;

/**
 * データが無い場合の例外。
 */
public class NoDataException extends RuntimeException {

	private static final long serialVersionUID = 2109153369346971827L;

}
