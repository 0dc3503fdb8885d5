/*
 * String constants naming service types, plus an unmodifiable set of the two Jorlle types.
 */
package jp.co.milarix.jssharelib.v6.net.clients;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * サービス情報(外部サービス)定数クラス
 *
 */
public interface ServiceType {

	/**
	 * ジョルレ端末
	 */
	String JORLLE_LOCAL = "jp.co.milarix.jssharelib/local";

	/**
	 * ジョルレオンライン
	 */
	String JORLLE_ONLINE = "jp.co.milarix.jssharelib/online";

	/**
	 * ClientManager.getExternalServiceClient compares against this value to pick the share client.
	 */
	String SHARE = "net.jsShare";

	/**
	 * Holds only JORLLE_LOCAL and JORLLE_ONLINE, not SHARE; adding to it throws
	 * UnsupportedOperationException.
	 */
	Set<String> $ALL = Collections.unmodifiableSet(new HashSet<String>(Arrays
			.asList(JORLLE_LOCAL, JORLLE_ONLINE)));
}
