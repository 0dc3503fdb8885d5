/*
 * Extends MovieView with entry points that locate an album's metadata file and choose how its
 * image sources become file paths. Local and tutorial albums use source names as paths unchanged;
 * shared albums map each name to a JPEG file under the download root, in a folder named after the
 * album id. The album id is saved before each load so that isVideoOnlyMovie, called by MovieView
 * while loading, checks the same album.
 */
package jp.co.milarix.jsphoto.movie.player;

import android.content.Context;
import android.util.AttributeSet;

import java.io.File;

import jp.co.milarix.jsphoto.movie.util.RecolleMovieUtil;
import jp.co.milarix.jssharelib.v6.JsShareDefine;
import jp.quaretix.android.milarix.jsphoto.v6.logic.SlideshowHelper;

public class RecolleMovieView extends MovieView {
    private static class DirectFileResolver implements FileNameResolver {

        @Override
        public String resolve(String src) {
            return src;
        }
    }

    private long mCurrentAlbumId;

    public RecolleMovieView(Context context) {
        super(context);
    }

    public RecolleMovieView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadLocalAlbum(Context context, long istoreId, boolean sound)
            throws Exception {
        mCurrentAlbumId = istoreId;
        final String xmlPath = RecolleMovieUtil.getMetadataPath(context,
                istoreId);
        load(new DirectFileResolver(), xmlPath, istoreId, sound);
    }

    public void loadTutorialAlbum(Context context, long istoreId, boolean sound)
            throws Exception {
        mCurrentAlbumId = istoreId;
        final String xmlPath = RecolleMovieUtil.getTutorialMetadataPath(
                context, istoreId);
        load(new DirectFileResolver(), xmlPath, istoreId, sound);
    }

    /**
     * Unlike the other two loads, this one declares no checked exception and resolves images
     * through ShareResolver.
     */
    public void loadSharedAlbum(Context context, long albumId, boolean sound) {
        mCurrentAlbumId = albumId;
        final String xmlPath = RecolleMovieUtil.getMetadataPath(context,
                albumId);
        load(new ShareResolver(albumId), xmlPath, albumId, sound);
    }

    private static class ShareResolver implements FileNameResolver {
        private File mmAlbumFile;

        public ShareResolver(long albumId) {
            // The album directory is "<root>/<albumId>" under the download root.
            mmAlbumFile = new File(JsShareDefine.PATH_DOWNLOAD_PICTURE_ROOT,
                    Long.toString(albumId));
        }

        @Override
        public String resolve(String src) {
            // Example: src "a1" for album 5 becomes the absolute path of <download
            // root>/5/a1.jpeg.
            return new File(mmAlbumFile, src + ".jpeg").getAbsolutePath();
        }
    }

    @Override
    boolean isVideoOnlyMovie() {
        // MovieView's INITIAL state asks this only when the metadata file is missing; true leaves
        // the view in INITIAL instead of waiting for metadata.
        return SlideshowHelper.getInstance().isMovieOnlyAlbum(getContext(),
                mCurrentAlbumId);
    }
}
