/*
 * Plays an album slideshow described by a metadata file, drawing each frame of a MovieEngine onto
 * this view and optionally playing background music in step with it. Calls from the host (load,
 * start, stop, setEnabled) and each onDraw are forwarded to the current State constant, which
 * decides what to do and moves to another state through changeState. Loading builds the engine and
 * MediaPlayer on a background thread and hands them back on the UI thread. A ReadyChecker waits
 * for layout, engine and image loading before playback may begin. Playback time is wall-clock time
 * since mBaseTime, and stopping keeps mTime so a later start resumes from the same point.
 */
package jp.co.milarix.jsphoto.movie.player;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.movie.engine.MovieEngine;

/**
 * While waiting or playing, each onDraw calls invalidate again, so drawing repeats as an animation
 * loop until the state changes or the view is disabled.
 */
public class MovieView extends View {
    /**
     * ready may reach one callback more than once: from WAIT_FOR_METAFILE, and again each time a
     * fresh ReadyChecker becomes ready; failed receives the exception stored in mError.
     */
    public interface ReadyCallback {
        public void ready();

        public void failed(Throwable error);
    }

    /**
     * Called from MOVIE_END.enter once the engine reports no frame left; notifyEnd calls it
     * directly, so a listener must be set before playback reaches the end.
     */
    public interface OnEndListener {
        public void onEnd();
    }

    private MovieEngine mEngine;
    private MediaPlayer mBgm;

    /**
     * Wall-clock time in ms that counts as playback time zero; zero means not yet set since the
     * last reuse.
     */
    private long mBaseTime;
    /**
     * Playback position in ms recorded on each played frame; used to redraw the frozen frame while
     * stopped and to resume from the same point.
     */
    private long mTime;

    /**
     * The view's own area in local coordinates, set in onLayout and filled with black before a
     * frame when the engine allows it.
     */
    private RectF mScreen = new RectF();

    /**
     * Exception from the background load, handed to ReadyCallback.failed on entering ERROR.
     */
    Throwable mError;

    private AndroidCanvasInterface mCanvasInterface = new AndroidCanvasInterface();

    private Paint mTextPaint;

    private Paint mBlackPaint;

    /**
     * Set by startMovie and cleared by stopMovie; it is only reported through isPlaying and does
     * not steer any behaviour.
     */
    private boolean mIsPlaying = false;

    // 準備完了フラグ
    private ReadyChecker mChecker = new ReadyChecker();

    /**
     * Passed to the engine through setCropFlag before every played frame.
     */
    private boolean mCropFlag = true;

    /**
     * Collects three conditions (layout done, engine loaded, image loading finished) and reports
     * ready the first time all three hold. A new instance is made on each reuse, so every load
     * starts with all flags false except layout, which reuse sets again if the view was already
     * laid out.
     */
    private class ReadyChecker implements FileImageLoader.LoadCallback {
        private boolean mmLayout;
        private boolean mmEngine;
        private boolean mmImage;
        private boolean mmReady;

        @Override
        public void loaded(String src) {
            mmImage = true;
            check();
        }

        /**
         * A failed image still counts as finished, so a missing picture does not hold playback
         * back.
         */
        @Override
        public void failed(String src) {
            mmImage = true;
            check();
        }

        private void notifyReady() {
            if (mReadyCallback != null) {
                mReadyCallback.ready();
            }
        }

        public void setLayouted() {
            mmLayout = true;
            check();
        }

        public void setEngineCompleted() {
            mmEngine = true;
            check();
        }

        public boolean isReady() {
            return mmLayout && mmImage && mmEngine;
        }

        /**
         * postInvalidate runs every time all flags hold, so a draw can move WAIT_FOR_READY on;
         * mmReady limits the callback to one call per checker.
         */
        private void check() {
            if (isReady()) {
                postInvalidate();
                if (!mmReady) {
                    mmReady = true;
                    notifyReady();
                }
            }
        }
    }

    FileNameResolver mResolver;

    /**
     * Load target saved by setLoadTarget and read by metadataExists and by the background load.
     */
    String mTargetXmlFilePath;

    long mTargetAlbumId;

    boolean mTargetLoadSound;

    boolean mFakeReady;

    private ReadyCallback mReadyCallback;

    /**
     * Each constant overrides only the events it reacts to; the rest fall through to the empty
     * defaults below, so load outside INITIAL and WAIT_FOR_METAFILE does nothing, and clear is the
     * way back to INITIAL.
     */
    enum State {
        INITIAL {
            @Override
            public void enter(MovieView parent) {
                // Entering INITIAL drops any engine, music and readiness left from a previous
                // load.
                parent.reuse();
            }

            @Override
            public void onLoad(MovieView parent, String xmlFile, long albumId,
                    boolean loadSound, FileNameResolver resolver) {
                parent.setLoadTarget(xmlFile, albumId, loadSound, resolver);

                // With metadata present, loading starts at once; for a video-only album the view
                // stays in INITIAL; otherwise it waits for the metadata file to appear.
                if (parent.metadataExists()) {
                    parent.changeState(WAIT_FOR_READY);
                } else if (parent.isVideoOnlyMovie()) {
                    // ムービーのみのアルバム
                } else {
                    parent.changeState(WAIT_FOR_METAFILE);
                }
            }
            @Override
            public void onStart(MovieView parent) {
                // Before playback, start and stop only record whether to play as soon as
                // everything is ready.
                parent.setAutoPlay(true);
            }

            @Override
            public void onStop(MovieView parent) {
                parent.setAutoPlay(false);
            }
        },
        WAIT_FOR_METAFILE {
            @Override
            public void enter(MovieView parent) {
                // Reports ready at once while only the waiting animation can be shown; invalidate
                // starts the draw loop that polls for the file.
                parent.initializeWaitingAnimation();
                parent.callFakeReady();
                parent.invalidate();
            }

            @Override
            public void onLoad(MovieView parent, String xmlFile, long albumId,
                    boolean loadSound, FileNameResolver resolver) {
            }

            @Override
            public void onDraw(MovieView parent, Canvas canvas) {
                if (parent.isEnabled()) {
                    // checkMetaFile reads the disk only every 101st draw; after the switch to
                    // WAIT_FOR_READY this call still draws one more waiting frame.
                    if (parent.checkMetaFile()) {
                        parent.changeState(WAIT_FOR_READY);
                    }
                    parent.drawWaitingAnimation(canvas);
                    parent.invalidate();
                }
            }

            @Override
            public void onStart(MovieView parent) {
                parent.setAutoPlay(true);
            }

            @Override
            public void onStop(MovieView parent) {
                parent.setAutoPlay(false);
            };

            @Override
            public void onEnable(MovieView parent, boolean enable) {
                // isEnabled still gives the old value here because setEnabled calls this before
                // super; re-enabling restarts the draw loop, which stops invalidating while
                // disabled.
                if (!parent.isEnabled() && enable) {
                    parent.invalidate();
                }
            };
        },
        WAIT_FOR_READY {
            @Override
            public void enter(MovieView parent) {
                parent.startLoad();
            }

            @Override
            public void onDraw(MovieView parent, Canvas canvas) {
                // Playback begins on the first draw after the checker is ready, but only if start
                // was called; otherwise this keeps invalidating and waits.
                if (parent.doesPrepared() && parent.getAutoPlay()) {
                    parent.changeState(PLAYING);
                }
                parent.invalidate();
            }

            @Override
            public void onStart(MovieView parent) {
                parent.setAutoPlay(true);
            }

            @Override
            public void onStop(MovieView parent) {
                parent.setAutoPlay(false);
            };

        },
        PLAYING {
            @Override
            public void enter(MovieView parent) {
                parent.invalidate();
                // setupForPlay clears any end flag left from an earlier run before startMovie sets
                // the time base.
                parent.setupForPlay();
            }

            @Override
            public void onDraw(MovieView parent, Canvas canvas) {
                parent.drawAnimation(canvas);
                // The end check comes after drawing, so the frame for which the engine returned
                // false is still drawn.
                if (parent.isEnd()) {
                    parent.changeState(MOVIE_END);
                }
                parent.invalidate();
            }

            @Override
            public void onStop(MovieView parent) {
                // Both stop and disable lead to STOP, which pauses music and freezes the picture
                // at mTime.
                parent.changeState(STOP);
            }

            @Override
            public void onEnable(MovieView parent, boolean enable) {
                // Only a disable while currently enabled moves to STOP, which pauses playback.
                if (parent.isEnabled() && !enable) {
                    parent.changeState(STOP);
                }
            }

        },
        STOP {
            @Override
            public void enter(MovieView parent) {
                parent.stopMovie();
                parent.invalidate();
            }

            @Override
            public void onDraw(MovieView parent, Canvas canvas) {
                if (parent.isEnabled()) {
                    // Redraws the frozen frame at mTime without advancing, and does not
                    // invalidate, so nothing is redrawn until something else asks.
                    parent.drawCurrentFrame(canvas);
                }
            }

            @Override
            public void onEnable(MovieView parent, boolean enable) {
                // Any enable change redraws, so the frozen frame appears again after re-enabling.
                parent.invalidate();
            }

            @Override
            public void onStart(MovieView parent) {
                // startMovie resumes from mTime; PLAYING.enter then calls it again with the same
                // mTime, so the time base stays the same.
                parent.startMovie();
                parent.changeState(PLAYING);
            }
        },
        MOVIE_END {
            @Override
            public void enter(MovieView parent) {
                // Music is paused, not released; it is freed by dispose or the next reuse.
                parent.stopMovie();
                parent.notifyEnd();
            }
        },
        ERROR {
            @Override
            public void enter(MovieView parent) {
                parent.notifyError();
            }
        };
        public void enter(MovieView parent) {
        }

        public void leave(MovieView parent) {
        }

        public void onLoad(MovieView parent, String xmlFile, long albumId,
                boolean loadSound, FileNameResolver resolver) {
        }

        public void onStart(MovieView parent) {
        }

        public void onStop(MovieView parent) {
        }

        public void onDraw(MovieView parent, Canvas canvas) {
        }

        public void onEnable(MovieView parent, boolean enable) {
        }
    }

    /**
     * Set by start and cleared by stop before playback; WAIT_FOR_READY needs it true to begin
     * playing.
     */
    private boolean mAutoPlay;

    private OnEndListener mOnEndListener;

    State mState = State.INITIAL;

    public MovieView(Context context) {
        super(context);
        init();
    }

    public MovieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    void setLoadTarget(String xmlFile, long albumId, boolean loadSound,
            FileNameResolver resolver) {
        this.mTargetXmlFilePath = xmlFile;
        this.mTargetAlbumId = albumId;
        this.mTargetLoadSound = loadSound;
        this.mResolver = resolver;
    }

    /**
     * RecolleMovieView overrides this; a true result keeps INITIAL from waiting for a metadata
     * file.
     */
    boolean isVideoOnlyMovie() {
        return false;
    }

    boolean metadataExists() {
        return new File(mTargetXmlFilePath).exists();
    }

    /**
     * Setting the resolver and mChecker on the canvas interface comes after reuse, so image-load
     * results reach the new checker and not one from an earlier load.
     */
    void startLoad() {
        reuse();
        mCanvasInterface.setResolver(mResolver);
        mCanvasInterface.setLoadCallback(mChecker);
        // preload
        final ReadyChecker checker = mChecker;
        // A fresh single-thread executor per load, shut down right after submitting, so its thread
        // ends once this one task is done.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        new AsyncTask<Void, Void, Throwable>() {
            private MovieEngine mmEngine;
            private MediaPlayer mmBgm;

            @Override
            protected Throwable doInBackground(Void[] params) {
                mmEngine = new MovieEngine();
                try {
                    // Any exception here or in the music setup is returned, not thrown, and
                    // becomes the ERROR state on the UI thread.
                    mmEngine.load(mTargetXmlFilePath, mTargetAlbumId);

                    // メディアプレイヤ初期化
                    if (mTargetLoadSound) {
                        mmBgm = new MediaPlayer();
                        File bgm = new File(mmEngine.getBgm());
                        // Music comes from a file path when that file exists, else from the app's
                        // assets under bgm/ with the same name.
                        if (bgm.exists()) {
                            mmBgm.setDataSource(bgm.getAbsolutePath());
                        } else {
                            AssetFileDescriptor fd = getContext().getAssets()
                                    .openFd("bgm/" + mmEngine.getBgm());
                            try {
                                mmBgm.setDataSource(fd.getFileDescriptor(),
                                        fd.getStartOffset(), fd.getLength());
                            } finally {
                                // The asset descriptor is closed after setDataSource, even when
                                // that call throws.
                                fd.close();
                            }
                        }
                        // prepare blocks until the player is ready, which is why the music is set
                        // up inside the background task.
                        mmBgm.prepare();
                    }

                } catch (Exception e) {
                    return e;
                }
                return null;
            }

            // Runs on the UI thread. A result from a load replaced by clear() or a later load is
            // dropped. On failure, mError is stored and the state changes to ERROR.
            protected void onPostExecute(Throwable result) {
                if (checker != mChecker) {
                    if (mmBgm != null) {
                        // Music prepared for a dropped load is released here, since nothing else
                        // holds it.
                        mmBgm.release();
                    }
                    return;
                }
                mEngine = mmEngine;
                mBgm = mmBgm;
                // プリロード開始
                if (result == null) {
                    // preload is given the canvas interface, which carries mChecker as its load
                    // callback; the engine flag is set right after.
                    mEngine.preload(mCanvasInterface);
                    mChecker.setEngineCompleted();
                } else {
                    mError = result;
                    changeState(State.ERROR);
                }
            }
        }.executeOnExecutor(executor, (Void) null);
        executor.shutdown();
    }

    /**
     * Countdown of draws between checks for the metadata file; starts at 100 and is reset to
     * CHECK_SPAN after each check.
     */
    private int mCheckCount = 100;

    private static final int CHECK_SPAN = 100;

    /**
     * Example: from 100, the first 100 calls bring the count to 0 and return false; the 101st
     * makes it -1, resets it to 100 and checks the file, so the disk is read once every 101 calls.
     */
    boolean checkMetaFile() {
        if (--mCheckCount < 0) {
            mCheckCount = CHECK_SPAN;
            if (metadataExists()) {
                return true;
            }
        }
        return false;
    }

    void callFakeReady() {
        // Calls ready while the metadata file is still absent and nothing is loaded;
        // mReadyCallback must already be set when this runs.
        mReadyCallback.ready();
    }

    private long mWaitingStart;

    private static final int TEXT_SIZE = 20;

    private static final int WAITING_ANIMATION_SIZE = 50; // dp

    private static final int TEXT_COLOR = android.graphics.Color.WHITE;

    private static final int SOUND_FADEOUT_TIME_MS = 2000;

    private Paint mShadowPaint;

    private Point mTextPoint;

    private String mText;

    private int mFrameCount;

    private AnimationDrawable mWaitingAnimation;

    private static final int SHADOW_ALPHA = 80;

    /**
     * Must run before drawWaitingAnimation: it builds the frames, the text and its position, and
     * restarts the frame timer, all sized from the current layout.
     */
    void initializeWaitingAnimation() {
        mWaitingAnimation = getAnimationDrawable();
        mWaitingStart = SystemClock.uptimeMillis();
        mFrameCount = 0;
        calcTextSize();
    }

    /**
     * Text size is 20 dp in pixels; x centres the measured text across the view and y puts the
     * baseline 35 dp above the vertical centre. Example: density 2 and a view spanning 0 to 1000
     * vertically give textSize 40 and y = (1000 − 100) / 2 − 20 = 430.
     */
    void calcTextSize() {
        mTextPaint = new Paint();
        float density = getContext().getResources().getDisplayMetrics().density;
        int textSize = (int) (TEXT_SIZE * density);
        mTextPaint.setTextSize(textSize);
        mTextPaint.setColor(TEXT_COLOR);
        mText = getContext().getText(R.string.wait_for_metafile).toString();
        float width = mTextPaint.measureText(mText);
        mTextPoint = new Point();
        mTextPoint.x = (int) (getRight() + getLeft() - width) / 2;
        mTextPoint.y = (int) (getBottom() + getTop() - WAITING_ANIMATION_SIZE
                * density) / 2
                - textSize / 2;
    }

    /**
     * Seven 120 ms frames with anim_01 listed twice; advanceFrame wraps back to index 1, so the
     * first copy shows only once at the start and the loop then cycles through indices 1 to 6.
     */
    AnimationDrawable getAnimationDrawable() {
        AnimationDrawable d = new AnimationDrawable();
        d.addFrame(getDrawable(R.drawable.anim_01), 120);
        d.addFrame(getDrawable(R.drawable.anim_01), 120);
        d.addFrame(getDrawable(R.drawable.anim_02), 120);
        d.addFrame(getDrawable(R.drawable.anim_03), 120);
        d.addFrame(getDrawable(R.drawable.anim_04), 120);
        d.addFrame(getDrawable(R.drawable.anim_05), 120);
        d.addFrame(getDrawable(R.drawable.anim_06), 120);
        return d;
    }

    Drawable getDrawable(int resid) {
        return setWaitingAnimationBounds(getContext().getResources()
                .getDrawable(resid));
    }

    /**
     * Requires a BitmapDrawable. Bounds are 2 × size wide, with height following the bitmap's
     * aspect ratio, centred on the view. Example: density 2 and an 80×40 bitmap give size 100,
     * scale 0.5, sizeY 50, so bounds of 200×100 around the centre.
     */
    private Drawable setWaitingAnimationBounds(Drawable drawable) {
        Rect r = new Rect(getLeft(), getTop(), getRight(), getBottom());
        int size = (int) (WAITING_ANIMATION_SIZE * getContext().getResources()
                .getDisplayMetrics().density);
        Bitmap bm = ((BitmapDrawable) drawable).getBitmap();
        float scale = (float) bm.getHeight() / (float) bm.getWidth();
        int sizeY = (int) (size * scale);
        drawable.setBounds(r.centerX() - size, r.centerY() - sizeY, r.centerX()
                + size, r.centerY() + sizeY);
        return drawable;
    }

    /**
     * The dim overlay is drawn first so the frame and text sit on top of it.
     */
    void drawWaitingAnimation(Canvas c) {
        drawShadow(c);
        advanceFrame();
        mWaitingAnimation.getFrame(mFrameCount).draw(c);
        c.drawText(mText, mTextPoint.x, mTextPoint.y, mTextPaint);
    }

    private void drawShadow(Canvas c) {
        // Black at alpha 80 over the whole view dims whatever lies underneath.
        c.drawRect(0, 0, getWidth(), getHeight(), mShadowPaint);
    }

    /**
     * Steps to the next frame once the current frame's duration has passed since the last step; at
     * most one step per draw, so a slow draw rate slows the animation instead of skipping frames.
     */
    void advanceFrame() {
        long curTime = SystemClock.uptimeMillis();
        int duration = mWaitingAnimation.getDuration(mFrameCount);
        if (duration + mWaitingStart < curTime) {
            mFrameCount++;
            if (mFrameCount >= mWaitingAnimation.getNumberOfFrames()) {
                mFrameCount = 1;
            }
            mWaitingStart = curTime;
        }
    }

    void setupForPlay() {
        mEndFlag = false;
        startMovie();
    }

    /**
     * Elapsed time is now − mBaseTime; the zero check sets the base on a draw that comes without
     * startMovie. When canDraw is true the screen is first cleared to black, and a false result
     * from draw means no frames remain, which sets mEndFlag.
     */
    void drawAnimation(Canvas canvas) {
        if (mBaseTime == 0) {
            mBaseTime = System.currentTimeMillis();
        }
        long now = System.currentTimeMillis();
        if (mEngine.canDraw((int) (now - mBaseTime))) {
            canvas.drawRect(mScreen, mBlackPaint);
        }
        mCanvasInterface.setCanvas(canvas);
        mEngine.setCropFlag(mCropFlag);
        mEndFlag = !mEngine.draw(mCanvasInterface, (int) (now - mBaseTime));

        // サウンドのフェードアウト
        int totalMovieLength = (int) (now - mBaseTime);
        // Example: a total of 60000 ms and 59000 elapsed leave 1000 ms, inside the 2000 ms window,
        // so volume becomes 1000 / 2000 = 0.5, falling linearly to 0 at the end.
        if (mBgm != null && isSoundFadeoutTime(mEngine, totalMovieLength)) {
            fadeOutSound(mEngine, mBgm, totalMovieLength);
        }

        // Saved so STOP can freeze the picture here and startMovie can resume from it.
        mTime = now - mBaseTime;

    }

    private boolean isSoundFadeoutTime(MovieEngine engine, int totalMovieLength) {
        return engine.getTotalMovieLength() - totalMovieLength < SOUND_FADEOUT_TIME_MS;
    }

    private void fadeOutSound(MovieEngine engine, MediaPlayer bgm,
            int totalMovieLength) {
        float volume = (engine.getTotalMovieLength() - totalMovieLength)
                / (float) SOUND_FADEOUT_TIME_MS;
        bgm.setVolume(volume, volume);
    }

    private boolean mEndFlag = false;

    boolean isEnd() {
        return mEndFlag;
    }

    /**
     * mTime is kept so startMovie can resume from the same point; music is paused, not released.
     */
    void stopMovie() {
        mIsPlaying = false;
        if (mBgm != null) {
            mBgm.pause();
        }
    }

    void drawCurrentFrame(Canvas canvas) {
        if (mEngine.canDraw((int) mTime)) {
            canvas.drawRect(mScreen, mBlackPaint);
        }
        mCanvasInterface.setCanvas(canvas);
        mEngine.draw(mCanvasInterface, (int) mTime);
    }

    /**
     * Moves the base back by mTime so elapsed time continues from where it stopped. Example:
     * stopped at mTime 12000 and started again at wall time T gives a base of T − 12000, and the
     * music seeks to 12000 ms.
     */
    void startMovie() {
        mIsPlaying = true;
        mBaseTime = System.currentTimeMillis() - mTime;
        if (mBgm != null) {
            mBgm.seekTo((int) mTime);
            mBgm.start();
        }
    }

    void notifyEnd() {
        mOnEndListener.onEnd();
    }

    public void setCropFlag(boolean crop) {
        mCropFlag = crop;
    }

    void notifyError() {
        if (mReadyCallback != null) {
            mReadyCallback.failed(mError);
        }
    }

    void setAutoPlay(boolean isAutoPlay) {
        mAutoPlay = isAutoPlay;
    }

    boolean getAutoPlay() {
        return mAutoPlay;
    }

    /**
     * mState is assigned before enter, so a state change made inside enter, or inside a callback
     * it calls, is the one that stays.
     */
    void changeState(State newState) {
        mState.leave(this);
        mState = newState;
        newState.enter(this);
    }

    public void setReadyCallback(ReadyCallback readyCallback) {
        mReadyCallback = readyCallback;
    }

    private boolean mLayouted;

    /**
     * reuse runs here and again in INITIAL.enter; either way the current load is dropped and load
     * can be called again.
     */
    public void clear() {
        reuse();
        changeState(State.INITIAL);
    }

    /**
     * メモリ解放等
     */
    public void dispose() {
        // Releases the music and the canvas interface's resources but leaves mState and mEngine as
        // they are; clear also resets the state.
        if (mBgm != null) {
            mBgm.release();
        }
        mBgm = null;
        mCanvasInterface.dispose();
    }

    /**
     * 再利用
     */
    void reuse() {
        // Replacing mChecker makes any load still running drop its result in onPostExecute. Layout
        // is marked again from mLayouted because onLayout reports only a change, so a new checker
        // on an unchanged layout would otherwise never become ready.
        dispose();
        mBgm = null;
        mCanvasInterface.clear();
        mChecker = new ReadyChecker();
        mBaseTime = 0;
        mTime = 0;
        if (mLayouted) {
            mChecker.setLayouted();
        }
    }

    private void init() {
        // Drawing goes through a software layer instead of hardware acceleration.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mBlackPaint = new Paint();
        mBlackPaint.setColor(0xff000000);

        mShadowPaint = new Paint();
        mShadowPaint.setColor(0xff000000);
        mShadowPaint.setAlpha(SHADOW_ALPHA);

    }

    public void load(FileNameResolver resolver, String xmlFile, long istoreId,
            boolean loadSound) {
        // Passed to the current state; only INITIAL acts on it.
        mState.onLoad(this, xmlFile, istoreId, loadSound, resolver);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            // mScreen uses local coordinates from 0 to width and height, while onLayout's
            // arguments are relative to the parent.
            mScreen.set(0, 0, right - left, bottom - top);
            mCanvasInterface.setScreenSize((int) mScreen.width(),
                    (int) mScreen.height());
            mChecker.setLayouted();
            // Remembered so reuse can mark a new checker as laid out.
            mLayouted = true;
        }
    }

    public void start() {
        mState.onStart(this);
    }

    public void stop() {
        mState.onStop(this);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The state receives the new value as enable while isEnabled still returns the old one,
        // which is how it detects a change.
        mState.onEnable(this, enabled);
        super.setEnabled(enabled);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // While disabled, nothing is drawn and no state gets onDraw, so the invalidate loops stop
        // until something requests a redraw.
        if (isEnabled()) {
            mState.onDraw(this, canvas);
        }
    }

    private boolean doesPrepared() {
        return mChecker.isReady();
    }

    public boolean isPlaying() {
        return mIsPlaying;
    }

    public void setOnEndListener(OnEndListener listener) {
        mOnEndListener = listener;
    }
}
