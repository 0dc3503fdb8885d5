/*
 * Opens an album for editing from a synced album list, picks the TRAVEL category in the picker
 * dialog, and saves. The test checks the category button's label right after the pick. It then
 * waits until some album in the album list's adapter carries that category.
 */
package jp.co.milarix.jsphoto.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.DialogFragment;
import android.widget.AdapterView;
import android.widget.Button;

import java.util.concurrent.Callable;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.app.AlbumEditActivity;
import jp.co.milarix.jsphoto.app.AlbumListActivity;
import jp.co.milarix.jsphoto.app.PhotoGridActivity;
import jp.co.milarix.jsphoto.app.PhotoPagerActivityTest;
import jp.co.milarix.jsphoto.entity.AlbumInfo;
import jp.co.milarix.jsphoto.testing.AppTestSupport;
import jp.quaretix.android.milarix.jsphoto.v6.helper.CategoryHelper;
import jp.quaretix.android.milarix.jsphoto.v6.synchronizer.ISynchronizeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SelectCategoryFragmentTest {

	/**
	 * Category id used both as the picker row's item id and as the AlbumInfo category value.
	 */
	private static final int TRAVEL = 10;

	@Test
	public void theCategoryPickedWhileEditingAnAlbumIsSaved() throws Exception {
		AlbumListActivity albums = AlbumListFragmentTest.startSynced(new ISynchronizeManager[1]);
		final AlbumListFragment list = AlbumListFragmentTest.albumList(albums);
		PhotoGridActivity grid = PhotoPagerActivityTest.openGrid(albums);
		// The edit menu item starts AlbumEditActivity for a result; that intent is used to build
		// the edit screen.
		shadowOf(grid).getOptionsMenu().performIdentifierAction(R.id.edit_album, 0);
		AlbumEditActivity edit = Robolectric.buildActivity(AlbumEditActivity.class,
				shadowOf(grid).getNextStartedActivityForResult().intent).setup().get();
		Button category = (Button) edit.findViewById(R.id.merge_category);
		category.performClick();
		ShadowLooper.idleMainLooper();

		// The picker is found by its fragment tag once the looper has run the button's click.
		DialogFragment picker = (DialogFragment) edit.getSupportFragmentManager().findFragmentByTag("select_category_dialog");
		final AdapterView<?> categories = (AdapterView<?>) picker.getView().findViewById(R.id.list);
		// The picker's rows load asynchronously, so the test waits up to 5 s for at least one.
		AppTestSupport.idleUntil(5000, new Callable<Boolean>() {
			public Boolean call() {
				return categories.getCount() > 0;
			}
		});
		int position = 0;
		// Scans forward to the row whose item id is TRAVEL; the picker has to list that category.
		while (categories.getItemIdAtPosition(position) != TRAVEL) {
			position++;
		}
		// The click passes both the found position and the category id as the row id.
		categories.performItemClick(null, position, TRAVEL);
		ShadowLooper.idleMainLooper();
		assertEquals(CategoryHelper.getName(edit, TRAVEL).toString(), category.getText().toString());

		shadowOf(edit).getOptionsMenu().performIdentifierAction(R.id.execute, 0);
		// Saving reaches the album list asynchronously. Each adapter item is a group of AlbumInfo,
		// so the test checks every album of every item for TRAVEL.
		AppTestSupport.idleUntil(10000, new Callable<Boolean>() {
			public Boolean call() {
				BaseAlbumGridAdapter adapter = (BaseAlbumGridAdapter) list.getAdapter();
				for (int i = 0; i < adapter.getCount(); i++) {
					for (AlbumInfo album : adapter.getItem(i)) {
						if (album.category == TRAVEL) {
							return true;
						}
					}
				}
				return false;
			}
		});
	}
}
