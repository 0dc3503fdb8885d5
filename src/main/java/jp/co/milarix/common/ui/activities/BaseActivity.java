/*
 * Base activity that sets up the theme, the current draw style and common handles before
 * subclasses build their screens, and that sizes itself as a dialog when a subclass asks for it.
 * onCreate calls the abstract applyTheme before super.onCreate. It then loads the style and caches
 * the context, resources, inflater, fragment manager, configuration and a debuggable flag for
 * subclasses. The nested Builder and listener interfaces carry dialog settings, which subclasses
 * can return from the two dialog hooks; those hooks return null here. On each resume and
 * configuration change, the width of the content view is recomputed from the display size, the
 * orientation and the DeviceUtil OS checks.
 */
package jp.co.milarix.common.ui.activities;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import jp.co.milarix.common.util.DeviceUtil;
import jp.co.milarix.style.DrawStyle;
import jp.co.milarix.style.DrawStyleUtil;

public abstract class BaseActivity extends Activity {

    /**
     * Mutable holder of dialog settings. A null resource id means that part was never set. Most
     * setters return this for chaining, but setCancelable and setLinkable return nothing, so
     * either of them ends a chain.
     */
    protected static class Builder {

        private Integer mTitleResId = null;

        private Integer mMessageResId = null;

        private String mMessage = null;

        private Integer mSecondMessageResId = null;

        private String mSecondMessage = null;

        private Integer mPositiveButtonResId = null;

        private Integer mNegativeButtonResId = null;

        private OnDialogButtonClickListener mPositiveButtonOnClickListener = null;

        private OnDialogButtonClickListener mNegativeButtonOnClickListener = null;

        private boolean cancelable = true;

        private Integer mIconResId = null;

        private boolean linkable = false;

        public Integer getTitleResId() {
            return mTitleResId;
        }

        /**
         * タイトルを設定
         * 
         * @param titleResId
         */
        public Builder setTitleResId(int titleResId) {
            this.mTitleResId = titleResId;
            return this;
        }

        public Integer getMessageResId() {
            return mMessageResId;
        }

        /**
         * メッセージの1行目に
         * 
         * @param messageResId
         */
        public Builder setMessageResId(int messageResId) {
            this.mMessageResId = messageResId;
            return this;
        }

        public String getMessage() {
            return mMessage;
        }

        /**
         * メッセージの1行目に
         * 
         * @param message
         */
        public Builder setMessage(String message) {
            this.mMessage = message;
            return this;
        }

        public Integer getSecondMessageResId() {
            return mSecondMessageResId;
        }

        /**
         * メッセージの二行目。主にリンク先
         * 
         * @param secondMessageResId
         */
        public Builder setSecondMessageResId(int secondMessageResId) {
            this.mSecondMessageResId = secondMessageResId;
            return this;
        }

        public String getSecondMessage() {
            return mSecondMessage;
        }

        /**
         * メッセージの二行目。主にリンク先
         * 
         * @param secondMessage
         */
        public Builder setSecondMessage(String secondMessage) {
            this.mSecondMessage = secondMessage;
            return this;
        }

        public Integer getPositiveButtonResId() {
            return mPositiveButtonResId;
        }

        /**
         * 正のボタン
         * 
         * @param positiveButtonResId
         * @param positiveButtonOnClickListener
         */
        public Builder setPositiveButton(int positiveButtonResId,
                OnDialogButtonClickListener positiveButtonOnClickListener) {
            // The label id and its listener are stored together, so a later call replaces both.
            this.mPositiveButtonResId = positiveButtonResId;
            this.mPositiveButtonOnClickListener = positiveButtonOnClickListener;
            return this;
        }

        public Integer getNegativeButtonResId() {
            return mNegativeButtonResId;
        }

        /**
         * 負のボタン
         * 
         * @param negativeButtonResId
         * @param negativeButtonOnClickListener
         */
        public Builder setNegativeButton(int negativeButtonResId,
                OnDialogButtonClickListener negativeButtonOnClickListener) {
            this.mNegativeButtonResId = negativeButtonResId;
            this.mNegativeButtonOnClickListener = negativeButtonOnClickListener;
            return this;
        }

        public OnDialogButtonClickListener getPositiveButtonOnClickListener() {
            return mPositiveButtonOnClickListener;
        }

        public OnDialogButtonClickListener getNegativeButtonOnClickListener() {
            return mNegativeButtonOnClickListener;
        }

        public boolean isCancelable() {
            return cancelable;
        }

        /**
         * キャンセル可能かどうかの指定
         * デフォルトはtrue false： 戻るボタンや外タッチでキャンセルができなくなる。
         * 
         * @param cancelable
         */
        public void setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
        }

        public Integer getIconResId() {
            return mIconResId;
        }

        /**
         * アイコンの指定
         * 
         * @param IconResId
         */
        public Builder setIncoresId(int IconResId) {
            this.mIconResId = IconResId;
            return this;
        }

        public boolean isLinkable() {
            return linkable;
        }

        /**
         * リンクの確認
         * 
         * @param linkable
         */
        public void setLinkable(boolean linkable) {
            this.linkable = linkable;
        }

    }

    public static interface MyDialogCallback {
        public abstract void OnClickPositiveButtonListener();
        public abstract void OnClickNegativeButtonListener();
    }

    /**
     * Runs when a dialog button is clicked. It takes no arguments, so one listener cannot tell
     * which dialog or button fired it unless it is registered separately for each.
     */
    public static interface OnDialogButtonClickListener {
        public abstract void onClick();
    }

    private static final String TAG = BaseActivity.class.getSimpleName();

    /**
     * Set in onCreate from the application's FLAG_DEBUGGABLE bit. It is false until then.
     */
    protected boolean mDebuggable;

    /**
     * コンテキスト
     */
    protected Context mContext;

    /**
     * Resources
     */
    protected Resources mResources;

    /**
     * LayoutInflater
     */
    protected LayoutInflater mInflater;

    /**
     * DrawStyle
     */
    protected DrawStyle mStyle;

    /**
     * FragmentManager
     */
    protected FragmentManager mFragmentManager;

    /**
     * Configuration
     */
    private Configuration mConfiguration;

    /**
     * Runs first in onCreate, before super.onCreate, so implementations can call setTheme before
     * the window and its views are created.
     */
    protected abstract void applyTheme();

    /**
     * Subclasses may override this to supply another style. A NameNotFoundException thrown here is
     * caught in onCreate.
     */
    protected DrawStyle loadCurrentDrawStyle() throws PackageManager.NameNotFoundException {
        return DrawStyleUtil.getCurrentStyle(this);
    }

    /**
     * ダイアログ指定時はtrueを返す ダイアログ指定時はタイトルなしになり、画面サイズに合わせた幅の調整が動く
     * 
     * @return
     */
    protected boolean isDialogActivity() {
        // Returns false here, so setDialogWidth does nothing unless a subclass overrides this.
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // テーマ
        applyTheme();
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to come before any content view is set. Subclasses set their
        // layout after this onCreate returns.
        if (isDialogActivity()) {
            // ダイアログはタイトルなし
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        // A failed style lookup is only printed. mStyle then stays null, and subclasses that read
        // it have to allow for that.
        try {
            // スタイル
            mStyle = loadCurrentDrawStyle();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Cached because setDialogWidth reads the orientation from this field.
        // onConfigurationChanged replaces it with the new configuration.
        mConfiguration = this.getResources().getConfiguration();

        // リソース
        mContext = this.getApplicationContext();
        mResources = getResources();
        mInflater = this.getLayoutInflater();
        mFragmentManager = getFragmentManager();
        // True only when the FLAG_DEBUGGABLE bit is set in the application's flags.
        mDebuggable = (0 != (this.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) ? true
                : false;
    }

    /**
     * showMe and hideMe switch the content view between VISIBLE and GONE. GONE also removes it
     * from layout, unlike INVISIBLE.
     */
    protected void showMe() {
        // 表示
        View content = getWindow().getDecorView().findViewById(android.R.id.content);
        content.setVisibility(View.VISIBLE);
    }

    protected void hideMe() {
        // 非表示
        View content = getWindow().getDecorView().findViewById(android.R.id.content);
        content.setVisibility(View.GONE);
    }

    /**
     * Hook for subclasses to describe a dialog for the given id and arguments. The base version
     * returns null.
     */
    protected Builder onCreateInformationDialog(int dialogID, Bundle args) {
        return null;
    }

    protected Builder onCreateExclamationDialog(int dialogID, Bundle args) {
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Stored before setDialogWidth runs, so the width follows the new orientation rather than
        // the one cached in onCreate.
        mConfiguration = newConfig;

        setDialogWidth();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applied on each resume as well as on configuration changes, so the width follows the
        // current display metrics.
        setDialogWidth();
    }

    /**
     * 画面サイズと向きに合わせてダイアログの幅を設定する
     */
    private void setDialogWidth() {
        // Only the width of the layout params changes. The height is computed just for the
        // comparison below. Both use the same factor, so the comparison is really between the
        // display's own width and height.
        if (isDialogActivity()) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int width;
            int height;
            // The factor is 0.5 only when isOS2 is false and isOS3 is true. In every other case it
            // is 0.9.
            if (DeviceUtil.isOS2()) {
                width = (int) (metrics.widthPixels * 0.9);
                height = (int) (metrics.heightPixels * 0.9);

            } else if (DeviceUtil.isOS3()) {
                width = (int) (metrics.widthPixels * 0.5);
                height = (int) (metrics.heightPixels * 0.5);

            } else {
                width = (int) (metrics.widthPixels * 0.9);
                height = (int) (metrics.heightPixels * 0.9);
            }

            View content = getWindow().getDecorView().findViewById(android.R.id.content);
            ViewGroup.LayoutParams lp = content.getLayoutParams();

            // In portrait the width is capped at the height, and in landscape it is raised to at
            // least the height. Example: a 1080x1920 portrait display at 0.9 gives width 972 and
            // height 1728, so the width stays 972. A 1920x1080 landscape display gives width 1728
            // and height 972, so the width stays 1728.
            if (mConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (width >= height) {
                    width = height;
                }
                lp.width = width;
            } else {
                if (width < height) {
                    width = height;
                }
                lp.width = width;
            }

            // Setting the params again makes the view take the new width on the next layout pass.
            content.setLayoutParams(lp);
        }
    }

    @Override
    public void onBackPressed() {

        // The exception is swallowed, so such a back press has no effect.
        try {
            super.onBackPressed();
        } catch (IllegalStateException e) {
            // onSaveInstanceState後に呼ばれた場合。
        }
    }

}
