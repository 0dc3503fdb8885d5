/*
 * Nickname setting screen opened from the share settings. The content is
 * PreferenceNicknameFragment, which finishes this activity with RESULT_OK once the nickname is
 * saved.
 */
package jp.co.milarix.jsphoto.app;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.view.PreferenceNicknameFragment;

/**
 * ニックネーム設定画面
 */
public class PreferenceNicknameActivity2 extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.simple_container);

		final ActionBar actionBar = getActionBar();
		actionBar.setCustomView(R.layout.actionbar_custom_title);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		View view = actionBar.getCustomView();
		view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) view.findViewById(R.id.name)).setText(R.string.setting_nickname_title);

		// A recreated activity gets its fragment back from the saved state.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new PreferenceNicknameFragment()).commit();
		}
	}
}
