/*
 * A confirmation dialog for deleting one photo from an album. onCreate reads the album id, photo
 * id and media flag from the fragment arguments, and onCreateDialog builds a centred message with
 * a delete icon and a smaller centred note. When the confirm action reaches doExecute, it starts
 * an AsyncTask that shows a non-cancelable progress dialog, calls PhotoLogic.delete off the UI
 * thread and shows a failure toast if that returns false. The confirm dialog itself is dismissed
 * as soon as the task starts, without waiting for the result.
 */
package jp.co.milarix.jsphoto.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.helper.DialogHelper;
import jp.quaretix.android.milarix.jsphoto.v6.logic.PhotoLogic;

/**
 * アルバム内の写真を削除するためのダイアログフラグメント
 */
public class PhotoRemoveDialogFragment extends BaseConfirmDialogFragment {

    /**
     * The three values are passed unchanged to PhotoLogic.delete. They are filled only in
     * onCreate, so the arguments must be set before the fragment is created.
     */
    private long mAlbumId;
    private long mPhotoId;
    private int mMediaFlag;

    /**
     * Set on the first doExecute call, so a repeated confirm on this instance does not start a
     * second delete task.
     */
    private boolean isExecuted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bundle getters return 0 for a missing key, so absent arguments turn into id 0 and flag 0
        // rather than an error.
        mAlbumId = getArguments().getLong("album_id");
        mPhotoId = getArguments().getLong("photo_id");
        mMediaFlag = getArguments().getInt("media_flag");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogHelper dialog = createBasicDialog();
        dialog.setMessage(R.string.photo_remove_confirm);
        // アイコン付きメッセージにするので、メッセージを中央寄せにする
        dialog.setMessageGravity(Gravity.CENTER_HORIZONTAL);
        dialog.setTopIcon(getResources().getDrawable(R.drawable.ic_delete));

        // 補足メッセージを中央寄せで表示
        TextView textView = new TextView(getActivity());
        String text = getResources().getString(R.string.photo_remove_confirm_small);
        textView.setText(text);
        textView.setGravity(Gravity.CENTER);
        dialog.setView(textView);

        return dialog.create();
    }

    @Override
    public void doExecute(Bundle data) {
        if (!isExecuted) {
            isExecuted  = true;
            // The Boolean result is the delete outcome: onPreExecute and onPostExecute run on the
            // UI thread around the background call, and only false leads to user feedback.
            new AsyncTask<Void, Void, Boolean>() {
                ProgressDialog mProgress;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    mProgress = new ProgressDialog(getActivity());
                    mProgress.setMessage(getText(R.string.delete_wait_message));
                    // Not cancelable, so the user cannot dismiss the progress indicator while the
                    // delete is running.
                    mProgress.setCancelable(false);
                    mProgress.show();
                }

                @Override
                protected Boolean doInBackground(Void... params) {
                    FragmentActivity activity = getActivity();
                    // If the fragment has lost its activity, there is no context for the delete,
                    // so the task reports failure and the failure toast path is taken.
                    if (activity == null) {
                        return false;
                    }

                    boolean result = PhotoLogic.delete(activity, mAlbumId, mPhotoId, mMediaFlag);
                    return result;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    // The progress dialog is dismissed before the result is checked,
                    // on both success and failure.
                    mProgress.dismiss();
                    if (!result) {
                        // The toast is posted to the main looper from a new thread. If the
                        // fragment is no longer attached, the NullPointerException thrown while
                        // making the toast is caught, and the message is dropped.
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                Handler mHandler = new Handler(Looper.getMainLooper());
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Toast toast = Toast.makeText(
                                                    getActivity(),
                                                    R.string.photo_remove_failed, Toast.LENGTH_SHORT);
                                            toast.show();
                                        } catch (NullPointerException e) {
                                            // アクティビティが無い場合は無視する
                                        }
                                    }
                                });
                            }
                        }).start();
                    }
                }


            }.execute();

            // Dismissing here closes the confirmation while the AsyncTask and its progress dialog
            // keep running on their own.
            getDialog().dismiss();
        }
    }
}
