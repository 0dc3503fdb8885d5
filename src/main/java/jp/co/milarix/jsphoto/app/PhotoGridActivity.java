/*
 * Opens a photo grid whose fragment type is chosen from the "priority" extra, under a custom
 * action bar that shows the "name" extra and a back control. The launch extras become the
 * fragment's arguments and are also copied into saved state. For the user-album group the screen
 * may start the photo-list tutorial, whose cancellation closes the screen. isTutorialShown decides
 * from the Intent's own priority, so the tutorial can start only for PRIORITY_UNEDIT or
 * PRIORITY_USER when JsPhotoLib reports it not yet shown.
 */
package jp.co.milarix.jsphoto.app;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.view.PhotoAllGridFragment;
import jp.co.milarix.jsphoto.view.PhotoGridForFacebookFragment;
import jp.co.milarix.jsphoto.view.PhotoGridForFavoriteFragment;
import jp.co.milarix.jsphoto.view.PhotoGridForPicasaFragment;
import jp.co.milarix.jsphoto.view.PhotoGridForPicasaInstantUploadFragment;
import jp.co.milarix.jsphoto.view.PhotoGridFragment;
import jp.co.milarix.jsphoto.view.tutorial.ITutorialActivity;
import jp.co.milarix.jsphoto.view.tutorial.Tutorial;
import jp.co.milarix.jsphoto.view.tutorial.TutorialPhotoList;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;
import jp.quaretix.android.milarix.jsphoto.v6.util.JsPhotoLib;

public class PhotoGridActivity extends BaseActivity implements ITutorialActivity{

	private static final int CONTAINER_ID = R.id.container;
	private Tutorial mTutorial;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.simple_container);

		// Defaults to -2 when the extra is missing; unless that matches a DBParams constant, it
		// reaches the default branch, which shows a plain grid without any tutorial check.
		int priority = getIntent().getIntExtra("priority", -2);
		getIntent().getIntExtra("categroy", 10000);
		// Stays null when the extra is absent, so the title is set to null.
		String name = null;
		if(getIntent().hasExtra("name")){
			name = getIntent().getStringExtra("name");
		}
		
		ActionBar ab = getActionBar();
		ab.setCustomView(R.layout.actionbar_custom_title);
        ab.setDisplayShowCustomEnabled(true);
        ab.setDisplayShowHomeEnabled(false);
        ab.setDisplayShowTitleEnabled(false);
        ab.setDisplayUseLogoEnabled(true);
        View cv = ab.getCustomView();
        
        View v = cv.findViewById(R.id.back);
        v.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
		    	// Back opens AlbumListActivity with slide set to 1 and then closes this screen,
		    	// rather than only finishing.
		    	Intent intent = new Intent(PhotoGridActivity.this, AlbumListActivity.class);
				intent.putExtra("slide", 1);
		    	startActivity(intent);
		    	finish();
			}
		});
        
        v = cv.findViewById(R.id.name);
		TextView titlev = (TextView)v;
		titlev.setText(name);
        
		
		Fragment grid;
		switch (priority) {
		case DBParams.PRIORITY_CATEGORY_ALL:
		case DBParams.PRIORITY_UNEDIT:
		case DBParams.PRIORITY_USER:
			grid = new PhotoGridFragment();
			// doJudge is given the tutorial group, not the grid's own priority; whether the
			// tutorial shows is decided again from the Intent priority.
			doJudge(DBParams.PRIORITY_USER);
			break;
		// お気に入り
		case DBParams.PRIORITY_FAVORITE:
			grid = new PhotoGridForFavoriteFragment();
			doJudge(DBParams.PRIORITY_FAVORITE);
			break;
		// 全アルバム
		case DBParams.PRIORITY_ALL:
			grid = new PhotoAllGridFragment();
			doJudge(DBParams.PRIORITY_ALL);
			break;
		// Picasa
		case DBParams.PRIORITY_PICASA:
			grid = new PhotoGridForPicasaFragment();
			// Picasa, instant upload and Facebook pass PRIORITY_USER, but isTutorialShown returns
			// true for their Intent priority, so no tutorial starts for them.
			doJudge(DBParams.PRIORITY_USER);
			break;
		// Picasa インスタントアップロード
		case DBParams.PRIORITY_PICASA_INSTANTUPLOAD:
			grid = new PhotoGridForPicasaInstantUploadFragment();
			doJudge(DBParams.PRIORITY_USER);
			break;
		// Facebook
		case DBParams.PRIORITY_FACEBOOK:
			grid = new PhotoGridForFacebookFragment();
			doJudge(DBParams.PRIORITY_USER);
			break;
		default:
			grid = new PhotoGridFragment();
			break;
		}
		grid.setArguments(getIntent().getExtras());

		// On recreation the system restores the fragment, so it is added only on first creation.
		if (savedInstanceState == null) {
			getSupportFragmentManager()
					.beginTransaction()
					.add(CONTAINER_ID, grid, getString(R.string.tag_photo_grid))
					.commit();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Every launch extra is copied into saved state next to the framework's own entries.
		outState.putAll(getIntent().getExtras());
	}

	/**
	 * Only PRIORITY_USER does anything; every other value falls through the switch with no effect.
	 */
	public void doJudge(int selectpriority){
		switch(selectpriority){
		case DBParams.PRIORITY_USER:
		if(!isTutorialShown()){
			mTutorial = new TutorialPhotoList(this);
			mTutorial.start(new Tutorial.SimpleTutorialListener() {
				@Override
				public void onCancel() {
					// The reference is cleared so getTutorial returns null after cancellation, and
					// the screen closes.
					mTutorial = null;
					finish();
				}
			});
		}
			break;
		}
	}
	
	@Override
	public boolean isTutorialShown() {
		int priority = getIntent().getIntExtra("priority", -2);
		// True means already shown, so every priority except the two below suppresses the
		// tutorial.
		boolean result = true;
		switch (priority) {
		case DBParams.PRIORITY_UNEDIT:
		case DBParams.PRIORITY_USER:
			result = JsPhotoLib.isPhotoListTutorial(this);
			break;
		}
		return result;
	}

	@Override
	public Tutorial getTutorial() {
		return mTutorial;
	}
}
