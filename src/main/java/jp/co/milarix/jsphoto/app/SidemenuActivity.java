/*
 * Side menu opened from the album list's home button. The layout holds SideMenuFragment, which
 * reads the "slide", "categroy" and "kind" extras of this activity's intent and, when the user
 * picks an entry, sets the picked value as this activity's result and finishes it.
 */
package jp.co.milarix.jsphoto.app;

import android.os.Bundle;
import android.view.Window;

import jp.co.milarix.jsphoto.R;

/**
 * サイドメニュー
 */
public class SidemenuActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment draws its own header with a back button.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_sidemenu);
	}
}
