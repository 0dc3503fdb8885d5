/*
 * Provides a base yes/no confirmation dialog whose outcomes are reported through an optional
 * OnConfirmListener. Subclasses build the dialog with createBasicDialog and implement doExecute,
 * which receives the fragment arguments when yes is pressed. The no button and a cancel by back
 * press or outside touch both call the listener's onCancel with the same arguments.
 */
package jp.co.milarix.jsphoto.view;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.helper.DialogHelper;

public abstract class BaseConfirmDialogFragment extends DialogFragment {

    /**
     * onCompleted and onFailed are never called in this class; doExecute implementations report
     * them.
     */
    public static interface OnConfirmListener {
        void onCompleted(Bundle args);
        void onFailed(Bundle args);
        void onCancel(Bundle args);
    }
    
    /**
     * No-op implementation, so callers can override only the callbacks they need.
     */
    public static class SimpleConfiemListener implements OnConfirmListener {
        @Override
        public void onCompleted(Bundle args) {
        }

        @Override
        public void onFailed(Bundle args) {
        }

        @Override
        public void onCancel(Bundle args) {
        }
    }
    
    protected OnConfirmListener mOnConfirmListener; 
    
    public void setOnConfirmListener(OnConfirmListener onConfirmListener) {
        this.mOnConfirmListener = onConfirmListener;
    }
    
    protected DialogHelper createBasicDialog() {
        DialogHelper builder = new DialogHelper(getActivity(), R.layout.simple_alertdialog_yesno);
        // Yes only calls doExecute; the listener is not notified here.
        builder.setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doExecute(getArguments());
                    }
                });
        builder.setNegativeButton(android.R.string.no,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // If the click supplies no dialog, the fragment's own dialog is dismissed
                        // when one exists.
                        if (dialog == null) {
                            if (getDialog() != null) getDialog().dismiss();
                        } else {
                            dialog.dismiss();
                        }
                        
                        if (mOnConfirmListener != null) {
                            mOnConfirmListener.onCancel(getArguments());
                        }
                    }
                });
        return builder;
    }
    
    public abstract void doExecute(Bundle args);
    
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mOnConfirmListener != null) {
            mOnConfirmListener.onCancel(getArguments());
        }
    }
}
