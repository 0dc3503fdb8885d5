package jp.quaretix.android.core.content.v4;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * AsyncTaskLoader that loads any object: subclasses implement loadInBackground only. The last
 * result is kept and delivered again when the loader restarts; a load runs on the first start and
 * after a content change.
 */
public abstract class ObjectLoader<T> extends AsyncTaskLoader<T> {

	private T mData;

	public ObjectLoader(Context context) {
		super(context);
	}

	@Override
	public void deliverResult(T data) {
		// A result that arrives after reset is dropped.
		if (isReset()) {
			return;
		}
		mData = data;
		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	protected void onStartLoading() {
		if (mData != null) {
			deliverResult(mData);
		}
		if (takeContentChanged() || mData == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		mData = null;
	}
}
