/*
 * Unchecked exception carrying only a message, thrown when a migration step fails.
 */
package jp.quaretix.android.milarix.jsphoto.v6.v5;

public class MigrateException extends RuntimeException {
	private static final long serialVersionUID = 8265093529608753454L;

	public MigrateException(String msg) {
		super(msg);
	}
	
}
