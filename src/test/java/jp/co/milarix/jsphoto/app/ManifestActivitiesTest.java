/*
 * Runs one test per activity element in the app manifest, building each activity with the intent
 * its caller would send and checking that it comes up cleanly. The parameter list is read from the
 * manifest XML. setUp resets singletons, installs the media store, mounts storage, starts the
 * local server, adds five photos and synchronizes locally. It then reads the lowest album id above
 * 1, with its name, category, priority and photo ids, into fields that callerIntent and album use.
 * The test idles the looper, then fails on a detached window, a background exception, or a warning
 * log carrying a NotFoundException or InflateException.
 */
package jp.co.milarix.jsphoto.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import jp.co.milarix.jsphoto.movie.util.RecolleMovieUtil;
import jp.co.milarix.jsphoto.testing.AppTestSupport;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBConnection;
import jp.quaretix.android.milarix.jsphoto.v6.synchronizer.SynchronizeType;

import jp.co.milarix.jssharelib.v6.JsShareService;
import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.w3c.dom.NodeList;

/**
 * Every activity the manifest declares opens with the extras its caller sends,
 * comes up without an exception, and inflates no view that names a missing resource.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ManifestActivitiesTest {

	/**
	 * The "{0}" name labels each run with the activity class name taken from the manifest, so a
	 * failure report points at a single activity.
	 */
	@Parameters(name = "{0}")
	public static Collection<Object[]> activities() throws Exception {
		// The manifest path is relative to the working directory, so the test has to run from the
		// module root; getElementsByTagName returns the activity elements in document order.
		NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File("src/main/AndroidManifest.xml")).getElementsByTagName("activity");
		List<Object[]> names = new ArrayList<Object[]>();
		for (int i = 0; i < nodes.getLength(); i++) {
			// getAttribute returns the literal attribute text, so Class.forName in the test only
			// resolves fully qualified names; a missing attribute yields an empty string.
			names.add(new Object[] { ((org.w3c.dom.Element) nodes.item(i)).getAttribute("android:name") });
		}
		return names;
	}

	/**
	 * The class name for this run, set once by the parameterized runner.
	 */
	private final String mName;
	/**
	 * The album fields are filled in setUp from the synchronized database and read later by
	 * callerIntent, album and photoPath.
	 */
	private long mAlbumId;
	private String mAlbumName;
	private int mCategory;
	private int mPriority;
	private long[] mPhotoIds;
	/**
	 * Copy-on-write because the uncaught handler may add from background threads while the test
	 * thread iterates the list.
	 */
	private final List<Throwable> mUncaught = new java.util.concurrent.CopyOnWriteArrayList<Throwable>();

	public ManifestActivitiesTest(String name) {
		mName = name;
	}

	@Before
	public void setUp() {
		// Resetting at the start of every run keeps app-level state from one activity's run out of
		// the next.
		AppTestSupport.resetSingletons();
		AppTestSupport.installMediaStore();
		AppTestSupport.mountStorage();
		LocalServer.start();
		LocalServer.reset();
		AppTestSupport.serveBoundService(JsShareService.class);
		// The photos' base time is 30 days back: 30 × 86,400,000 ms = 2,592,000,000 ms before now.
		AppTestSupport.addPhotos("trip", System.currentTimeMillis() - 30L * 86400000L, 60000L, 5);
		// The local synchronize fills the tags and photo_tags tables that the queries below read.
		AppTestSupport.synchronize(SynchronizeType.LOCAL);
		SQLiteDatabase db = DBConnection.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase();
		// Filtering on _id > 1 skips the row with id 1, and ORDER BY _id LIMIT 1 takes the lowest
		// remaining id, so every run picks the same album.
		Cursor album = db.rawQuery("SELECT _id, name, category, priority FROM tags WHERE _id > 1 ORDER BY _id LIMIT 1", null);
		// Failing here stops setUp before the getters below read a cursor that has no row.
		assertTrue("the sync made an album", album.moveToFirst());
		mAlbumId = album.getLong(0);
		mAlbumName = album.getString(1);
		mCategory = album.getInt(2);
		mPriority = album.getInt(3);
		album.close();
		Cursor photos = db.rawQuery("SELECT photo_id FROM photo_tags WHERE tag_id = ?", new String[] { String.valueOf(mAlbumId) });
		// The array is sized from getCount first; i advances only while moveToNext succeeds, so
		// every slot is filled. An album with no photos leaves it empty, and mPhotoIds[0] later
		// throws.
		mPhotoIds = new long[photos.getCount()];
		for (int i = 0; photos.moveToNext(); i++) {
			mPhotoIds[i] = photos.getLong(0);
		}
		photos.close();
		// Logs written during setup are dropped, so only the activity's own logs reach the check
		// at the end of the test.
		ShadowLog.clear();
		// The default handler records exceptions from threads that have no handler of their own,
		// so a crash off the main thread fails the test instead of passing unseen.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				mUncaught.add(e);
			}
		});
	}

	@After
	public void tearDown() {
		// Clearing the handler stops it, and the test instance it holds, from catching exceptions
		// in later tests.
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	@Test
	public void opensWithTheExtrasItsCallerSends() throws Exception {
		// asSubclass throws ClassCastException if a manifest entry is not an Activity, which fails
		// that run.
		Class<? extends Activity> type = Class.forName(mName).asSubclass(Activity.class);
		// The simple class name selects the branch in callerIntent; a name that matches no branch
		// gets a bare intent.
		Intent intent = callerIntent(new Intent(RuntimeEnvironment.getApplication(), type), type.getSimpleName());
		// setup() drives the activity through create, start, postCreate, resume and making it
		// visible.
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		// Five rounds of 200 ms of looper time plus 100 ms of real sleep, about 1.5 s in all, let
		// background work finish and post back to the main thread.
		for (int i = 0; i < 5; i++) {
			ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
			Thread.sleep(100);
		}
		// An activity that finishes itself during start-up counts as having come up.
		assertTrue(activity.getWindow().getDecorView().isAttachedToWindow() || activity.isFinishing());
		// The first recorded throwable fails the test and is attached as the cause.
		for (Throwable e : mUncaught) {
			throw new AssertionError("on a background thread", e);
		}
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			// Only entries at WARN or above that carry one of these two exception types fail;
			// other warnings and errors pass.
			assertFalse(item.tag + ": " + item.msg, item.type >= Log.WARN
					&& (item.throwable instanceof android.content.res.Resources.NotFoundException
							|| item.throwable instanceof android.view.InflateException));
		}
	}

	/** The extras each activity's caller puts in, with the synced album. */
	private Intent callerIntent(Intent intent, String name) {
		// The same id goes into the inserted share row and into every extra that refers to a share
		// album, so the activity finds the row.
		long shareId = 1L;
		if (name.equals("SplashActivity")) {
			intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		} else if (name.equals("AlbumListActivity")) {
			intent.putExtra("jp.co.milarix.jsphoto.EXTRA_REQUEST_TUTORIAL", false);
		} else if (name.equals("AlbumCreateActivity")) {
			intent.putExtra("categroy", -90000).putExtra("album_id", 0L);
		} else if (name.equals("AlbumDeleteActivity")) {
			intent.putExtra("categroy", -90000).putExtra("kind", 0);
		} else if (name.matches("AlbumEditActivity|PhotoAddActivity|PhotoDeleteActivity|PhotoGridActivity|PhotoShareActivity2"
				+ "|AlbumSharedRegisterActivity|SlideshowEditActivity|SharePhotoGridActivity")) {
			// album() adds id, name and possibly the category; priority is added on top for this
			// group.
			album(intent).putExtra("priority", mPriority);
			if (name.equals("AlbumEditActivity")) {
				intent.putExtra("photo_id", mPhotoIds);
			}
		} else if (name.equals("AlbumSelectActivity")) {
			intent.putExtra("photo_id", mPhotoIds);
		} else if (name.matches("PhotoEditionalPagerActivity|SharePhotoEditionalPagerActivity")) {
			ArrayList<Long> checked = new ArrayList<Long>();
			// The check list holds only the first photo id, so this branch throws if the album has
			// no photos.
			checked.add(mPhotoIds[0]);
			album(intent).putExtra("position", 0).putExtra("photo_id", mPhotoIds).putExtra("check_list", checked)
					.putExtra("media_flag", 0);
		} else if (name.equals("PhotoPagerActivity")) {
			// BasePhotoGridFragment sends its kind as an Integer, null for an album's grid.
			album(intent).putExtra("priority", mPriority).putExtra("position", 0).putExtra("media_flag", 0)
					.putExtra("kind", (Integer) null);
		} else if (name.equals("PhotoMemoActivity")) {
			intent.putExtra("data", "a memo").putExtra("name", mAlbumName);
		} else if (name.equals("PhotoShareActivity")) {
			intent.putExtra("album_id", 0L).putExtra(AlbumSharedEditActivity.EXTRA_ALBUM_ID, shareId);
		} else if (name.equals("AlbumSharedEditActivity")) {
			// The cached share row is inserted through the provider before launch; its expiry is
			// 30 days ahead, using the same 2,592,000,000 ms offset as the photos.
			android.content.ContentValues row = new android.content.ContentValues();
			row.put("service_type", "jsshare");
			row.put("service_account", "me");
			row.put("album_id", shareId);
			row.put("album_name", mAlbumName);
			row.put("message", "message");
			row.put("owner_flg", 1);
			row.put("expired", System.currentTimeMillis() + 30L * 86400000L);
			RuntimeEnvironment.getApplication().getContentResolver().insert(jp.co.milarix.jssharelib.v6.provider.JorlleShareProvider
					.getUriFor(RuntimeEnvironment.getApplication(), "extsv_cached_share_albums"), row);
			intent.putExtra(AlbumSharedEditActivity.EXTRA_ALBUM_ID, shareId);
		} else if (name.equals("AlbumSharerAddActivity")) {
			intent.putExtra(AlbumSharerAddActivity.EXTRA_ALBUM_ID, shareId);
		} else if (name.equals("AlbumUrlManageActivity")) {
			intent.putExtra("share_id", shareId);
		} else if (name.equals("AlbumSharerSelectActivity")) {
			intent.putExtra(AlbumSharerSelectActivity.EXTRA_SESSION_KEY, mAlbumId)
					.putExtra(AlbumSharerSelectActivity.EXTRA_ALBUM_NAME, mAlbumName)
					.putExtra(AlbumSharerSelectActivity.EXTRA_ALBUM_MESSAGE, "message")
					.putParcelableArrayListExtra(AlbumSharerSelectActivity.EXTRA_MEDIA_LIST,
							new ArrayList<jp.co.milarix.jssharelib.v6.model.MediaInfo>());
		} else if (name.equals("AlbumShareExecuteActivity")) {
			intent.putExtra(AlbumShareExecuteActivity.EXTRA_SESSION_KEY, mAlbumId)
					.putExtra(AlbumShareExecuteActivity.EXTRA_ALBUM_NAME, mAlbumName)
					.putExtra(AlbumShareExecuteActivity.EXTRA_ALBUM_MESSAGE, "message")
					.putExtra(AlbumShareExecuteActivity.EXTRA_MEDIA_LIST, new ArrayList<jp.co.milarix.jssharelib.v6.model.MediaInfo>())
					.putExtra(AlbumShareExecuteActivity.EXTRA_EXTERNAL_INTENT, new ArrayList<Intent>())
					.putExtra(AlbumShareExecuteActivity.EXTRA_SHARE_ACCOUNTS, new ArrayList<String>());
		} else if (name.equals("FriendListActivity")) {
			intent.putExtra(FriendListActivity.EXTRAS_WINDOW_MODE, 2);
		} else if (name.equals("ShareAcceptActivity")) {
			intent.putExtra(ShareAcceptActivity.EXTRA_NOTIFICATION_CACHE_ID, "1");
		} else if (name.equals("SharedAlbumDownloadActivity")) {
			intent.setData(Uri.parse("http://127.0.0.1:18765/jsshare/album/1?albumToken=token"));
		} else if (name.equals("SharePreviewActivity")) {
			intent.putExtra(SharePreviewActivity.EXTRA_ALBUM_TOKEN, "token").putExtra(SharePreviewActivity.EXTRA_ALBUM_ID, "1");
		} else if (name.equals("ShareRequestActivity")) {
			intent.putExtra(ShareRequestActivity.EXTRA_ALBUM_TOKEN, "token").putExtra(ShareRequestActivity.EXTRA_ALBUM_ID, "1");
		} else if (name.equals("SidemenuActivity")) {
			intent.putExtra("slide", 1).putExtra("categroy", -90000).putExtra("kind", 0);
		} else if (name.equals("BgmSelectActivity") || name.equals("SlideshowPreviewActivity")) {
			// Here "photo_id" carries a string array with the first photo's file path, not ids.
			intent.putExtra("photo_id", new String[] { photoPath() }).putExtra("album_id", mAlbumId);
		} else if (name.equals("SlideshowPlayActivity")) {
			// Polls up to 200 rounds of looper idle plus 50 ms sleep, about 10 s, for the album's
			// metadata file to appear.
			File meta = new File(RecolleMovieUtil.getMetadataPath(RuntimeEnvironment.getApplication(), mAlbumId));
			for (int i = 0; i < 200 && !meta.exists(); i++) {
				ShadowLooper.idleMainLooper();
				// An interruption is ignored and polling carries on.
				try { Thread.sleep(50); } catch (InterruptedException e) { }
			}
			assertTrue("the sync made the album's slideshow", meta.exists());
			intent.putExtra("metadata", RecolleMovieUtil.getMetadataPath(RuntimeEnvironment.getApplication(), mAlbumId))
					.putExtra("album_id", mAlbumId);
		} else if (name.equals("SlideshowSaveConditionActivity")) {
			intent.putExtra("album_id", mAlbumId);
		} else if (name.equals("VideoDownloadActivity")) {
			intent.setAction(Intent.ACTION_MAIN).putExtra("videoId", 1L)
					.putExtra("videoUri", "http://127.0.0.1:18765/video/1.mp4").putExtra("selectType", 1).putExtra("noticeType", 5);
		} else if (name.equals("VideoShareActivity")) {
			intent.putExtra("videoUri", "file:///sdcard/Movies/1.mp4");
		}
		return intent;
	}

	/**
	 * Adds the id and name of the album from setUp. For example, priority -1 with category 0 gets
	 * no "categroy" extra, while priority 3 with category 0 gets "categroy" 0.
	 */
	private Intent album(Intent intent) {
		intent.putExtra("album_id", mAlbumId).putExtra("name", mAlbumName);
		// AlbumListFragment leaves the category out for a dated album (priority -1, category 0).
		return mPriority == -1 && mCategory == 0 ? intent : intent.putExtra("categroy", mCategory);
	}

	/**
	 * Returns the data column of the album's first photo; moveToFirst is not checked, so getString
	 * throws if no row matches.
	 */
	private String photoPath() {
		Cursor c = DBConnection.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
				.rawQuery("SELECT data FROM photos WHERE _id = ?", new String[] { String.valueOf(mPhotoIds[0]) });
		c.moveToFirst();
		String path = c.getString(0);
		c.close();
		return path;
	}
}
