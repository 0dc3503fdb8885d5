/*
 * Builds a JsMovie slideshow description from a screen rectangle, a list of ImageData and an
 * optional BGM path. make first fixes one duration per image, gives every image without a usable
 * face a zero-size face at its center, and turns the screen to match the majority photo
 * orientation. Each image then gets one Frame whose x/y/width/height hold the start crop in image
 * pixels and whose single Camera holds the end crop, chosen by a pan or zoom effect. Crops take
 * the screen's aspect ratio, are centered on the face, and are slid by rejectBackgroundRule so the
 * image covers the screen where it can.
 */
package jp.co.milarix.jsphoto.movie.maker;

import android.graphics.Matrix;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import jp.co.milarix.jsphoto.movie.engine.tags.Camera;
import jp.co.milarix.jsphoto.movie.engine.tags.Frame;
import jp.co.milarix.jsphoto.movie.engine.tags.JsMovie;
import jp.co.milarix.jsphoto.movie.engine.tags.Meta;

public class MovieMaker {

	/**
	 * Budget for the whole movie in Frame.length units; calcFrameLength divides it among the
	 * images.
	 */
	public static int MAX_TOTAL_LENGTH = 30000;

	public static int MAX_FRAME_LENGTH = 2000;

	/**
	 * Scale applied to the fit rectangle for the tight end of a zoom, cropping slightly into the
	 * fitted view.
	 */
	public static float FACE_ZOOM_RATIO = (5.0f / 6.0f);

	/**
	 * Scale for pan rectangles when photo and screen share orientation, so the crop is smaller
	 * than the fitted view.
	 */
	public static float PAN_ZOOM_RATIO = (2.0f / 3.0f);

	/**
	 * Fraction of the crop's width or height travelled per 1000 units of frame length; see
	 * calcDisplacement.
	 */
	public static float PAN_MOVE_RATIO = (1.0f / 5.0f);

	public JsMovie make(RectF screen, List<ImageData> images, String bgm) {
		int frameLength = calcFrameLength(images);

		// Must run before createFrame: placeToFace reads image.face.centerX/centerY and a null
		// face would throw NullPointerException.
		fillNullFaceData(images, screen);

		// Changes screen in place, so the frames, createMeta and the caller's own RectF all see
		// the possibly rotated size.
		adjustScreenRect(screen, images);

		ArrayList<Frame> frames = new ArrayList<Frame>();
		for (ImageData image : images) {
			Frame frame = createFrame(image, screen, frameLength);
			frames.add(frame);
		}

		Meta meta = createMeta(screen, bgm);

		JsMovie movie = new JsMovie();
		movie.meta = meta;
		movie.frames = frames.toArray(new Frame[frames.size()]);

		return movie;
	}

	/**
	 * Square images count as landscape because isPortrait needs width strictly below height; a tie
	 * in the counts also leaves the screen landscape.
	 */
	private void adjustScreenRect(RectF r, List<ImageData> images) {
		int portrait = 0;
		int landscape = 0;
		for (ImageData image : images) {
			if (isPortrait(image)) {
				portrait++;
			} else {
				landscape++;
			}
		}

		if (landscape >= portrait) {
			if (isPortrait(r)) {
				swapLP(r);
			}
		} else {
			if (!isPortrait(r)) {
				swapLP(r);
			}
		}
	}

	/**
	 * Keeps left and top and writes the old width into bottom and the old height into right; for a
	 * screen anchored at the origin this swaps its dimensions.
	 */
	private void swapLP(RectF r) {
		float landscape = r.width();
		float portrait = r.height();
		r.bottom = landscape;
		r.right = portrait;
	}

	/**
	 * A face with zero width or height counts as missing. The replacement is a zero-size rect at
	 * the image center, so isFaceDetected later returns false and only pan effects are picked.
	 */
	public void fillNullFaceData(List<ImageData> images, RectF screen) {
		for (ImageData image : images) {
			if (image.face == null
					|| (image.face.width() == 0 || image.face.height() == 0)) {
				image.face = createDummyFaceData(image, screen);
			}
		}

	}

	private RectF createDummyFaceData(ImageData image, RectF screen) {
		return new RectF(image.width / 2, image.height / 2, image.width / 2,
				image.height / 2);
	}

	private Meta createMeta(RectF screen, String bgm) {
		Meta meta = new Meta();
		meta.version = 1;
		// Width and height are truncated to int from the already adjusted screen.
		meta.width = (int) screen.width();
		meta.height = (int) screen.height();
		meta.bgm = bgm;
		// A null bgm is written as the literal "empty".
		if (meta.bgm == null) {
			meta.bgm = nullMusic();
		}
		return meta;
	}

	private String nullMusic() {
		return "empty";
	}

	/**
	 * Integer division, capped at MAX_FRAME_LENGTH: 7 images give 30000/7 = 4285, capped to 2000;
	 * 20 images give 1500. An empty list returns 2000.
	 */
	private int calcFrameLength(List<ImageData> images) {
		int length;
		if (images.size() == 0) {
			length = MAX_FRAME_LENGTH;
		} else {
			length = MAX_TOTAL_LENGTH / images.size();
			if (length > MAX_FRAME_LENGTH) {
				length = MAX_FRAME_LENGTH;
			}
		}
		return length;
	}

	private Frame selectRandomEffect(ImageData imageData, RectF screen,
			int frameLength) {
		// randomInt(4) yields 0 to 3, so each of the four effects has equal odds.
		int seed = randomInt(4);
		Frame frame;
		switch (seed) {
		case 0:
			frame = effectZoomIn(imageData, screen, frameLength);
			break;
		case 1:
			frame = effectZoomOut(imageData, screen, frameLength);
			break;
		case 2:
			frame = effectPanLR(imageData, screen, frameLength);
			break;
		case 3:
			frame = effectPanUD(imageData, screen, frameLength);
			break;
		default:
			frame = effectPanUD(imageData, screen, frameLength);
			break;
		}
		return frame;
	}

	private Frame selectRandomEffectNotFace(ImageData imageData, RectF screen,
			int frameLength) {
		// Chooses between the two pans with equal odds; zooms are never picked here.
		int seed = randomInt(2);
		Frame frame;
		switch (seed) {
		case 0:
			frame = effectPanLR(imageData, screen, frameLength);
			break;
		case 1:
			frame = effectPanUD(imageData, screen, frameLength);
			break;
		default:
			frame = effectPanUD(imageData, screen, frameLength);
			break;
		}
		return frame;
	}

	private boolean isFaceDetected(ImageData image) {
		// Only the width is tested, and its magnitude must exceed 1, so the zero-size rect from
		// fillNullFaceData never counts as a face.
		return image.face.width() > 1 || image.face.width() < -1;
	}

	/**
	 * When photo and screen share orientation the effect is random (zooms only with a face);
	 * otherwise the camera pans along the photo's long side.
	 */
	private Frame createFrame(ImageData imageData, RectF screen, int frameLength) {
		if (checkDirection(screen, imageData, true, true)) {
			// スライドショー縦、写真縦
			if (isFaceDetected(imageData)) {
				return selectRandomEffect(imageData, screen, frameLength);
			} else {
				return selectRandomEffectNotFace(imageData, screen, frameLength);
			}

		} else if (checkDirection(screen, imageData, true, false)) {
			// スライドショー縦、写真横
			return effectPanLR(imageData, screen, frameLength);

		} else if (checkDirection(screen, imageData, false, true)) {
			// スライドショー横、写真縦
			return effectPanUD(imageData, screen, frameLength);

		} else if (checkDirection(screen, imageData, false, false)) {
			// スライドショー横、写真横
			if (isFaceDetected(imageData)) {
				return selectRandomEffect(imageData, screen, frameLength);
			} else {
				return selectRandomEffectNotFace(imageData, screen, frameLength);
			}

		}
		return selectRandomEffect(imageData, screen, frameLength);
	}

	private int randomInt(int max) {
		// Returns 0 to max-1.
		return (int) Math.floor(Math.random() * max);
	}

	private boolean checkDirection(RectF screen, ImageData img, boolean ss,
			boolean picture) {
		return (isPortrait(screen) == ss) && (isPortrait(img) == picture);
	}

	private Frame effectPanRL(ImageData image, RectF screen, int frameLength) {
		RectF centerBig = calcCenterRect(image, screen);

		RectF startSmall = calcRightRect(centerBig, image, screen, frameLength);
		RectF endSmall = calcLeftRect(centerBig, image, screen, frameLength);

		Frame f = createFrame(image.src, image, frameLength, startSmall);
		Camera c = createCamera(endSmall, frameLength);
		f.cameras = new Camera[] { c };
		return f;
	}

	/**
	 * Both ends are the center crop shifted by half the displacement; Frame takes the left one as
	 * start and the Camera takes the right one as end.
	 */
	private Frame effectPanLR(ImageData image, RectF screen, int frameLength) {
		RectF centerBig = calcCenterRect(image, screen);

		RectF startSmall = calcLeftRect(centerBig, image, screen, frameLength);
		RectF endSmall = calcRightRect(centerBig, image, screen, frameLength);

		Frame f = createFrame(image.src, image, frameLength, startSmall);
		Camera c = createCamera(endSmall, frameLength);
		f.cameras = new Camera[] { c };
		return f;
	}

	private RectF calcLeftRect(RectF center, ImageData image, RectF screen,
			int frameLength) {
		// Example: a 600-wide center crop with frameLength 2000 gives 600 * 0.2 * 2000 / 1000 =
		// 240, so the start sits 120 left of center.
		float disp = calcDisplacement(frameLength, center, true);
		RectF up = new RectF(center);
		up.offset(-disp / 2f, 0);
		return rejectBackgroundRule(up, image, screen);
	}

	private RectF calcRightRect(RectF center, ImageData image, RectF screen,
			int frameLength) {
		float disp = calcDisplacement(frameLength, center, true);
		RectF up = new RectF(center);
		up.offset(disp / 2f, 0);
		return rejectBackgroundRule(up, image, screen);
	}

	private boolean isPortrait(ImageData target) {
		return target.width < target.height;
	}

	private boolean isPortrait(RectF target) {
		return target.width() < target.height();
	}

	/**
	 * Same as effectPanLR on the vertical axis: starts above the center crop and ends below it.
	 */
	private Frame effectPanUD(ImageData image, RectF screen, int frameLength) {
		RectF centerBig = calcCenterRect(image, screen);

		RectF startSmall = calcUpRect(centerBig, image, screen, frameLength);
		RectF endSmall = calcDownRect(centerBig, image, screen, frameLength);

		Frame f = createFrame(image.src, image, frameLength, startSmall);
		Camera c = createCamera(endSmall, frameLength);
		f.cameras = new Camera[] { c };
		return f;
	}

	/**
	 * Fits the screen aspect into the image, recenters on the face, shrinks by PAN_ZOOM_RATIO when
	 * orientations match, then pulls the crop back inside the image.
	 */
	private RectF calcCenterRect(ImageData image, RectF screen) {
		RectF r = createFitCenterRect(image, screen);
		r = placeToFace(r, image);
		// 写真とスライドショーの縦横が同じ場合のみ縮小する
		if (!isDifferentOrientation(image, screen)) {
			r = scaleRect(r, PAN_ZOOM_RATIO);
		}
		return rejectBackgroundRule(r, image, screen);
	}

	private boolean isDifferentOrientation(ImageData image, RectF screen) {
		return isPortrait(image) ^ isPortrait(screen);
	}

	/**
	 * Largest rectangle with the screen's aspect that fits in the image, centered on it. Example:
	 * image 4000x3000 (1.33) on screen 1280x720 (1.78) takes the else branch: height 720 *
	 * 4000/1280 = 2250, yOffset 375, giving (0,375,4000,2625).
	 */
	private RectF createFitCenterRect(ImageData image, RectF screen) {
		float imageRatio = (float) image.width / (float) image.height;
		float screenRatio = screen.width() / screen.height();

		RectF f;
		if (imageRatio > screenRatio) {
			// image is wider than screen
			float height = image.height;
			float width = screen.width()
					* ((float) image.height / screen.height());
			float xOffset = ((float) image.width - width) / 2f;

			f = new RectF(xOffset, 0, width + xOffset, height);
		} else {
			// image is taller than screen
			float width = image.width;
			float height = screen.height()
					* ((float) image.width / screen.width());
			float yOffset = ((float) image.height - height) / 2f;

			f = new RectF(0, yOffset, width, height + yOffset);
		}
		return f;
	}

	/**
	 * Returns a copy of target's size with its center moved to the face center; target's position
	 * is discarded. Example: 4000x2250 with face center (1000,800) becomes (-1000,-325,3000,1925),
	 * which rejectBackgroundRule then pulls back.
	 */
	private RectF placeToFace(RectF target, ImageData image) {
		RectF f = new RectF(target);
		f.offset(-target.left, -target.top);
		f.offset(-target.width() / 2f, -target.height() / 2f);
		f.offset(image.face.centerX(), image.face.centerY());
		return f;
	}

	private float calcDisplacement(int frameLength, RectF rect, boolean isLR) {
		float disp;
		if (isLR) {
			disp = rect.width();
		} else {
			disp = rect.height();
		}
		// Distance in image pixels for the whole frame; callers move each end by half of it in
		// opposite directions.
		return ((float) disp * PAN_MOVE_RATIO * frameLength) / 1000f;
	}

	private RectF calcUpRect(RectF center, ImageData image, RectF screen,
			int frameLength) {
		float disp = calcDisplacement(frameLength, center, false);
		RectF up = new RectF(center);
		up.offset(0, -disp / 2f);
		return rejectBackgroundRule(up, image, screen);
	}

	private RectF calcDownRect(RectF center, ImageData image, RectF screen,
			int frameLength) {
		float disp = calcDisplacement(frameLength, center, false);
		RectF up = new RectF(center);
		up.offset(0, disp / 2f);
		return rejectBackgroundRule(up, image, screen);
	}

	/**
	 * Start crop comes from start; originalWidth/Height are the full image size, not the crop.
	 */
	private Frame createFrame(String src, ImageData data, int length,
			RectF start) {
		Frame f = new Frame();
		f.src = src;
		f.width = start.width();
		f.height = start.height();
		f.x = start.left;
		f.y = start.top;
		f.originalWidth = data.width;
		f.originalHeight = data.height;
		f.length = length;
		return f;
	}

	/**
	 * The only camera of a frame: where the crop ends, reached after frameLength.
	 */
	private Camera createCamera(RectF end, int frameLength) {
		Camera c = new Camera();
		c.x = end.left;
		c.y = end.top;
		c.width = end.width();
		c.height = end.height();
		c.time = frameLength;
		return c;
	}

	/**
	 * Starts at the tighter face crop and widens to the full fitted crop; effectZoomIn runs the
	 * same two rectangles the other way.
	 */
	private Frame effectZoomOut(ImageData image, RectF screen, int frameLength) {
		RectF small = calcZoomInRect(image, screen);
		RectF big = calcZoomOutRect(image, screen);

		Frame f = createFrame(image.src, image, frameLength, small);
		Camera c = createCamera(big, frameLength);
		f.cameras = new Camera[] { c };
		return f;
	}

	private Frame effectZoomIn(ImageData image, RectF screen, int frameLength) {
		RectF big = calcZoomOutRect(image, screen);
		RectF small = calcZoomInRect(image, screen);

		Frame f = createFrame(image.src, image, frameLength, big);
		Camera c = createCamera(small, frameLength);
		f.cameras = new Camera[] { c };
		return f;
	}

	private RectF calcZoomOutRect(ImageData image, RectF screen) {
		RectF r = createFitCenterRect(image, screen);
		r = placeToFace(r, image);
		return restrictRect(r, image, screen);
	}

	private RectF placeCenter(ImageData image, RectF screen) {
		RectF r = new RectF(0, 0, image.width, image.height);
		r.offset(-r.centerX(), -r.centerY());
		r.offset(image.width / 2, image.height / 2);
		return r;
	}

	/**
	 * placeToFace recenters after scaling, so the scale only sets the size and the order of the
	 * two calls does not change the result.
	 */
	private RectF calcZoomInRect(ImageData image, RectF screen) {
		RectF r = createFitCenterRect(image, screen);

		r = scaleRect(r, FACE_ZOOM_RATIO);
		r = placeToFace(r, image);

		return restrictRect(r, image, screen);
	}

	private RectF placeToFace(ImageData image) {
		RectF f = new RectF(0, 0, image.width, image.height);
		f.offset(-f.width() / 2f, -f.height() / 2f);
		f.offset(image.face.centerX(), image.face.centerY());
		return f;
	}

	/**
	 * Scales about the rectangle's own center and changes r in place. Example: ratio 2/3 on
	 * 4000x2250 gives about 2667x1500 with the same center.
	 */
	private RectF scaleRect(RectF r, float ratio) {
		float centerX = r.centerX();
		float centerY = r.centerY();
		r.offset(-centerX, -centerY);
		r.left *= ratio;
		r.right *= ratio;
		r.top *= ratio;
		r.bottom *= ratio;
		r.offset(centerX, centerY);
		return r;
	}

	private RectF restrictRect(RectF r, ImageData data, RectF screen) {
		return rejectBackgroundRule(r, data, screen);
	}

	private RectF atLeastScreenRule(RectF r, RectF screen) {
		if (screen.width() > r.width()) {
			float ratio = r.width() / screen.width(); // now r < screen
			r = scaleRect(r, ratio);
		}
		if (screen.height() > r.height()) {
			float ratio = r.height() / screen.height();
			r = scaleRect(r, ratio);
		}
		return r;
	}

	/**
	 * Slides r, keeping its size, so that once r is fitted onto the screen the image covers every
	 * edge it can; r itself is changed and returned.
	 */
	private RectF rejectBackgroundRule(RectF r, ImageData image, RectF screen) {
		Matrix m1 = new Matrix();
		// CENTER scales r uniformly to fit the screen and centers it; when r has the screen's
		// aspect it fills the screen exactly.
		m1.setRectToRect(r, screen, Matrix.ScaleToFit.CENTER);

		float[] points = new float[] { 0, 0, image.width, image.height };
		// Image corners (0,0) and (width,height) now in screen coordinates.
		m1.mapPoints(points);

		RectF resultImage = new RectF(points[0], points[1], points[2],
				points[3]);
		float topDisp = 0;
		float leftDisp = 0;
		// A gap below or right of the image yields a positive shift that moves the image down or
		// right.
		if (resultImage.bottom < screen.height()) {
			topDisp = screen.height() - resultImage.bottom;
		}
		if (resultImage.right < screen.width()) {
			leftDisp = screen.width() - resultImage.right;
		}

		// Tested after bottom/right, so when the image is smaller than the screen along an axis
		// the top/left alignment wins.
		if (resultImage.top > 0) {
			topDisp = -resultImage.top;
		}
		if (resultImage.left > 0) {
			leftDisp = -resultImage.left;
		}

		float[] imageOffset = new float[] { leftDisp, topDisp };
		Matrix m1Inv = new Matrix();
		m1.invert(m1Inv);
		// mapVectors ignores translation, turning the screen-space shift into image pixels; r
		// moves opposite to it so the image moves by the shift.
		m1Inv.mapVectors(imageOffset);
		r.offset(-imageOffset[0], -imageOffset[1]);

		return r;
	}
}
