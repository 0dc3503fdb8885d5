/*
 * Plays a photo slideshow read from an XML movie file, in which each frame holds an image source
 * and timed camera rectangles, and draw renders the picture for a given time onto a
 * CanvasInterface. Consecutive frames overlap by a crossfade, so an input time is first scaled
 * onto the shortened timeline and then mapped to a frame and an offset in it. The camera rectangle
 * is interpolated between keyframes and turned into a bitmap-to-screen matrix. Images are
 * preloaded one frame ahead and unloaded once passed.
 */
package jp.co.milarix.jsphoto.movie.engine;

import java.io.File;

import jp.co.milarix.jsphoto.movie.engine.tags.Camera;
import jp.co.milarix.jsphoto.movie.engine.tags.Frame;
import jp.co.milarix.jsphoto.movie.engine.tags.JsMovie;
import jp.co.milarix.jsphoto.movie.engine.tags.Meta;
import jp.co.milarix.jssharelib.v6.JsShareDefine;

import org.simpleframework.xml.core.Persister;

public class MovieEngine {

    /**
     * Overlap between consecutive frames in ms: one frame fades out over the first 450 ms of the
     * next.
     */
    private static final int CROSSFADE_TIME_MILLIS = 450;
    JsMovie mMovie;
    
    /**
     * These rects and matrices are scratch values rewritten by every drawFrame call, so draws on
     * one engine must not overlap.
     */
    MovieRect mPrevCamera = new MovieRect();
    MovieRect mNextCamera = new MovieRect();
    MovieRect mCurrentCamera = new MovieRect();
    MovieRect mScreenRect = new MovieRect();
    MovieRect mOriginalSize = new MovieRect();
    MovieRect mActualSize = new MovieRect();
    MovieRect mCrop = new MovieRect();
    MovieMatrix mActual2Original = new MovieMatrix();
    MovieMatrix mCamera2Screen = new MovieMatrix();
    MovieMatrix mCamera2Crop = new MovieMatrix();
    MovieMatrix mTmp = new MovieMatrix();
    MovieMatrix mFinal = new MovieMatrix();

    private long mAlbumId;	//画像データが格納されているアルバムID
    //フレームの全体時間を取得するメソッド
    private int getFrameLength(Frame f) {
        // A later frame's first 450 ms play under the previous frame's fade, so only the rest
        // counts as its slot on the timeline.
        return (isFirstFrame(f)) ? f.length : (f.length - CROSSFADE_TIME_MILLIS);
    }
    //起動した動画全体の時間を算出する
    public int getTotalMovieLength() {
    	// Raw lengths with the overlaps included; scaleTime subtracts them.
    	int rtn = 0;
    	for(int i = 0;i<mMovie.frames.length;i++) {
    		rtn += mMovie.frames[i].length;
    	}
    	return rtn;
    }

    public MovieEngine() {
        mMovie = createBlankJsMovie();  //空の動画データを作成する
    }
    
    private JsMovie createBlankJsMovie() {
    	//フレームを持たない空の動画データを生成する
        JsMovie m = new JsMovie();
        m.frames = new Frame[] { };
        m.meta = new Meta();
        return m;
    }
    //XMLファイルの読込処理
    public void load(String xmlPath, long th_album_id) throws Exception {
        
    	// The album id is set before parsing, and mMovie is replaced only if read returns, so a
    	// failed load keeps the old movie but the new album id.
    	this.mAlbumId = th_album_id;
    	
        Persister persister = new Persister();
        mMovie = persister.read(
        		JsMovie.class, new File(xmlPath));
    }
    //	movieMetaからBGMを取得する
    public String getBgm() {
        return mMovie.meta.bgm;
    }
    //プレロード処理（先頭フレームの画像のみ）
    public void preload(CanvasInterface canvas) {
        if (mMovie == null) return;
        if (0 < mMovie.frames.length) {
	        // The loop returns on its first pass; draw preloads each later image one frame ahead.
	        for (int i = 0; i < mMovie.frames.length; i++) {
	            Frame f = mMovie.frames[i];
	            canvas.preload(getSrcPath(f.src));
	            return;
	        }
        }
    }
    
    /**
     * 出力時間を全体の動画の時間に合わせてスケーリングする
     * @param time
     * @return
     */
    public int scaleTime(int time) {
        // With three 2000 ms frames, totalTime is 6000 and overlappedTime 900, so input 3000 maps
        // to 3000 * 5100 / 6000 = 2550 and input 6000 maps to 5100, the end of the shortened
        // timeline.
        float overlappedTime = (mMovie.frames.length - 1) * CROSSFADE_TIME_MILLIS;
        float totalTime = getTotalMovieLength();
        return (int) (time * ((float)totalTime - overlappedTime) / totalTime);
    }
	
    /**
     * キャンバスに描画する処理
     * @param canvas
     * @param input_time
     * @return
     */
    public boolean draw(CanvasInterface canvas, int input_time) {
        
    	//動画の全体の時間で補正する
    	int time = scaleTime(input_time);
    	
    	//出力時間にあったFrameを取得する
    	Frame f = findFrameInTime(mMovie, time);
        
        // The scaled time is past the last frame; canDraw makes the same check.
        if (f == null) {
        	return false;
        }
        //出力時間より前のフレームをメモリから削除する
        unloadImageBeforeTime(mMovie, time, canvas);
        //出力時間より後に最初に出てくるフレームを取得する
        Frame nextF = findFrameAfterTime(mMovie, time);

        // Null for the last frame, which then fades to black.
        if (nextF != null) {
        	canvas.preload(getSrcPath(nextF.src));	//次の画像がでてくるところまで来たら先に次の画像を読み込んでおく
        }
        //フレームの開始から何msの時点かを取得する
        int dt = deltaTime(mMovie, time);
        // With 2000 ms frames and scaled time 3000, f is the second frame with a 1550 ms slot, dt
        // is 1000 and dtLeft 550, so it is drawn alone at its own 1450 ms.
        int dtLeft = getFrameLength(f) - dt;
        
        if (CROSSFADE_TIME_MILLIS < dtLeft) {	//フレームの残り時間がフェードイン・アウトの時間より長い場合
            if (isFirstFrame(f)) {
                canvas.begin();
                drawFrame(canvas, f, dt);
                canvas.end();
            } else {
                canvas.begin();
                // Shifted by 450 because this frame's first 450 ms were shown during the previous
                // crossfade.
                drawFrame(canvas, f, dt + CROSSFADE_TIME_MILLIS);
                canvas.end();
            }
        } else {	//フレームの終わりにきた場合→フェードイン・フェードアウトの処理入る、あるいは、フェードアウトのみの処理
        	//フレーム、次のフレーム、初めからの経過時間、フレーム終了までの残り時間を渡す
        	drawCrossfade(canvas, f, nextF, dt, dtLeft);
        }

        return true;
    }
    /**
     * 最初のフレームか否かを判断する
     * @param f
     * @return
     */
    private boolean isFirstFrame(Frame f) {
        return (mMovie.frames[0] == f);
    }

    /**
     * フェードイン・フェードアウト処理
     * @param canvas
     * @param f
     * @param      nextF
     * @param      dt フレーム開始からの経過時間
     * @param      dtLeft フレーム終了までの残り時間
     */
    private void drawCrossfade(CanvasInterface canvas, Frame f, Frame nextF, int dt, int dtLeft) {
    	//透過率を取得する
        float alpha = ((float) dtLeft) / CROSSFADE_TIME_MILLIS;
        
        // alpha falls from 1 to 0 as dtLeft runs from 450 to 0; dtLeft 150 gives 0.33 while the
        // next frame is drawn at its own 300 ms.
        canvas.begin();
        
        // The next frame is drawn first at full opacity, so the current one fades out over it.
        if (nextF != null) {
            canvas.setAlpha(1.0f);
            canvas.fillBlack(); 
            drawFrame(canvas, nextF, CROSSFADE_TIME_MILLIS - dtLeft);
        } else {
        	canvas.fillBlack();
        }
        //透過率を設定して現在のフレームを重ねて描画する
        canvas.setAlpha(alpha);
        canvas.fillBlack(); 
        if (isFirstFrame(f)) {
        	drawFrame(canvas, f, dt);
        } else {
        	drawFrame(canvas, f, dt + CROSSFADE_TIME_MILLIS);
        }
        canvas.end();
    }

    /**
     * 出力時間より前のフレームをメモリから削除する
     * @param movie
     * @param time
     * @param canvas
     */
    void unloadImageBeforeTime(JsMovie movie, int time, CanvasInterface canvas) {
        // Each frame whose end lies before time is unloaded, except the most recent such frame;
        // lastCandidate holds that frame until a later one has also ended.
        Frame lastCandidate = null;
        for (Frame f : movie.frames) {
            time -= getFrameLength(f);
            if (time >= 0) {
                if (lastCandidate != null) {
                    canvas.unload(getSrcPath(lastCandidate.src));
                }
                lastCandidate = f;
            } else {
            	break;
            }
        }
    }

    /**
     * Trims the camera rect on one axis to the screen's aspect ratio, keeping it centred, so the
     * later mapping fills the screen. A 400x200 camera on a 300x300 screen is wider, so sc is
     * 200/300 and xpadding is (400 - 200) / 2 = 100, leaving a 200x200 crop.
     */
    private void makeCrop(MovieRect result, MovieRect current, MovieRect screen) {
        float nw = current.width();
        float nh = current.height();
        float sw = screen.width();
        float sh = screen.height();

        float xpadding = 0;
        float ypadding = 0;
        float sc;

        if (nw * sh > sw * nh) {
            sc = nh / sh;
            xpadding = (nw - sw * sc) * 0.5f;
        } else {
            sc = nw / sw;
            ypadding = (nh - sh * sc) * 0.5f;
        }

        result.left = current.left + xpadding;
        result.right = current.right - xpadding;
        result.top = current.top + ypadding;
        result.bottom = current.bottom - ypadding;
    }

    private void drawFrame(CanvasInterface canvas, Frame f, int time) {

        setPrevCamera(f, time, mPrevCamera);
        setNextCamera(f, time, mNextCamera);

        int pt = getPrevTime(f, time);
        int nt = getNextTime(f, time);

        interpolate(mCurrentCamera, time, pt, nt, mPrevCamera, mNextCamera);

        fillOriginalSize(f, mOriginalSize);
        // This class never assigns mActualSize or mScreenRect; the canvas is handed them here
        // before the matrices read them.
        canvas.setActualSize(getSrcPath(f.src), mActualSize);
        canvas.setScreenRect(mScreenRect);

        // Maps bitmap pixels to the frame's original image coordinates, which are the space the
        // camera rects are in.
        mActual2Original.setRectToRect(mActualSize, mOriginalSize);

        if(mCropFlag){
	        makeCrop(mCrop, mCurrentCamera, mScreenRect);
	        mCamera2Screen.setRectToRect(mCrop,mScreenRect);
	        // Applies mActual2Original first, then the camera-to-screen mapping.
	        mFinal.setConcat(mCamera2Screen, mActual2Original);
        }else{
        	 // Without cropping, the whole camera rect is fitted and centred, leaving bars where
        	 // the aspect ratios differ.
        	 mCamera2Screen.setRectToRect(mCurrentCamera, mScreenRect);
	         mFinal.setConcat(mCamera2Screen, mActual2Original);
        }
	
        canvas.draw(getSrcPath(f.src), mFinal);
    }

    private void fillOriginalSize(Frame f, MovieRect r) {
        r.left = 0;
        r.top = 0;
        r.right = f.originalWidth;
        r.bottom = f.originalHeight;
    }

    private int getPrevTime(Frame f, int time) {
        Camera c = findCameraBeforeTime(f, time);
        // With no keyframe yet, the frame's own rect serves as a keyframe at time 0, as in
        // setPrevCamera.
        return (c == null) ? 0 : c.time;
    }

    private int getNextTime(Frame f, int time) {
        Camera c = findCameraAfterTime(f, time);
        return c.time;
    }

    private void interpolate(MovieRect out, int time, int pt, int nt, MovieRect p, MovieRect n) {
        // Divides by the gap nt minus pt, so a is 0 at pt and 1 at nt; past the last keyframe both
        // cameras are the same and a is 1.
        float a = (nt > pt) ? (time - pt) / (float)(nt - pt) : 1f;
        out.left = interpolateValue(a, p.left, n.left);
        out.right = interpolateValue(a, p.right, n.right);
        out.top = interpolateValue(a, p.top, n.top);
        out.bottom = interpolateValue(a, p.bottom, n.bottom);
    }

    private float interpolateValue(float a, float b, float e) {
        return (1-a) * b + a * e;
    }

    private void setNextCamera(Frame f, int time, MovieRect out) {
        Camera c = findCameraAfterTime(f, time);
        setCamera2Rect(c, out);
    }

    /**
     * Returns the first camera whose time is after time, or the last camera when none is; cameras
     * are assumed ordered by time.
     */
    private Camera findCameraAfterTime(Frame f, int time) {
    	// An empty cameras array throws here, so every frame needs at least one camera.
    	Camera ret = f.cameras[0];
        for (Camera c : f.cameras) {
            ret = c;
            if (time < c.time) {
            	break;
            }
        }
        return ret;
    }

    private void setPrevCamera(Frame f, int time, MovieRect out) {
        Camera c = findCameraBeforeTime(f, time);
        if (c == null) {
            setInitialCamera(f, out);
        } else {
            setCamera2Rect(c, out);
        }
    }

    private void setCamera2Rect(Camera c, MovieRect r) {
        r.left = c.x;
        r.top = c.y;
        r.right = c.x + c.width;
        r.bottom = c.y + c.height;
    }

    private void setInitialCamera(Frame f, MovieRect r) {
        r.left = f.x;
        r.top = f.y;
        r.right = f.x + f.width;
        r.bottom = f.y + f.height;
    }

    private Camera findCameraBeforeTime(Frame f, int time) {
    	// Yields the last camera with a time at or before time, or null if the first camera is
    	// later.
    	Camera ret = null;
        for (Camera c : f.cameras) {
            if (time < c.time) {
            	return ret;
            }
            ret = c;
        }
        return ret;
    }

    private Frame findFrameInTime(JsMovie movie, int time) {
        // With slots of 2000, 1550 and 1550 and time 3000, the remainder goes to 1000 and then
        // -550, so the second frame is returned.
        for (Frame f : movie.frames) {
            time -= getFrameLength(f);
            if (time < 0) {
                return f;
            }
        }
        return null;
    }

    private Frame findFrameAfterTime(JsMovie movie, int time) {
        // Set on the frame that contains time, so the next iteration returns the frame after it.
        boolean rtnFlg = false;
        for (Frame f : movie.frames) {
            if(rtnFlg){
            	return f;
            }
            time -= getFrameLength(f);
            if (time < 0) {
                rtnFlg = true;
            }
        }
        return null;
    }

    private int deltaTime(JsMovie movie, int time) {
        for (Frame f : movie.frames) {
            if (time - getFrameLength(f) < 0) {
                // The remainder is the offset into this frame's slot; past the end 0 is returned,
                // but draw has stopped by then.
                return time;
            }
            time -= getFrameLength(f);
        }
        return 0;
    }

    private String getSrcPath(String srcPath) {
    	String path = srcPath;
    	
    	// A name without a slash is resolved under the download root with the platform separator,
    	// so "img01" in album 12 becomes <root>slide/12/img01.jpeg; mAlbumId is 0 until load runs.
    	if ( !srcPath.contains("/")){
    		String sep = File.separator;
    		path = JsShareDefine.PATH_DOWNLOAD_PICTURE_ROOT + "slide" + sep + mAlbumId + sep + srcPath + ".jpeg";
    	}
        return path;
    }

    /**
     * 指定時間に描画できるフレームがあるかを判断する
     * @param input_time
     * @return
     */
    public boolean canDraw(int input_time){
    	
    	// Uses the same scaled lookup as draw, so this is false exactly when draw would return
    	// false.
    	return findFrameInTime(mMovie, scaleTime(input_time)) != null;
    }
    
    /**
     * Defaults to true; setCropFlag and setmCropFlag both write this field.
     */
    private boolean mCropFlag = true;

	public void setCropFlag(boolean cropFlag) {
		this.mCropFlag = cropFlag;
	}

	public boolean ismCropFlag() {
		return mCropFlag;
	}

	public void setmCropFlag(boolean mCropFlag) {
		this.mCropFlag = mCropFlag;
	}


}
