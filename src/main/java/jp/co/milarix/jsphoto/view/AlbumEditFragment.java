/*
 * Runs the screen for editing an album's name and category. It reads the album id, name, category,
 * priority and photo ids from the fragment arguments, shows a thumbnail of the newest of those
 * photos, and offers loaded title suggestions in a popup above the name field. The save menu item
 * validates the inputs and then picks one of three background paths by priority: Picasa and
 * Facebook albums send only the category, while other albums go through AlbumLogic.update and, for
 * priority -1, are recreated under a new id with their reminder moved across. A successful path
 * records a KPI event against the values captured at start and hands the id, category and name
 * back as the activity result before finishing. Fields such as mAlbumName and mAlbumCategory are
 * written by UI callbacks and read by the background tasks, so a save uses the latest edits.
 */
package jp.co.milarix.jsphoto.view;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.imagerecognition.ImageRecognitionHelper;
import jp.co.milarix.jsphoto.kpi.helper.KpiHelper;
import jp.co.milarix.jsphoto.widget.SoftKeyboardStateReceiver;
import jp.co.milarix.jssharelib.v6.util.DBUtil;
import jp.quaretix.android.milarix.jsphoto.v6.JsPhotoApplication;
import jp.quaretix.android.milarix.jsphoto.v6.accessor.ReminderAccessor;
import jp.quaretix.android.milarix.jsphoto.v6.content.AlbumTitleSuggestLoader;
import jp.quaretix.android.milarix.jsphoto.v6.entity.Reminder;
import jp.quaretix.android.milarix.jsphoto.v6.helper.CategoryHelper;
import jp.quaretix.android.milarix.jsphoto.v6.logic.AlbumLogic;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;
import jp.quaretix.android.milarix.jsphoto.v6.util.JsPhotoLib;

public class AlbumEditFragment extends Fragment {

	/**
	 * Loader id for the title suggestion loader; restartLoader with this id replaces any earlier
	 * loader of the same id.
	 */
	private final static int LOADER_CALENDAREVENT = 2;

	private ListView mListView;
	private EditText mEditNameView;
	private Button mEditCategoryView;
	private MenuItem mEditMenuView;
	private ImageView mImageView;

	/**
	 * Non-null only while the suggestion popup exists; its dismiss listener resets it to null so
	 * the next click builds a new one.
	 */
	private PopupWindow mSuggestListView;
	/**
	 * Suggestion words delivered by the loader; null or empty means no popup is shown.
	 */
	private String[] mSuggestWords;

	private long mAlbumId;
	private String mAlbumName;
	/**
	 * Stays null when the arguments carry no "categroy" key; after setEditCategory it holds the
	 * normalized category.
	 */
	private Integer mAlbumCategory;
	/**
	 * Selects the save path in onOptionsItemSelected and whether the name field is editable.
	 */
	private Integer mPriority;
	private long[] mPhotoId;

	private GestureDetector mGestureDetect;
	/**
	 * Values captured when the view was created; the KPI tasks compare them with the edited values
	 * to count title and category changes.
	 */
	private String mOldAlbumName;
	private Integer mOldAlbumCategory;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated with a null root and no attach, so the fragment manager adds the view itself.
		return inflater.inflate(R.layout.fragment_album_execute, null, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this flag onCreateOptionsMenu is never called and the save item does not exist.
		setHasOptionsMenu(true);
		// Built once here because the suggestion list's touch listener feeds every event into it.
		mGestureDetect = new GestureDetector(getActivity(), onGestureListener);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Missing id falls back to -1; the same id is later passed to the suggestion loader and to
		// every save path.
		mAlbumId = getArguments().getLong(
				"album_id", -1L);
		mAlbumName = getArguments().getString(
				"name");
		mOldAlbumName = mAlbumName;
		if (getArguments().containsKey(
				"categroy")) {

			mAlbumCategory = getArguments().getInt(
					"categroy",
					-2);
			mOldAlbumCategory = mAlbumCategory;
		}
		mPriority = getArguments().getInt(
				"priority");
		// setThumbnail reads mPhotoId.length on a worker thread, so the array must be present;
		// mImageView is assigned further down, which is in time because onPostExecute runs on the
		// main thread only after this method returns.
		mPhotoId = getArguments().getLongArray(
				"photo_id");
		//アルバムサムネイル
		setThumbnail();

		ActionBar actionBar = getActivity().getActionBar();
		actionBar.setCustomView(R.layout.actionbar_custom_title);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayUseLogoEnabled(true);

		View actionbarview = actionBar.getCustomView();
		View backView = actionbarview.findViewById(R.id.back);
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		TextView nameView = (TextView) actionbarview.findViewById(R.id.name);
		nameView.setText(getResources().getString(R.string.album_edit_title));

		//新フォルダの場合、サジェストを出さない
		if(mAlbumCategory == null || mAlbumCategory != DBParams.CATEGORY_ALL){
			// Runs for a null category too; the words arrive later in mSuggestWords through
			// onLoadFinished, not immediately.
			getLoaderManager().restartLoader(LOADER_CALENDAREVENT, null,
					mCalendarEventLoaderCallbacks);
		}

		//アルバムサムネイル
		mImageView = (ImageView) view.findViewById(R.id.image);

		mEditNameView = (EditText) view.findViewById(R.id.merge_title);
		mEditNameView.setText(mAlbumName);
		// The name is locked for these priorities because their save paths pass only the album id
		// and category, so a new name would not be stored.
		if (mPriority == DBParams.PRIORITY_PICASA
				|| mPriority == DBParams.PRIORITY_PICASA_INSTANTUPLOAD
				|| mPriority == DBParams.PRIORITY_FACEBOOK) {
			mEditNameView.setEnabled(false);
		}
		mEditNameView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Keeps mAlbumName in step with every edit, including text set by a tapped
				// suggestion, so the save tasks read the current name.
				mAlbumName = s.toString();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// nop.

			}

			@Override
			public void afterTextChanged(Editable s) {
				// nop.

			}
		});
		mEditNameView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showSuggestListView(mEditNameView);
			}
		});
		SoftKeyboardStateReceiver softkeyHandler = ((SoftKeyboardStateReceiver) view
				.findViewById(R.id.softkeyborder_state_receiver));
		softkeyHandler
				.setOnSizeChangeListener(new SoftKeyboardStateReceiver.OnSizeChangeListener() {
					@Override
					public void onShow() {
					}

					@Override
					public void onHide() {
						// Closing the soft keyboard also closes the popup, which resets
						// mSuggestWords' popup holder through its dismiss listener.
						hideSuggestListView();
					}
				});

		mEditCategoryView = (Button) view.findViewById(R.id.merge_category);
		mEditCategoryView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				final String TAG = "select_category_dialog";
				FragmentManager fm = getFragmentManager();
				// Removing a dialog left under the same tag stops repeated taps from stacking
				// several category dialogs.
				Fragment old = fm.findFragmentByTag(TAG);
				if (old != null) {
					fm.beginTransaction().remove(old).commit();
				}

				SelectCategoryFragment dialog = new SelectCategoryFragment();
				dialog.setOnActionListener(new SelectCategoryFragment.OnActionListener() {

					@Override
					public void onSelected(int category) {
						setEditCategory(category);
					}
				});
				dialog.show(fm, TAG);
			}
		});
		// Only a real category is applied; setEditCategory would otherwise turn null into the
		// "other" category and mark it chosen.
		if (mAlbumCategory != null //カテゴリ未指定ならnull
				&& mAlbumCategory != -2) {
			setEditCategory(mAlbumCategory);
		}
		
		//フォーカスをEditTextにあわせる
		mEditNameView.requestFocus();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.album_execute, menu);

		mEditMenuView = menu.findItem(R.id.execute);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean sts = false;
		// The item reference saved in onCreateOptionsMenu identifies the save action; other items
		// go to the default handling.
		if (item.equals(mEditMenuView)) {
			//validation
			if (onExecuteValidation()) {
				// Disabling the item blocks a second save from starting while the background task
				// is still running.
				mEditMenuView.setEnabled(false);

				// Priorities -1 and all others not listed here take doEditExecute, which also
				// handles recreating the album.
				if (mPriority == DBParams.PRIORITY_PICASA
						|| mPriority == DBParams.PRIORITY_PICASA_INSTANTUPLOAD) {
					doEditExecutePicasa();
				} else if (mPriority == DBParams.PRIORITY_FACEBOOK) {
					doEditExecuteFacebook();
				} else {
					doEditExecute();
				}
			}
		} else {
			sts = super.onOptionsItemSelected(item);
		}
		return sts;
	}

	/**
	 * 登録ボタンの押下validation
	 * @return OK|NG
	 */
	protected boolean onExecuteValidation(){

		boolean result = false;
		// The name is checked before the category, so only one toast is shown per attempt.
		if (TextUtils.isEmpty(mEditNameView.getText())) {
			Toast.makeText(getActivity(), R.string.album_title_hint,
					Toast.LENGTH_SHORT).show();
		} else if(TextUtils.equals(mEditCategoryView.getText(), getResources().getString(R.string.category_empty))){
			Toast.makeText(getActivity(), R.string.album_category_hint,
					Toast.LENGTH_SHORT).show();
		}else{
			result = true;
		}
		return result;
	}

	protected void showSuggestListView(View v) {
		// Does nothing while a popup is already showing, so words loaded after it opened are not
		// added to it.
		if (mSuggestListView == null) {
			//候補が0件ならここでプログラムを抜ける
			if (mSuggestWords == null
					|| (mSuggestWords != null && mSuggestWords.length == 0)) {
				return;
			}

			LayoutInflater inflater = (LayoutInflater) getActivity()
					.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
			// The popup takes the anchor's width and a fixed height from resources.
			int width = v.getWidth();
			int height = getResources().getDimensionPixelSize(
					R.dimen.suggest_panel_height);
			View popupView = inflater.inflate(R.layout.layout_suggest, null,
					false);
			mSuggestListView = new PopupWindow(popupView, width, height, false);

			mListView = (ListView) popupView.findViewById(R.id.list);

			View listHeaderView = inflater.inflate(
					R.layout.line_suggest_header, null, false);
			// The header is added as not selectable and takes list position 0, which is why the
			// tap handler ignores positions below 1.
			mListView.addHeaderView(listHeaderView, null, false);
			TextView doclose = (TextView) listHeaderView
					.findViewById(R.id.close);
			doclose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideSuggestListView();
				}
			});

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					getActivity(),
					android.R.layout.simple_dropdown_item_1line, mSuggestWords);
			mListView.setAdapter(adapter);
			mListView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					// Returning false lets the ListView still handle the same events, so scrolling
					// keeps working while taps are detected.
					mGestureDetect.onTouchEvent(event);
					return false;
				}
			});

			mSuggestListView
					.setOnDismissListener(new PopupWindow.OnDismissListener() {

						@Override
						public void onDismiss() {
							mSuggestListView = null;
						}
					});

			mSuggestListView.setOutsideTouchable(true);

			// A background drawable is set together with outside-touchable so that a touch outside
			// the window dismisses it.
			mSuggestListView.setBackgroundDrawable(new ColorDrawable(
					getResources().getColor(android.R.color.transparent)));

			int[] location = new int[2];
			v.getLocationOnScreen(location);
			// Gravity 0 places the popup by raw screen coordinates above the anchor: with the
			// anchor top at 800, a popup height of 300 and an offset of 10, y becomes 490.
			mSuggestListView.showAtLocation(v, 0, location[0], location[1]
					- (mSuggestListView.getHeight() + getResources()
							.getDimensionPixelSize(R.dimen.suggest_yoffset)));
		}
	}

	private void hideSuggestListView() {
		if (mSuggestListView != null) {
			mSuggestListView.dismiss();
		}
	}

	private void setEditCategory(Integer category) {
		// Normalizes values that cannot be chosen for an album: null, CATEGORY_ALL and
		// CATEGORY_FAVORITE all become CATEGORY_OTHER before the label, icon and field are set.
		if (category == null || category == DBParams.CATEGORY_ALL || category == DBParams.CATEGORY_FAVORITE) {
			category = DBParams.CATEGORY_OTHER;
		}
		CharSequence name = CategoryHelper.getName(getActivity(), category);
		Drawable icon = CategoryHelper.getIcon(getActivity(), category);

		mEditCategoryView.setText(name);
		mEditCategoryView.setCompoundDrawablesWithIntrinsicBounds(icon, null,
				null, null);

		mAlbumCategory = category;
	}
	
	private void setThumbnail(){

		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {

				StringBuilder selection = new StringBuilder();
				ArrayList<String> selectionArgs = new ArrayList<String>();

				// Builds one "_id = ?" term per photo joined by OR; ids 5 and 9 give "_id = ? OR
				// _id = ?" with arguments "5" and "9".
				for (int i = 0, length = mPhotoId.length; i < length; i++) {
					if (i != 0) {
						selection.append(" OR ");
					}
					selection.append("_id").append(" = ").append("?");
					selectionArgs.add(String.valueOf(mPhotoId[i]));
				}

				StringBuilder sortOrder = new StringBuilder();
				// The LIMIT is appended to the sort order because the query call takes no limit
				// argument; with DESC it yields only the newest photo.
				sortOrder.append("date_added").append(" DESC ")
						.append(" LIMIT 1");

				Cursor cursor = getActivity().getContentResolver().query(
						JsPhotoProvider.Media.CONTENT_URI_VIEW,
						new String[] { "data" },
						selection.toString(),
						selectionArgs.toArray(new String[selectionArgs.size()]),
						sortOrder.toString());
				String path = null;
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						path = cursor.getString(0);
					}
					cursor.close();
				}
				if (!TextUtils.isEmpty(path)) {
					if (path.indexOf("http://") > -1
							|| path.indexOf("https://") > -1) {
						return path;
					} else {
						return "file://" + path; 
					}
				} else {
					return null;
				}
			}

			@Override
			protected void onPostExecute(String path) {
				if (path != null) {
					if (path.indexOf("http://") > -1
							|| path.indexOf("https://") > -1) {
						// URLs containing "fbcdn" use the Facebook display options; any other
						// remote URL uses the Picasa options.
						if (path.indexOf("fbcdn") > -1) {
							ImageLoader.getInstance().displayImage(
									path,
									mImageView,
									JsPhotoApplication
											.getFacebookImageOptions());
						} else {
							ImageLoader.getInstance().displayImage(
									path,
									mImageView,
									JsPhotoApplication.getPicasaImageOptions());
						}
					} else {

						ImageLoader.getInstance().displayImage(
								path,
								mImageView,
								JsPhotoApplication.getDisplayImageOptions());

					}
				}
			};

		}.execute();
	}

	private final GestureDetector.SimpleOnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {

			int x = (int) e.getX();
			int y = (int) e.getY();
			// pointToPosition gives -1 for a point on no row and 0 for the header, so only values
			// above 0 are suggestion rows; position 1 maps to the first word.
			int idx = mListView.pointToPosition(x, y);

			if (idx > 0) {
				int position = idx;
				String word = mListView.getAdapter().getItem(position)
						.toString();
				// setText fires the TextWatcher, which copies the word into mAlbumName.
				mEditNameView.setText(word);
				hideSuggestListView();
			}

			return super.onSingleTapConfirmed(e);
		}
	};

	/*****************************************/
	/* LoaderCallbacks                       */
	/*****************************************/

	private LoaderManager.LoaderCallbacks<String[]> mCalendarEventLoaderCallbacks = new LoaderManager.LoaderCallbacks<String[]>() {

		@Override
		public Loader<String[]> onCreateLoader(int id, Bundle args) {
			// The loader is keyed to the album being edited through mAlbumId.
			return new AlbumTitleSuggestLoader(getActivity(), mAlbumId);
		}

		@Override
		public void onLoadFinished(Loader<String[]> loader, String[] words) {
			// Stored only; the popup reads these words the next time it is built.
			mSuggestWords = words;
		}

		@Override
		public void onLoaderReset(Loader<String[]> loader) {
			// nop;
		}
	};

	/*****************************************/
	/* Task                                  */
	/*****************************************/
	
	/**
	 * 編集アルバムの登録処理
	 */
	private void doEditExecute() {
		// Runs the update, the optional recreation and the reminder move on a worker thread, then
		// switches mAlbumId to the resulting id on the main thread.
		AsyncTask<Void, Void, Long> task = new AsyncTask<Void, Void, Long>() {

			@Override
			protected Long doInBackground(Void... params) {
				
				//既存のアルバムを編集
				AlbumLogic.update(getActivity(), mAlbumId, mAlbumName,
						mAlbumCategory,
						mPriority == -1 ? Integer.valueOf(1) : null);
				
				// The category adjustment below happens only for albums that
				// ImageRecognitionHelper reports as recognized, and only after the optional name
				// notification.
				if(ImageRecognitionHelper.isImageRecognizedAlbum(getActivity(), mAlbumId)){
					if(JsPhotoLib.isSendEditedAlbumTitleForImageRecognition(getActivity())){
						//イメージ認識への通知
						ImageRecognitionHelper.notifyChangeAlbumName(getActivity(), mAlbumId);
					}
					//タイトル変更の通知を送った後に、確実に編集済みの状態へと変更
					// With no category given (null), there is none to change.
					if (mAlbumCategory != null) {
						// Drops the part at or above 20000: 20005 becomes 5, while 5 stays 5.
						mAlbumCategory = mAlbumCategory % 20000;
					}
				}
				long newAlbumId;
				// Order matters here: the new album must exist before the reminder is copied to
				// it, and the old reminder is deleted only after getReminder has read it.
				if(mPriority == -1){
					//autoのリマインダーと紐付け直し
					newAlbumId = AlbumLogic.create(getActivity(), mAlbumName, mAlbumCategory, mPhotoId, mAlbumId);
					updateRemind(mAlbumId, newAlbumId);
					ReminderAccessor.deleteRemind(getActivity(), mAlbumId);
				}else{
					newAlbumId = mAlbumId;
				}
				return newAlbumId;
			}

			@Override
			protected void onPostExecute(Long newAlbumId) {
				// mAlbumId is replaced before the KPI task is started, so that task records the new id.
				mAlbumId = newAlbumId;

				new AsyncTask<Void, Void, Void>(){
					@Override
					protected Void doInBackground(Void... params) {
						boolean changeAlbumTitle = true;
						// A title counts as unchanged only when both names are non-null and equal;
						// if either is null it counts as changed.
						if(mOldAlbumName != null &&  mAlbumName !=null && mOldAlbumName.equals(mAlbumName)) {
							changeAlbumTitle = false;
						}
						
						boolean changeAlbumCategory = true;
						// Categories are compared after reducing both to their remainder by 10000
						// and dropping the sign, so 10003 and -3 both give 3 and count as
						// unchanged.
						if(mOldAlbumCategory != null && mAlbumCategory != null && Math.abs(mOldAlbumCategory % 10000) == Math.abs(mAlbumCategory % 10000)) {
							changeAlbumCategory = false;
						}

						KpiHelper.stamp(getActivity(), new KpiHelper.Builder(getActivity(), KpiHelper.Action.EDIT_ALBUM)
							    .appendRecolleVersion()
							    .appendDeviceName()
							    .appendOSVersion()
								.appendChangeAlbumTitleNum(changeAlbumTitle? 1:0)
								.appendChangeCategoryNum(changeAlbumCategory? 1: 0)
								.appendChangeAlbumTitle(mAlbumName)
								.appendChangeAlbumCategory(mAlbumCategory)
								.appendAlbumId(String.valueOf(mAlbumId))
							    .build());
						return null;
					}
				}.execute();
				
				
				// mAlbumId already holds the new id here.

				Intent intent = new Intent();
				// The extra keys mirror the argument keys read in onViewCreated, so the caller
				// receives the new id, the stored category and the name.
				intent.putExtra("album_id",
						mAlbumId);
				intent.putExtra("categroy",
						mAlbumCategory);
				intent.putExtra("name",
						mAlbumName);

				// The fragment may already be detached when the task ends, in which case no result
				// is set.
				if (getActivity() != null) {
					getActivity().setResult(Activity.RESULT_OK, intent);
					getActivity().finish();
				}
			}
		};

		// From Honeycomb on, the thread pool lets the save run without waiting behind other
		// AsyncTasks on the serial executor, such as the thumbnail task.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}
	
	/**
	 * Copies the old album's reminder category and date onto the new album id; does nothing when
	 * the old album has no reminder.
	 */
	private void updateRemind(long oldAlbumId, long newAlbumId){
		Reminder remind = getReminder(oldAlbumId);
		if(remind != null){
			ReminderAccessor.addRemind(getActivity(), newAlbumId, remind.remind_category, remind.reminded_date);
		}
	}
	
	private Reminder getReminder(long albumId){
		
		ContentResolver cr = getActivity().getContentResolver();
		// Reads every reminder row without a selection and filters by album id in Java.
		Cursor c = cr.query(JsPhotoProvider.Reminder.CONTENT_URI_TABLE,
				null, null, null, null);
		Reminder remind = null;
		if (c != null) {
			while (c.moveToNext()) {
				long  album_id = DBUtil.getLong(c, "album_id");

				// A later matching row replaces an earlier one, so the last match is returned;
				// null results when no row matches or the cursor is null.
				if(album_id == albumId){
					remind = new Reminder();
					remind._id = DBUtil.getLong(c, "_id");
					remind.album_id = DBUtil.getLong(c, "album_id");
					remind.remind_category = DBUtil.getInt(c, "remind_category");
					remind.reminded_date = DBUtil.getLong(c, "reminded_date");
				}
			}
			c.close();
		}
		return remind;
	}
	
	/**
	 * 編集アルバムの登録処理(picasa)
	 */
	private void doEditExecutePicasa() {
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				boolean result = false;
				// Only the category is sent; the name and photo ids are not part of this update.
				result = AlbumLogic.updatePicasa(getActivity(), mAlbumId,
						mAlbumCategory);
				return result;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {

					// Records the same KPI event as the default path; the album id does not change
					// here.
					new AsyncTask<Void, Void, Void>(){

						@Override
						protected Void doInBackground(Void... params) {
							boolean changeAlbumTitle = true;
							if(mOldAlbumName != null &&  mAlbumName !=null && mOldAlbumName.equals(mAlbumName)) {
								changeAlbumTitle = false;
							}
							
							boolean changeAlbumCategory = true;
							if(mOldAlbumCategory != null && mAlbumCategory != null && Math.abs(mOldAlbumCategory % 10000) == Math.abs(mAlbumCategory % 10000)) {
								changeAlbumCategory = false;
							}

							KpiHelper.stamp(getActivity(), new KpiHelper.Builder(getActivity(), KpiHelper.Action.EDIT_ALBUM)
								    .appendRecolleVersion()
								    .appendDeviceName()
								    .appendOSVersion()
									.appendChangeAlbumTitleNum(changeAlbumTitle? 1:0)
									.appendChangeCategoryNum(changeAlbumCategory? 1: 0)
									.appendChangeAlbumTitle(mAlbumName)
									.appendChangeAlbumCategory(mAlbumCategory)
									.appendAlbumId(String.valueOf(mAlbumId))
								    .build());
							return null;
						}
						
					}.execute();
					
					Intent intent = new Intent();
					intent.putExtra("album_id",
							mAlbumId);
					intent.putExtra("categroy",
							mAlbumCategory);
					intent.putExtra("name",
							mAlbumName);

					getActivity().setResult(Activity.RESULT_OK, intent);
					getActivity().finish();
				} else {

					// The toast is posted to the main looper from a new thread, so it runs after
					// this callback has already called finish below.
					new Thread(new Runnable() {

						@Override
						public void run() {
							new Handler(Looper.getMainLooper())
									.post(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(getActivity(),
													R.string.album_update_failed,Toast.LENGTH_SHORT).show();
										}
									});
						}
					}).start();

					getActivity().finish();
				}
			}

		}.execute();
	}
	
	/**
	 * 編集アルバムの登録処理(facebook)
	 */
	private void doEditExecuteFacebook(){
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				boolean result = false;
				// Same flow as the Picasa path: only the category is sent, and success sets the
				// same result extras before finishing.
				result = AlbumLogic
						.updateFacebook(getActivity(), mAlbumId, mAlbumCategory);
				return result;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					new AsyncTask<Void, Void, Void>(){

						@Override
						protected Void doInBackground(Void... params) {
							boolean changeAlbumTitle = true;
							if(mOldAlbumName != null &&  mAlbumName !=null && mOldAlbumName.equals(mAlbumName)) {
								changeAlbumTitle = false;
							}
							
							boolean changeAlbumCategory = true;
							if(mOldAlbumCategory != null && mAlbumCategory != null && Math.abs(mOldAlbumCategory % 10000) == Math.abs(mAlbumCategory % 10000)) {
								changeAlbumCategory = false;
							}

							KpiHelper.stamp(getActivity(), new KpiHelper.Builder(getActivity(), KpiHelper.Action.EDIT_ALBUM)
								    .appendRecolleVersion()
								    .appendDeviceName()
								    .appendOSVersion()
									.appendChangeAlbumTitleNum(changeAlbumTitle? 1:0)
									.appendChangeCategoryNum(changeAlbumCategory? 1: 0)
									.appendChangeAlbumTitle(mAlbumName)
									.appendChangeAlbumCategory(mAlbumCategory)
									.appendAlbumId(String.valueOf(mAlbumId))
								    .build());
							return null;
						}
					}.execute();
					
					Intent intent = new Intent();
					intent.putExtra("album_id",
							mAlbumId);
					intent.putExtra("categroy",
							mAlbumCategory);
					intent.putExtra("name",
							mAlbumName);

					getActivity().setResult(Activity.RESULT_OK, intent);
					getActivity().finish();
				} else {

					// On failure the activity is finished without setting a result, and the toast
					// is posted afterwards through the main looper.
					new Thread(new Runnable() {

						@Override
						public void run() {
							new Handler(Looper.getMainLooper()).post(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(getActivity(),
													R.string.album_update_failed,
													Toast.LENGTH_SHORT).show();
										}
									});
						}
					}).start();

					getActivity().finish();
				}
			}

		}.execute();		
	}
}
