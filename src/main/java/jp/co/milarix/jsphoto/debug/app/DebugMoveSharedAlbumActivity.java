/*
 * Debug tool that moves one tag_directories row under a new parent. onExecute reads a tag id and a
 * parent id from two text fields and updates the row with that tag_id inside a transaction, off
 * the main thread. The pressed view is disabled while the task runs.
 */
package jp.co.milarix.jsphoto.debug.app;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.app.BaseActivity;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBConnection;

/**
 * 共有アルバム移動簡易実装
 * 
 */
public class DebugMoveSharedAlbumActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.debug_activity_move_share_album);
	}
	
	/**
	 * The clicked view is disabled in onPreExecute and re-enabled in onPostExecute, so a second
	 * press cannot start an overlapping update.
	 */
	public void onExecute(final View view) {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
				view.setEnabled(false);
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				String tagIdText = ((EditText)findViewById(R.id.editText1)).getText().toString();
				String parentIdText = ((EditText)findViewById(R.id.editText2)).getText().toString();
				
				// Long.valueOf throws NumberFormatException on empty or non-numeric input; the
				// update is then skipped.
				long tagId;
				long parentId;
				try {
					tagId = Long.valueOf(tagIdText);
					parentId = Long.valueOf(parentIdText);
				} catch (NumberFormatException e) {
					return false;
				}
				
				SQLiteDatabase db = (SQLiteDatabase) DBConnection.getInstance(
						getApplicationContext()).getWritableDatabase();
				
				ContentValues cv = new ContentValues();
				// tag_id is written back with the same value it is matched on, so only parent_id
				// actually changes.
				cv.put("tag_id", tagId);
				cv.put("parent_id", parentId);
				String whereClause = "tag_id" + "=?";
				String[] whereArgs = {
						String.valueOf(tagId),
				};
				
				db.beginTransaction();
				try {
					int rowCount = db.update("tag_directories", cv, whereClause, whereArgs);
					// The update is committed only when exactly one row matched. If several rows
					// match, endTransaction rolls them back; an unknown tag id updates 0 rows,
					// leaving nothing to keep.
					if(rowCount == 1) {
						db.setTransactionSuccessful();
						return true;
					}
				} finally {
					// endTransaction also runs on the early return. It commits only if
					// setTransactionSuccessful was called and rolls back otherwise.
					db.endTransaction();
				}
				
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				view.setEnabled(true);
			}
		}.execute();
	}
}
