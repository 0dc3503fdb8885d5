/*
 * Unchecked exception whose message embeds the given file path; it carries no cause.
 */
package jp.co.milarix.jsphoto.imagerecognition.exceptions;

public class IgnoreFileException extends RuntimeException {

	private static final long serialVersionUID = -6494559784775525850L;
	public IgnoreFileException(String path) {
		super(String.format("File[%s] skipped, because that extension is ignore case.", path));
	}
}
