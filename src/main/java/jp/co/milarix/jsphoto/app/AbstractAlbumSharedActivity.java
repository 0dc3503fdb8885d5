/*
 * Base screen for album sharing. onCreate sets the layout and a custom action-bar title, then
 * calls loadInformation before init. init wires keyboard tracking, blanks the album and message
 * texts, hooks the category button to a picker dialog, selects a starting category and finally
 * calls initCustom. Subclasses supply loadInformation and initCustom; initCustom runs after the
 * shared views are set up, so it can change them. The chosen category is kept as the category
 * button's tag.
 */
package jp.co.milarix.jsphoto.app;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.view.SelectCategoryFragment;
import jp.co.milarix.jssharelib.v6.ui.views.KeyboardDetectedLinearLayout;
import jp.quaretix.android.milarix.jsphoto.v6.helper.CategoryHelper;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;

public abstract class AbstractAlbumSharedActivity extends AbstractSherlockActivity {
	/**
	 * Set by the keyboard listener in init; it is true while the soft keyboard is shown and is
	 * left for subclasses to read.
	 */
	protected boolean mShowKeyboard = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the soft keyboard hidden when the screen opens, even if a text field takes focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	    setContentView(R.layout.activity_album_shared);

		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setLogo(R.drawable.ic_share);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setDisplayShowCustomEnabled(true);
		getActionBar().setCustomView(R.layout.actionbar_custom_title);
		View view = getActionBar().getCustomView();
		// The custom title's own back view is hidden, so navigation relies on the home-as-up
		// button enabled above.
		view.findViewById(R.id.back).setVisibility(View.GONE);
		TextView tv = (TextView) view.findViewById(R.id.name);
		tv.setText(getTitle());
		tv.setTextColor(Color.WHITE);

		// loadInformation runs before init, so subclass data is loaded before the shared views are
		// wired and before initCustom is called.
		loadInformation();
		init();
	}

	/**
	 * 初期化処理
	 */
	private void init() {
		KeyboardDetectedLinearLayout frmContents =
				(KeyboardDetectedLinearLayout)findViewById(R.id.frmContents);
		frmContents.setOnKeyboardListener(new KeyboardDetectedLinearLayout.OnKeyboardListener() {
			public void onKeyboardShow() {
				mShowKeyboard = true;
			}
			
			public void onKeyboardHide() {
				mShowKeyboard = false;
			}
		});

		TextView txtAlbum =
				(TextView)findViewById(R.id.txtAlbum);
		txtAlbum.setText(null);

		TextView txtMessage =
				(TextView)findViewById(R.id.txtMessage);
		txtMessage.setText(null);

		findViewById(R.id.merge_category).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	    		String tag = "select_category_dialog";
	    		FragmentManager fm = getSupportFragmentManager();
	    		Fragment old = fm.findFragmentByTag(tag);
	    		// Any existing dialog under the same tag is removed first, so the new dialog
	    		// replaces it rather than being added alongside it.
	    		if (old != null) fm.beginTransaction().remove(old).commit();

	    		SelectCategoryFragment dialog = new SelectCategoryFragment();
	    		dialog.setOnActionListener(new SelectCategoryFragment.OnActionListener() {
					@Override
					public void onSelected(int category) {
						setEditCategory(category);
					}
    			});
	    		dialog.show(fm, tag);
			}
		});

		// The starting category 0 goes through the same mapping as a user's pick.
		setEditCategory(0);

		initCustom();
	}

	protected abstract void initCustom();

	/**
	 * 情報の読み込み
	 */
	protected abstract void loadInformation();

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
		}
		else if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
		}

	}

 	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		String savePrefix =
				getClass().getSimpleName();

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		String savePrefix =
				getClass().getSimpleName();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	protected void setEditCategory(Integer category) {
    	// Null, CATEGORY_ALL and CATEGORY_FAVORITE are all mapped to CATEGORY_OTHER, so the button
    	// never shows them; for example, picking ALL displays OTHER's name and icon and stores
    	// OTHER in the tag.
    	if (category == null ||
    		category.intValue() == DBParams.CATEGORY_ALL ||
    		category.intValue() == DBParams.CATEGORY_FAVORITE) category = DBParams.CATEGORY_OTHER;
		CharSequence name = CategoryHelper.getName(this, category);
		Drawable icon = CategoryHelper.getIcon(this, category);
		Button editCategoryView = (Button)findViewById(R.id.merge_category);
		editCategoryView.setText(name);
		editCategoryView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		// The tag holds the normalized category as an Integer, so code that needs the current
		// choice reads it back from the button.
		editCategoryView.setTag(category);
	}

}
