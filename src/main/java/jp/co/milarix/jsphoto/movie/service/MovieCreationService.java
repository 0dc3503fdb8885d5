/*
 * Generates slideshow movies for albums on the IntentService worker thread, steered by command
 * intents that the static helpers build. onStart runs interceptIntent on the main thread, which
 * updates the shared atomic state and the power flag before the intent is queued. onHandleIntent
 * then chooses its work from that state, not from the intent's command, and holds a partial wake
 * lock while it runs. The album loops poll isSuspended after each album, so a suspend that arrives
 * mid-run can stop a loop. A run that ends without suspending resets the state to idle and
 * broadcasts the completed action.
 */
package jp.co.milarix.jsphoto.movie.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.milarix.jsphoto.movie.maker.AlbumMovieMaker;
import jp.co.milarix.jsphoto.movie.util.RecolleMovieUtil;
import jp.quaretix.android.milarix.jsphoto.v6.content.AlbumLoader;
import jp.quaretix.android.milarix.jsphoto.v6.logic.SlideshowHelper;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;

public  class MovieCreationService extends IntentService {
	/**
	 * Class.toString() yields "class " followed by the full class name, so this tag and both
	 * public extra keys built from it begin with that text.
	 */
	private static final String TAG = MovieCreationService.class.toString();
	public static final String EXTRA_COMMAND = TAG + "extraCommand";
	public static final String EXTRA_ALBUMLIST = TAG + "extraAlbumList";
	/**
	 * This key is private, so only powerConnected and powerDisconnected put the power flag into an
	 * intent.
	 */
	private static final String EXTRA_POWER_CONNECTION = "extraPowerConnection";
	private static final int MOVIE_IMAGE_LIMIT = 30;

	public static final int COMMAND_START = 0;
	public static final int COMMAND_RETRY = 1;
	public static final int COMMAND_SUSPEND= 2;
	public static final int COMMAND_RESUME = 3;
	public static final int COMMAND_NOTIFY = 4;
	public static final int COMMAND_RECREATE = 5;

	//ステート
	private static final int STATE_IDLE = 0; // do nothing here
	private static final int STATE_RUNNING_FIRST = 1; // first movie creation
	private static final int STATE_RUNNING_RETRY = 2; // retry/check movie creation
	private static final int STATE_SUSPENDED = 3; // suspended
	private static final int STATE_RECREATE = 4; // re-create

	/**
	 * Written by interceptIntent on the main thread and read by the worker thread, so it is atomic
	 * to make each thread's updates visible to the other.
	 */
	private AtomicInteger mState = new AtomicInteger(STATE_IDLE);
	/**
	 * Stays false until a COMMAND_NOTIFY intent reports that power is connected.
	 */
	private AtomicBoolean mPowerConnection = new AtomicBoolean(false);

	
	public MovieCreationService(String name) {
		super(name);
	}

	public MovieCreationService() {
		super("MovieCreationService");
	}
	
	public static void powerDisconnected(Context context){
		Intent intent = new Intent(context, MovieCreationService.class);
		intent.putExtra(MovieCreationService.EXTRA_COMMAND,
				MovieCreationService.COMMAND_NOTIFY);
		intent.putExtra(EXTRA_POWER_CONNECTION, false);
		context.startService(intent);		
	}
	public static void powerConnected(Context context){
		Intent intent = new Intent(context, MovieCreationService.class);
		intent.putExtra(MovieCreationService.EXTRA_COMMAND,
				MovieCreationService.COMMAND_NOTIFY);
		intent.putExtra(EXTRA_POWER_CONNECTION, true);
		context.startService(intent);		
	}
	public static void retryMovieCreation(Context context){
		Intent intent = new Intent(context, MovieCreationService.class);
		intent.putExtra(MovieCreationService.EXTRA_COMMAND,
				MovieCreationService.COMMAND_RETRY);
		context.startService(intent);		
	}
	public static void suspend(Context context){
		Intent intent = new Intent(context, MovieCreationService.class);
		intent.putExtra(MovieCreationService.EXTRA_COMMAND,
				MovieCreationService.COMMAND_SUSPEND);
		context.startService(intent);		
	}
	public static void resume(Context context){
		Intent intent = new Intent(context, MovieCreationService.class);
		intent.putExtra(MovieCreationService.EXTRA_COMMAND,
				MovieCreationService.COMMAND_RESUME);
		context.startService(intent);		
	}

	public static void reCreate(Context context, List<Integer> albums){
		Intent intent = new Intent(context, MovieCreationService.class);
		intent.putExtra(MovieCreationService.EXTRA_COMMAND,
				MovieCreationService.COMMAND_RECREATE);
		// The cast requires the caller to pass an ArrayList; any other List implementation throws
		// ClassCastException here.
		intent.putIntegerArrayListExtra(EXTRA_ALBUMLIST, (ArrayList<Integer>)albums);
		context.startService(intent);		
	}
	
	/* (非 Javadoc)
	 * @see android.app.Service#onStart(android.content.Intent, int)
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		// The state must change before the intent is queued, so a suspend sent while the worker is
		// busy takes effect at once instead of waiting behind the current intent.
		interceptIntent(intent);
		super.onStart(intent, startId);
	}

	// Moves the state according to the command before the intent is queued.
	private void interceptIntent(Intent intent) {
		Log.i("MovieCreationService", "intercept by command: " + intent.getIntExtra(EXTRA_COMMAND, COMMAND_START)
				+ " state: " + mState.get());
		// An intent with no command extra counts as COMMAND_START; the power flag is updated
		// before the state switch so that the transitions below see the new value.
		switch (intent.getIntExtra(EXTRA_COMMAND, COMMAND_START)) {
		case COMMAND_NOTIFY:
			mPowerConnection.set(intent.getBooleanExtra(EXTRA_POWER_CONNECTION, false));
			break;
		}
		
		// Transitions: IDLE plus START, RETRY or RECREATE goes to RUNNING_FIRST, RUNNING_RETRY or
		// RECREATE. A running state plus SUSPEND without power goes to SUSPENDED. SUSPENDED plus
		// RESUME, or plus NOTIFY with power, goes to RUNNING_RETRY. Any other pair, such as START
		// while running, leaves the state unchanged.
		switch (mState.get()) {
		case STATE_IDLE:
			switch (intent.getIntExtra(EXTRA_COMMAND,COMMAND_START)) {
			case COMMAND_START:
				mState.set(STATE_RUNNING_FIRST);
				break;
			case COMMAND_RETRY:
				mState.set(STATE_RUNNING_RETRY);
				break;
			case COMMAND_RECREATE:
				mState.set(STATE_RECREATE);
				break;
			}
			break;
		case STATE_RUNNING_FIRST:
			switch (intent.getIntExtra(EXTRA_COMMAND,COMMAND_START)) {
			case COMMAND_SUSPEND:
				// While power is connected a suspend request is ignored, so movie creation keeps
				// going.
				if(!mPowerConnection.get()){
					//電源が接続されていなければ止める
					mState.set(STATE_SUSPENDED);
				}
				break;
			}
			break;
		case STATE_RUNNING_RETRY:
			switch (intent.getIntExtra(EXTRA_COMMAND,COMMAND_START)) {
			case COMMAND_SUSPEND:
				if(!mPowerConnection.get()){
					//電源が接続されていなければ止める
					mState.set(STATE_SUSPENDED);
				}
				break;
			}
			break;
		case STATE_SUSPENDED:
			switch (intent.getIntExtra(EXTRA_COMMAND,COMMAND_START)) {
			case COMMAND_RESUME:
				mState.set(STATE_RUNNING_RETRY);
				break;
			case COMMAND_NOTIFY:
				// This reads the flag set just above, so a powerConnected call while suspended
				// restarts the work as a retry run.
				if(mPowerConnection.get()){
					//接続されていれば実行する
					mState.set(STATE_RUNNING_RETRY);
				}
				break;
			}
			break;
		}
	}

	/* (非 Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.i("MovieCreationService", "started by command: " + intent.getIntExtra(EXTRA_COMMAND, COMMAND_START)
				+ " state: " + mState.get());
		
		PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		
		boolean isSuspended = false;
		try {
			wl.acquire();

			// The work depends on the current state, so an intent queued earlier runs under
			// whatever state later commands set. For example, a SUSPEND intent handled while
			// SUSPENDED does no work and sends no broadcast.
			switch (mState.get()) {
			case STATE_IDLE:
				isSuspended = true;
				break;
			case STATE_RUNNING_FIRST:
				isSuspended = createMovies();
				break;
			case STATE_RUNNING_RETRY:
				isSuspended = createMoviesIfNotExist();
				break;
			case STATE_SUSPENDED:
				isSuspended = true;
				break;
			case STATE_RECREATE:
				ArrayList<Integer> albumList = intent.getIntegerArrayListExtra(EXTRA_ALBUMLIST);
				// A missing album list is treated like a suspension, so nothing is rebuilt and no
				// completion broadcast is sent.
				isSuspended = albumList == null || reCreateMovies(albumList);
				break;
			}
		} finally {
			// Released in finally so that the CPU lock never outlives this handler, even when the
			// work throws.
			wl.release();
		}
		//すべてのアルバムについて終わったら状態をIDLEにして終了
		if (isSuspended){
			// suspended
			Log.i("MovieCreationService", "suspended");
		} else {
			// finished
			Log.i("MovieCreationService", "finished");
			// Only a run that finishes returns to IDLE, which is what lets a later START begin a
			// new first run.
			mState.set(STATE_IDLE);
			Intent completed = new Intent(MovieServiceIntent.ACTION_SLIDESHOW_COMPLETED);
			sendBroadcast(completed);
		}
		
		
	}


	/**
	 * Rebuilds every listed album whether or not its metadata already exists. A failing album is
	 * logged and skipped, and the result is true only when a suspension stopped the loop.
	 */
	private boolean reCreateMovies(List<Integer> albums) {
		Log.i("MovieCreationService", "total Albums: " + albums.size());
		for(int albumId: albums){
			try {
				Log.i("MovieCreationService", "reCreating AlbumId: " + albumId);
				createMovieByAlbumId((long)albumId);
				if (isSuspended()){
					// break if powerDisconnected
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Albums whose meta.xml already exists are skipped, so a resumed run carries on from where a
	 * suspended one stopped.
	 */
	private boolean createMoviesIfNotExist() {
		List<Long> albums = enumTargetAlbumId();
		Log.i("MovieCreationService", "total Albums: " + albums.size());
		for (Long albumId : albums) {
			try {
				
				//Metadataがあるかどうか確認する。
				if(!RecolleMovieUtil.checkMovieMetaDataExistance(getApplicationContext(), albumId)){
					Log.i("MovieCreationService", "retry creating AlbumId: " + albumId.toString());
					createMovieByAlbumId(albumId);
				}
				// Suspension is checked even for skipped albums, so a suspend takes effect without
				// waiting for an album that needs building.
				if (isSuspended()){
					// break if powerDisconnected
					return true;
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
		
	}

	/**
	 * Rebuilds every target album unconditionally; the return value means the same as in
	 * reCreateMovies.
	 */
	private boolean createMovies() {
		List<Long> albums = enumTargetAlbumId();
		Log.i("MovieCreationService", "total Albums: " + albums.size());
		for (Long albumId : albums) {
			try {
				Log.i("MovieCreationService", "creating AlbumId: " + albumId.toString());
				createMovieByAlbumId(albumId);
				if (isSuspended()){
					// break if powerDisconnected
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Connected power always overrides a suspend. Without power, work stops only once
	 * interceptIntent has moved the state to SUSPENDED or IDLE.
	 */
	private boolean isSuspended() {
		return !mPowerConnection.get()
				&&(mState.get() == STATE_SUSPENDED
				|| mState.get() == STATE_IDLE);
	}

	/**
	 * Non-manual album ids from the default loader come first, then every Picasa-priority album id
	 * is appended to the same list.
	 */
	private List<Long> enumTargetAlbumId() {
		List<Long> albums = getAlbumIds();
		addPicasaAlbum(albums);
		return albums;
	}

	/**
	 * The manual-edited flag is cleared only after make returns; if make throws, the flag is left
	 * as it was.
	 */
	private void createMovieByAlbumId(Long albumId) throws Exception {
		AlbumMovieMaker.make(this, albumId);
		SlideshowHelper.getInstance().setManualEdited(this, albumId, false);
	}

	private void addPicasaAlbum(List<Long> albums) {
		Bundle args = new Bundle();
		args.putInt(AlbumLoader.EXTRA_PRIORITY, DBParams.PRIORITY_PICASA);
		Cursor c = new AlbumLoader(this, args).loadInBackground();
		int idx = c.getColumnIndex("_id");
		try {
			// An empty cursor makes moveToFirst return false, so nothing is appended.
			if (c.moveToFirst()) {
				do {
					albums.add(c.getLong(idx));
				} while (c.moveToNext());
			}
		} finally {
			c.close();
		}
	}

	private List<Long> getAlbumIds() {
		List<Long> result = new ArrayList<Long>();
		Cursor c = new AlbumLoader(this, null).loadInBackground();
		int idx = c.getColumnIndex("_id");
		try {
			if (c.moveToFirst()) {
				do {
					// Rows with manual_slideshow equal to 1 are skipped; continue in a do-while
					// jumps to the moveToNext test, so the cursor still advances. If reading the
					// column throws, the exception is swallowed and the album is kept.
					try {
						int i = c.getInt(c
								.getColumnIndex("manual_slideshow"));
						if(i==1)continue;
					}catch (Exception e){
						
					}
					result.add(c.getLong(idx));
				} while (c.moveToNext());
			}
		} finally {
			c.close();
		}
		return result;
	}


}
