/*
 * Service type and account column names shared by every cache table layout here.
 */
package jp.co.milarix.jssharelib.v6.net.cache.db;

/**
 * サービス識別子群
 *
 */
public interface CServiceIdentifier {
	/* カラム名 */
	String SERVICE_TYPE = "service_type";
	/**
	 * With SERVICE_TYPE, scopes each cached row to one service account.
	 */
	String SERVICE_ACCOUNT = "service_account";
}
