/*
 * Hosts one photo-deleting fragment in a plain container, choosing the favourites variant when the
 * intent's priority extra is -90001, and hands all intent extras to the fragment as its arguments.
 */
package jp.co.milarix.jsphoto.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.view.PhotoDeleteForFavoriteFragment;
import jp.co.milarix.jsphoto.view.PhotoDeleteFragment;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;

/**
 * ぶら下がりフラグメントをホストするアクティビティ。
 * 
 * 
 */
public class PhotoDeleteActivity extends BaseActivity {

	/**
	 * コンテナのID。
	 */
	private static final int CONTAINER_ID = R.id.container;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// コンテントビューをセット
		setContentView(R.layout.simple_container);

		// コンテントを挿すフラグメントが
		// リクリエイションのときすでにセットされている場合がある
		if (savedInstanceState == null) {

			// フラグメントを生成し、トランザクション
			// priorityがお気に入り(-90001)の場合はお気に入り用フラグメント
			Fragment grid = null;
			// A missing extra gives -2, which, like any value but -90001, selects the plain
			// PhotoDeleteFragment.
			int searchType = getIntent().getIntExtra("priority", -2);
			switch (searchType) {
			case DBParams.PRIORITY_FAVORITE:
				grid = new PhotoDeleteForFavoriteFragment();
				break;
			default:
				grid = new PhotoDeleteFragment();
			    break;
			}
			// getExtras returns null when the intent has no extras, and the fragment is then
			// created without arguments.
			grid.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction()
					.add(CONTAINER_ID, grid, getString(R.string.tag_photo_delete))
					.commit();
		}
	}

}
