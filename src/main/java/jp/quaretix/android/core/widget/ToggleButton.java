/*
 * Toggle button that reports check changes through its own three-argument listener, which also
 * says whether the change began with a tap. A tap reaches performClick, which raises mIsInTouch
 * around the framework click; that click calls the overridden toggle(), which calls
 * setChecked(checked, true), so the listener sees isChangedByTap true only inside that window.
 * Calls from code such as toggle(false) or setChecked(checked, false) change the state without
 * notifying anyone. The framework listener setter is overridden with an empty body, so
 * mOnCheckedChangeListener is the only listener this class ever calls.
 */
package jp.quaretix.android.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * プログラムからトグルボタンを変化させる場合は毎回FALSEに変更されてしまうことを抑制する為 OnCheckedChangeListenerにタッチ操作から始まるかのbooleanを追加 チェックボックスを動かす場合は常にfalseが変数に入る
 * ボタンタップから始まる場合はtrueが入る
 * 
 * タッチ操作かどうかは移った時点で１回のみ操作とするようにフラグ管理をしている
 * 
 */
public class ToggleButton extends android.widget.ToggleButton {
    public interface OnCheckedChangeListener {
        /**
         * チェック状態が変化した時
         * 
         * @param buttonView
         * @param isChecked
         * @param isChangedByTap ユーザータッチ操作から開始された変化?
         */
        void onCheckedChanged(CompoundButton buttonView, boolean isChecked, boolean isChangedByTap);
    }

    /**
     * setChecked(boolean, boolean) sets this from its broadcast argument and clears it again on
     * every path that returns normally, so it does not carry over from one call to the next.
     */
    private boolean mBroadcasting = false;
    // タップボタンから始まるかどうか
    private boolean mIsInTouch;

    /**
     * Called only from setChecked(boolean, boolean); may be null, in which case changes are
     * applied silently.
     */
    private OnCheckedChangeListener mOnCheckedChangeListener;

    public ToggleButton(Context context) {
        super(context);
    }

    public ToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * OnCheckedChangeListenerを設定する
     * 
     * @param listener
     */
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    /**
     * 本来のOnCheckedChangeListener使用不可
     */
    @Override
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {

    }

    /**
     * 変更をブロードキャストしてトグルする
     */
    @Override
    public void toggle() {
        // ブロードキャストしたい場合
        toggle(true);
    }

    /**
     * ブロードキャストを制御できるようにしたもの
     * 
     * @param broadcast 変更をブロードキャストするかどうか
     */
    public void toggle(boolean broadcast) {
        // ブロードキャストを制御できるようにしたもの
        setChecked(!isChecked(), broadcast);
    }

    /**
     * TOUCHイベントを引き受ける
     */
    @Override
    public boolean performClick() {
        // The flag is true only while super.performClick runs, so a listener call made during that
        // click gets isChangedByTap true, and any later call made from code gets false.
        mIsInTouch = true;
        mBroadcasting = true;
        boolean ret = super.performClick();
        mIsInTouch = false;
        return ret;
    }

    /**
     * ブロードキャストを制御できるようにしたもの
     * 
     * 
     * @param checked
     * @param broadcast
     */
    public void setChecked(boolean checked, boolean broadcast) {
        // ブロードキャストを制御できるようにしたもの
        // broadcast=trueなら変化を通知する
        mBroadcasting = broadcast;
        // The old state is read before super.setChecked so that a no-op can be detected:
        // setChecked(true, true) on a button that is already checked returns without calling the
        // listener.
        boolean c = isChecked();
        super.setChecked(checked);
        if (c == checked) {
            mBroadcasting = false;
            return;
        }

        if (!mBroadcasting)
            return;
        if (mOnCheckedChangeListener != null) {
            // isChecked() is read again after super.setChecked, so the listener receives the state
            // that was actually applied.
            mOnCheckedChangeListener.onCheckedChanged(this, isChecked(), mIsInTouch);
        }
        mBroadcasting = false;
    }

    /**
     * 本来のsetCheckedメソッドを使われないようにする
     */
    @Deprecated
    @Override
    public void setChecked(boolean checked) {
        // Goes straight to the framework with no notification, because only the two-argument
        // overload calls mOnCheckedChangeListener.
        super.setChecked(checked);
    }

}
