/*
 * Plays a saved slideshow full screen from the metadata file path in the intent. The user can
 * pause, resume, share or go back. init reads the metadata XML to choose the screen orientation
 * and check for BGM, then loads the movie view. The view calls back ready (start playback and
 * record a KPI stamp) or failed (show a toast). The play button's visibility doubles as the paused
 * state: tapping the movie stops it and shows the button, and tapping the button starts it and
 * hides the button. A missing metadata file or the end of playback closes the activity.
 */
package jp.co.milarix.jsphoto.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.kpi.helper.KpiHelper;
import jp.co.milarix.jsphoto.movie.engine.tags.JsMovie;
import jp.co.milarix.jsphoto.movie.player.FileNameResolver;
import jp.co.milarix.jsphoto.movie.player.MovieView;
import jp.co.milarix.jsphoto.movie.player.RecolleMovieView;
import jp.co.milarix.jsphoto.movie.util.RecolleMovieUtil;

import org.simpleframework.xml.core.Persister;

/**
 * スライドショーの再生・プレビューを行う。
 */
public class SlideshowPlayActivity extends Activity {
    private ImageView mBtnBack;
    private ImageView mBtnPlay;
    private ImageView mBtnShare;

    private RecolleMovieView mMovieView;

    private long mAlbumId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_slideshow_play);

        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 停止状態ならばplayしない。
        if (View.GONE == mBtnPlay.getVisibility() && mMovieView.isPlaying()) {
            mMovieView.start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when init finished early because the metadata was missing.
        if (mMovieView != null) {
            mMovieView.stop();
            mMovieView.clear();
            mMovieView.dispose();
        }
    }

    private void init() {
        Intent intent = getIntent();
        final String metaPath = intent.getStringExtra("metadata");
        File meta = metaPath == null ? null : new File(metaPath);
        // Without a readable path nothing is set up, so the activity closes right away.
        if (metaPath == null || !meta.exists()) {
            finish();
            return;
        }

        mAlbumId = intent.getLongExtra("album_id", -1);

        boolean existBgm = false;
        // Any failure while reading or checking the BGM leaves existBgm false. If the failure
        // happens before the orientation request, the orientation is left as it is.
        try {
            Persister p = new Persister();
            JsMovie jm = p.read(JsMovie.class, meta);
            existBgm = RecolleMovieUtil.isExistBgm(this, jm.meta.bgm);

            // スライド動画の向きに応じて回転する。
            if (jm.meta.height > jm.meta.width) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } catch (Exception e) {
            existBgm = false;
        }

        mMovieView = (RecolleMovieView) findViewById(R.id.movieView);
        mMovieView.setCropFlag(false);
        // Loading is asynchronous, and the outcome arrives through the ready callback registered
        // below.
        mMovieView.load(new SlideshowFileResolver(), metaPath, mAlbumId, existBgm);
        mMovieView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MovieView) v).stop();
                mBtnPlay.setVisibility(View.VISIBLE);
            }
        });
        mMovieView.setOnEndListener(new MovieView.OnEndListener() {
            @Override
            public void onEnd() {
                // Playing to the end closes the player.
                finish();
            }
        });

        mMovieView.setReadyCallback(new MovieView.ReadyCallback() {
            @Override
            public void ready() {
                // Playback starts only once the view reports that it is ready.
                mMovieView.start();

                // KPI
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        KpiHelper.stamp(getApplicationContext(),
                                new KpiHelper.Builder(getApplicationContext(),
                                        KpiHelper.Action.PLAY_SLIDESHOW).appendRecolleVersion()
                                        .appendDeviceName().appendOSVersion()
                                        .appendPlaySlideshowKind(KpiHelper.PlaySlideshow.FULLSCREEN)
                                        .build());
                        return null;
                    }
                }.execute();
            }

            @Override
            public void failed(Throwable t) {
                // On failure the activity stays open and only shows the toast.
                t.printStackTrace();
                Toast.makeText(SlideshowPlayActivity.this,
                        R.string.slideshow_create_video_failed, Toast.LENGTH_LONG).show();
            }
        });

        mBtnPlay = (ImageView) findViewById(R.id.btnPlay);
        mBtnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMovieView.start();
                mBtnPlay.setVisibility(View.GONE);
            }
        });

        mBtnShare = (ImageView) findViewById(R.id.btnShare);
        mBtnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback is stopped and cleared before the save screen opens for the same album,
                // and then this screen finishes.
                mMovieView.stop();
                mMovieView.clear();

                Intent intent = new Intent(SlideshowPlayActivity.this,
                        SlideshowSaveConditionActivity.class);
                intent.putExtra("album_id", mAlbumId);
                startActivity(intent);
                SlideshowPlayActivity.this.finish();
            }
        });

        mBtnBack = (ImageView) findViewById(R.id.btnBack);
        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops and clears the movie before closing. onDestroy stops and disposes it
                // again.
                mMovieView.stop();
                mMovieView.clear();

                finish();
            }
        });
    }

    /**
     * ムービーファイル名の解決を行うクラス。
     */
    private static class SlideshowFileResolver implements FileNameResolver {
        @Override
        public String resolve(String src) {
            // Returns each frame source unchanged, so the movie view gets paths exactly as they
            // are stored in the metadata.
            return src;
        }

    };
}
