/*
 * Drives the slideshow screens under Robolectric against a media store seeded with five photos.
 * setUp syncs them into one date album, waits for its slideshow-created broadcast, and records the
 * album id and the slideshow's metadata file. The tests then walk four paths: edit, music choice,
 * preview and save into the album list; the editor's refusal of an empty selection; the list's
 * rebuilding of a deleted slideshow; and the play screen's route to the save options. assertPlays
 * renders a MovieView into a bitmap until it reports playing, then compares the centre pixel with
 * the first photo. slideshowList brings the album list's first page forward and finds its
 * fragment.
 */
package jp.co.milarix.jsphoto.app;

import static jp.co.milarix.jsphoto.testing.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.simpleframework.xml.core.Persister;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.movie.engine.tags.JsMovie;
import jp.co.milarix.jsphoto.movie.player.MovieView;
import jp.co.milarix.jsphoto.movie.service.MovieServiceIntent;
import jp.co.milarix.jsphoto.movie.util.RecolleMovieUtil;
import jp.co.milarix.jsphoto.testing.AppTestSupport;
import jp.co.milarix.jsphoto.view.CreateVideoConfirmFragment;
import jp.co.milarix.jsphoto.view.SlideshowListFragment;
import jp.quaretix.android.milarix.jsphoto.v6.logic.SlideshowHelper;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;

@RunWith(RobolectricTestRunner.class)
public class SlideshowTest {

	/** The colour of the oldest photo, p0, which every slideshow here opens with. */
	private static final int FIRST_PHOTO = 0x3366CC;

	private Application app;
	/**
	 * The id of the date album the sync creates, read in setUp as the album row with priority -1;
	 * every test addresses its slideshow by it.
	 */
	private long albumId;
	/**
	 * The slideshow's metadata file for that album: the edit test reads it back as a JsMovie, and
	 * the list test deletes it and expects it made again.
	 */
	private File meta;
	/**
	 * Counts slideshow-created broadcasts from setUp on; setUp waits for 1, and the list test
	 * expects 2 after a rebuild.
	 */
	private int created;

	@Before
	public void setUp() throws Exception {
		// Singletons are reset first so that state left by an earlier test does not carry into the
		// sync this test runs.
		AppTestSupport.resetSingletons();
		AppTestSupport.mountExternalStorage();
		AppTestSupport.installMediaStore();
		// Five photos with the prefix p, from a start time onward by a fixed step; the tests below
		// treat p0 as the oldest and p4 as the newest.
		AppTestSupport.addPhotos("p", 1400000000000L, 60000L, 5);
		app = RuntimeEnvironment.getApplication();
		// The receiver is registered before the sync starts, so that the first created broadcast
		// is counted rather than missed.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				created++;
			}
		}, new IntentFilter(MovieServiceIntent.ACTION_SLIDESHOW_CREATED));
		// The sync makes one date album of the five photos, and its slideshow.
		AppTestSupport.syncLocalMedia();
		// The album query below needs the sync to be done, so setUp blocks until the first
		// slideshow has been reported.
		waitFor(() -> created == 1);
		// A date album is the row with priority -1; the first such row is taken, which is the one
		// album this sync makes.
		Cursor c = app.getContentResolver().query(JsPhotoProvider.Album.CONTENT_URI_TABLE, null,
				"priority = -1", null, null);
		c.moveToFirst();
		albumId = c.getLong(c.getColumnIndex("_id"));
		c.close();
		meta = new File(RecolleMovieUtil.getMetadataPath(app, albumId));
		// The device's audio decoder, for the background music.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
	}

	/**
	 * The editor drops the newest photo, the music list picks its second entry, and the preview
	 * plays and is accepted. Its result is then passed back by hand through the music screen and
	 * the editor, so both finish, and the saved XML is checked.
	 */
	@Test
	public void editChooseMusicPreviewAndSaveShowsTheSlideshowInTheList() throws Exception {
		// PhotoGridFragment's "edit slideshow" extras for a date album, which has no category
		Intent edit = new Intent(app, SlideshowEditActivity.class).putExtra("album_id", albumId)
				.putExtra("priority", Integer.valueOf(-1)).putExtra("name", (String) null)
				.putExtra("categroy", (Integer) null);
		SlideshowEditActivity editor = Robolectric.buildActivity(SlideshowEditActivity.class, edit).setup().get();
		GridView grid = (GridView) editor.findViewById(R.id.lstPhoto);
		waitFor(() -> grid.getChildCount() == 5);
		grid.getChildAt(0).findViewById(R.id.checked).performClick(); // the newest, p4, is left out
		shadowOf(editor).clickMenuItem(R.id.bgm);
		Intent toBgm = shadowOf(editor).getNextStartedActivity();
		BgmSelectActivity bgm = Robolectric.buildActivity(BgmSelectActivity.class, toBgm).setup().get();
		// Position 1 of the music list is expected to carry calm.mp3, which the preview intent
		// must pass on as its bgm extra.
		shadowOf((ListView) bgm.findViewById(R.id.lstBgm)).performItemClick(1);
		shadowOf(bgm).clickMenuItem(R.id.actionGoToPreview);
		Intent toPreview = shadowOf(bgm).getNextStartedActivity();
		assertEquals("calm.mp3", toPreview.getStringExtra("bgm"));
		SlideshowPreviewActivity preview = Robolectric.buildActivity(SlideshowPreviewActivity.class, toPreview)
				.setup().get();
		assertPlays((MovieView) preview.findViewById(R.id.movieView));
		shadowOf(preview).clickMenuItem(R.id.complete);
		assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
		// Robolectric does not deliver activity results on its own, so the preview's OK goes back
		// by hand, first to the music screen and then to the editor.
		shadowOf(bgm).receiveResult(toPreview, Activity.RESULT_OK, null);
		shadowOf(editor).receiveResult(toBgm, Activity.RESULT_OK, null);
		assertTrue(bgm.isFinishing() && editor.isFinishing());

		// Reads the saved metadata with Simple XML; four frames ending in p0.jpg to p3.jpg prove
		// both that p4 was left out and that the order is oldest first.
		JsMovie movie = new Persister().read(JsMovie.class, meta);
		assertEquals("calm.mp3", movie.meta.bgm);
		assertEquals(4, movie.frames.length);
		for (int i = 0; i < 4; i++) {
			assertTrue(movie.frames[i].src.endsWith("/p" + i + ".jpg"));
		}
		// Saving from the editor must leave the album flagged as manually edited.
		assertTrue(SlideshowHelper.getInstance().isManualEdited(app, albumId));

		// The list, page 0 of the album list, shows it; a tap on its picture plays it.
		AlbumListActivity albums = Robolectric.buildActivity(AlbumListActivity.class).setup().get();
		ListView list = slideshowList(albums).getListView();
		waitFor(() -> list.getChildCount() == 1);
		View row = list.getChildAt(0);
		// the row in the middle of the list plays its slideshow by itself
		assertPlays((MovieView) row.findViewById(R.id.slideshow));
		// Tapping the row's picture must start the player with the metadata path and the album id;
		// the share button must start the save conditions with the album id.
		row.findViewById(R.id.photo).performClick();
		Intent play = shadowOf(albums).getNextStartedActivity();
		assertEquals(SlideshowPlayActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(meta.getPath(), play.getStringExtra("metadata"));
		assertEquals(albumId, play.getLongExtra("album_id", -1));
		row.findViewById(R.id.share).performClick();
		Intent save = shadowOf(albums).getNextStartedActivity();
		assertEquals(SlideshowSaveConditionActivity.class.getName(), save.getComponent().getClassName());
		assertEquals(albumId, save.getLongExtra("album_id", -1));
	}

	@Test
	public void theEditorWantsAtLeastOnePhoto() throws Exception {
		SlideshowEditActivity editor = Robolectric.buildActivity(SlideshowEditActivity.class,
				new Intent(app, SlideshowEditActivity.class).putExtra("album_id", albumId)).setup().get();
		GridView grid = (GridView) editor.findViewById(R.id.lstPhoto);
		waitFor(() -> grid.getChildCount() == 5);
		// Unchecking all five leaves nothing selected, so the music menu must start no activity
		// and show the slideshow_select_less text as a toast instead.
		for (int i = 0; i < 5; i++) {
			grid.getChildAt(i).findViewById(R.id.checked).performClick();
		}
		shadowOf(editor).clickMenuItem(R.id.bgm);
		assertEquals(null, shadowOf(editor).getNextStartedActivity());
		assertEquals(app.getString(R.string.slideshow_select_less), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theListMakesAMissingSlideshowBeforeItShowsTheAlbum() throws Exception {
		// With the metadata removed, the list must first show the creating text in its empty view.
		// It must then make the slideshow again, which gives a second created broadcast, one row
		// and the file back on disk.
		assertTrue(RecolleMovieUtil.removeMetadata(app, albumId));
		AlbumListActivity albums = Robolectric.buildActivity(AlbumListActivity.class).setup().get();
		SlideshowListFragment fragment = slideshowList(albums);
		ListView list = fragment.getListView();
		// This check runs straight after setup, before the waitFor below, while the rebuild is
		// still pending.
		assertEquals(app.getString(R.string.slideshow_creating),
				((TextView) fragment.getView().findViewById(android.R.id.empty)).getText().toString());
		waitFor(() -> list.getChildCount() == 1);
		assertEquals(2, created);
		assertTrue(meta.exists());
	}

	@Test
	public void playShowsTheSlideshowAndLeadsToItsSaveConditions() throws Exception {
		Intent play = new Intent(app, SlideshowPlayActivity.class).putExtra("metadata", meta.getPath())
				.putExtra("album_id", albumId);
		SlideshowPlayActivity player = Robolectric.buildActivity(SlideshowPlayActivity.class, play).setup().get();
		assertPlays((MovieView) player.findViewById(R.id.movieView));
		// Share must finish the player and start the save-condition screen for the same album.
		player.findViewById(R.id.btnShare).performClick();
		assertTrue(player.isFinishing());
		Intent save = shadowOf(player).getNextStartedActivity();
		SlideshowSaveConditionActivity conditions = Robolectric
				.buildActivity(SlideshowSaveConditionActivity.class, save).setup().get();
		ListView options = (ListView) conditions.findViewById(R.id.list);

		// "make a video and save it" asks for the terms first, then confirms the request
		shadowOf(options).performItemClick(2);
		Intent terms = shadowOf(conditions).getNextStartedActivity();
		assertEquals(TermsAndConditionsActivity.class.getName(), terms.getComponent().getClassName());
		// The terms screen's OK is delivered by hand, after which the first confirm dialog must
		// appear.
		shadowOf(conditions).receiveResult(terms, Activity.RESULT_OK, null);
		assertVideoRequest(conditions, false);
		// "make a video and share it" confirms at once, now that the terms are agreed
		shadowOf(options).performItemClick(0);
		assertVideoRequest(conditions, true);
		// "share with friends" needs a share-server account, which this user has not registered
		shadowOf(options).performItemClick(1);
		// The share error arrives as a toast, possibly after background work, so the test polls
		// for any toast before checking the text and that the screen finishes.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(conditions.isFinishing());
		assertEquals(app.getString(R.string.album_share_error_message), ShadowToast.getTextOfLatestToast());
	}

	private void assertVideoRequest(Activity conditions, boolean share) {
		// Idles the main looper so the confirm dialog is attached before it is looked up by the
		// tag "dialog".
		shadowOf(android.os.Looper.getMainLooper()).idle();
		DialogFragment dialog = (DialogFragment) conditions.getFragmentManager().findFragmentByTag("dialog");
		assertTrue(dialog instanceof CreateVideoConfirmFragment);
		assertEquals(albumId, dialog.getArguments().getLong("album_id"));
		assertEquals(share, dialog.getArguments().getBoolean("share_video"));
		// The dialog is dismissed and the looper idled again, so the next option click starts with
		// no dialog on screen.
		dialog.dismiss();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static SlideshowListFragment slideshowList(AlbumListActivity albums) {
		((ViewPager) albums.findViewById(R.id.viewpager)).setCurrentItem(0, false);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		for (Fragment fragment : albums.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof SlideshowListFragment) {
				return (SlideshowListFragment) fragment;
			}
		}
		throw new AssertionError("no slideshow list");
	}

	/** Draws the movie view, as the screen does, until it plays; then it shows the first photo. */
	private static void assertPlays(MovieView view) throws Exception {
		// The bitmap takes the view's size, so the view must already be laid out; a zero width or
		// height makes createBitmap throw.
		Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		waitFor(() -> {
			// Each poll draws a frame, as the screen would, and the loop ends once isPlaying turns
			// true.
			view.draw(new Canvas(screen));
			return view.isPlaying();
		});
		view.draw(new Canvas(screen));
		// Only the centre pixel is sampled, and each channel may differ from FIRST_PHOTO by at
		// most 7. Red 0x33 = 51, for example, accepts 44 to 58. The failure message is the pixel
		// in hex.
		int pixel = screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 2);
		assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(pixel) - Color.red(FIRST_PHOTO)) < 8
				&& Math.abs(Color.green(pixel) - Color.green(FIRST_PHOTO)) < 8
				&& Math.abs(Color.blue(pixel) - Color.blue(FIRST_PHOTO)) < 8);
	}
}
