/*
 * Declares an empty public class with no fields or methods.
 */
package jp.quaretix.android.milarix.jsphoto.v6.provider;

public class AccountHelper {

}
