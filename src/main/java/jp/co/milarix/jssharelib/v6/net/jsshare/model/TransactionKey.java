/*
 * Holder for a single transaction id; no behavior.
 */
package jp.co.milarix.jssharelib.v6.net.jsshare.model;

public class TransactionKey {
	
	/** トランザクションID */
	public Long transactionId;
}
