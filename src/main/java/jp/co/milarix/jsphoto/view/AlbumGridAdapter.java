/*
 * Binds album cells in a grid. initializeChildView stores a ViewHolder in each child's tag, and
 * bindView reads it back to show the album name and a thumbnail loaded with options that depend on
 * the album's source. When the album has new share history, bindView also shows a line with the
 * sharing user's avatar. Image loading and its option objects come from the base adapter, while
 * avatars load through a LoadImageUtil that cancelLoadImage can stop; recycleView clears the
 * thumbnails of a row's children.
 */
package jp.co.milarix.jsphoto.view;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.entity.AlbumInfo;
import jp.co.milarix.jssharelib.v6.util.LoadImageUtil;

public class AlbumGridAdapter extends BaseAlbumGridAdapter {

    protected class ViewHolder {
        TextView shareHistoryView;
        View shareHistoryFrameView;
        ImageView thumbnailView;
        TextView nameView;
    }

    /**
     * Filled once in the constructor from the default display and read to scale the avatar size.
     */
    private final DisplayMetrics displayMetrics = new DisplayMetrics();
    private final LoadImageUtil mLoadImageUtil;
    
    public AlbumGridAdapter(Context context) {
        super(context);
        mLoadImageUtil = new LoadImageUtil(new WeakReference<Context>(context));
        
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
    }

    @Override
    public void initializeChildView(View childView) {
        ViewHolder holder = new ViewHolder();
        holder.thumbnailView = (ImageView)childView.findViewById(R.id.thumbnail);
        holder.nameView = (TextView) childView.findViewById(R.id.name);
        holder.shareHistoryFrameView = childView.findViewById(R.id.share_history_frame);
        holder.shareHistoryView = (TextView) childView.findViewById(R.id.share_history);
        // Stored as the view tag so bindView and recycleView reach the subviews without repeated
        // lookups.
        childView.setTag(holder);
    }

    @Override
    public void bindView(View childView, AlbumInfo album, int position) {
        Context local = getContext();
        String fileuri = album.getFile();
        int category = album.category;
        boolean unreaded = !album.isReaded();
        boolean hasShare = album.hasShareDirectory();
        boolean hasHistory = album.hasNewHistory();
        boolean isPicasa = album.isPicasaAlbum();
        boolean isFacebook = album.isFacebookAlbum();
        String name = album.getName(getContext());
        
        ViewHolder holder = (ViewHolder) childView.getTag();
        holder.nameView.setText(name);
        
        // Picasa is checked first, then Facebook, then the default options; an album flagged as
        // both uses the Picasa options.
        if (isPicasa) {
            mImageLoader.displayImage(fileuri, holder.thumbnailView,
                    mPicasaImageOptions);
        } else if (isFacebook) {
            mImageLoader.displayImage(fileuri, holder.thumbnailView,
                    mFacebookImageOptions);
        } else {
            mImageLoader.displayImage(fileuri, holder.thumbnailView,
                    mImageOptions);
        }

        if (hasHistory) {
            String userName = album.historyUserName;
            int userIcon = album.historyUserIcon;
            String userUri = album.historyUserUri;
            int insertCount = album.historyInsertCount;
            int deleteCount = album.historyDeleteCount;
            String message;
            // Inserts win over deletes: with 2 inserts and 3 deletes the "added" message shows,
            // and with neither the "edited" one shows.
            if (0 < insertCount) {
                message = local.getString(R.string.share_history_added_for_albumlist);
            } else if(0 < deleteCount) {
                message = local.getString(R.string.share_history_removed_for_albumlist);
            } else {
                message = local.getString(R.string.share_history_edited_for_albumlist);
            }
            
            // The user name is HTML-escaped before it replaces the %d placeholder, so a name such
            // as "A<b>" appears literally after Html.fromHtml.
            message = message.replace("%d", TextUtils.htmlEncode(userName));
            holder.shareHistoryView.setText(Html.fromHtml(message));
            // Avatar size is 40 times the scaled density, e.g. 80 px at a scaled density of 2.0.
            mLoadImageUtil.loadAvatarIconForText(new WeakReference<TextView>(holder.shareHistoryView), userUri, userIcon,
                    (int)(40.0f * getPixelSizeMagnifier()));
            holder.shareHistoryFrameView.setVisibility(View.VISIBLE);
        } else {
            holder.shareHistoryFrameView.setVisibility(View.GONE);
        }
    }
    
    private float getPixelSizeMagnifier() {
        // Falls back to 1.0 when the metrics report a non-positive scaled density.
        return 0.0f < displayMetrics.scaledDensity ? displayMetrics.scaledDensity : 1.0f;
    }
    
    
    public static final void recycleView(View parent) {
        // Expects every child of parent to carry the ViewHolder tag set by initializeChildView.
        ViewGroup viewgroup = (ViewGroup) parent;
        int length = viewgroup.getChildCount();
        for (int i=0; i < length; i++) {
            View childview = viewgroup.getChildAt(i);
            ViewHolder holder = (ViewHolder) childview.getTag();
            holder.thumbnailView.setImageBitmap(null);
        }
    }
    
    
    public void cancelLoadImage() {
        if (mLoadImageUtil != null) {
            mLoadImageUtil.cancel();
        }
    }
    
}
