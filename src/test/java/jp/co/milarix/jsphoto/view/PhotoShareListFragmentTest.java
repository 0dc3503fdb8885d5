/*
 * Checks that both share screens hand content to other apps through intents. The photo test reuses
 * the synced album list and the grid helper of other screen tests, opens PhotoShareActivity2 from
 * the grid's share menu item, checks two photos, goes on and taps the send-to-other target, then
 * reads the multiple-send intent it started. The video test registers a fake installed app in
 * Robolectric's package manager and checks that VideoShareActivity sends the given video URI
 * straight to that app's activity. Both find the target row by its text through tapTarget.
 */
package jp.co.milarix.jsphoto.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.app.AlbumListActivity;
import jp.co.milarix.jsphoto.app.PhotoGridActivity;
import jp.co.milarix.jsphoto.app.PhotoPagerActivityTest;
import jp.co.milarix.jsphoto.app.PhotoShareActivity2;
import jp.co.milarix.jsphoto.app.VideoShareActivity;
import jp.co.milarix.jsphoto.testing.AppTestSupport;
import jp.quaretix.android.milarix.jsphoto.v6.synchronizer.ISynchronizeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

/** Open in other apps: an album's photos (PhotoShareActivity2) and a downloaded video (VideoShareActivity). */
@RunWith(RobolectricTestRunner.class)
public class PhotoShareListFragmentTest {

	/** Taps the row of the share list that shows the text. */
	private static void tapTarget(Activity activity, String label) {
		// Matches each adapter item's toString against the label, clicks the first match with its
		// index as both position and id, and fails the test if no row matches.
		ListView targets = (ListView) activity.findViewById(R.id.sharelist);
		for (int i = 0; i < targets.getAdapter().getCount(); i++) {
			if (label.equals(targets.getAdapter().getItem(i).toString())) {
				targets.performItemClick(targets.getChildAt(i), i, i);
				return;
			}
		}
		throw new AssertionError("no " + label);
	}

	@Test
	public void photosPickedFromAnAlbumAreSentToOtherApps() throws Exception {
		// The one-slot array only receives the bound sync manager, which this test does not use.
		AlbumListActivity albums = AlbumListFragmentTest.startSynced(new ISynchronizeManager[1]);
		PhotoGridActivity grid = PhotoPagerActivityTest.openGrid(albums);
		shadowOf(grid).getOptionsMenu().performIdentifierAction(R.id.share, 0);
		// Builds the share screen from the intent the menu action started, as the system would.
		PhotoShareActivity2 share = Robolectric.buildActivity(PhotoShareActivity2.class,
				shadowOf(grid).getNextStartedActivity()).setup().get();
		final AdapterView<?> photos = (AdapterView<?>) share.findViewById(android.R.id.list);
		// Five photos plus the divider row make 6 entries; the wait ends once the adapter is set
		// and holds all of them.
		AppTestSupport.idleUntil(10000, new Callable<Boolean>() {
			public Boolean call() {
				return photos.getAdapter() != null && photos.getAdapter().getCount() == 6;
			}
		});
		// The two newest photos (the divider comes first).
		photos.getChildAt(1).findViewById(R.id.checked).performClick();
		photos.getChildAt(2).findViewById(R.id.checked).performClick();
		// Idling after the next action lets the share target list fill before a row is tapped.
		shadowOf(share).getOptionsMenu().performIdentifierAction(R.id.next, 0);
		ShadowLooper.idleMainLooper();
		tapTarget(share, share.getString(R.string.send_other));

		Intent sent = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
		assertEquals("image/*", sent.getType());
		// Compared as sets, so the order of the stream extras does not matter, only that exactly
		// these two URIs are sent.
		assertEquals(new HashSet<Uri>(Arrays.asList(Uri.parse("content://media/external/images/media/5"),
				Uri.parse("content://media/external/images/media/4"))),
				new HashSet<Uri>(sent.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)));
	}

	@Test
	public void aDownloadedVideoGoesToTheInstalledAppChosen() throws Exception {
		// The activity gets a launcher filter and a SEND filter for video/mp4, so the package
		// manager resolves it both as an installed app and as a receiver of the video.
		ComponentName line = new ComponentName("jp.naver.line.android", "jp.naver.line.android.SendActivity");
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		packages.addActivityIfNotPresent(line);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(line, launcher);
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
		send.addCategory(Intent.CATEGORY_DEFAULT);
		send.addDataType("video/mp4");
		packages.addIntentFilterForActivity(line, send);

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoShareActivity.class);
		// The screen gets only the URI of the video, which must come back unchanged as the stream
		// extra.
		intent.putExtra("videoUri", "content://media/external/video/media/7");
		VideoShareActivity share = Robolectric.buildActivity(VideoShareActivity.class, intent).setup().get();
		tapTarget(share, share.getString(R.string.send_line));

		Intent sent = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("video/mp4", sent.getType());
		// The intent names that app's activity directly instead of going through a chooser.
		assertEquals(line, sent.getComponent());
		assertEquals(Uri.parse("content://media/external/video/media/7"), sent.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
