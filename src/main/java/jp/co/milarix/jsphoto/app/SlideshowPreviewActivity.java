/*
 * Shows a preview of a slideshow built from the photo ids passed in the intent and, on the
 * complete menu item, saves its metadata for the album. On creation, a background task turns the
 * photos, the screen size and the optional BGM path into movie XML. It keeps the XML in mMeta and
 * writes it to a temporary file whose path goes in mTmpMetaPath. prepare() then sets orientation
 * from that file and loads it into the movie view, whose ready callback starts playback. The play
 * button and the view's tap and end listeners switch between playing and a visible play button,
 * and onResume restarts playback only when the button is hidden.
 */
package jp.co.milarix.jsphoto.app;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.kpi.helper.KpiHelper;
import jp.co.milarix.jsphoto.kpi.helper.KpiHelper.Action;
import jp.co.milarix.jsphoto.movie.engine.tags.JsMovie;
import jp.co.milarix.jsphoto.movie.maker.ImageData;
import jp.co.milarix.jsphoto.movie.maker.ImageDataMaker;
import jp.co.milarix.jsphoto.movie.maker.MetadataExtractor;
import jp.co.milarix.jsphoto.movie.maker.MovieMaker;
import jp.co.milarix.jsphoto.movie.player.FileNameResolver;
import jp.co.milarix.jsphoto.movie.player.MovieView;
import jp.co.milarix.jsphoto.movie.player.MovieView.OnEndListener;
import jp.co.milarix.jsphoto.movie.player.MovieView.ReadyCallback;
import jp.co.milarix.jsphoto.movie.player.RecolleMovieView;
import jp.co.milarix.jsphoto.movie.util.RecolleMovieUtil;
import jp.quaretix.android.milarix.jsphoto.v6.logic.SlideshowHelper;

import org.simpleframework.xml.core.Persister;

public class SlideshowPreviewActivity extends Activity {
	
	/**
	 * Visible while playback is stopped and GONE while playing; onResume reads this state.
	 */
	private ImageView mBtnPlay;
	/**
	 * Movie XML built in the background; the complete menu writes this same string to the album's
	 * metadata file.
	 */
	private String mMeta;
	private String mBgmPath;
	/**
	 * Temporary copy of mMeta that prepare() reads for orientation and loading.
	 */
	private String mTmpMetaPath;
	private RecolleMovieView mMovieView;
	/**
	 * -1 when the intent has no album_id; saving is then skipped.
	 */
	private long mAlbumId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_slideshow_preview);
		ActionBar actionBar = getActionBar();
		actionBar.setCustomView(R.layout.actionbar_custom_title);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayUseLogoEnabled(true);
		View view = actionBar.getCustomView();
		View backView = view.findViewById(R.id.back);
		backView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				SlideshowPreviewActivity.this.finish();
			}
		});
		((TextView) view.findViewById(R.id.name)).setText(R.string.slideshow_preview_title);
		
		init();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Resumes only when the play button is hidden, meaning playback was running, and the view
		// still reports playing.
		if(View.GONE == mBtnPlay.getVisibility()&&mMovieView.isPlaying()){
			mMovieView.start();
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mMovieView!=null){
			mMovieView.dispose();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.slideshow_preview, menu);
		return true;
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays false when the album id is missing or saving throws, so the activity stays open;
		// other menu items return true.
		boolean handled = false;
		super.onOptionsItemSelected(item);
		if (item.getItemId() == R.id.complete) {
		    if (mAlbumId != -1L) {
		        try {
		            String metafile = RecolleMovieUtil.getMetadataPath(this, mAlbumId);
		            
		            File file = new File(metafile);
		            // Creates any missing parent directories so the FileWriter below can open the
		            // file.
		            if (!file.getParentFile().exists()) {
		                file.getParentFile().mkdirs();
		            }
		            // Replaces any existing metadata for the album; the finally block closes the
		            // writer even if the write fails.
		            FileWriter fw = new FileWriter(file);
		            try {
		                fw.write(mMeta);
		                fw.flush();
		            } finally {
		                fw.close();
		            }
		            
		            //手動編集済みにする
		            SlideshowHelper.getInstance().setManualEdited(this, mAlbumId, true);
		            
		            //kpi
		            final String bgm =  getIntent().getStringExtra("bgm");
		            // Reads the same bgm extra that init() stored in mBgmPath, to classify the
		            // music for the KPI record.
		            final KpiHelper.SetSlideshowMusic setSlideshowMusic =
		            		KpiHelper.SetSlideshowMusic.valueByBgm(bgm);
		            // The KPI stamp runs in the background, and the result is set and the activity
		            // finished without waiting for it.
		            new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							KpiHelper.stamp(getApplicationContext(),
									new KpiHelper.Builder(getApplicationContext(), Action.EDIT_SLIDESHOW)
											.appendRecolleVersion()
											.appendDeviceName()
											.appendOSVersion()
											.appendSlideshowMusicKind(setSlideshowMusic)
											.appendSlideshowMusicName(bgm)
											.build());
							return null;
						}
		            }.execute();		            
		            
		            setResult(Activity.RESULT_OK);
		            finish();
		            handled = true;
		        } catch (Exception e) {
		            e.printStackTrace();
		        }
		    }
		} else {
			handled = true;
		}
		return handled;
	}

	private void init() {
		mBgmPath = getIntent().getStringExtra("bgm");
		mAlbumId = getIntent().getLongExtra("album_id", -1);
		mMovieView = (RecolleMovieView) findViewById(R.id.movieView);
		mMovieView.setCropFlag(false);
		// A tap stops playback and brings back the play button, which restarts through prepare().
		mMovieView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((MovieView)v).stop();
				mBtnPlay.setVisibility(View.VISIBLE);
			}
		});
		mMovieView.setOnEndListener(new OnEndListener() {
			@Override
			public void onEnd() {
				// At the end the view is stopped and cleared, so replaying needs a fresh load
				// through prepare().
				mBtnPlay.setVisibility(View.VISIBLE);
				mMovieView.stop();
				mMovieView.clear();
			}
		});
        // Loading finishes asynchronously; playback starts only here, so each prepare() call ends
        // in autoplay unless loading fails.
        mMovieView.setReadyCallback(new ReadyCallback() {
			@Override
			public void ready() {
				mMovieView.start();
			}
			@Override
			public void failed(Throwable e) {
				e.printStackTrace();
				Toast.makeText(SlideshowPreviewActivity.this, R.string.slideshow_create_video_failed, Toast.LENGTH_LONG).show();		
			}
        });
        
		mBtnPlay = (ImageView) findViewById(R.id.btnPlay);
		// Reloads the movie before starting, because the end listener clears the view.
		mBtnPlay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				prepare();
				mMovieView.start();
				mBtnPlay.setVisibility(View.GONE);
			}
		});
        
        // Runs on the thread pool rather than the default serial executor, so it does not queue
        // behind other AsyncTasks such as the KPI stamps.
        new AsyncTask<Void, Void, String>(){
			private String[] photos;
			private ProgressDialog dialog;
			@Override
			protected void onPreExecute() {
				// Read on the UI thread before the background work starts.
				photos = getIntent().getStringArrayExtra("photo_id");
				dialog = new ProgressDialog(SlideshowPreviewActivity.this);
				dialog.setMessage(getString(R.string.slideshow_creating));
				dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				dialog.show();
			}
        	@Override
        	protected String doInBackground(Void... params) {
        		try {
        			mMeta = createMetadata(photos, mBgmPath);
        			
        			// Scratch directory under the app's private data directory; mkdir creates only
        			// this one level.
        			File tmpDir = new File(getApplicationInfo().dataDir, "slideTmp");
        			if (!tmpDir.exists()) {
        				tmpDir.mkdir();
        			}
        			
        			// The same file name is reused, so each preview overwrites the previous one.
        			File tmpMeta = new File(tmpDir, "tmp.xml");
        			mTmpMetaPath = tmpMeta.getAbsolutePath();
        			FileOutputStream fos = new FileOutputStream(tmpMeta);
        			try {
        				fos.write(mMeta.getBytes());
        				fos.flush();
        			} finally {
        				fos.close();
        			}
				} catch (Exception e) {
					e.printStackTrace();
					// On failure the stack trace is printed and null is returned; the exception is
					// not passed on.
					return null;
				}
        		return mTmpMetaPath;
        	}
        	@Override
        	protected void onPostExecute(String result) {
        		// Runs on the UI thread after the background work, so the view is loaded only once
        		// the XML file is written.
        		dialog.dismiss();
        		prepare();
        	}
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
	}
	
	private void prepare() {
    	// BGM is used only if a path was given and RecolleMovieUtil.isExistBgm confirms it.
    	boolean bgm = mBgmPath != null;
    	if (bgm) {
    		bgm = RecolleMovieUtil.isExistBgm(this, mBgmPath);
    	}

		try {
			// Orientation follows the generated metadata. Any exception is ignored and leaves the
			// current orientation, and the load below still runs.
			if (MetadataExtractor.isPortrait(mTmpMetaPath)){
				setRequestedOrientation(
						ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				setRequestedOrientation(
						ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		} catch (Exception e) {
		}
    	
		mMovieView.load(new SlideshowFileResolver(), mTmpMetaPath, mAlbumId, bgm);
	}
	
	/**
	 * Uses the full display size as the movie frame, e.g. a 1080x1920 display gives RectF(0, 0,
	 * 1080, 1920). MovieMaker turns the images and BGM into a JsMovie, and the Simple XML
	 * Persister writes it out as an XML string.
	 */
	private String createMetadata(String[] photos, String bgmPath) throws Exception {
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		RectF rect = new RectF(0, 0, size.x, size.y);
		List<ImageData> images = getImages(photos);
		MovieMaker maker = new MovieMaker();
		JsMovie movie = maker.make(rect, images, bgmPath);
		Persister persister = new Persister();
		StringWriter writer = new StringWriter();
		persister.write(movie, writer);
		return writer.toString();
	}
	
	/**
	 * Returns an empty list when the maker throws, including when photos is null and Arrays.asList
	 * fails, so a failure shows up as an empty movie rather than an exception.
	 */
	private List<ImageData> getImages(String[] photos) {
        List<ImageData> images = new ArrayList<>();
        ImageDataMaker imageDataMaker = new ImageDataMaker();
        try {
            images = imageDataMaker.make(this, Arrays.asList(photos), new SlideshowFileResolver());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return images;
    }
    

	/**
	 * Returns each source name unchanged, so photo entries and metadata paths are used exactly as
	 * given.
	 */
	private static class SlideshowFileResolver implements FileNameResolver {
		@Override
		public String resolve(String src) {
			return src;
		}
	}
}
