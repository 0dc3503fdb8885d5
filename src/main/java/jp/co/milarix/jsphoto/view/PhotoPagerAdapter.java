/*
 * ViewPager adapter over either a Bundle[] or an ArrayList of MediaInfo, reading the id, file
 * path, video path, favorite flag and media flag from whichever it holds. Five
 * PreloadableImageView pages are inflated up front and reused. instantiateItem takes the first
 * page not marked used and fills it with a Bundle of the item's fields, while destroyItem recycles
 * a page and frees it again. getView finds the page currently bound to a position, and state
 * saving and restoring are disabled.
 */
package jp.co.milarix.jsphoto.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.widget.PreloadableImageView;
import jp.quaretix.android.milarix.jsphoto.v6.entity.MediaInfo;

public class PhotoPagerAdapter extends PagerAdapter {
	/**
	 * Fixed pool of five pages; no more than five may be live at once, since a sixth
	 * instantiateItem finds no free view and fails on null.
	 */
	private final PreloadableImageView[] mViewCache = new PreloadableImageView[5];
	private final LayoutInflater mInflater;
	
	/**
	 * Only null, a Bundle[] or an ArrayList can get in through the constructor; list elements are
	 * cast to MediaInfo when read.
	 */
	private Object mCollections;
	
	public PhotoPagerAdapter(Context context, Object collections) {
		if (collections != null && !(collections instanceof Bundle[]) && !(collections instanceof ArrayList)) {
			throw new IllegalArgumentException();
		}
		mCollections = collections;
		
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Every page is inflated once here and reused for the adapter's lifetime.
		for (int i = 0, l = mViewCache.length; i < l; i++) {
			mViewCache[i] = (PreloadableImageView) mInflater.inflate(R.layout.fragment_photo, null, false);
		}
	}
	
	/**
	 * Set on all five pages, so it does not matter which of them are live.
	 */
	public void setOnImageTapListener (PreloadableImageView.OnImageTapListener listener){
		for (final PreloadableImageView imageView : mViewCache) {
			imageView.setOnImageTapListener(listener);
		}
	}

	/**
	 * Applies to every pooled page, used or not.
	 */
	public void recycle() {
		for (final PreloadableImageView imageView : mViewCache) {
			imageView.visible();
			imageView.recycle();
		}
	}
	
	@Override
	public int getCount() {
		// A null collection counts as empty, so the pager then requests no pages.
		if (mCollections != null) {
			if (mCollections instanceof Bundle[]) {
				Bundle[] collections = (Bundle[]) mCollections;
				return collections.length;
			} else if (mCollections instanceof ArrayList) {
				return ((ArrayList<?>) mCollections).size();
			}
		}
		return 0;
	}
	
	/**
	 * Returns -1 for a null collection or a null element; a position out of range throws from the
	 * array or the list.
	 */
	public long getItemId(int position) {
		if (mCollections != null) {
			if (mCollections instanceof Bundle[]) {
				Bundle[] collections = (Bundle[]) mCollections;
				if (collections[position] != null) {
					return collections[position].getLong("_id");
				}
			} else if (mCollections instanceof ArrayList) {
				ArrayList<?> collections = (ArrayList<?>) mCollections;
				if (collections.get(position) != null) {
					return ((MediaInfo) collections.get(position)).id;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Uses the same -1 sentinel as getItemId for null entries.
	 */
	public int getMediaFlag(int position) {
		if (mCollections != null) {
			if (mCollections instanceof Bundle[]) {
				Bundle[] collections = (Bundle[]) mCollections;
				if (collections[position] != null) {
					return collections[position].getInt("media_flag");
				}
			} else if (mCollections instanceof ArrayList) {
				ArrayList<?> collections = (ArrayList<?>) mCollections;
				if (collections.get(position) != null) {
					return ((MediaInfo) collections.get(position)).mediaFlag;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Null for a null collection or element, as well as when the stored path itself is null.
	 */
	public String getData(int position) {
		if (mCollections != null) {
			if (mCollections instanceof Bundle[]) {
				Bundle[] collections = (Bundle[]) mCollections;
				if (collections[position] != null) {
					return collections[position].getString("data");
				}
			} else if (mCollections instanceof ArrayList) {
				ArrayList<?> collections = (ArrayList<?>) mCollections;
				if (collections.get(position) != null) {
					return ((MediaInfo) collections.get(position)).data;
				}
			}
		}
		return null;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		Bundle data;
		long photoId;
		String dataPath;
		String videoDataPath;
		boolean favorite;
		int mediaFlag;
		// Unlike the getters above, a null element fails here.
		if (mCollections instanceof Bundle[]) {
			Bundle[] collections = (Bundle[]) mCollections;
			data = collections[position];
			photoId = data.getLong("_id");
			dataPath = data.getString("data");
			videoDataPath = data.getString("video_data");
			// Favorite is stored as an int; only 1 counts as true.
			favorite = data.getInt("favorite") == 1;
			mediaFlag = data.getInt("media_flag");
		} else if (mCollections instanceof ArrayList) {
			ArrayList<?> collections = (ArrayList<?>) mCollections;
			MediaInfo media = (MediaInfo) collections.get(position);
			photoId = media.id;
			dataPath = media.data;
			videoDataPath = media.videoData;
			favorite = media.favorite == 1;
			mediaFlag = media.mediaFlag;
			
		} else {
			throw new IllegalArgumentException();
		}

		
		// The page receives the id under "photo_id", not the "_id" key used by the Bundle[]
		// source.
		Bundle photo = new Bundle();
		photo.putLong("photo_id", photoId);
		photo.putString("data", dataPath);
		photo.putString("video_data", videoDataPath);
		photo.putBoolean("favorite", favorite);
		photo.putInt("media_flag", mediaFlag);

		
		PreloadableImageView unusedView = null;
		for (final PreloadableImageView view : mViewCache) {
			if (!view.isUsed()) {
				unusedView = view;
				break;
			}
		}
		// Marking the view used and storing its position is what getView and the free-view search
		// below depend on.
		unusedView.setUsed(true);
		unusedView.setPosition(position);
		unusedView.setData(photo);
		container.addView(unusedView, 0);
		return unusedView;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page object is the view itself, so identity decides the match.
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((PreloadableImageView) object).recycle();
		// After the page is removed it is marked free and its position cleared, so getView no
		// longer finds it and instantiateItem can reuse it.
		container.removeView((View) object);
		((PreloadableImageView) object).setUsed(false);
		((PreloadableImageView) object).setPosition(null);
	}

	@Override
	public void finishUpdate(ViewGroup arg0) {
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	@Override
	public Parcelable saveState() {
		// Nothing is saved and restoreState ignores its input, so the pager keeps no state across
		// recreation.
		return null;
	}

	@Override
	public void startUpdate(ViewGroup container) {
		
	}

	
	/**
	 * 位置から対応する表示中のImageViewを取得
	 */
	public View getView(int position) {
		PreloadableImageView ret = null;
		
		for (PreloadableImageView view : mViewCache) {
			Integer pos = view.getPosition();
			// Pages with no position are skipped; null is returned when no live page shows this
			// position.
			if (pos != null && pos == position) {
				ret = view;
				break;
			}
		}
		
		return ret;
	}

}
