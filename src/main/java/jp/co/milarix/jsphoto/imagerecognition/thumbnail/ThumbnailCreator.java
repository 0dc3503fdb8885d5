/*
 * Single contract for producing a thumbnail bitmap from a path or URL string.
 */
package jp.co.milarix.jsphoto.imagerecognition.thumbnail;

import android.graphics.Bitmap;

public interface ThumbnailCreator {
	public Bitmap create(String filePath) throws Exception;
}
