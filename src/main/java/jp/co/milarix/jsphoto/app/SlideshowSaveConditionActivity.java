/*
 * Offers three slideshow actions for one album: create and share a video, share the album, or
 * create and save a video. Each action first requires agreement to the terms. If not yet agreed,
 * it opens the terms screen with its own request code, and onActivityResult stores the agreement
 * and reruns the same action. The create actions show a confirmation dialog with the album id and
 * a share flag. Sharing checks upload state and permission, marks the album in a
 * shared-preferences JSON map, and opens the shared-album registration screen. After choosing an
 * action, a KPI event is stamped in the background.
 */
package jp.co.milarix.jsphoto.app;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.kpi.helper.KpiHelper;
import jp.co.milarix.jsphoto.kpi.helper.KpiHelper.Action;
import jp.co.milarix.jsphoto.kpi.helper.KpiHelper.ShareSlideshowMenu;
import jp.co.milarix.jsphoto.view.CreateVideoConfirmFragment;
import jp.co.milarix.jssharelib.v6.JsShareLib;
import jp.co.milarix.jssharelib.v6.accessor.ShareProviderAccessor;
import jp.quaretix.android.milarix.jsphoto.v6.entity.Album;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;
import jp.quaretix.android.milarix.jsphoto.v6.util.JsPhotoLib;

public class SlideshowSaveConditionActivity extends BaseActionBarActivity {
	
	/**
	 * Request codes that let onActivityResult rerun whichever action sent the user to the terms
	 * screen.
	 */
	private static final int REQUEST_TOS = 0;
	private static final int REQUEST_SHARE = 1;
	private static final int REQUEST_SAVE = 2;
	
	/**
	 * Album row read once in onCreate; doShare needs it for the registration extras.
	 */
	private Album mAlbum;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final long albumId = getIntent().getLongExtra("album_id", -1L);
		// A missing album_id ends the activity before any view is set up, so the later handlers
		// can rely on a real id.
		if (albumId ==-1) {
			finish();
			return;
		}
		
		
		setContentView(R.layout.activity_list);
		ActionBar actionBar = getActionBar();
		actionBar.setCustomView(R.layout.actionbar_custom_title);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayUseLogoEnabled(true);
		View view = actionBar.getCustomView();
		View backView = view.findViewById(R.id.back);
		backView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				SlideshowSaveConditionActivity.this.finish();
			}
		});
		((TextView) view.findViewById(R.id.name)).setText(R.string.slideshow_save_condition_title);
		
		ListView listView = (ListView) findViewById(R.id.list);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent,View view, int position, long id) {
				// Row positions follow the order of R.array.slideshow_save_conditions; other
				// positions do nothing.
				switch (position) {
				case 0: 
					doCreateAndShare(albumId);
					break;
				case 1: 
					doShare();
					break;
				case 2: 
					doCreateSave(albumId);
					break;
				}
			}
		});
		listView.setAdapter(new ArrayAdapter<String>(getApplicationContext()
				, R.layout.line_simple_list, android.R.id.text1, getResources().getStringArray(R.array.slideshow_save_conditions)));
		// May be null when no row matches; the share path then reports a share error.
		mAlbum = getAlbumInfo(albumId);
		
	}
	
	private void doCreateAndShare(long albumId) {
		// Without agreement the dialog is not shown, but the KPI stamp below still runs, and it
		// runs again when the action is retried after agreement.
		if (!JsPhotoLib.isAgreed(this)) {
			Intent intent = new Intent(this, TermsAndConditionsActivity.class);
			startActivityForResult(intent, REQUEST_SHARE);
		} else {
			CreateVideoConfirmFragment dialog = new CreateVideoConfirmFragment();
			Bundle args = new Bundle();
			args.putLong("album_id", albumId);
			// true asks the confirmation dialog to share the created video; doCreateSave passes
			// false.
			args.putBoolean("share_video", true);
			dialog.setArguments(args);
			dialog.show(getFragmentManager(), "dialog");
		}
		
        new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				KpiHelper.stamp(getApplicationContext(),
						new KpiHelper.Builder(getApplicationContext(), Action.SAVE_SHARE_SLIDESHOW)
								.appendRecolleVersion()
								.appendDeviceName()
								.appendOSVersion()
								.appendShareSlideshowMenu(ShareSlideshowMenu.CREATE_AND_SHARE)
								.build());
				return null;
			}
        }.execute();
	}
	
	
	private void doShare() {
		if (!JsPhotoLib.isAgreed(this)) {
			Intent intent = new Intent(this, TermsAndConditionsActivity.class);
			startActivityForResult(intent, REQUEST_TOS);
		} else {
			// While media is uploading, sharing is refused and the method returns early, which
			// also skips the KPI stamp at the end.
			boolean uploading = ShareProviderAccessor.isUploadedMedia(getApplicationContext());
			if (uploading) {
				Toast.makeText(this,
						R.string.album_share_error_message_during_upload,
						Toast.LENGTH_SHORT).show();
				return;
			}
			
			AsyncTask<Void, Void, JsShareLib.RESULT> task = new AsyncTask<Void, Void, JsShareLib.RESULT>(){
				@Override
				protected JsShareLib.RESULT doInBackground(Void... params) {
					// The permission check runs off the UI thread; its result decides the branch
					// in onPostExecute.
					return JsShareLib.isPermitCreateAlbum(SlideshowSaveConditionActivity.this);
				}
		
				@Override
				protected void onPostExecute(JsShareLib.RESULT result) {
					// Both an OK result and a loaded album are needed, so a null mAlbum falls to
					// the error toast.
					if (result == JsShareLib.RESULT.OK && mAlbum != null) {
						SharedPreferences pref = getSharedPreferences(
								"jsphoto preference", MODE_MULTI_PROCESS);
						// Reads a JSON object mapping album ids to strings, e.g. {"12":""}; when
						// absent, a new empty map is used.
						String hashMapString = pref.getString("slide_meta_upload", null);
						HashMap<String, String> json = new HashMap<String, String>();
						Gson gson = new Gson();
						if (hashMapString != null) {
							json = gson.fromJson(
									hashMapString,
									new TypeToken<HashMap<String, String>>() {
									}.getType());
						}
						
						// Adds this album's id with an empty value, e.g. album 34 turns {"12":""}
						// into {"12":"","34":""}. A repeated id just overwrites its entry, and
						// commit writes synchronously.
						json.put(mAlbum.id.toString(), "");
						pref.edit().putString(
								"slide_meta_upload",
								gson.toJson(json)).commit();
		
						Intent intent = new Intent(
								SlideshowSaveConditionActivity.this,
								AlbumSharedRegisterActivity.class);
						intent.putExtra("album_id", mAlbum.id);
						intent.putExtra("name", mAlbum.name);
						intent.putExtra("priority", mAlbum.priority);
						intent.putExtra("categroy", mAlbum.category);
						startActivity(intent);
					} else {
						// The toast is posted to the main looper from a new thread; the activity
						// finishes right after the post.
						new Thread(new Runnable() {
							@Override
							public void run() {
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										int res;
										// An I/O result gets the network message; every other
										// result gets the generic share error.
										if (result == JsShareLib.RESULT.ERROR_IO) {
											res = R.string.jssl__message_error_net_unknown;
										} else {
											res = R.string.album_share_error_message;
										}
										Toast.makeText(
												SlideshowSaveConditionActivity.this, res, 0).show();
									}
								});
							}
						}).start();
					}
					// Finishes on both success and failure, so this screen never stays after a
					// share attempt.
					finish();
				}
			};
			task.execute();
		}
			
        new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				KpiHelper.stamp(getApplicationContext(),
						new KpiHelper.Builder(getApplicationContext(), Action.SAVE_SHARE_SLIDESHOW)
								.appendRecolleVersion()
								.appendDeviceName()
								.appendOSVersion()
								.appendShareSlideshowMenu(ShareSlideshowMenu.SHARE_RECOLLE)
								.build());
				return null;
			}
        }.execute();			
	}
	
	private void doCreateSave(long albumId) {
		if (!JsPhotoLib.isAgreed(this)) {
			Intent intent = new Intent(this, TermsAndConditionsActivity.class);
			startActivityForResult(intent, REQUEST_SAVE);
		} else {
			CreateVideoConfirmFragment dialog = new CreateVideoConfirmFragment();
			Bundle args = new Bundle();
			args.putLong("album_id", albumId);
			args.putBoolean("share_video", false);
			dialog.setArguments(args);
			dialog.show(getFragmentManager(), "dialog");					
		}
		
        new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				KpiHelper.stamp(getApplicationContext(),
						new KpiHelper.Builder(getApplicationContext(), Action.SAVE_SHARE_SLIDESHOW)
								.appendRecolleVersion()
								.appendDeviceName()
								.appendOSVersion()
								.appendShareSlideshowMenu(ShareSlideshowMenu.CREATE_AND_SAVE)
								.build());
				return null;
			}
        }.execute();		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK from the terms screen stores agreement and retries; any other result
		// leaves the user here without acting.
		if (requestCode == REQUEST_TOS && resultCode == Activity.RESULT_OK) {
			JsPhotoLib.saveAgreed(this);
			doShare();
		} else if (requestCode==REQUEST_SHARE && resultCode == Activity.RESULT_OK) {
			JsPhotoLib.saveAgreed(this);
			// The id is read from the intent again and cannot be -1 here, because onCreate
			// finished early in that case.
			doCreateAndShare(getIntent().getLongExtra("album_id", -1L));
		} else if (requestCode==REQUEST_SAVE && resultCode == Activity.RESULT_OK) {
			JsPhotoLib.saveAgreed(this);
			doCreateSave(getIntent().getLongExtra("album_id", -1L));
		}
	}
	
	/**
	 * Looks up one album row by _id and reads only the first matching row. It returns null when
	 * the cursor is null or empty, and closes the cursor in either case.
	 */
	private Album getAlbumInfo(long id) {
		String selection = "_id=?";
		Cursor cursor = getContentResolver().query(JsPhotoProvider.Album.CONTENT_URI_TABLE, null, selection, new String[]{String.valueOf(id)}, null);
		Album album = null;
		if (cursor != null && cursor.moveToFirst()) {
				album = new Album(); 
				album.id = cursor.getLong(cursor.getColumnIndex("_id"));
				album.name = cursor.getString(cursor.getColumnIndex("name"));
				album.priority = cursor.getInt(cursor.getColumnIndex("priority"));
				album.category = cursor.getInt(cursor.getColumnIndex("category"));
		} 
		if (cursor != null) {
			cursor.close();
		}
		return album;
	}
}
