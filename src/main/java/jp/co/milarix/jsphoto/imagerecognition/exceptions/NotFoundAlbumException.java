/*
 * Unchecked, with no message or cause, so callers need not declare it.
 */
package jp.co.milarix.jsphoto.imagerecognition.exceptions;

/**
 * アルバムが見つからなかった場合の例外。
 */
public class NotFoundAlbumException extends RuntimeException {

	private static final long serialVersionUID = -8695893660554003542L;

}
