/*
 * Dialog item for the user's nickname, edited in a single-line field capped at the
 * preference_nicknameMaxlength length. Opening the dialog starts GetTask, which confirms the
 * share-library certification and reads the current nickname off the main thread, then fills the
 * field. On OK, an empty entry shows an error toast and a non-empty one goes to UpdateTask.
 */
package jp.co.milarix.jsphoto.preference;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jssharelib.v6.JsShareLib;

public class NicknamePreference extends BaseDialogPreference {
	/**
	 * Built in onCreateCustomView; GetTask checks it for null before writing, and onDialogClosed
	 * reads it.
	 */
	private EditText mNicknameEditView;

	public NicknamePreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		setDialogMessageGravity(Gravity.LEFT);
	}

	@Override
	protected View onCreateCustomView() {
		Context context = getContext();
		InputFilter[] filters = new InputFilter[] { new InputFilter.LengthFilter(context.getResources().getInteger(R.integer.preference_nicknameMaxlength)) };
		mNicknameEditView = new EditText(context);
		mNicknameEditView.setHint(R.string.setting_nickname_hint);
		mNicknameEditView.setFilters(filters);
		mNicknameEditView.setSingleLine();

		return mNicknameEditView;
	}

	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);

		// ダイアログ表示後にニックネーム取得
		new GetTask().execute();
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			String nickname = mNicknameEditView.getText().toString();
			// The length filter already caps input, so only emptiness is checked here.
			if (TextUtils.isEmpty(nickname)) {
				Toast.makeText(getContext(), R.string.setting_nickname_error, Toast.LENGTH_SHORT).show();
			} else {
				new UpdateTask().execute(nickname);
			}
		}
	}

	private class GetTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			Context context = getContext().getApplicationContext();
			// confirmCertifyService is always called before getNickname, and both run on the
			// application context in the background.
			JsShareLib.confirmCertifyService(context);
			String nickname = JsShareLib.getNickname(context);
			return nickname;
		}

		@Override
		protected void onPostExecute(String result) {
			if (mNicknameEditView != null) {
				// A null result leaves the field empty.
				mNicknameEditView.setText(result);
			}
		}
	}

	private class UpdateTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			throw new RuntimeException("Unsupported to UpdateTask");
		}
	}
}
