/*
 * Runs an editing action mode through ActionModeCompat and forwards its callbacks to overridable
 * methods. requestActionBarEditMode builds the ActionModeCompat on the first enable, using the
 * subclass's custom view, and starts or stops it only when the requested state differs from the
 * current one. Menu creation and item clicks go to onCreateActionMode and onActionItemClicked.
 * Executing calls onActionModeExecuted and then stops the mode, while cancelling calls
 * onActionModeCanceled. Subclasses must implement these two hooks and requestItemSelectEnabled.
 */
package jp.co.milarix.jsphoto.view;

import android.support.v4.app.FragmentActivity;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import jp.co.milarix.jsphoto.helper.ActionModeCompat;

public abstract class BaseEditableAdapterViewFragment extends
        BaseAdapterViewFragment {

    public BaseEditableAdapterViewFragment() {
        super();
    }

    public BaseEditableAdapterViewFragment(int progressContainerId,
            int listContainerId, int listId, int emptyId) {
        super(progressContainerId, listContainerId, listId, emptyId);
    }

    public BaseEditableAdapterViewFragment(int progressContainerId,
            int listContainerId, int listId) {
        super(progressContainerId, listContainerId, listId);
    }

    /**
     * Created once, on the first enable request, and reused afterwards, so
     * onCreateActionCustomView is consulted only once.
     */
    private ActionModeCompat mActionMode;
    private ActionModeCompat.Callback mActionModeCallback = new ActionModeCompat.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // onActionModeReady runs after the menu is built, whatever onCreateActionMode
            // returned.
            boolean result = BaseEditableAdapterViewFragment.this.onCreateActionMode(mode, menu);
            onActionModeReady();
            return result;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return BaseEditableAdapterViewFragment.this.onActionItemClicked(mode, item);
        }

        @Override
        public void onExecute() {
            // The subclass hook runs before the mode is stopped, while the mode is still active.
            BaseEditableAdapterViewFragment.this.onActionModeExecuted();
            mActionMode.stopActionMode();
        }

        @Override
        public void onCancel() {
            // Only the hook is called here; this class makes no stopActionMode call on cancel.
            BaseEditableAdapterViewFragment.this.onActionModeCanceled();
        }
        
    };

    protected final void requestActionBarEditMode(boolean enabled) {
        // Acts only on a change of state. With no mode yet, any request passes this check;
        // enabling twice, or disabling a stopped mode, does nothing. A disable request before the
        // first enable creates nothing.
        if (mActionMode == null ||
                mActionMode.isActionMode() != enabled) {
            if (enabled) {
                if (mActionMode == null) {
                    FragmentActivity activity = getActivity();
                    View editModeView = onCreateActionCustomView();
                    mActionMode = new ActionModeCompat(activity, editModeView);
                }
                mActionMode.startActionMode(mActionModeCallback);
            } else {
                if (mActionMode != null) {
                    mActionMode.stopActionMode();
                }
            }
        }
    }

    /**
     * 実行・キャンセルメニューがだされた時のため、アクションモードをキャンセルした際の処理を行う。
     */
    protected abstract void onActionModeCanceled();

    /**
     * 実行・キャンセルメニューがだされた時のため、アクションモードを実行した際の処理を行う。
     */
    protected abstract void onActionModeExecuted();

    /**
     * オーバーライドされることを前提としている。
     * アクションモードで表示するメニューを定義する。
     * 
     * @param mode アクションモード
     * @param menu アクションモードに表示するメニュー
     * @return アクションモードを開始する場合は<code>true</code>
     */
    protected boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    /**
     * オーバーライドされることを前提としている。
     * アクションモードでカスタム表示するViewを定義する。
     * 
     * @return アクションモードでカスタム表示するView
     */
    protected View onCreateActionCustomView() {
        return null;
    }

    /**
     * オーバーライドされることを前提としている。
     * アクションモードで表示するメニューアイテムがクリックされた時の処理を定義する
     * 
     * @param mode アクションモード
     * @param item クリックされた {@link MenuItem} インスタンス
     * @return 処理した場合は <code>true</code>
     */
    protected boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return true;
    }

    /**
     * 項目の選択可否を切り替える。
     * 
     * @param enabled 選択を有効にする場合は<code>true</code>
     */
    protected abstract void requestItemSelectEnabled(boolean enabled);

    /**
     * Called each time the action mode is created, after onCreateActionMode; empty by default.
     */
    protected void onActionModeReady() {
    }
}
