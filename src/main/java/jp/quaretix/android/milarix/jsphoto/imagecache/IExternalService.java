/*
 * Describes a photo source: pixel size and download URL for each requested size, plus its disk
 * cache directory.
 */
package jp.quaretix.android.milarix.jsphoto.imagecache;

import android.graphics.Point;

import java.io.File;

public interface IExternalService {
    public Point getSize(NetworkImageLoader.Size size);
    public String getDownloadUrl(NetworkImageLoader.Size size);
    public File getCacheDir();
}
