/*
 * Pairs fetched contents of any type with the ETag string that came with them; both fields are
 * final and set once.
 */
package jp.co.milarix.jssharelib.v6.net.clients;

public class RespondedContents<C> {

	public final C contents;

	public final String etag;

	public RespondedContents(C contents, String etag) {
		this.contents = contents;
		this.etag = etag;
	}
}
