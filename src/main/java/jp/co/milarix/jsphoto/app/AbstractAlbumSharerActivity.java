/*
 * Builds the share-target picker screen. onCreate sets up the window and action bar, calls the
 * subclass hook loadInformation, then init, which wires keyboard tracking and calls initCustom and
 * refresh. getFixedCursor merges a block of rows into one cursor: an app header, LINE and Gmail
 * rows only when installed, an always-present "other apps" row, and a friend header. Subclasses
 * supply the column names through abstract methods. Selections live in the FriendListAdapter's
 * selected-id map. Negative ids other than -1 stand for apps and become ACTION_SEND intents in
 * getExternalIntent. Non-negative ids with non-empty values become account strings in
 * getShareAccounts.
 */
package jp.co.milarix.jsphoto.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.view.FriendListAdapter;
import jp.co.milarix.jssharelib.v6.ui.views.ClipImageView;
import jp.co.milarix.jssharelib.v6.ui.views.KeyboardDetectedLinearLayout;
import jp.quaretix.android.milarix.jsphoto.v6.util.Log;

/**
 * 送信先選択画面を表示するActivity抽象クラスです.
 */
public abstract class AbstractAlbumSharerActivity extends AbstractSherlockActivity {

	//******************************
	// Constant
	//******************************
	/** @name アプリ関連 */
	/// <pre>
	/*@{*/
	/**LINE の Package Name
	 */
	protected static final String PACKAGE_NAME_LINE = "jp.naver.line.android"; //$NON-NLS-1$
	/**Gmail Package Name
	 */
	protected static final String PACKAGE_NAME_GMAIL = "com.google.android.gm"; //$NON-NLS-1$

	/**LINE の PackageId
	 */
	protected static final long PACKAGE_ID_LINE = -10;
	/**GMail の PackageId
	 */
	protected static final long PACKAGE_ID_GMAIL = -20;
	/**その他アプリの PackageId
	 */
	protected static final long PACKAGE_ID_OTHER = -30;
	/** @} */
	/// </pre>

	//******************************
	// Field
	//******************************
	/** キーボードの表示状態
	 */
	protected boolean mShowKeyboard = false;

	//******************************
	// Activity
	//******************************
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps the soft keyboard hidden when the screen opens, even if a text field would
		// otherwise take focus.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setContentView(R.layout.activity_sharer_selector);

		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setLogo(R.drawable.ic_share);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setDisplayShowCustomEnabled(true);
		getActionBar().setCustomView(R.layout.actionbar_custom_title);

		// The custom title view's back control is hidden here, and the activity title is shown in
		// white as the bar's text.
		View view = getActionBar().getCustomView();
		view.findViewById(R.id.back).setVisibility(View.GONE);
		TextView tv = (TextView) view.findViewById(R.id.name);
		tv.setText(getTitle());
		tv.setTextColor(Color.WHITE);

		// loadInformation runs before init, so subclass data is already loaded when initCustom and
		// refresh run.
		loadInformation();
		init();
	}

	/** <pre>
	 * Description  初期化処理
	 *
	 * </pre>
	 */
	private void init() {
		// The layout must contain frmContents of this type, or the cast fails. Its callbacks keep
		// mShowKeyboard in step with the soft keyboard.
		KeyboardDetectedLinearLayout frmContents = (KeyboardDetectedLinearLayout)findViewById(R.id.frmContents);
		frmContents.setOnKeyboardListener(new KeyboardDetectedLinearLayout.OnKeyboardListener() {

			@Override
			public void onKeyboardShow() {
				mShowKeyboard = true;
			}

			@Override
			public void onKeyboardHide() {
				mShowKeyboard = false;
			}
		});

		// Subclass setup comes first, then the first screen update.
		initCustom();
		refresh();
	}

	/**
	 * <pre>
	 * Description  LINE・Gmail のカーソルと、その他アプリ用のカーソルを組み立てる
	 * </pre>
	 *
	 * @return null以外
	 */
	protected MergeCursor getFixedCursor() {
		// Row order is fixed: app header, LINE, Gmail, Other, friend header. For example, with
		// only Gmail installed the merged cursor has four rows, with ids -1, -20, -30 and -1.
		List<Cursor> cursorList = new ArrayList<Cursor>();

		//　ヘッダカーソル
		cursorList.add(getHeaderCursor(getString(R.string.share_sharer_selector_title_app)));

		//　LINE カーソル
		if (existsApp(PACKAGE_NAME_LINE)) {
			cursorList.add(getExternalApplicationCursor(
					PACKAGE_ID_LINE,
					getString(R.string.share_sharer_selector_app_name_line)));
		}
		//　Gmail カーソル
		if (existsApp(PACKAGE_NAME_GMAIL)) {
			cursorList.add(getExternalApplicationCursor(
					PACKAGE_ID_GMAIL,
					getString(R.string.share_sharer_selector_app_name_gmail)));
		}
		//　その他 カーソル
		cursorList.add(getExternalApplicationCursor(
				PACKAGE_ID_OTHER,
				getString(R.string.share_sharer_selector_app_name_other)));

		//　ヘッダカーソル
		cursorList.add(getHeaderCursor(getString(R.string.share_sharer_selector_title_friend)));

		return new MergeCursor(cursorList.toArray(new Cursor[cursorList.size()]));
	}

	/**
	 * <pre>
	 * Description  固定値のヘッダ用カーソルを取得する
	 * Param        @param string
	 * Param        @return
	 * </pre>
	 *
	 * @param string タイトル
	 * @return null以外
	 */
	protected MatrixCursor getHeaderCursor(String string) {
		// The projection must contain the id and name columns. Otherwise getColumnIndex returns -1
		// and the array write below throws.
		String[] projection = getCursorProjection();

		MatrixCursor c = new MatrixCursor(projection);
		Object[] values = new Object[projection.length];
		// Header rows use id -1, which both getExternalIntent and getShareAccounts skip, so
		// selecting a header never yields an intent or an account. Every other column stays null.
		values[c.getColumnIndex(getColumnNameForId())] = -1L;
		values[c.getColumnIndex(getColumnNameForName())] = string;
		c.addRow(values);
		return c;
	}


	/**
	 * <pre>
	 * Description  固定値の他アプリ用カーソルを取得する
	 * Param        @param id
	 * Param        @param name
	 * Param        @return
	 * </pre>
	 *
	 * @param id ID
	 * @param name 名前
	 * @return null以外
	 */
	protected MatrixCursor getExternalApplicationCursor(long id, String name) {
		String projection[] = getCursorProjection();

		// Produces one row with the same layout as a header row, but with the caller's id, such as
		// PACKAGE_ID_LINE (-10).
		MatrixCursor c = new MatrixCursor(projection);
		Object[] values = new Object[projection.length];
		values[c.getColumnIndex(getColumnNameForId())] = id;
		values[c.getColumnIndex(getColumnNameForName())] = name;
		c.addRow(values);
		return c;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			// 縦
		} else  if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// 横
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		String className = this.getClass().getSimpleName();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		String className = this.getClass().getSimpleName();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	// 実装

	/**
	 * <pre>
	 * Description  指定されたパッケージ名のアプリがインストールされているか否かを調べる
	 * Param        @param packageName パッケージ名
	 * Param        @return true:有り false:無し
	 * </pre>
	 */
	protected boolean existsApp(String packageName) {
		boolean isExists = false;
		// A null or empty name returns false without querying the package manager.
		if (!TextUtils.isEmpty(packageName)) {

			//　端末にインストールされているアプリを取得
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			List<ResolveInfo> installedAppList =
					getPackageManager().queryIntentActivities(mainIntent, 0);

			//　指定アプリがインストールされているか否かを調べる
			for (ResolveInfo info : installedAppList) {
				// The loop stops at the first activity from the package.
				if (packageName.equals(info.activityInfo.packageName)) {
					isExists = true;
					break;
				}
			}
		}
		return isExists;
	}

	/**
	 * <pre>
	 * Description  アイコンを取得する
	 * Param        @param packageName パッケージ名
	 * Param        @return null:無し
	 * </pre>
	 */
	protected Drawable getIcon(String packageName) {
		Drawable icon = null;

		// A package that is not installed is logged and yields null. bindView passes that null to
		// setImageDrawable, which leaves the icon empty.
		try {
			icon = getPackageManager().getApplicationIcon(packageName);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("JsShare", e.getMessage(), e);
		}

		return icon;
	}

	/**
	 * <pre>
	 * Description  外部アプリへのIntentを取得する
	 * Param        @return リスト ※設定がない場合は0件
	 * </pre>
	 */
	protected ArrayList<Intent> getExternalIntent() {
		Intent intentLine = null;
		Intent intentGmail = null;
		Intent intentOther = null;

		// Selections are read only when the list's adapter is a FriendListAdapter. With no list or
		// another adapter, the result is an empty list.
		ListView lv = (ListView) findViewById(R.id.list);
		android.widget.ListAdapter adapter = lv == null ? null : lv.getAdapter();
		if (adapter != null && adapter instanceof FriendListAdapter) {
			Map<Long, String> selectedIds = ((FriendListAdapter)adapter).getSelectedIds();

			if (selectedIds != null && selectedIds.size() > 0) {
				for (Long id : selectedIds.keySet()) {
					// Only the three app ids are recognised. The header id -1 and any other
					// negative id are ignored. Map keys are unique, so at most one intent is built
					// per app.
					if (id < 0 && id != -1) {
						if (id.equals(PACKAGE_ID_LINE)) {
							intentLine = new Intent(Intent.ACTION_SEND, null);
							intentLine.setPackage(PACKAGE_NAME_LINE);

						} else if (id.equals(PACKAGE_ID_GMAIL)) {
							intentGmail = new Intent(Intent.ACTION_SEND, null);
							intentGmail.setPackage(PACKAGE_NAME_GMAIL);

						} else if (id.equals(PACKAGE_ID_OTHER)) {
							intentOther = new Intent(Intent.ACTION_SEND, null);
						}
					}
				}
			}
		}

		//　返す
		ArrayList<Intent> intentList = new ArrayList<Intent>();
		if (intentLine != null) {
			intentList.add(intentLine);
		}
		if (intentGmail != null) {
			intentList.add(intentGmail);
		}
		if (intentOther != null) {
			intentList.add(intentOther);
		}
		return intentList;
	}

	/**
	 * <pre>
	 * Description  選択されたアカウントのIDを取得する
	 * Param        @return リスト ※設定がない場合は0件
	 * </pre>
	 */
	protected ArrayList<String> getShareAccounts() {
		ArrayList<String> shareAccountList = new ArrayList<String>();

		//　選択されたIDを取得する
		ListView lv = (ListView) findViewById(R.id.list);
		android.widget.ListAdapter adapter = lv == null ? null : lv.getAdapter();
		if (adapter != null && adapter instanceof FriendListAdapter) {
			Map<Long, String> selectedIds = ((FriendListAdapter)adapter).getSelectedIds();

			if (selectedIds != null && selectedIds.size() > 0) {
				for (Map.Entry<Long, String> entry : selectedIds.entrySet()) {
					// Account rows have non-negative ids and carry the account string as the map
					// value. Rows with a null or empty value are dropped.
					if (entry.getKey() >= 0
							&& entry.getKey() != -1
							&& !TextUtils.isEmpty(entry.getValue())) {
						shareAccountList.add(entry.getValue());
					}
				}
			}
		}
		return shareAccountList;
	}

	/**
	 * <pre>
	 * Description  アプリ以外の選択を解除する
	 * Param
	 * Return
	 * </pre>
	 */
	public void clearSelectedIds() {

		//　選択されたIDを取得する
		ListView lv = (ListView) findViewById(R.id.list);
		android.widget.ListAdapter adapter = lv == null ? null : lv.getAdapter();
		if (adapter != null && adapter instanceof FriendListAdapter) {
			Map<Long, String> selectedIds = ((FriendListAdapter)adapter).getSelectedIds();

			if (selectedIds != null && selectedIds.size() > 0) {
				// Mutates the adapter's own map in place. App selections survive, with their
				// values reset to null, and every account selection is removed. For example,
				// {-10:"x", 3:"a"} becomes {-10:null}.
				Map<Long, String> backup = new HashMap<Long, String>();

				//　退避
				long[] updKeys = {PACKAGE_ID_LINE, PACKAGE_ID_GMAIL, PACKAGE_ID_OTHER};
				for (long key : updKeys) {
					// The long key is boxed to Long, so it matches the map's Long keys.
					if (selectedIds.containsKey(key)) {
						backup.put(key, null);
					}
				}

				//　クリア
				selectedIds.clear();

				//　復元
				for (long key : updKeys) {
					if (backup.containsKey(key)) {
						selectedIds.put(key, null);
					}
				}
			}
		}
	}

	// 継承

	/**
	 * <pre>
	 * Description  カーソルのProjectionを取得する
	 * Param        @return null以外
	 * </pre>
	 */
	protected abstract String[] getCursorProjection();

	/**
	 * <pre>
	 * Description  IDのカラム名を取得する
	 * Param        @return null以外
	 * </pre>
	 */
	protected abstract String getColumnNameForId();

	/**
	 * <pre>
	 * Description  名前のカラム名を取得する
	 * Param        @return null以外
	 * </pre>
	 */
	protected abstract String getColumnNameForName();


	/**
	 * <pre>
	 * Description  カスタマイズ視の初期化処理
	 * Return
	 * </pre>
	 */
	protected abstract void initCustom();

	/**
	 * <pre>
	 * Description  情報を読み込み、該当のレイヤを作成する
	 * Return
	 * </pre>
	 */
	protected abstract void loadInformation();

	/**
	 * <pre>
	 * Description  画面を更新する
	 * Return
	 * </pre>
	 */
	protected abstract void refresh();

	// 内部クラス

	/**
	 * LINE と Gmail の 一覧を表示するListAdapterクラス
	 */
	protected class ListAdapter extends FriendListAdapter {

		/**
		 * アプリ用のリストAdapterクラスコンストラクタ
		 * @param context コンテキスト
		 * @param c カーソル
		 * @param isSelectable　選択可否
		 */
		public ListAdapter(Context context, Cursor c, boolean isSelectable) {
			// Column naming is split: id and name delegate to the activity's abstract methods,
			// while the icon and selection columns below use fixed names.
			super(context, c, isSelectable);
		}

		@Override
		protected String getColumnNameForId() {
			return AbstractAlbumSharerActivity.this.getColumnNameForId();
		}

		@Override
		protected String getColumnNameForName() {
			return AbstractAlbumSharerActivity.this.getColumnNameForName();
		}

		@Override
		protected String getColumnNameForIconUrl() {
			return "icon_uri";
		}

		@Override
		protected String getColumnNameForIconNum() {
			return "icon_num";
		}

		@Override
		protected String getColumnNameForSelectedItem() {
			return "share_account_id";
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);
			ImageView imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
			// Runs after the superclass bind. For the three app rows, it clears any clip and the
			// view tag, then replaces the image. Every other row keeps whatever the superclass
			// set.
			long id = cursor.getLong(cursor.getColumnIndex(getColumnNameForId()));
			if (id == AbstractAlbumSharerActivity.PACKAGE_ID_LINE) {
				if (imgIcon instanceof ClipImageView) {
					((ClipImageView) imgIcon).clearClip();
				}
				imgIcon.setTag(null);
				// Gets the icon from the installed package, or null if it is missing.
				imgIcon.setImageDrawable(AbstractAlbumSharerActivity.this.getIcon(AbstractAlbumSharerActivity.PACKAGE_NAME_LINE));

			} else if (id == AbstractAlbumSharerActivity.PACKAGE_ID_GMAIL) {
				if (imgIcon instanceof ClipImageView) {
					((ClipImageView) imgIcon).clearClip();
				}
				imgIcon.setTag(null);
				imgIcon.setImageDrawable(AbstractAlbumSharerActivity.this.getIcon(AbstractAlbumSharerActivity.PACKAGE_NAME_GMAIL));

			} else if (id == AbstractAlbumSharerActivity.PACKAGE_ID_OTHER) {
				if (imgIcon instanceof ClipImageView) {
					((ClipImageView) imgIcon).clearClip();
				}
				imgIcon.setTag(null);
				// The "other apps" row has no package, so it uses a bundled drawable.
				imgIcon.setImageResource(R.drawable.ic_app_other);
			}
		}
	}

}
