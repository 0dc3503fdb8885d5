/*
 * Loads album categories from the provider's category URI. loadInBackground builds a WHERE clause
 * from two constructor settings: whether only categories that contain albums are wanted, and which
 * service kind to show. Rows are sorted by count descending, then by ID ascending.
 */
package jp.quaretix.android.milarix.jsphoto.v6.content;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import jp.quaretix.android.milarix.jsphoto.v6.accessor.AccountAccessor;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;

/**
 * カテゴリー一覧を取得するローダです。
 * 
 * 
 */
public class CategoryLoader extends CursorLoader implements DBParams {
	private boolean mExistsAlbum;
	private Integer mKindId;

	public CategoryLoader(Context context, boolean existsAlbum, int kindId) {
		super(context);
		mExistsAlbum = existsAlbum;
		mKindId = kindId;
	}

	@Override
	public Cursor loadInBackground() {
		StringBuilder selection = new StringBuilder();
		// Each later clause adds AND only when the builder already holds text, so the selection
		// never starts with AND. For example, existsAlbum true with KIND_FACEBOOK gives "_count >
		// 0 AND priority = " followed by the Facebook priority.
		if (mExistsAlbum) {
			selection.append("_count").append(" > ").append(0);
		}
		if (mKindId != null) {
			switch(mKindId) {
			case KIND_LOCAL:
				if (selection.length() > 0) {
					selection.append(" AND ");
				}
				selection.append("priority").append(" != ").append(PRIORITY_PICASA);
				selection.append(" AND ");
				selection.append("priority").append(" != ").append(PRIORITY_PICASA_INSTANTUPLOAD);
				selection.append(" AND ").append("priority")
						.append(" != ").append(PRIORITY_FACEBOOK);
				break;
			case KIND_PICASA:
				if (selection.length() > 0) {
					selection.append(" AND ");
				}
				// The parentheses keep the OR between the two Picasa priorities inside any AND
				// with the count filter.
				selection.append("(");
				selection.append("priority").append(" = ").append(PRIORITY_PICASA);
				selection.append(" OR ");
				selection.append("priority").append(" = ").append(PRIORITY_PICASA_INSTANTUPLOAD);
				selection.append(")");
				break;
			case KIND_FACEBOOK:
				if (selection.length() > 0) {
					selection.append(" AND ");
				}
				selection.append("priority").append(" = ").append(PRIORITY_FACEBOOK);
				break;
			// Any other kind hides the Picasa or Facebook priorities only when that service's
			// account is disabled. With both accounts enabled and existsAlbum false, the selection
			// string stays empty.
			default:
				if(!AccountAccessor.isPicasaEnabled(getContext())){
					if (selection.length() > 0) {
						selection.append(" AND ");
					}
					selection.append("priority").append(" != ").append(PRIORITY_PICASA);
					selection.append(" AND ");
					selection.append("priority").append(" != ").append(PRIORITY_PICASA_INSTANTUPLOAD);
				}
				if(!AccountAccessor.isFacebookEnabled(getContext())){
					if (selection.length() > 0) {
						selection.append(" AND ");
					}
					selection.append("priority").append(" != ").append(PRIORITY_FACEBOOK);
				}
				break;
			}
			
		}

		StringBuilder sortOrder = new StringBuilder();
		sortOrder.append("_count").append(" DESC ");
		sortOrder.append(",").append("_id").append(" ASC ");

		return getContext().getContentResolver().query(
				JsPhotoProvider.Album.CONTENT_URI_CATEGORY, null, selection.toString(),
				null, sortOrder.toString());
	}

}
