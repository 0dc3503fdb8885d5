/*
 * Shows one album's photo grid while a background service syncs that album's files, with a banner
 * reporting sync state. In onActivityCreated it registers a receiver for the started, progress and
 * completed sync broadcasts, then starts FileSynchronizeManager with the album id and album type
 * 1. Started slides the banner in. Progress type 6 sets the Facebook text. Completed slides the
 * banner out and restarts loader 0, which fills the adapter or, for no photos, shows a dialog that
 * finishes the activity. Add and delete menu items are hidden, and the receiver is unregistered in
 * onDestroy.
 */
package jp.co.milarix.jsphoto.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.helper.DialogHelper;
import jp.quaretix.android.milarix.jsphoto.v6.content.JsPhotoIntent;
import jp.quaretix.android.milarix.jsphoto.v6.content.PhotoListLoader2;
import jp.quaretix.android.milarix.jsphoto.v6.entity.MediaInfo;
import jp.quaretix.android.milarix.jsphoto.v6.synchronizer.FileSynchronizeManager;

public class PhotoGridForFacebookFragment extends PhotoGridFragment {

	/**
	 * Looked up in onViewCreated, so it is null until the view exists.
	 */
	private TextView mSyncNotificationView;

	private BroadcastReceiver mMediaSyncReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {
			final String action = intent.getAction();
			if (action.equals(JsPhotoIntent.ACTION_SYNCHRONIZE_FILE_STARTED)) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showSyncNotification(true, true);
					}
				});
			} else if (action.equals(JsPhotoIntent.ACTION_SYNCHRONIZE_FILE_PROGRESS)) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Defaults to Integer.MIN_VALUE when the extra is absent. Only type 6
						// changes the banner: it sets the text and shows the banner without
						// replaying the slide-in. Any other value, the default included, does
						// nothing.
						int progressType = intent.getIntExtra(
								JsPhotoIntent.EXTRA_SYNCHRONIZE_PROGRESS,
								Integer.MIN_VALUE);

						int message;
						switch (progressType) {
						case 6:
							message = R.string.sync_progress_facebook_file;
							mSyncNotificationView.setText(message);
							showSyncNotification(true, false);
							break;
						}
					}
				});
			} else if (action.equals(JsPhotoIntent.ACTION_SYNCHRONIZE_FILE_COMPLETED)) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Hides the banner first, then reloads so photos fetched during the sync
						// reach the grid.
						showSyncNotification(false, true);
						internalReflesh();
					}
				});
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_photogrid_facebook, null,
				false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mSyncNotificationView = (TextView) view
				.findViewById(R.id.sync_notification);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The receiver is registered before startService, so a STARTED broadcast sent once the
		// service runs finds it in place.
		super.onActivityCreated(savedInstanceState);

		// Receiver登録
		IntentFilter filter = new IntentFilter();
		filter.addAction(JsPhotoIntent.ACTION_SYNCHRONIZE_FILE_STARTED);
		filter.addAction(JsPhotoIntent.ACTION_SYNCHRONIZE_FILE_PROGRESS);
		filter.addAction(JsPhotoIntent.ACTION_SYNCHRONIZE_FILE_COMPLETED);
		getActivity().registerReceiver(mMediaSyncReceiver, filter);

		// 同期サービス呼び出し
		Intent synchronizer = new Intent(getActivity(),
				FileSynchronizeManager.class);
		// Album type 1 here; the Picasa grid sends 0 under the same key.
		synchronizer.putExtra("albumId",
				getAlbumId());
		synchronizer.putExtra("albumType",
				1);
		getActivity().startService(synchronizer);

	}

	private void internalReflesh() {
		// restartLoader drops any existing loader with id 0 and builds a new PhotoListLoader2
		// through onCreateLoader, so results come from a fresh load rather than cached data.
		getLoaderManager().restartLoader(0, null,
				new LoaderManager.LoaderCallbacks<ArrayList<MediaInfo>>() {

					@Override
					public Loader<ArrayList<MediaInfo>> onCreateLoader(int id,
							Bundle args) {
						return new PhotoListLoader2(getActivity(),
								getAlbumId(), getCategory(), true);
					}

					@Override
					public void onLoadFinished(
							Loader<ArrayList<MediaInfo>> loader,
							ArrayList<MediaInfo> data) {
						// Nothing runs once the fragment is detached, since both the dialog and
						// the adapter cast need an activity.
						if (getActivity() != null) {
							if (data == null || data.isEmpty()) {
								// An empty or null result leaves nothing to show, so the user gets
								// a dialog whose OK button finishes the host activity.
								showCloseDialog();
							} else {
								((PhotoGridAdapter) getAdapter())
										.swapCursor(data);
								setListShown(true);
							}
						}
					}

					@Override
					public void onLoaderReset(
							Loader<ArrayList<MediaInfo>> loader) {
					}

				});
	}

	private void showCloseDialog() {
		new DialogHelper(getActivity(), R.layout.simple_alertdialog)
				.setTitle(R.string.photo_fileempty_dialog_title)
				.setMessage(R.string.photo_fileempty_dialog_message)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								getActivity().finish();
							}
						}).show();
	}

	@Override
	public void onDestroy() {
		// Pairs with the registration made in onActivityCreated.
		super.onDestroy();
		// Receiver解除
		getActivity().unregisterReceiver(mMediaSyncReceiver);
	}

	@Override
	void onPhotosLoaded(ArrayList<MediaInfo> data) {
		// Only a non-empty list reveals the grid; null or empty leaves the shown state unchanged.
		if (data == null || data.isEmpty()) {
		} else {
			setListShown(true);
		}
	}

	/**
	 * Four cases: shown and animated sets VISIBLE and slides in; shown only sets VISIBLE; hidden
	 * and animated slides out; hidden only sets GONE.
	 */
	private void showSyncNotification(boolean isShown, boolean isAnimated) {
		Context context = getActivity();
		if (isShown) {
			mSyncNotificationView.setVisibility(View.VISIBLE);
			if (isAnimated) {
				Animation slideInAnimation = AnimationUtils.loadAnimation(
						context, R.anim.slide_in_top);
				// Fill-after keeps the view at the animation's end state instead of snapping back
				// when it finishes.
				slideInAnimation.setFillAfter(true);
				mSyncNotificationView.startAnimation(slideInAnimation);
			}
		} else {
			if (isAnimated) {
				Animation slideOutAnimation = AnimationUtils.loadAnimation(
						context, R.anim.slide_out_top);
				slideOutAnimation.setFillAfter(true);
				mSyncNotificationView.startAnimation(slideOutAnimation);
			} else {
				// Only the non-animated hide sets GONE; the animated hide leaves visibility
				// VISIBLE and relies on fill-after to hold the slide-out end state.
				mSyncNotificationView.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Empty body, so calls to it have no effect in this grid.
	 */
	@Override
	protected void requestItemSelectEnabled(boolean enabled) {
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Add and delete are hidden both here and in onPageReady, so they stay hidden whichever of
		// the two runs later.
		if (mAddPhotoMenuView != null || mDeletePhotoMenuView != null) {
			mAddPhotoMenuView.setVisible(false);
			mDeletePhotoMenuView.setVisible(false);
		}
	}
	
	
	@Override
	void onPageReady() {
		super.onPageReady();
		if (mAddPhotoMenuView != null || mDeletePhotoMenuView != null) {
			mAddPhotoMenuView.setVisible(false);
			mDeletePhotoMenuView.setVisible(false);
		}
	}
}
