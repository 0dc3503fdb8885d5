/*
 * Runs the first tutorial page: while a local media synchronization and the search for a tutorial
 * album run, it flashes two frames, then plays a closing animation and enables the page's button.
 * onCreateView starts SynchronizeAsyncTask only once. The task's onPreExecute registers
 * MediaSynchronizeReceiver and starts the sync, and doInBackground ticks until a receiver sets the
 * task's synchronized flag. The receiver looks up today's album, starts slideshow creation when
 * one exists, and reports the album, or null, to the OnAlbumSynchronizedListener. isAnimated lets
 * a recreated view skip straight to the finished state.
 */
package jp.co.milarix.jsphoto.view.tutorial;

import android.animation.Animator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.entity.AlbumInfo;
import jp.co.milarix.jsphoto.movie.service.MovieServiceIntent;
import jp.co.milarix.jssharelib.v6.provider.JsPhotoV5Provider;
import jp.quaretix.android.milarix.jsphoto.v6.JsPhotoApplication;
import jp.quaretix.android.milarix.jsphoto.v6.content.JsPhotoIntent;
import jp.quaretix.android.milarix.jsphoto.v6.logic.AlbumLogic;
import jp.quaretix.android.milarix.jsphoto.v6.logic.SlideshowHelper;
import jp.quaretix.android.milarix.jsphoto.v6.synchronizer.SynchronizeType;
import jp.quaretix.android.milarix.jsphoto.v6.util.Log;

public class TutorialTop1Fragment extends Fragment {

	/**
	 * Key of the provider preference row that receives the time the first synchronization started.
	 */
	public static final String PREF_FIRST_LAUNCH_SYNC = "pref.first.launch.sync";

	private View.OnClickListener mOnClickListener;
	private SynchronizeAsyncTask mSynchronizeTask;

	/**
	 * Set once the closing animation ends; later calls to animate then show the final images and
	 * enable the button without animating.
	 */
	private boolean isAnimated;

	/**
	 * Stays null until the receiver's album lookup. animate uses it to choose between the
	 * single-image ending and the four-balloon ending.
	 */
	private AlbumInfo mTutorialAlbum;
	private OnAlbumSynchronizedListener mSynchronizedListener;

	/** アルバム同期完了通知レシーバ */
	private BroadcastReceiver mMediaSyncReceiver = new MediaSynchronizeReceiver();

	public static TutorialTop1Fragment newInstance() {
		TutorialTop1Fragment fragment = new TutorialTop1Fragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	public TutorialTop1Fragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.tutorial_top, container, false);

		final Button button = (Button) v.findViewById(R.id.button);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mOnClickListener != null) {
					mOnClickListener.onClick(v);
				}
			}
		});

		final ImageView image = (ImageView) v.findViewById(R.id.content);
		// The task is created once per fragment instance. On a recreated view the first frame is
		// shown and animate runs, which finishes at once if the animation already ended.
		if (mSynchronizeTask == null) {
			mSynchronizeTask = new SynchronizeAsyncTask(getActivity(), v, image, button);
			mSynchronizeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			image.setImageResource(R.drawable.tutorial_1_animation_1);
			animate(v, isAnimated);
		}
		return v;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	private void enableNextButton(View fragmentView) {
		final Button button = (Button) fragmentView.findViewById(R.id.button);
		button.setBackgroundResource(R.drawable.button_rect_fill_red);
		button.setText(R.string.button_let_experience);
		button.setTextColor(Color.parseColor("#FFFFFF"));
		button.setEnabled(true);
	}
	
	public void setOnAlbumSynchronizedListener(OnAlbumSynchronizedListener listener) {
		this.mSynchronizedListener = listener;
	}
	
	public interface OnAlbumSynchronizedListener {
		public void albumSynchronized(AlbumInfo album);
	}
	
	public void setOnClickListener(View.OnClickListener listener) {
		this.mOnClickListener = listener;
	}
	
	private void animate(final View fragmentView, final boolean isAnimated) {
	    if (mTutorialAlbum == null) {
            final ImageView ani1 = (ImageView) fragmentView.findViewById(R.id.ani1);
            // Alpha starts at 0 when the image is still to fade in, or 1 when the animation
            // already ran.
            final float alpha = (!isAnimated) ? 0.0f : 1.0f;
            ani1.setAlpha(alpha);
            ani1.setVisibility(View.VISIBLE);
            ani1.setImageResource(R.drawable.tutorial_1_animation_3);
            
            if (!isAnimated) {
                // A single 1500 ms fade; its listener records completion and enables the button.
                ani1.animate().alpha(1).setDuration(1500L).setListener(new LoadingAnimationListener(fragmentView));
            } else {
                enableNextButton(fragmentView);
            }
	    } else {
	        final float alpha = (!isAnimated) ? 0.0f : 1.0f;
	        final ImageView ani1 = (ImageView) fragmentView.findViewById(R.id.ani1);
	        final ImageView ani2 = (ImageView) fragmentView.findViewById(R.id.ani2);
	        final ImageView ani3 = (ImageView) fragmentView.findViewById(R.id.ani3);
	        final ImageView ani4 = (ImageView) fragmentView.findViewById(R.id.ani4);
	        ani1.setAlpha(alpha);
	        ani2.setAlpha(alpha);
	        ani3.setAlpha(alpha);
	        ani4.setAlpha(alpha);
	        ani1.setVisibility(View.VISIBLE);
	        ani2.setVisibility(View.VISIBLE);
	        ani3.setVisibility(View.VISIBLE);
	        ani4.setVisibility(View.VISIBLE);
	        ani1.setImageResource(R.drawable.tutorial_1_animation_balloon_1);
	        ani2.setImageResource(R.drawable.tutorial_1_animation_balloon_2);
	        ani3.setImageResource(R.drawable.tutorial_1_animation_balloon_3);
	        ani4.setImageResource(R.drawable.tutorial_1_animation_balloon_4);
	        if (!isAnimated) {
	            // Staggered fades end 600, 950, 1300 and 2000 ms after the call, and only the last
	            // carries the listener that enables the button. The first three pass null to drop
	            // any listener left on these views' animators by an earlier call.
	            ani1.animate().alpha(1).setStartDelay(350).setDuration(250).setListener(null);
	            ani2.animate().alpha(1).setStartDelay(700).setDuration(250).setListener(null);
	            ani3.animate().alpha(1).setStartDelay(1050).setDuration(250).setListener(null);
	            ani4.animate().alpha(1).setStartDelay(1500).setDuration(500).
	                setListener(new LoadingAnimationListener(fragmentView));
	        } else {
	            enableNextButton(fragmentView);
	        }
	    }
	}
	
	private class LoadingAnimationListener implements Animator.AnimatorListener {
	    private View mFragmentView;
	    
	    public LoadingAnimationListener(View fragmentView) {
	        this.mFragmentView = fragmentView;
	    }
	
        @Override
        public void onAnimationCancel(Animator animation) {}

        @Override
        public void onAnimationEnd(Animator animation) {
            // Recording completion here is what lets a recreated view skip the animation.
            isAnimated = true;
            enableNextButton(mFragmentView);
        }

        @Override
        public void onAnimationRepeat(Animator animation) {}

        @Override
        public void onAnimationStart(Animator animation) {}
	}
	
	private class MediaSynchronizeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, Intent intent) {
			// Unregisters at once, so one sync-completed broadcast drives one slideshow setup.
			context.unregisterReceiver(this);

			// One-shot receiver for the slideshow-created broadcast. It reports the album and sets
			// the synchronized flag, which ends the task's loop and leads to the closing
			// animation.
			BroadcastReceiver slideshowBroadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					context.unregisterReceiver(this);
					if (mSynchronizedListener != null) {
						mSynchronizedListener.albumSynchronized(mTutorialAlbum);
					}
					mSynchronizeTask.setExistsAlbum(true);
					mSynchronizeTask.setSynchronized(true);
				}
			};
			// Registered before slideshow creation starts below, so the created broadcast cannot
			// arrive before a receiver exists.
			IntentFilter filter = new IntentFilter(MovieServiceIntent.ACTION_SLIDESHOW_CREATED);
			context.registerReceiver(slideshowBroadcastReceiver, filter);

			/*
			 * Slideshowを作成 
			 */
			mSynchronizeTask.setExistsAlbum(true);
			// Keeps the task's loop running while the slideshow is being built.
			mSynchronizeTask.setSynchronized(false);

			// Today's date at local midnight, passed to the album lookup.
			final Calendar cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);

			final AlbumLogic albumLogic = new AlbumLogic(context);
			mTutorialAlbum = albumLogic.getAlbumForTutorial(cal);

			// No album: the loop ends now and the listener gets null, so no slideshow is built.
			if (mTutorialAlbum == null) {
				mSynchronizeTask.setExistsAlbum(false);
				mSynchronizeTask.setSynchronized(true);
				if (mSynchronizedListener != null) {
					mSynchronizedListener.albumSynchronized(mTutorialAlbum);
				}
			} else {
			    // Slideshow creation runs on its own single-thread pool, off the main thread where
			    // this receiver runs. Failures are only logged.
			    final ExecutorService executor = Executors.newFixedThreadPool(1);
			    executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final SlideshowHelper helper = SlideshowHelper.getInstance();
                            helper.createTutorial(getActivity(), mTutorialAlbum.id);
                        } catch (Exception e) {
                            Log.e("TutorialTop.MediaSynchronizeReceiver", "error has occurred", e);
                        }
                    }
			    });
			    executor.shutdown();
			}
		}
	}

	/**
	 * メディア同期処理を実行するAsyncTask
	 */
	private class SynchronizeAsyncTask extends AsyncTask<Void, Boolean, Void> {
		private Activity mContext;
		private boolean isSynchronized;
		private boolean isExistsAlbum;
		private ImageView mImageView;
		private Button mButton;
		private View mView;

		public SynchronizeAsyncTask(Activity context, View view, ImageView imageview, Button button) {
			mContext = context;
			mImageView = imageview;
			mButton = button;
			mView = view;
		}

		/**
		 * メディア同期が完了したかを設定
		 * 
		 * @param result
		 */
		public void setSynchronized(boolean result) {
			this.isSynchronized = result;
		}

		public void setExistsAlbum(boolean result) {
			this.isExistsAlbum = result;
		}

		public boolean isExistsAlbum() {
			return isExistsAlbum;
		}

		/**
		 * メディア同期を開始
		 * 
		 * @param context
		 */
		private void startSynchronize(Activity context) {
			// Stamps the current time into the PREF_FIRST_LAUNCH_SYNC preference row before the
			// sync starts.
			final Uri uri = JsPhotoV5Provider.getUriFor(mContext, "share_long");
			ContentValues values = new ContentValues();
			values.put("preferences_value_long", System.currentTimeMillis());
			mContext.getContentResolver().update(uri, values, null, new String[] { PREF_FIRST_LAUNCH_SYNC });

			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(JsPhotoIntent.ACTION_SYNCHRONIZE_ALBUM_COMPLETED);
			// Registered before the sync is launched so that its completion broadcast is not
			// missed.
			context.registerReceiver(mMediaSyncReceiver, intentFilter);

			// Only a local synchronization is requested.
			SynchronizeType mode[] = new SynchronizeType[] { SynchronizeType.LOCAL };
			((JsPhotoApplication) context.getApplication()).executeSynchronize(mode);
		}

		@Override
		protected void onPreExecute() {
			// Runs on the main thread before doInBackground. The button stays disabled until
			// enableNextButton runs after the animation.
			mButton.setEnabled(false);
			startSynchronize(mContext);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				boolean selectFlag = true;
				// Polls every 750 ms, alternating true and false to swap the two frames, until a
				// receiver calls setSynchronized(true). An interrupt also ends the loop and is
				// logged.
				while (!isSynchronized) {
					publishProgress(selectFlag);
					selectFlag = !selectFlag;
					Thread.sleep(750);
				}
			} catch (Exception e) {
				Log.e("SynchronizeAsyncTask", "error has occurred", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs once the loop ends and plays the closing animation on the view captured when
			// the task was created.
			TutorialTop1Fragment.this.animate(mView, TutorialTop1Fragment.this.isAnimated);
		}

		@Override
		protected void onProgressUpdate(Boolean... values) {
			mImageView.setImageResource(values[0] ? R.drawable.tutorial_1_animation_1 : R.drawable.tutorial_1_animation_2);
		}
	}
}
