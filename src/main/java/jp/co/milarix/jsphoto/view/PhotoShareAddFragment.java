/*
 * A grid fragment that adds more photos to an album that is already shared, identified by
 * mShareId. When photos load, it clears any selection and turns on edit mode. Each selection
 * change calls setCheckMessage, which fetches the remaining postable count from JsShareLib in the
 * background. onExecuteClicked converts the checked items into JsShareLib media entries and checks
 * them against that limit. It then opens a new share session and appends them, returning 1 for
 * success, 0 for the limit or an unknown share id, and -1 for other failures. Success finishes the
 * activity; any other result shows a toast on the main looper and re-enables the next menu item.
 */
package jp.co.milarix.jsphoto.view;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.app.AlbumSharedEditActivity;
import jp.co.milarix.jssharelib.v6.JsShareLib;
import jp.quaretix.android.milarix.jsphoto.v6.entity.MediaInfo;
import jp.quaretix.android.milarix.jsphoto.v6.logic.AlbumLogic;
import jp.quaretix.android.milarix.jsphoto.v6.util.JsPhotoLib;

/**
 * アルバム共有後で写真を追加するFragment
 *
 */
public class PhotoShareAddFragment extends BasePhotoShareGridFragment {

    private static final String TAG = "JsShare";
    /**
     * Read from the EXTRA_ALBUM_ID argument, but used throughout as the share id for JsShareLib
     * calls and for AlbumLogic.getAlbumByShareId.
     */
    private long mShareId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 共有IDを取得
        mShareId = getArguments().getLong(AlbumSharedEditActivity.EXTRA_ALBUM_ID);
    }

    /**
     * The selection is reset and edit mode set before super handles the data, so the grid starts
     * with nothing checked.
     */
    @Override
    void onPhotosLoaded(ArrayList<MediaInfo> data) {
        // 登録したグリッドを取得
        PhotoGridAdapter pga = ((PhotoGridAdapter)getAdapter());
        // 選択状態をクリア
        pga.setNoneMap();
        // 共有モードにする
        pga.setEditMode(true);

        super.onPhotosLoaded(data);
    }

    @Override
    protected void setCheckMessage(final TextView messageTextView, final int selected) {
        // 非同期にJsShareLibからアルバムの写真登録数を取得する
        new AsyncTask<Void, Void, Integer>() {

            @Override
            protected Integer doInBackground(Void... params) {
                // Gives 0 if the fragment has no activity when the task runs.
                Activity activity = getActivity();
                if (activity == null) {
                    return 0;
                }
                Context context = activity.getApplicationContext();
                // The service must confirm certification before the count is requested. Any
                // exception is logged and, like an uncertified service, yields a count of 0.
                try {
                    boolean certified = JsShareLib.confirmCertifyService(context);
                    if (certified) {
                        int remain = JsShareLib.getCanPostPictureCount(context, mShareId);
                        return remain;
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return 0;
            }

            // The message shows the selected count and the remaining capacity as remain minus
            // selected. For example, remain 10 and selected 3 give 3 and 7, while a fallback
            // remain of 0 with 3 selected gives -3.
            @Override
            protected void onPostExecute(Integer remain) {
                // フラグメントが表示されている場合だけ
                if (isVisible()) {
                    // 残り数をセットする
                    messageTextView.setText(getResources().getString(
                            R.string.album_share_message, selected, remain - selected));
                }
            }

        }.execute();
    }

    @Override
    protected void onExecuteClicked() {
        // 非同期にJsShareLibからアルバムの共有アルバム情報を取得し写真登録を実施する
        new AsyncTask<Void, Void, Integer>() {

            // Return codes used by onPostExecute: 1 means appended, 0 means the share id is
            // invalid or the selection exceeds the remaining count, and -1 means the service is
            // not certified or the append failed.
            @Override
            protected Integer doInBackground(Void... params) {
                Context context = getActivity().getApplicationContext();
                if (JsShareLib.confirmCertifyService(context)) {
                    int remain;
                    try {
                        // 残り数を取得する
                        remain = JsShareLib.getCanPostPictureCount(context, mShareId);
                    } catch (JsShareLib.InvalidAlbumIdException e1) {
                        // 存在しないalbumIdを指定
                        return 0;
                    }

                    // 選択した写真からリストを作成する
                    PhotoGridAdapter pga = ((PhotoGridAdapter)getAdapter());
                    // The loop iterates over a copy of the adapter's map, so changes to the
                    // adapter's map made during the loop do not affect it.
                    Map<Long, Boolean> selectedMap = new HashMap<Long, Boolean>(pga.getSelectedMap());
                    ArrayList<jp.co.milarix.jssharelib.v6.model.MediaInfo> data = new ArrayList<jp.co.milarix.jssharelib.v6.model.MediaInfo>();
                    for (Map.Entry<Long, Boolean> entry : selectedMap.entrySet()) {
                        if (entry.getValue()) {
                            // 選択した場合だけ格納する
                            long id = entry.getKey();
                            MediaInfo mediaInfo = pga.getDataById(id);
                            // Items that are not found or have empty data are skipped and not
                            // counted against the limit.
                            if (mediaInfo != null && !TextUtils.isEmpty(mediaInfo.data)) {
                                String serviceType;
                                // Media flags -1, 0 and 1 are sent with the local service type,
                                // and every other flag with the online type.
                                switch (mediaInfo.mediaFlag) {
                                case -1:
                                case 0:
                                case 1:
                                    serviceType = "jp.co.milarix.jssharelib/local";
                                    break;
                                default:
                                    serviceType = "jp.co.milarix.jssharelib/online";
                                }
                                data.add(new jp.co.milarix.jssharelib.v6.model.MediaInfo(serviceType, mediaInfo.data));
                            }
                        }
                    }
                    // The limit check uses only the valid items collected above. For example,
                    // remain 5 accepts up to 5 items, and 6 items return 0. An empty list passes
                    // whenever remain is 0 or more.
                    if (remain >= data.size()) {
                        // アルバムIDを取得
                        long localAlbumId = AlbumLogic.getAlbumByShareId(context, mShareId);

                        // 新しくセッションを作成する
                        JsPhotoLib.newShareSession(context, localAlbumId, mShareId);

                        // JsShareLibに登録する
                        int ret = JsShareLib.appendAlbumPhoto(context, mShareId, data) ? 1 : -1;
                        return ret;
                    } else {
                        // 登録上限数を超えた
                        return 0;
                    }
                }
                return -1;
            }

            @Override
            protected void onPostExecute(final Integer result) {
                // Only code 1 ends the screen, and only if the fragment is still attached to its
                // activity.
                if (result == 1) {
                    // 終了する
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                } else {
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            Handler mHandler = new Handler(Looper.getMainLooper());
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // If the fragment has been detached by the time the post runs,
                                    // no toast is shown and the menu item is left unchanged.
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    final CharSequence message;
                                    // Code 0 shows the count alert; -1 and any other code show the
                                    // generic update failure.
                                    switch (result) {
                                    case 0:
                                        message = getText(R.string.album_share_count_alert);
                                        break;
                                    default:
                                        message = getText(R.string.album_update_failed);
                                        break;
                                    }

                                    // 次に遷移出来るようにする
                                    getNextMenuItem().setEnabled(true);
                                    Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
                                    toast.show();
                                }
                            });
                        }
                    }).start();
                }
            }

        }.execute();
    }
}
