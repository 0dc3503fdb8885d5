/*
 * Supplies square thumbnail cells for a grid of media entries. Each picture loads asynchronously
 * through the shared Universal Image Loader instance, using one set of display options built at
 * construction. For each entry, getView picks an image URI in this order: a local file path, an
 * already downloaded copy of shared media on disk, or an online media id. If none applies, it uses
 * the entry's own media URI. The loader then fills the new or recycled view and fades it in on
 * success. The adapter keeps the list reference it was given, so later edits to that list are what
 * the grid reads.
 */
package jp.co.milarix.jssharelib.v6.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.File;
import java.util.List;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jssharelib.v6.JsShareLib;
import jp.co.milarix.jssharelib.v6.model.MediaInfo;
import jp.co.milarix.jssharelib.v6.model.MediaInterface;
import jp.co.milarix.jssharelib.v6.net.jsshare.model.Media;
import jp.co.milarix.jssharelib.v6.ui.views.SquareImageView;

public class ImageGridAdapter extends BaseAdapter {

    private final Context mContext;
    private final WindowManager mWindowManager;
    private final Display mDisplay;
    private final ImageLoader mImageLoader;
    /**
     * Shared by every cell: missing URIs show the empty icon and load errors show the error icon.
     * Images are stretched exactly to the target size and cached both in memory and on disk.
     */
    private final DisplayImageOptions mImageOptions;

    private final List<MediaInfo> mEntryList;

    public ImageGridAdapter(Context context, List<MediaInfo> entryList) {
        mContext = context;

        // The default display is looked up once here and handed to subclasses through getDisplay.
        mWindowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        mDisplay = mWindowManager.getDefaultDisplay();

        mImageLoader = ImageLoader.getInstance();
        mImageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.jssl__ic_empty)
                .showImageOnFail(R.drawable.jssl__ic_error)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .cacheInMemory()
                .cacheOnDisc()
                .build();

        mEntryList = entryList;
    }

    protected Context getContext() {
        return mContext;
    }

    protected Display getDisplay() {
        return mDisplay;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the grid shows no cells instead of failing.
        return (mEntryList != null) ? mEntryList.size(): 0;
    }

    @Override
    public Object getItem(int position) {
        Object o = null;
        // Positions at or past the end give null instead of an exception, and any error thrown by
        // the list lookup also yields null.
        if (mEntryList != null && position < mEntryList.size()) {
            try {
                o = mEntryList.get(position);
            } catch (Exception e) {}
        }
        return o;
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an id does not stay with its entry if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Entries are expected to implement MediaInterface; the cast assumes every list element
        // does.
        final MediaInterface target = (MediaInterface)getItem(position);
        // A new cell is built only when no view is being recycled; a recycled convertView is
        // reused as it is and just receives a new image.
        if (view == null) {
            SquareImageView v = new SquareImageView(mContext);
            v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
            v.setAdjustViewBounds(true);
            // CENTER_CROP fills the square cell and trims the longer side of the picture.
            v.setScaleType(ImageView.ScaleType.CENTER_CROP);
            v.setTag(view);
            view = v;
        }
        String imageUri = null;
        // Branches are tried in order, so a local entry never reaches the shared-media checks. A
        // shared entry that is not a Media object is first looked up by its media id.
        if (target.isLocalMedia()) {
            imageUri = "file://" + target.getFilePath();
        } else if (target.isShareMedia() && target instanceof Media) {
            Media shareMedia = (Media)target;
            File dlMedia = JsShareLib.getDownloadMediaFile(shareMedia.albumId, shareMedia.mediaId, shareMedia.contentType);
            // Only an already downloaded copy is used; if none exists, imageUri stays null and the
            // fallback below applies.
            if (dlMedia.exists()) {
                imageUri = "file://" + dlMedia.getAbsolutePath();
            }
        } else if (target.isShareMedia()) {
            Media shareMedia = JsShareLib.getMedia(getContext(), target.getMediaId());
            File dlMedia = JsShareLib.getDownloadMediaFile(shareMedia.albumId, shareMedia.mediaId, shareMedia.contentType);
            if (dlMedia.exists()) {
                imageUri = "file://" + dlMedia.getAbsolutePath();
            }
        } else if ("jp.co.milarix.jssharelib/online".equals(target.getService())) {
            imageUri = target.getMediaId();
        }
        // Falls back to the entry's own media URI whenever no branch produced one, including
        // shared media that has not been downloaded yet.
        if (TextUtils.isEmpty(imageUri)) {
            imageUri = target.getMediaUri();
        }

        // The loader fetches off the main thread. Once the bitmap is shown, the listener fades the
        // cell from transparent to opaque over 400 ms; a failed load shows the error drawable
        // without the fade.
        mImageLoader.displayImage(imageUri, (ImageView) view, mImageOptions, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
                Animation anim = new AlphaAnimation(0.0f, 1.0f);
                anim.setDuration(400L);
                view.startAnimation(anim);
            }
        });
        return view;
    }

}
