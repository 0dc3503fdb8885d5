/*
 * Unchecked IllegalStateException whose optional message puts "search with" before the given
 * account name.
 */
package jp.quaretix.android.milarix.jsphoto.v6.authenticator;

public class NotFoundAccountException extends IllegalStateException {
	public NotFoundAccountException() {
		super();
	}
	
	public NotFoundAccountException(String accountName) {
		super("search with " + accountName);
	}
}
