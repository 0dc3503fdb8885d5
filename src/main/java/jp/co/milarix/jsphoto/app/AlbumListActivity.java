/*
 * Hosts the main screen as a three-page ViewPager (slideshow list, album list, all-photo grid)
 * that opens on the grid. It keeps the side menu's category and kind filter, exposes it through
 * getCategory and getKind, and announces every change with the "action.force_reload" broadcast
 * instead of calling the fragments. onCreate binds the synchronize service, and the first
 * connection starts one full sync. It also registers a receiver whose started, progress and
 * completed broadcasts drive the sliding banner and the refresh item. The completed broadcast also
 * reads and advances a shared launch counter that gates first- and second-count prompts, and
 * onDestroy undoes the registrations.
 */
package jp.co.milarix.jsphoto.app;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.helper.DialogHelper;
import jp.co.milarix.jsphoto.kpi.helper.KpiHelper;
import jp.co.milarix.jsphoto.kpi.service.KPIConnectService;
import jp.co.milarix.jsphoto.view.AlbumListFragment;
import jp.co.milarix.jsphoto.view.PhotoAllGridFragment;
import jp.co.milarix.jsphoto.view.SlideshowListFragment;
import jp.co.milarix.jsphoto.view.tutorial.ITutorialActivity;
import jp.co.milarix.jsphoto.view.tutorial.Tutorial;
import jp.co.milarix.jsphoto.view.tutorial.TutorialAllPhotoList;
import jp.quaretix.android.milarix.jsphoto.v6.JsPhotoApplication;
import jp.quaretix.android.milarix.jsphoto.v6.content.JsPhotoIntent;
import jp.quaretix.android.milarix.jsphoto.v6.provider.AccountProvider;
import jp.quaretix.android.milarix.jsphoto.v6.service.ReminderService;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBConnection;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;
import jp.quaretix.android.milarix.jsphoto.v6.synchronizer.ISynchronizeManager;
import jp.quaretix.android.milarix.jsphoto.v6.synchronizer.SynchronizeManager;
import jp.quaretix.android.milarix.jsphoto.v6.synchronizer.SynchronizeType;
import jp.quaretix.android.milarix.jsphoto.v6.util.JsPhotoLib;

/**
 * アルバムリストアクティビティ.
 * 
 */
public class AlbumListActivity extends BaseActionBarActivity implements
        ITutorialActivity {
    /** 通知キャッシュID */
    public static final String EXTRA_NOTIFICATION_CACHE_ID = "extraNotificationCacheId";

    /**
     * Request code for the side menu; onActivityResult reads the slide, kind and categroy extras
     * only from results carrying this code.
     */
    public static final int REQUESTCODE_SIDEMENU = 3;

    /**
     * Category filter; -90000 together with kind 0 is the state onBackPressed treats as unfiltered
     * and restores, and the same value is passed to the grid page in its arguments.
     */
    private int mCurrentCategory = DBParams.CATEGORY_ALL;
    private int mCurrentKind = DBParams.KIND_ALL;

    public int getCategory() {
        return mCurrentCategory;
    }

    public int getKind() {
        return mCurrentKind;
    }

    public AlbumListFragment getAlbumListFragment() {
        return (AlbumListFragment) ((PagerAdapter) mViewPager.getAdapter())
                .getFragment(1);
    }

    /**
     * The null check covers calls made before onCreate has assigned the pager.
     */
    public void setViewPagerEnabled(boolean enabled) {
        if (mViewPager != null) {
            mViewPager.setEnabled(enabled);
        }
    }

    /**
     * Back first clears a side-menu filter. If either category or kind differs from its initial
     * value, both are reset and a reload broadcast is sent instead of leaving. Only a back press
     * with no filter set reaches the default handling.
     */
    @Override
    public void onBackPressed() {
        if (mCurrentCategory != DBParams.CATEGORY_ALL
                || mCurrentKind != DBParams.KIND_ALL) {
            mCurrentCategory = DBParams.CATEGORY_ALL;
            mCurrentKind = DBParams.KIND_ALL;
            notifyRefreshdata();
        } else {
            super.onBackPressed();
        }
    }

    private ViewPager mViewPager;
    private TextView mSyncNotificationView;

    /**
     * Index of the shown page, starting at 2 (the all-photo grid); kept in step with the pager so
     * doJudge and isTutorialShown know which page's tutorial applies.
     */
    private int mSelectedPage = 2;

    private Tutorial mTutorial;

    /**
     * Binder proxy to the synchronize service; null until onServiceConnected runs and again after
     * a disconnect.
     */
    private ISynchronizeManager mSynchronizeManager;

    /**
     * True while the bind made in onCreate is held, whether or not the service has connected.
     */
    private boolean mSyncServiceBound;

    /**
     * Created on the main thread, so both account observers below receive onChange on that thread.
     */
    private final Handler mHandler = new Handler();

    // Picasa有効無効切替時のContentObserver
    private ContentObserver mOnPicasaEnableChanged = new ContentObserver(
            mHandler) {
        // A Picasa toggle drops the kind filter but keeps the category, then requests a full sync.
        @Override
        public void onChange(boolean selfChange) {
            mCurrentKind = DBParams.KIND_ALL;
            executeSynchronize();
        };
    };

    // Facebook有効無効切替時のContentObserver
    private ContentObserver mOnFacebookEnableChanged = new ContentObserver(
            mHandler) {
        // Same handling as the Picasa observer, for Facebook toggles.
        @Override
        public void onChange(boolean selfChange) {
            mCurrentKind = DBParams.KIND_ALL;
            executeSynchronize();
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Opens the writable database once before the layout is built; any exception is ignored so
        // startup continues.
        try {
            // データベース初期化対応
            DBConnection.getInstance(getApplicationContext())
                    .getWritableDatabase();
        } catch (Exception e) {
        }

        setContentView(R.layout.activity_albumlist);
        // ViewPagerの設定
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mViewPager.setBackgroundColor(Color.rgb(255, 254, 253));
        mViewPager.setAdapter(new PagerAdapter(getSupportFragmentManager()));
        // A negative page margin makes adjacent pages overlap by albummenu_hide_margin pixels.
        mViewPager.setPageMargin(-getResources().getDimensionPixelSize(
                R.dimen.albummenu_hide_margin));
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Records the page and rechecks its tutorial before swapping the action bar
                // background: pages 1 and 2 have their own drawables, and page 0 falls to the
                // logo-centred default.
                mSelectedPage = position;
                doJudge();
                int bgId;
                switch (position) {
                case 1:
                    bgId = R.drawable.bg_actionbar_albumlist;
                    break;
                case 2:
                    bgId = R.drawable.bg_actionbar_allphoto;
                    break;
                default:
                    bgId = R.drawable.bg_actionbar_logocenter;
                }
                getActionBar().setBackgroundDrawable(
                        getResources().getDrawable(bgId));
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        // Jumps without animation to the remembered page, then runs the tutorial check for it.
        mViewPager.setCurrentItem(mSelectedPage, false);
        doJudge();
        mSyncNotificationView = (TextView) findViewById(R.id.sync_notification);

        // ActionBarの設定
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setLogo(R.drawable.jsphoto_ic_category);
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // メディア同期関連のレシーバを登録
        IntentFilter filter = new IntentFilter();
        filter.addAction(JsPhotoIntent.ACTION_SYNCHRONIZE_ALBUM_STARTED);
        filter.addAction(JsPhotoIntent.ACTION_SYNCHRONIZE_ALBUM_PROGRESS);
        filter.addAction(JsPhotoIntent.ACTION_SYNCHRONIZE_ALBUM_COMPLETED);
        // Registered here and unregistered only in onDestroy, so banner updates are received even
        // while the activity is stopped.
        registerReceiver(mMediaSyncReceiver, filter);

        // 共有情報更新状態
        Intent intent = getIntent();
        // A true share_state starts a sync. A false one shows a dialog with error_message, falling
        // back to shared_album_download_no when that extra is missing or empty.
        if (intent != null && intent.hasExtra("share_state")) {
            boolean state = intent.getBooleanExtra("share_state", false);
            if (state) {
                executeSynchronize();
            } else {
                String errorMessage = null;
                if (intent.hasExtra("error_message")) {
                    errorMessage = intent.getStringExtra("error_message");
                }
                if (TextUtils.isEmpty(errorMessage)) {
                    errorMessage = getString(R.string.shared_album_download_no);
                }

                DialogHelper dialog = new DialogHelper(this);
                dialog.setMessage(errorMessage)
                        .setPositiveButton(R.string.close,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
            }
        }

        // 同期サービスへバインド
        Intent syncservice = new Intent(this, SynchronizeManager.class);
        // The connection's first onServiceConnected starts the initial sync, once per activity
        // instance.
        mSyncServiceBound = bindService(syncservice, mSyncServiceConnection, BIND_AUTO_CREATE);

        // Picasa有効無効切替時のContentObserverの登録
        getContentResolver().registerContentObserver(
                AccountProvider.Picasa.NOTIFY_ENABLE_CHANGED, true,
                mOnPicasaEnableChanged);
        // Facebook有効無効切替時のContentObserverの登録
        getContentResolver().registerContentObserver(
                AccountProvider.Facebook.NOTIFY_ENABLE_CHANGED, true,
                mOnFacebookEnableChanged);
        
        // リマインダから起動された場合
        if (getIntent().getBooleanExtra("fromReminderNotify", false)) {
        	// Reminder launches log a KPI stamp on a background thread when remind_category
        	// resolves to a Remind value; a null result skips the stamp.
        	final KpiHelper.Remind remind = KpiHelper.Remind
                    .valueOf(getIntent().getIntExtra("remind_category", Integer.MIN_VALUE));
            if(remind != null) {
                new AsyncTask<Void, Void, Void>() {
                    
                    @Override
                    protected Void doInBackground(Void... params) {
                        KpiHelper.stamp(getApplicationContext(), new KpiHelper.Builder(getApplicationContext(),KpiHelper.Action.LAUNCH_FROM_NOTIFICATION).appendRecolleVersion()
                                        .appendDeviceName()
                                        .appendOSVersion()
                                        .appendStartNotification(remind)
                                        .build());
                        return null;
                    }
                }.execute();
            }
            // Reminder launches always land on page 0 (the slideshow list), whether or not a stamp
            // was sent.
            mViewPager.setCurrentItem(0);
        }
    }

    /**
     * getIntent is not replaced here, so onResume and the sync-completed receiver keep reading the
     * extras of the intent that created the activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(intent.hasExtra("slide")){
            // Moves to the requested page without animation, defaulting to 2, and reruns the
            // tutorial check.
            int slide = intent.getIntExtra("slide", 2);
            mSelectedPage = slide;
            doJudge();
            mViewPager.setCurrentItem(slide, false);
        }
        
        if (intent.getBooleanExtra("fromReminderNotify", false)) {
            // Scrolls the slideshow list to albumId, which is -1 when the extra is absent.
            long albumId = intent.getLongExtra("albumId", -1);
            scrollSlideshowList(albumId);
        }
    }

    /**
     * Only page 2 has a tutorial. When its flag is unset, TutorialAllPhotoList starts, and
     * cancelling it finishes the whole activity. Other pages do nothing.
     */
    public void doJudge() {
        // チュートリアルの表示判定
        switch (mSelectedPage) {
        case 2:
            if (!isTutorialShown()) {
                mTutorial = new TutorialAllPhotoList(this);
                mTutorial.start(new Tutorial.SimpleTutorialListener() {
                    @Override
                    public void onCancel() {
                        // インスタンスをクリア
                        mTutorial = null;
                        AlbumListActivity.this.finish();
                    }
                });
            }
            break;
        }
    }

    @Override
    public boolean isTutorialShown() {
        // Pages without a tutorial report true, so callers treat them as already seen.
        switch (mSelectedPage) {
        case 2:
            return JsPhotoLib.isAllPhotoListTutorial(this);
        default:
            return true;
        }
    }

    @Override
    public Tutorial getTutorial() {
        return mTutorial;
    }

    /**
     * 共有受付アクティビティを開く
     * 
     * @param cacheId
     *            キャッシュID
     */
    private void openShareAcceptActivity(String cacheId) {
        Intent i = new Intent(getApplicationContext(),
                ShareAcceptActivity.class);
        i.putExtra(ShareAcceptActivity.EXTRA_NOTIFICATION_CACHE_ID, cacheId);
        startActivity(i);
    }

    /**
     * A side-menu result moves the pager if slide is present. kind and categroy each overwrite the
     * filter (defaults 0 and -90000), and one reload broadcast is sent if either was present.
     * Cancelled or data-less results change nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUESTCODE_SIDEMENU:
            if (resultCode == RESULT_OK && data != null) {
                if (data.hasExtra("slide")) {
                    // スライド移動
                    int slide = data.getIntExtra("slide", 2);
                    mViewPager.setCurrentItem(slide, false);
                }

                boolean neccessaryRefresh = false;
                // 表示状態の変更
                if (data.hasExtra("kind")) {
                    mCurrentKind = data.getIntExtra("kind", DBParams.KIND_ALL);
                    neccessaryRefresh = true;
                }
                // カテゴリ指定の変更
                if (data.hasExtra("categroy")) {
                    mCurrentCategory = data.getIntExtra("categroy",
                            DBParams.CATEGORY_ALL);
                    neccessaryRefresh = true;
                }
                if (neccessaryRefresh) {
                    notifyRefreshdata();
                }
            }
            break;
        default:
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The new category and kind reach the pages only through whoever listens for this action.
     */
    private void notifyRefreshdata() {
        Intent i = new Intent("action.force_reload");
        sendBroadcast(i);
    }

    /**
     * With show set, the banner becomes visible, optionally slides in, and the refresh item is
     * disabled. When hiding with animation, only the fill-after slide-out runs, so the view stays
     * VISIBLE but is drawn off-screen. Without animation it is set to GONE.
     */
    private void showSyncNotification(boolean show, boolean animate) {
        if (show) {
            mSyncNotificationView.setVisibility(View.VISIBLE);
            if (animate) {
                Animation anim = AnimationUtils.loadAnimation(this,
                        R.anim.slide_in_top);
                anim.setFillAfter(true);
                mSyncNotificationView.startAnimation(anim);
            }
            if (mRefreshMenu != null) {
                mRefreshMenu.setEnabled(false);
            }
        } else {
            if (animate) {
                Animation anim = AnimationUtils.loadAnimation(this,
                        R.anim.slide_out_top);
                anim.setFillAfter(true);
                mSyncNotificationView.startAnimation(anim);
            } else {
                mSyncNotificationView.setVisibility(View.GONE);
            }
            if (mRefreshMenu != null) {
                mRefreshMenu.setEnabled(true);
            }
        }
    }

    private ServiceConnection mSyncServiceConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName arg0) {
            mSynchronizeManager = null;
        }

        // Only the first connection starts a sync; a later reconnect just refreshes the binder.
        public void onServiceConnected(ComponentName name, IBinder service) {
            mSynchronizeManager = ISynchronizeManager.Stub
                    .asInterface(service);
            if (!mInitialSync) {
                mInitialSync = true;
                executeSynchronize();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mMediaSyncReceiver != null) {
            unregisterReceiver(mMediaSyncReceiver);
        }
        if (mSyncServiceBound) {
            mSyncServiceBound = false;
            unbindService(mSyncServiceConnection);
        }
        if (mOnPicasaEnableChanged != null) {
            getContentResolver().unregisterContentObserver(
                    mOnPicasaEnableChanged);
        }
        if (mOnFacebookEnableChanged != null) {
            getContentResolver().unregisterContentObserver(
                    mOnFacebookEnableChanged);

        }
    }

    /**
     * Set on the first service connection so that only the first connection starts a sync.
     */
    private boolean mInitialSync = false;

    private BroadcastReceiver mMediaSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (action.equals(JsPhotoIntent.ACTION_SYNCHRONIZE_ALBUM_STARTED)) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        showSyncNotification(true, true);
                    }
                });
            } else if (action
                    .equals(JsPhotoIntent.ACTION_SYNCHRONIZE_ALBUM_PROGRESS)) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Maps the progress code to banner text: 1 is calendar, 2 and 4 are
                        // Picasa, 5 and 7 are Facebook, and 2147483644 to 2147483646 are
                        // slideshow, JsPhoto2Lite and share. Anything else, including a missing
                        // extra read as Integer.MIN_VALUE, shows the local-sync text.
                        int progress = intent.getIntExtra(
                                JsPhotoIntent.EXTRA_SYNCHRONIZE_PROGRESS,
                                Integer.MIN_VALUE);
                        int text;
                        switch (progress) {
                        case 1:
                            text = R.string.sync_progress_googlecalendar;
                            break;
                        case 2:
                        case 4:
                            text = R.string.sync_progress_picasa_album;
                            break;
                        case 5:
                        case 7:
                            text = R.string.sync_progress_facebook_album;
                            break;
                        case 2147483644:
                            text = R.string.sync_progress_slideshow;
                            break;
                        case 2147483645:
                            text = R.string.sync_progress_jsphoto2lite;
                            break;
                        case 2147483646:
                            text = R.string.sync_progress_share;
                            break;
                        default:
                            text = R.string.sync_progress_local;
                        }

                        mSyncNotificationView.setText(text);
                        // Shown without animation, so progress that arrives without a started
                        // broadcast still makes the banner visible.
                        showSyncNotification(true, false);
                    }
                });
            } else if (action
                    .equals(JsPhotoIntent.ACTION_SYNCHRONIZE_ALBUM_COMPLETED)) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        showSyncNotification(false, true);
                    }
                });
                // The count defaults to 1 and advances once per completed sync. For example, the
                // first completion reads 1, may start the sample reminder and stores 2. The next
                // reads 2, may offer online linking and stores 3, after which neither prompt
                // fires.
                final SharedPreferences pref = getSharedPreferences(
                        "jsphoto preference", MODE_MULTI_PROCESS);
                final int launchCount = pref.getInt("key.launch.count", 1);
                // 2回目の起動時にオンライン連携を案内する
                if (launchCount == 2 && !JsPhotoLib.isOnlineLink(context)) {
                    // Cancel, no and yes all record the online-link choice before dismissing, and
                    // yes also opens the external service settings.
                    new DialogHelper(context,
                            R.layout.simple_alertdialog_yesno)
                            .setMessage(R.string.online_link_message)
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    JsPhotoLib.saveOnlineLink(context);
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    JsPhotoLib.saveOnlineLink(context);
                                    dialog.dismiss();
                                }
                            })
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    JsPhotoLib.saveOnlineLink(context);
                                    dialog.dismiss();
                                    Intent intent = new Intent(context,
                                            PreferenceExternalServiceActivity.class);
                                    startActivity(intent);
                                }
                            }).show();
                }
                // 初回起動時はサンプルアルバムのリマインドを通知する
                if (launchCount <= 1 && !JsPhotoLib.isUseImageRecognition(context)) {
                	Intent remindSampleAlbum = new Intent(context, ReminderService.class);
                	remindSampleAlbum.setAction("jp.co.milarix.jsphoto.REMINDSERVICE_SAMPLEREMIND_NOTIFY");
                    startService(remindSampleAlbum);
                }
                // チュートリアル要求時以外は起動回数を更新
                if (!getIntent().getBooleanExtra("jp.co.milarix.jsphoto.EXTRA_REQUEST_TUTORIAL", false)) {
                	// アプリ起動回数の保存
                	pref.edit().putInt("key.launch.count", launchCount + 1).commit();
                }
            }
        }
    };

    /**
     * A notification cache id in the launching intent opens ShareAcceptActivity once; mOpened
     * stops later resumes of this instance from opening it again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Intent i = getIntent();
        if (i != null && !mOpened) {
            String cacheId = i.getStringExtra(EXTRA_NOTIFICATION_CACHE_ID);
            if (cacheId != null) {
                mOpened = true;
                openShareAcceptActivity(cacheId);
            }
        }
    }

    private boolean mOpened;

    private MenuItem mRefreshMenu;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            Intent intent = new Intent(this, SidemenuActivity.class);
            intent.putExtra("slide", mViewPager.getCurrentItem());
            intent.putExtra("categroy", mCurrentCategory);
            intent.putExtra("kind", mCurrentKind);
            startActivityForResult(intent, REQUESTCODE_SIDEMENU);
            overridePendingTransition(R.anim.slide_in_left,
                    R.anim.slide_out_right);
        } else if (itemId == R.id.action_refresh) {
            executeSynchronize();
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        
        return handled;
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        super.onActionModeFinished(mode);
        // Re-enables paging when an action mode ends.
        mViewPager.setEnabled(true);
    }

    /**
     * Requests every source in this fixed order through the application object, so it does not
     * depend on mSynchronizeManager being connected.
     */
    public void executeSynchronize() {
        SynchronizeType[] types = {
                SynchronizeType.JSPHOTO2LITE,
                SynchronizeType.LOCAL,
                SynchronizeType.GOOGLE_CALENDAR, SynchronizeType.PICASAALBUM,
                SynchronizeType.SHARE, SynchronizeType.FACEBOOKALBUM };
        ((JsPhotoApplication) getApplication())
                .executeSynchronize(types);
    }

    @Override
    protected void onStop() {
        // Each stop starts KPIConnectService from the application context.
        super.onStop();

        // KPI送信サービスを起動する
        Intent kpi = new Intent(getApplicationContext(), KPIConnectService.class);
        getApplicationContext().startService(kpi);
    }

    private class PagerAdapter extends FragmentStatePagerAdapterCompat {
        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Creates a fresh fragment per position. Position 2 is the grid, given album_id 0 and
         * priority and categroy -90000. Positions outside 0 to 2 return null, and getCount keeps
         * the pager within that range.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            if (position == 0) {
                fragment = new SlideshowListFragment();
            } else if (position == 1) {
                fragment = new AlbumListFragment();
            } else if (position == 2) {
                Bundle bundle = new Bundle();
                bundle.putLong("album_id", 0);
                bundle.putInt("priority", DBParams.PRIORITY_ALL);
                bundle.putInt("categroy", DBParams.CATEGORY_ALL);
                fragment = new PhotoAllGridFragment();
                fragment.setArguments(bundle);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

	/**
	 * Selects page 0 and passes albumId to the fragment the adapter currently holds for that
	 * position.
	 */
	private void scrollSlideshowList(long albumId) {
		mViewPager.setCurrentItem(0);
		SlideshowListFragment fragment = (SlideshowListFragment) ((PagerAdapter) mViewPager
				.getAdapter()).getFragment(0);
		fragment.scrollSlideshowList(albumId);
	}
}
