/*
 * Plain holder for an image source, its pixel size and a face rectangle.
 */
package jp.co.milarix.jsphoto.movie.maker;

import android.graphics.RectF;

public class ImageData {
	public String src;
	public int width;
	public int height;
	public RectF face;
}
