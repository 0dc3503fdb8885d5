/*
 * Runs the launch screen. It checks the incoming intent and does one-time setup and launch
 * logging. After a short wait, or after a cache move, it walks a chain of consent and migration
 * steps, then hands off to the album list or a shared-album download screen. doJudge picks the
 * first step from a stored launch count and the pending opt-ins, and each dialog, tutorial
 * callback or activity result resumes the chain, mostly through confirm() and
 * confirmShowAgreementImageRecognition(). Every finished chain ends in doMoveContents(), which
 * starts the next screen and finishes this one, while isActivityActive and mWaitRunner keep the
 * delayed start from firing while the screen is paused.
 */
package jp.co.milarix.jsphoto.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;

import java.io.File;
import java.util.Random;

import jp.co.milarix.common.AgreementManager;
import jp.co.milarix.common.Constants;
import jp.co.milarix.common.ui.activities.OptinActivity;
import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.geo.provider.GeoPreference;
import jp.co.milarix.jsphoto.helper.DialogHelper;
import jp.co.milarix.jsphoto.kpi.helper.KpiHelper;
import jp.co.milarix.jsphoto.kpi.provider.KPIPreference;
import jp.co.milarix.jsphoto.kpi.service.KPIConnectService;
import jp.co.milarix.jsphoto.movie.v9.CacheDirConvertor;
import jp.co.milarix.jsphoto.view.MigrateV5DialogFragment;
import jp.co.milarix.jsphoto.view.UpdateV5DialogFragment;
import jp.co.milarix.jsphoto.view.tutorial.ITutorialActivity;
import jp.co.milarix.jsphoto.view.tutorial.Tutorial;
import jp.co.milarix.jsphoto.view.tutorial.TutorialTop;
import jp.co.milarix.jssharelib.v6.JsShareLib;
import jp.quaretix.android.milarix.jsphoto.v6.JsPhotoApplication;
import jp.quaretix.android.milarix.jsphoto.v6.gcm.GCMReceiver;
import jp.quaretix.android.milarix.jsphoto.v6.util.JsPhotoLib;
import jp.quaretix.android.milarix.jsphoto.v6.util.Util;
import jp.quaretix.android.milarix.jsphoto.v6.v5.V5MigrateManager;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Promise;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneReject;

public class SplashActivity extends BaseActivity implements ITutorialActivity {
    private static final String TAG = SplashActivity.class.getSimpleName();
    /** 通知のキャッシュID */
    public static final String EXTRA_NOTIFICATION_CACHE_ID = "SplashActivityExtraNotificationCacheId";
    /** 更新確認を開始させるフラグ */
    public static final String EXTRA_TRIGGER_SYNC = "SplashActivityExtraTriggerSync";

    /**
     * Created with the activity on the main thread, so posted runnables such as mWaitRunner run on
     * the UI thread and can be removed again in doMoveContents.
     */
    private final Handler mHandler = new Handler();

    private static final int RESULT_FAILED_PLAY_SERVICES = 2;

    /** Activity表示中フラグ */
    private boolean isActivityActive;
    /** Set when the delayed start fired while paused, so onResume runs it. */
    private boolean mPendingJudge;
    /**
     * Set in doJudge from whether the crash-log and KPI opt-ins still need confirming; if a
     * package lookup throws, the flag keeps its previous value, which is false on the first pass.
     */
    private boolean mIsShowingOptinAgreement = false;
    private boolean mIsShowingOptinKpiAgreement = false;
    /**
     * Keeps the last terms dialog so that showing a new one dismisses it first and two never
     * stack.
     */
    private AlertDialog mAgreementDialog;
    /**
     * Set only when doJudge starts the top tutorial; the terms cancel path checks it for null
     * before cancelling.
     */
    private Tutorial mTutorial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // An intent that isLegalIntent rejects ends the screen before any registration, logging or
        // preference setup.
        if (!isLegalIntent(getIntent())) {
            finish();
        } else {
            // The registration callback is given the application context rather than this
            // activity.
            GCMReceiver.init(this, new MyGCMCallback(getApplicationContext()), getString(R.string.gcm_sender_id), 2);
            // KPI計測
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void[] params) {
                    // Runs off the UI thread: it stores the current KPI agreement as kpiEnabled,
                    // stamps a launch event with device, photo and album counts, then starts the
                    // KPI upload service; if the agreement lookup throws, the stored flag is left
                    // as it was and the stamp still happens.
                    try {
                        boolean kpiAgreed = AgreementManager.KPI.isAgreed(getApplicationContext());
                        KPIPreference.putBoolean(getApplicationContext().getContentResolver(), "kpiEnabled", kpiAgreed);
                    } catch (PackageManager.NameNotFoundException e) {}

                    KpiHelper.stamp(
                            getApplicationContext(),
                            new KpiHelper.Builder(getApplicationContext(), KpiHelper.Action.LAUNCH)
                                    .appendRecolleVersion()
                                    .appendDeviceName()
                                    .appendOSVersion()
                                    .appendTotalPhotoNum()
                                    .appendTotalAlbumNum()
                                    .appendSharePhotoNum()
                                    .appendShareAlbumNum()
                                    .appendPicasaPhotoNum()
                                    .appendPicasaAlbumNum()
                                    .appendJoinPicasa()
                                    .appendJoinGoogleCalendar()
                                    .appendFacebookPhotoNum()
                                    .appendFacebookAlbumNum()
                                    .appendJoinFacebook()
                                    .build());
                    Intent intent = new Intent(getApplicationContext(), KPIConnectService.class);
                    getApplicationContext().startService(intent);
                    return null;
                }
            }.execute();

            // 初期設定preference値を設定する。
            JsPhotoLib.setInitialSettingPreference(getApplicationContext());

            // 位置情報取得の初期値を設定する
            if(!GeoPreference.getBoolean(getApplicationContext().getContentResolver(), "geoDefault")) {
                // geoDefault acts as a run-once guard, so positioning is switched on only the
                // first time and a later change by the user is not overwritten on the next launch.
                boolean result = GeoPreference.putBoolean(getApplicationContext().getContentResolver(), "positioningEnabled", true);
                if (!result) {
                    Log.d(TAG, "Preference can not setting: PREF_KEY_POSITIONING_ENABLED");
                }
                if (!GeoPreference.putBoolean(getApplicationContext().getContentResolver(), "geoDefault", true)) {
                    Log.d(TAG, "Preference can not setting: PREF_KEY_GEO_DEFAULT");
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mPendingJudge = false;
        mHandler.removeCallbacks(mWaitRunner);

        // Entries left in the external cache slide directory mean the slideshow cache still has to
        // be moved; the move runs behind a non-cancelable progress dialog, and doJudge starts once
        // it settles, whether it succeeded or failed.
        File v8SlideshowMetaDir = new File(getExternalCacheDir() + File.separator + "slide");
        if (v8SlideshowMetaDir.exists() && v8SlideshowMetaDir.list() != null && v8SlideshowMetaDir.list().length > 0) {
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getText(R.string.cachedir_change_message));
            progress.setCancelable(false);
            progress.show();

            new CacheDirConvertor(this).convert().always(new AlwaysCallback<MultipleResults, OneReject>() {
                @Override
                public void onAlways(Promise.State state, MultipleResults resolved, OneReject rejected) {
                    progress.dismiss();
                    doJudge();
                }
            });
        } else {
            // Otherwise the splash stays up for 2000 ms; if the screen is paused by then, the
            // runner defers doJudge until the screen resumes.
            mHandler.postDelayed(mWaitRunner, 2000L);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActivityActive = true;
        if (mPendingJudge) {
            mPendingJudge = false;
            doJudge();
        }
        // Reapplied on every resume so the window matches the current status-bar setting after
        // returning from another screen.
        if (!JsPhotoLib.isStatusbarShown(this)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActivityActive = false;
    }

    private Runnable mWaitRunner = new Runnable() {
        @Override
        public void run() {
            if (isActivityActive) {doJudge();} else {mPendingJudge = true;}
        }
    };

    /**
     * Only the first matching branch runs, in this order: a forced or first-run tutorial, unagreed
     * terms, the image-recognition step for an unlinked launch 2, the KPI opt-in, a random opt-in
     * or migration check on launches 3 to 10, and otherwise straight to the image-recognition
     * step.
     */
    private void doJudge() {
        SharedPreferences pref = getSharedPreferences("jsphoto preference", MODE_MULTI_PROCESS);

        try {
            mIsShowingOptinAgreement = jp.co.milarix.common.AgreementManager.CRASHLOG.needConfirm(mContext);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        try {
            mIsShowingOptinKpiAgreement = jp.co.milarix.common.AgreementManager.KPI.needConfirm(mContext);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }


        // 起動回数
        int launchCount = pref.getInt("key.launch.count", 1);
        // TOPチュートリアル
        if (launchCount == 1 && isTutorialShown()) {
            if (!JsPhotoLib.isOnlineLink(this)) {
                launchCount = 2;
            } else if (mIsShowingOptinKpiAgreement || mIsShowingOptinAgreement) {
                launchCount = 3;
            }
        }

        boolean requestTutorial = getIntent().getBooleanExtra("jp.co.milarix.jsphoto.EXTRA_REQUEST_TUTORIAL", false);
        // The tutorial runs when explicitly requested or on an unadjusted first launch; completing
        // it continues to the image-recognition step, while cancelling only sends the task to the
        // back without finishing.
        if (requestTutorial
                || (launchCount == 1 && !isTutorialShown())) {
            mTutorial = new TutorialTop(this);
            mTutorial.start(new Tutorial.OnTutorialListener() {

                @Override
                public void onStart() {
                    ((TutorialTop) mTutorial).manageStartSlideshow(SplashActivity.this);
                }

                @Override
                public void onCompleted() {
                    confirmShowAgreementImageRecognition();
                    ((TutorialTop) mTutorial).manageEndSlideshow(SplashActivity.this);
                }

                @Override
                public void onCancel() {
                    moveTaskToBack(true);
                    ((TutorialTop) mTutorial).manageEndSlideshow(SplashActivity.this);
                }
            });

            // 利用規約
            if (!JsPhotoLib.isTopTerms(this)) {
                // Terms are shown over the tutorial without needMove, because the tutorial's
                // completion drives what follows; if the terms are already agreed, confirm() runs
                // only the migration checks here and its result is ignored.
                showDialogUserAgreementConfirm(false);
            } else {
                confirm();
            }
        } else if (launchCount >= 0
                && !JsPhotoLib.isTopTerms(this)) {
            // With needMove true, the OK button reruns doJudge, so with the terms now agreed the
            // chain moves on to a later branch; the >= 0 test matches every count that is not
            // negative.
            showDialogUserAgreementConfirm(true);
        } else if (launchCount == 2
                && !JsPhotoLib.isOnlineLink(this)) {
            confirmShowAgreementImageRecognition();
        } else if (launchCount >= 1 && mIsShowingOptinKpiAgreement) {
            showOptinKpiDialog(isTutorialShown());
        } else if (launchCount >= 3 && launchCount <= 10) {
            // Only the crash-log opt-in counts toward the limit. Example: at launch 10 with that
            // opt-in pending the sum is 11, which is over 10, so it is shown without the coin
            // flip; at launch 10 without it the sum is 10 and the 1-in-2 draw decides.
            int showedOptinCount = 0;
            showedOptinCount += mIsShowingOptinAgreement ? 1 : 0;
            Random rnd = new Random();
            if ((rnd.nextInt(2) == 1) || (showedOptinCount + launchCount > 10)) {
                // 1/2の確率、または回数が上限を超えた場合に規約を表示
                if (mIsShowingOptinAgreement) {
                    // OptinActivityの起動は1秒遅延
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Request code 1 brings the return into onActivityResult, which
                            // continues with confirm() and the image-recognition step.
                            Intent intent = new Intent(mContext, OptinActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            startActivityForResult(intent, Constants.REQUEST_OPTIN_AGREEMENT);
                        }
                    }, Constants.CONSENT_AGREEMENT_DISPLAY_DELAY_MILLS);
                } else {
                    // The next step runs here only on true, which means no migration dialog was
                    // opened.
                    if (confirm()) {
                        confirmShowAgreementImageRecognition();
                    }
                }
            } else {
                if (confirm()) {
                    confirmShowAgreementImageRecognition();
                }
            }
        } else {
            confirmShowAgreementImageRecognition();
        }
    }

    /**
     * needMove tells the OK handler whether to re-enter doJudge; cancelling the dialog cancels any
     * running tutorial and finishes the screen without recording agreement.
     */
    private void showDialogUserAgreementConfirm(final boolean needMove) {
        if (mAgreementDialog != null) {
            mAgreementDialog.dismiss();
        }

        DialogInterface.OnClickListener onPositiveClicked = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Agreement is stored before doJudge reruns; otherwise the terms branch would
                // match again and reopen this dialog.
                JsPhotoLib.saveTopTerms(getBaseContext());
                dialog.dismiss();
                if (mIsShowingOptinKpiAgreement) {
                    showOptinKpiDialog(isTutorialShown());
                }
                if (needMove) {
                    doJudge();
                }
            }
        };
        DialogInterface.OnCancelListener onCancelClicked = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                if (mTutorial != null) {
                    mTutorial.cancel();
                }
                finish();
            }
        };
        mAgreementDialog =
                new DialogHelper(this)
                    .setTitle(R.string.setting_others_purpose)
                    .setMessage(Html.fromHtml(getString(R.string.terms)))
                    .setMessageGravity(Gravity.LEFT)
                    .setPositiveButton(R.string.ok, onPositiveClicked)
                    .setOnCancelListener(onCancelClicked).show();
    }

    /**
     * Runs the old-version migration checks and returns true only when nothing was shown, so the
     * caller may go on; false means a dialog was opened instead.
     */
    private boolean confirm() {
        boolean result = true;
        SharedPreferences pref = getSharedPreferences("jsphoto preference", MODE_MULTI_PROCESS);
        String dialogTag = "migrateDialog";
        Context context = this.getApplicationContext();
        // Already migrated, or V5 absent: if the V4 question was answered, no V4 files exist, or
        // V5 is installed, migration is marked done and true is returned; otherwise the V4
        // question is asked.
        if (V5MigrateManager.isMigrated(context) || !V5MigrateManager.isInstalled(context)) {
            // 移行済みかV5がインストールされていない場合
            if (pref.getBoolean("key.heard.migrate.secrets", false) || !Util.existV4Files()
                    || V5MigrateManager.isInstalled(context)) {
                //移行・確認済み、またはV5インストール済みの場合
                V5MigrateManager.setMigrated(context, true);
            } else {
                //旧V4が有り不干渉にした場合、復元の選択をさせる
                showDialogMigrateV4Confirm();
                result = false;
            }
        } else {
            // V5 is installed but not migrated. Any earlier dialog under the same tag is removed
            // first so repeated calls leave only one. Then a non-cancelable migrate or update
            // dialog is shown, depending on whether the installed version can be migrated.
            FragmentManager fm = getSupportFragmentManager();
            DialogFragment dialog = null;
            Fragment old = fm.findFragmentByTag(dialogTag);
            if (old != null) {
                fm.beginTransaction().remove(old).commit();
            }
            DialogInterface.OnDismissListener onDismiss = new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // After dismissal the flow continues here only when the tutorial was
                    // already seen; otherwise the running tutorial's completion continues it.
                    if (isTutorialShown()) {
                        confirmShowAgreementImageRecognition();
                    }
                }
            };
            if (V5MigrateManager.isMigratableVersion(context)) {
                dialog = new MigrateV5DialogFragment();
                ((MigrateV5DialogFragment)dialog).setOnDismissListener(onDismiss);
            } else {
                dialog = new UpdateV5DialogFragment();
                ((UpdateV5DialogFragment)dialog).setOnDismissListener(onDismiss);
            }

            dialog.setCancelable(false);
            dialog.show(fm, dialogTag);
            result = false;
        }
        return result;
    }

    /**
     * Both answers mark the question as heard, so confirm() will not ask again, and store the
     * choice in key.migrate.secrets, true for display and false otherwise. commit() writes
     * synchronously before moving on. The dialog is non-cancelable, so one of the two buttons must
     * be pressed.
     */
    private void showDialogMigrateV4Confirm() {
        new DialogHelper(this, R.layout.simple_alertdialog_yesno)
            .setTitle(android.R.string.dialog_alert_title)
            .setMessage(R.string.notice_deleted_secret_and_hidden_folder)
            .setPositiveButton(R.string.word_display,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                                android.content.DialogInterface dialog, int which) {
                            SharedPreferences pref = getSharedPreferences("jsphoto preference", MODE_MULTI_PROCESS);
                            pref.edit().putBoolean("key.migrate.secrets", true)
                                       .putBoolean("key.heard.migrate.secrets", true)
                                       .commit();
                            dialog.dismiss();
                            confirmShowAgreementImageRecognition();
                        }
                    }
            )
            .setNegativeButton(R.string.word_undisplay,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                                android.content.DialogInterface dialog, int which) {
                            SharedPreferences pref = getSharedPreferences("jsphoto preference", MODE_MULTI_PROCESS);
                            pref.edit().putBoolean("key.migrate.secrets", false)
                                       .putBoolean("key.heard.migrate.secrets", true)
                                       .commit();
                            dialog.dismiss();
                            confirmShowAgreementImageRecognition();
                        }
                    }
            )
            .setCancelable(false)
            .show();
    }

    /**
     * Every path ends in doMoveContents. On the first pass only, the agreement is recorded as
     * shown and the recognition defaults are switched on: no Wi-Fi limit, recognition used, edited
     * album titles sent and positioning enabled. Later passes go straight to navigation.
     */
    private void confirmShowAgreementImageRecognition() {
        // 画像認識利用規約同意・確認済みの場合
        if (JsPhotoLib.isShowAgreementImageRecognition(this)) {
            doMoveContents();
            return;
        }

        // 画像認識利用規約同意・確認済みにする
        JsPhotoLib.saveShowAgreementImageRecognition(getBaseContext());

        // Wi-Fi限定を解除
        JsPhotoLib.saveLimitImageRecognitionWithWiFi(this, false);
        // 画像認識を利用するにする
        JsPhotoLib.saveUseImageRecognition(this, true);
        // アルバムのタイトルを画像認識に送信するにする
        JsPhotoLib.saveSendEditedAlbumTitleForImageRecognition(this, true);
        // 位置情報の取得を有効にする
        GeoPreference.putBoolean(mContext.getContentResolver(), "positioningEnabled", true);

        doMoveContents();
    }

    private void doMoveContents() {
        // Drops a still-pending delayed doJudge so it cannot start a second pass after navigation
        // has begun.
        mHandler.removeCallbacks(mWaitRunner);
        
        String action = getIntent().getAction();
        // ACTION_MAIN opens the album list, forwarding the tutorial request and any notification
        // cache id, and starts an update check when triggerSync is set.
        if (Intent.ACTION_MAIN.equals(action)) {
            Intent intent = new Intent(SplashActivity.this, AlbumListActivity.class);
            Intent myIntent = getIntent();
            if (null != myIntent) {
                String notificationCacheId = myIntent.getStringExtra(EXTRA_NOTIFICATION_CACHE_ID);
                boolean triggerSync = myIntent.getBooleanExtra(EXTRA_TRIGGER_SYNC, false);
                boolean requestTutorial = myIntent.getBooleanExtra("jp.co.milarix.jsphoto.EXTRA_REQUEST_TUTORIAL", false);

                intent.putExtra("jp.co.milarix.jsphoto.EXTRA_REQUEST_TUTORIAL", requestTutorial);

                if (null != notificationCacheId) {
                    intent.putExtra("extraNotificationCacheId", notificationCacheId);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
                if (triggerSync) {
                    JsShareLib.startConfirmUpdate(getApplicationContext(), null);
                }
            }
            // NEW_TASK with CLEAR_TASK starts the next screen in a fresh task, so back does not
            // return to the splash.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else if (Intent.ACTION_VIEW.equals(action)) {
            Intent intent = new Intent(this, SharedAlbumDownloadActivity.class);
            String dataString = getIntent().getDataString();
            intent.setData(Uri.parse(dataString));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        // Always finishes, so the splash is not kept in the back stack.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Resumes the chain from the screens launched here, without checking resultCode. Codes 1
        // and 2 come from the crash-log and KPI opt-in screens and go through the migration
        // checks. Code 9 closes the tutorial and records it as seen, and code 4 goes straight to
        // navigation.
        switch (requestCode) {
        case Constants.REQUEST_OPTIN_AGREEMENT:
        case Constants.REQUEST_OPTIN_KPI_AGREEMENT:
            if (confirm()) {
                confirmShowAgreementImageRecognition();
            }
            break;
        case 9:
            JsPhotoApplication app = (JsPhotoApplication)getApplication();
            app.getTutorialManager().close("tutorial");
            JsPhotoLib.saveTopTutorial(this);
            confirmShowAgreementImageRecognition();
            break;
        case 4:
            doMoveContents();
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean isTutorialShown() {
        // Backed by the stored top-tutorial flag, which onActivityResult sets for request code 9.
        return JsPhotoLib.isTopTutorial(this);
    }

    @Override
    public Tutorial getTutorial() {
        return mTutorial;
    }

    /**
     * Intentを正しいものか判定する
     * 
     * @param intent チェック対象
     * @return ★true:正しい ★false:誤り
     */
    private static boolean isLegalIntent(Intent intent) {
        // Null intents and actions other than MAIN and VIEW are rejected. A MAIN intent fails only
        // when EXTRA_TRIGGER_SYNC is true and a notification cache id comes with it. A VIEW
        // URI must end in a number and carry a non-empty album token; for example, a last segment
        // of 123 passes the number test and abc does not.
        boolean legal = false;
        if (intent != null) {
            String action = intent.getAction();
            if (Intent.ACTION_MAIN.equals(action)) {
                boolean triggerSync = intent.getBooleanExtra(EXTRA_TRIGGER_SYNC, false);
                boolean existNotificationCacheId = !TextUtils.isEmpty(intent.getStringExtra(EXTRA_NOTIFICATION_CACHE_ID));
                if (triggerSync && existNotificationCacheId) {
                    return legal;
                }
            } else if (Intent.ACTION_VIEW.equals(action)) {
                Uri uri = intent.getData();

                boolean isAlbumId = false;
                try {
                    Long.parseLong(uri.getLastPathSegment());
                    isAlbumId = true;
                } catch (NumberFormatException e) {
                    isAlbumId = false;
                }
                if (!isAlbumId) {
                    return legal;
                }

                boolean isToken = !TextUtils.isEmpty(JsShareLib.extractAlbumToken(uri));
                if (!isToken) {
                    return legal;
                }
            } else {
                return legal;
            }
            legal = true;
        }
        return legal;
    }

    /**
     * When the tutorial was already seen, the screen is started for request code 2 so that
     * returning resumes the chain in onActivityResult; otherwise it is started without a result
     * and the tutorial callbacks drive what follows.
     */
    private void showOptinKpiDialog(boolean isTutorialShown) {
        Intent intent = new Intent(mContext, OptinKpiActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (isTutorialShown) {
            startActivityForResult(intent, Constants.REQUEST_OPTIN_KPI_AGREEMENT);
        } else {
            startActivity(intent);
        }
    }

    /**
     * Only a completed registration acts: on a background thread the new registration id is sent
     * through JsShareLib, and only if the certification check passes; a failure or an existing
     * registration is ignored.
     */
    private static class MyGCMCallback implements GCMReceiver.RegistrationCallback {

        private Context context;

        public MyGCMCallback(Context context) {
            this.context = context;
        }

        @Override
        public void onRegistrationFailed() {

        }

        @Override
        public void onRegistrationComplete(final String regid) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    if (JsShareLib.confirmCertifyService(context)) {
                        JsShareLib.updateRegistrationId(context, regid);
                    }
                    return null;
                }
            }.execute((Void)null);
        }

        @Override
        public void onAlreadyRegistered() {

        }
    }
}
