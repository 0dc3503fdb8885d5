/*
 * Loads every row of the provider's category table without a selection, sorted by order_id
 * ascending, so categories come back in their stored order.
 */
package jp.quaretix.android.milarix.jsphoto.v6.content;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;

/**
 * カテゴリー一覧を取得するローダです。
 * 
 * 
 */
public class CategoryOrderLoader extends CursorLoader implements DBParams {

	public CategoryOrderLoader(Context context) {
		super(context);
	}

	@Override
	public Cursor loadInBackground() {
		StringBuilder sortOrder = new StringBuilder();
		sortOrder.append("order_id").append(" ASC ");

		// A null projection requests all columns.
		return getContext().getContentResolver().query(
				JsPhotoProvider.Category.CONTENT_URI_TABLE, null,
				null, null, sortOrder.toString());
	}
}
