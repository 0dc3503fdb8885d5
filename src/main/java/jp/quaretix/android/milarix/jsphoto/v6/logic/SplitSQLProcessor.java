/*
 * Builds one selection string from a list of items and runs it in batches, so that no single query
 * carries more than a fixed number of conditions. execute drives the loop. Subclasses write each
 * item's condition in onAppendSelection and run each finished batch in onExecuteQuery. They may
 * also seed every new batch through onInitializeSelection.
 */
package jp.quaretix.android.milarix.jsphoto.v6.logic;

import android.content.ContentResolver;
import android.content.Context;

import java.util.Iterator;
import java.util.List;

/**
 * Splits the selection for a list of items into several queries,
 * each holding at most mMaxOperateCount conditions.
 */
public abstract class SplitSQLProcessor<Item, Result> {
	private static final int OPERATION_LIMIT = 999;
	private final int mMaxOperateCount;
	private final ContentResolver mContentResolver;
	private final String mAppendText;

	public SplitSQLProcessor(Context context) {
		this(context, OPERATION_LIMIT, " OR ");
	}

	public SplitSQLProcessor(Context context, int maxOperateCount) {
		this(context, maxOperateCount, " OR ");
	}

	public SplitSQLProcessor(Context context, int maxOperateCount, String appendText) {
		// Any larger request is capped at 999; smaller values, including zero or negative ones,
		// are kept as given.
		mMaxOperateCount = maxOperateCount > OPERATION_LIMIT ? OPERATION_LIMIT : maxOperateCount;
		mContentResolver = context.getContentResolver();
		mAppendText = appendText;
	}

	public final void execute(List<Item> iterable) {
		// Example: five items with a limit of 2 run three queries holding 2, 2 and 1 conditions.
		// An empty list runs no query at all. A limit of 0 or less makes every item run alone.
		int executeCount = Math.min(iterable.size(), mMaxOperateCount);
		StringBuilder selection = new StringBuilder();
		onInitializeSelection(selection);
		int count = 0;
		Iterator<Item> ite = iterable.iterator();
		while (ite.hasNext()) {
			Item item = ite.next();
			if (count > 0) {
				selection.append(mAppendText);
			}
			onAppendSelection(selection, item);
			count++;
			// Items keep being added while the batch has room and more items remain; otherwise the
			// batch is flushed. The hasNext test makes the last, partly filled batch run too.
			if (count <= executeCount - 1 && ite.hasNext()) {
				continue;
			} else {
				onExecuteQuery(mContentResolver, selection.toString());
				// A fresh builder is started only when more items follow, so no empty trailing
				// query is issued.
				if (ite.hasNext()) {
					selection = new StringBuilder();
					onInitializeSelection(selection);
					count = 0;
				}
			}
		}
	}

	public void onInitializeSelection(StringBuilder selection) {}
	/**
	 * Returns null unless a subclass overrides it.
	 */
	public Result getResult() {
		return null;
	}
	public abstract void onAppendSelection(StringBuilder selection, Item item);
	public abstract void onExecuteQuery(ContentResolver contentResolver, String selection);
}
