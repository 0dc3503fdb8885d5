package jp.co.milarix.jsphoto.view;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.helper.DialogHelper;
import jp.co.milarix.jsphoto.helper.JsShareServiceWrapper;
import jp.co.milarix.jssharelib.v6.JsShareLib;
import jp.quaretix.android.milarix.jsphoto.v6.logic.ShareLogic;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;

/**
 * Confirms and ends the sharing of the album given by the "album_id" and "share_id" arguments:
 * the album is deleted on the share server, then the local share is marked as no longer shared.
 * On success ASYNCRESULT_DELETE is notified and the listener's onCompleted is called; the local
 * album and its photos stay.
 */
public class ShareAlbumRemoveDialogFragment extends BaseConfirmDialogFragment {

	/**
	 * Notified once the shared album has been removed.
	 */
	public static final Uri ASYNCRESULT_DELETE = Uri
			.parse("asyncresult://" + ShareAlbumRemoveDialogFragment.class.getName() + ".DELETE");

	/**
	 * Guards doExecute so repeated confirm taps start only one removal.
	 */
	private boolean mExecuted = false;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		DialogHelper builder = createBasicDialog();
		builder.setMessage(R.string.share_album_remove_message);
		builder.setMessageGravity(Gravity.CENTER_HORIZONTAL);
		builder.setTopIcon(getResources().getDrawable(R.drawable.ic_delete));
		return builder.create();
	}

	@Override
	public void doExecute(final Bundle args) {
		if (mExecuted) {
			return;
		}
		mExecuted = true;
		final Context context = getActivity().getApplicationContext();
		final long shareId = args.getLong("share_id");
		new JsShareServiceWrapper<Void, Void, Boolean>(context) {
			@Override
			protected Boolean doInBackgroundAfterCertified(Void... params) {
				// The share server knows the album by the share id.
				return isCertified() && JsShareLib.deleteAlbum(context, shareId)
						&& new ShareLogic(context).remove(shareId);
			}

			@Override
			protected void onPostExecuteAfterCertified(Boolean result) {
				if (result) {
					context.getContentResolver().notifyChange(JsPhotoProvider.Album.CONTENT_URI_TABLE, null);
					context.getContentResolver().notifyChange(ASYNCRESULT_DELETE, null);
					if (mOnConfirmListener != null) {
						mOnConfirmListener.onCompleted(args);
					}
				} else {
					// The application context keeps the toast alive after the dialog is gone.
					Toast.makeText(context, R.string.share_album_remove_failed, Toast.LENGTH_SHORT).show();
					if (mOnConfirmListener != null) {
						mOnConfirmListener.onFailed(args);
					}
				}
			}
		}.execute();
		getDialog().dismiss();
	}
}
