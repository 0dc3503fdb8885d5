/*
 * An IllegalArgumentException subtype that declares no members of its own.
 */
package jp.quaretix.android.milarix.jsphoto.v6.logic;

@SuppressWarnings("serial")
public class MergeIllegalArgumentException extends IllegalArgumentException {
}
