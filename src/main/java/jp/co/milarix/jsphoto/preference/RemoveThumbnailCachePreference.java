/*
 * Dialog item that, when confirmed, clears the memory cache and then the disc cache of the shared
 * ImageLoader instance in a background task.
 */
package jp.co.milarix.jsphoto.preference;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;

import com.nostra13.universalimageloader.core.ImageLoader;

public class RemoveThumbnailCachePreference extends BaseDialogPreference {

	public RemoveThumbnailCachePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			new RemoveTask().execute();
		}

		super.onDialogClosed(positiveResult);
	}

	private class RemoveTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean ret = false;

			// An IllegalStateException from either clear call makes the task return false.
			try {
				ImageLoader.getInstance().clearMemoryCache();
				ImageLoader.getInstance().clearDiscCache();

				ret = true;

			} catch (IllegalStateException e) {
				ret = false;
			}

			return ret;
		}

	}


}
