/*
 * Lets the user choose which photos of an existing album to share, then turns that selection into
 * a new album and opens the sharer-selection screen. The album id, name, category, priority and an
 * optional starting selection arrive as intent extras through loadInformation; initCustom then
 * sets up the grid and starts two loaders. The photo loader fills the grid, and the album loader
 * fills the name and category fields and enables selection. The grid adapter's selected map is the
 * one shared state: the all/none buttons, the pager screen's result and the next action all read
 * or rewrite it. The share action checks input on the UI thread, creates the album in an
 * AsyncTask, and starts AlbumSharerSelectActivity only if the remaining postable count covers the
 * chosen local and online items.
 */
package jp.co.milarix.jsphoto.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.helper.AlbumHelper;
import jp.co.milarix.jsphoto.view.PhotoGridAdapter;
import jp.co.milarix.jssharelib.v6.JsShareLib;
import jp.co.milarix.jssharelib.v6.util.MediaUtil;
import jp.quaretix.android.milarix.jsphoto.v6.content.AlbumLoader;
import jp.quaretix.android.milarix.jsphoto.v6.content.SharePhotoListLoader;
import jp.quaretix.android.milarix.jsphoto.v6.entity.MediaInfo;
import jp.quaretix.android.milarix.jsphoto.v6.logic.AlbumLogic;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;

/**
 * Screen for confirming a shared-album registration, built on the shared album layout that
 * AbstractAlbumSharedActivity provides, with hooks loadInformation and initCustom filled in here.
 */
public class AlbumSharedRegisterActivity extends AbstractAlbumSharedActivity {

    private final static String tag = AlbumSharedRegisterActivity.class.getSimpleName();

    /**
     * Request code for the photo pager screen; its result replaces the grid's selection in
     * onActivityResult.
     */
    private final static int REQUEST_CHECKLIST = 2;

    /**
     * Request code for AlbumSharerSelectActivity; a RESULT_OK there finishes this screen with
     * RESULT_OK as well.
     */
    private final static int REQUEST_SHARE = 3;

    /**
     * Loader id for the media list that fills the grid; the two ids keep each callback object's
     * switch on its own loader.
     */
    private final static int LOADER_PHOTOS = 0;

    private final static int LOADER_ALBUM = 1;

    /**
     * Outer-instance reference so the anonymous loader callbacks and runnables can reach the
     * activity without qualified this.
     */
    private final Activity mActivity = this;

    public long getAlbumId() {
        return mAlbumId;
    }

    /**
     * Reads the album name live from the txtAlbum field, so it returns the user's edit rather than
     * the loaded mAlbumName.
     */
    public String getAlbumName() {
        final TextView txtAlbum = (TextView)findViewById(R.id.txtAlbum);

        return txtAlbum.getText().toString();
    }

    public String getAlbumMessage() {
        final TextView txtMessage = (TextView)findViewById(R.id.txtMessage);

        return txtMessage.getText().toString();
    }

    /**
     * Prefers an Integer stored as the tag of the category button, so a category picked on screen
     * wins; with no tag, or a tag of another type, it falls back to the loaded mAlbumCategory.
     */
    public int getCategory() {
        Button editCategoryView = (Button)findViewById(R.id.merge_category);
        Object categoryObj = editCategoryView.getTag();
        if (categoryObj == null || !(categoryObj instanceof Integer))
            return mAlbumCategory;
        else
            return (Integer)categoryObj;
    }

    /**
     * -1 means no album was given; loadInformation rejects that value, and state restore uses the
     * same default.
     */
    private long mAlbumId = -1;

    private String mAlbumName = null;

    private int mAlbumCategory = 0;

    /**
     * Default priority used until the album loader binds the real value; state restore falls back
     * to the same number.
     */
    private int mAlbumPriority = DBParams.PRIORITY_ALL;

    /**
     * Selection map passed in through the "data" extra; it is applied to the grid only after the
     * photo list has loaded and only if it has entries.
     */
    private HashMap<Long, Boolean> mDatas;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys are prefixed with the simple class name, for example
        // "AlbumSharedRegisterActivity.mAlbumId", so they cannot collide with keys the superclass
        // stores; the name is skipped when empty, so restore brings it back as null.
        final String namespace = getClass().getSimpleName();
        outState.putLong(namespace + ".mAlbumId", mAlbumId);
        if (!TextUtils.isEmpty(mAlbumName)) {
            outState.putString(namespace + ".mAlbumName", mAlbumName);
        }
        outState.putInt(namespace + ".mAlbumCategory", mAlbumCategory);
        outState.putInt(namespace + ".mAlbumPriority", mAlbumPriority);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        final String namespace = getClass().getSimpleName();
        // Each field falls back to the same default as its declaration when the key is absent, so
        // a partial bundle leaves a consistent state.
        mAlbumId = savedInstanceState != null
                && savedInstanceState.containsKey(namespace + ".mAlbumId")
                        ? savedInstanceState.getLong(namespace + ".mAlbumId")
                        : -1;
        mAlbumName = savedInstanceState != null
                && savedInstanceState.containsKey(namespace + ".mAlbumName")
                        ? savedInstanceState.getString(namespace + ".mAlbumName") : null;
        mAlbumCategory = savedInstanceState != null
                && savedInstanceState.containsKey(namespace + ".mAlbumCategory")
                        ? savedInstanceState.getInt(namespace + ".mAlbumCategory") : 0;
        mAlbumPriority = savedInstanceState != null
                && savedInstanceState.containsKey(namespace + ".mAlbumPriority")
                        ? savedInstanceState.getInt(namespace + ".mAlbumPriority")
                        : DBParams.PRIORITY_ALL;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates this screen's items first, then lets the superclass add its own.
        getMenuInflater().inflate(R.menu.share_album_register, menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * Both the home and next items first close the soft keyboard when it is showing and do nothing
     * else, so the user must tap again to leave or to proceed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            if (mShowKeyboard) {
                // キーボードを閉じる
                InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(findViewById(R.id.txtMessage)
                        .getWindowToken(), 0);
            } else {
                finish();
            }
        } else if (itemId == R.id.action_share_next) {

            // Closing the keyboard on the first tap keeps the share flow from starting while text
            // is still being typed.
            if (mShowKeyboard) {
                // さきにキーボードを閉じる
                InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(findViewById(R.id.txtMessage)
                        .getWindowToken(), 0);
            } else {

                // 作成ボタン押下
                final Long albumId = mAlbumId;
                // The name, message and category are captured here on the UI thread so the
                // background task works on fixed values.
                final String albumName = getAlbumName();
                final String albumMessage = getAlbumMessage();
                final Integer category = getCategory();
                // Weak references let the context and menu item be collected if the screen goes
                // away; both task callbacks check for null before using them.
                final WeakReference<Context> context = new WeakReference<Context>(this);
                final WeakReference<MenuItem> menuItem = new WeakReference<MenuItem>(item);

                { // if mAlbumName is null or empty, halt.
                    // An empty name stops the flow with a toast, and returning true marks the menu
                    // event as handled.
                    if (TextUtils.isEmpty(albumName)) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.share_album_shared_error_noname),
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }

                { // if mAlbumMessage is too long, halt.
                    // The message limit is 200 characters, so 201 characters are rejected and 200
                    // pass.
                    if (albumMessage != null && albumMessage.length() > 200) {
                        // 200文字
                        Toast.makeText(getApplicationContext(),
                                R.string.share_album_shared_error_message_overflow,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }

                // ビデオ排除
                GridView gvPhotos = (GridView)findViewById(R.id.imageContainer);
                // The selection checks run only when the grid holds a PhotoGridAdapter; otherwise
                // the flow goes straight on to album creation.
                Adapter currentAdapter = gvPhotos == null ? null : gvPhotos.getAdapter();
                if (currentAdapter != null && currentAdapter instanceof PhotoGridAdapter) {
                    final PhotoGridAdapter gridAdapter = (PhotoGridAdapter)currentAdapter;
                    Map<Long, Boolean> checks = gridAdapter.getSelectedMap();
                    boolean isNoCheck = false;
                    boolean hasVideo = false;
                    // One pass over the selected map both looks for a video among the checked
                    // entries and notes whether anything is checked; it stops at the first video
                    // found.
                    for (java.util.Map.Entry<Long, Boolean> ch : checks.entrySet()) {
                        if (!isNoCheck) {
                            // isNoCheck becomes true at the first checked entry and stays true, so
                            // after the loop a false value means nothing was selected.
                            isNoCheck = ch.getValue();
                        }
                        if (ch.getValue()) {
                            String filePath = gridAdapter.getDataById(ch.getKey()).data;
                            // Paths containing "fbcdn" are treated as online items and count as
                            // video only when the path also contains "hvideo"; any other path is
                            // judged by the MIME type MediaUtil derives from it.
                            if (filePath.matches(".*fbcdn.*")) { // online photo
                                if (filePath.matches(".*hvideo.*")) {
                                    hasVideo = true;
                                }
                            } else {
                                final String mimeType = MediaUtil.getMimeTypeFromPath(filePath);
                                hasVideo = mimeType.startsWith("video");
                            }
                        }
                        if (hasVideo) {
                            break;
                        }
                    }
                    if (hasVideo) {
                        Toast.makeText(this, R.string.album_share_error_video, Toast.LENGTH_SHORT)
                                .show();
                        return true;
                    }

                    // The video check comes before the empty check, so a selection containing a
                    // video always gets the video message first.
                    if (isNoCheck == false) {
                        Toast.makeText(this, R.string.photo_nonselect_error, Toast.LENGTH_SHORT)
                                .show();
                        return true;
                    }
                }

                final ArrayList<Long> selectedSnapshot = new ArrayList<Long>();
                if (currentAdapter instanceof PhotoGridAdapter) {
                    for (Map.Entry<Long, Boolean> ch : ((PhotoGridAdapter)currentAdapter)
                            .getSelectedMap().entrySet()) {
                        if (ch.getValue()) {
                            selectedSnapshot.add(ch.getKey());
                        }
                    }
                }

                // Disabling the item blocks a second tap while the task runs; onPostExecute
                // re-enables it if the item is still reachable.
                item.setEnabled(false);

                // The result pair holds a success flag and the id of the new album; a null result
                // or a null id makes onPostExecute fall back to the current album id.
                new AsyncTask<Void, Void, Pair<Boolean, Long>>() {

                    @Override
                    protected Pair<Boolean, Long> doInBackground(Void... params) {
                        //コンテキストが取得できない場合は失敗扱い
                        Context tmpContext = (context == null) ? null : context.get();
                        // A lost context yields (false, null) rather than null, but onPostExecute
                        // then skips all UI work because the context is gone.
                        if (tmpContext == null)
                            return new Pair<Boolean, Long>(false, null);

                        //アルバム情報を取得
                        Cursor albumCursor = null;
                        // Priority stays null when the album query returns no rows, and a null
                        // priority ends the task the same way as any value other than -1.
                        Integer priority = null;
                        try {
                            final AlbumLogic albumLogic = new AlbumLogic(tmpContext);
                            albumCursor = albumLogic.getAlbumById(albumId);
                            if (albumCursor.getCount() > 0) {
                                priority = albumCursor.getInt(albumCursor
                                        .getColumnIndex("priority"));
                            }
                        } finally {
                            if (albumCursor != null)
                                albumCursor.close();
                        }
                        // Only an album whose priority is -1 goes on to creation; every other
                        // album returns null, and onPostExecute still opens the sharer screen with
                        // the current album id.
                        if (priority == null || priority != -1) {
                            //優先度が-1でないアルバムは終了
                            return null;
                        }
                        Log.d(tag, String.format(
                                "Updated to unedit album. AlbumId:%d, AlbumName:%s, Category:%d",
                                albumId, albumName, category));

                        // The new album's media ids are the keys marked true in the grid's
                        // selected map, copied into a primitive array in map iteration order.
                        long[] mediaIds;
                        try {
                            ArrayList<Long> selMediaIds = new ArrayList<Long>(selectedSnapshot);

                            //選択したメディアでアルバムを作成
                            mediaIds = new long[selMediaIds.size()];
                            for (int i = 0; i < mediaIds.length; i++) {
                                mediaIds[i] = selMediaIds.get(i);
                            }
                        } finally {
                            if (albumCursor != null)
                                albumCursor.close();
                        }
                        // The new album is created from the captured name and category with the
                        // selected media, and the current album id is passed as the last argument;
                        // the current album is then updated with the name and category loaded from
                        // the database, not the edited ones.
                        long resultAlbumId = AlbumLogic.create(tmpContext, albumName, category, 1,
                                mediaIds, albumId);
                        //元のアルバムを更新
                        boolean isSuccess = AlbumLogic.update(tmpContext, albumId,
                                mAlbumName, mAlbumCategory, 1, null);

                        // The flag reports only the update of the current album; the new id comes
                        // from create.
                        return new Pair<Boolean, Long>(isSuccess, resultAlbumId);
                    }

                    @Override
                    protected void onPostExecute(Pair<Boolean, Long> result) {
                        super.onPostExecute(result);

                        // The grid is scanned in adapter order, and only checked items with a
                        // non-empty data path become share entries.
                        Context tmpContext = (context == null) ? null : context.get();
                        if (tmpContext != null) {
                            GridView gvPhotos = (GridView)findViewById(R.id.imageContainer);
                            PhotoGridAdapter gridAdapter = gvPhotos == null ? null
                                    : (PhotoGridAdapter)gvPhotos.getAdapter();
                            Map<Long, Boolean> checks = gridAdapter.getSelectedMap();
                            ArrayList<ComparableMediaInfo> mediaList = new ArrayList<ComparableMediaInfo>();
                            int count = gridAdapter.getCount();
                            for (int i = 0; i < count; i++) {
                                final MediaInfo mediaInfo = gridAdapter.getItem(i);
                                final long id = mediaInfo.id;
                                // checks.get is reached only when the key is present, so an
                                // unchecked or unknown id never unboxes a null.
                                if (checks.containsKey(id) && checks.get(id)
                                        && !TextUtils.isEmpty(mediaInfo.data)) {
                                    final String serviceType;
                                    // Media flags -1, 0 and 1 are sent as the local service type
                                    // and any other flag as online; for example an item with flag
                                    // 2 is labelled online.
                                    switch (mediaInfo.mediaFlag) {
                                        case -1:
                                        case 0:
                                        case 1:
                                            serviceType = "jp.co.milarix.jssharelib/local";
                                            break;
                                        default:
                                            serviceType = "jp.co.milarix.jssharelib/online";
                                    }
                                    mediaList
                                            .add(new ComparableMediaInfo(id, serviceType,
                                                    mediaInfo.data));
                                }
                            }
                            // The sharer screen opens only when the postable count is at least the
                            // number of items; with 5 items and a count of 4 the user sees a toast
                            // and stays here.
                            int assetCount = JsShareLib.getCanPostPictureCount(tmpContext, null);
                            if (assetCount >= mediaList.size()) {
                                long albumId = getAlbumId();
                                // Uses the id of the newly created album when the task produced
                                // one; otherwise the session key is the current album id.
                                if (result != null && result.second != null) {
                                    albumId = result.second;
                                }
                                Intent i = new Intent(tmpContext, AlbumSharerSelectActivity.class);
                                i.putExtra(AlbumSharerSelectActivity.EXTRA_SESSION_KEY, albumId);
                                i.putExtra(AlbumSharerSelectActivity.EXTRA_ALBUM_NAME,
                                        getAlbumName());
                                i.putExtra(AlbumSharerSelectActivity.EXTRA_ALBUM_MESSAGE,
                                        getAlbumMessage());
                                i.putParcelableArrayListExtra(
                                        AlbumSharerSelectActivity.EXTRA_MEDIA_LIST, mediaList);

                                startActivityForResult(i, REQUEST_SHARE);

                            } else {
                                Toast.makeText(tmpContext, R.string.album_share_count_alert,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                        // Runs on both branches above and also when the context is gone, so the
                        // next item is re-enabled whenever the menu item still exists.
                        MenuItem tmpMenuItem = (menuItem == null) ? null : menuItem.get();
                        if (tmpMenuItem != null)
                            tmpMenuItem.setEnabled(true);
                    }

                    private MediaInfo getMetadataInfo(long metadataStoreId) {
                        final String SELECTION = "tag_id"
                                .concat(" = ")
                                .concat("?")
                                .concat(" AND ")
                                .concat("media_flag")
                                .concat(" = ")
                                .concat("?");

                        final String[] SELECTION_ARGS = {
                                String.valueOf(mAlbumId),
                                String.valueOf(2)
                        };
                        final String ORDERBY = "date_added".concat(" DESC ");

                        MediaInfo metadataInfo = null;
                        Cursor metadataCursor = null;
                        try {
                            metadataCursor = getContentResolver().query(
                                    JsPhotoProvider.Share.CONTENT_URI_VIEW_PHOTO, null,
                                    SELECTION, SELECTION_ARGS, ORDERBY);
                            if (metadataCursor != null) {
                                if (metadataCursor.moveToFirst()) {
                                    metadataInfo = MediaInfo.valueOf(metadataCursor);
                                }
                            }

                        } finally {
                            if (metadataCursor != null) {
                                metadataCursor.close();
                            }
                        }

                        return metadataInfo;
                    }
                }.execute();
            }

        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Reads the launch extras; "album_id" is required, and the rest fall back to null, 0 and
     * -90000 when absent.
     */
    @Override
    protected void loadInformation() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("album_id")) {
            mAlbumId = bundle.getLong("album_id");
        }
        // The category key is spelled "categroy", matching the key the grid click handler sends to
        // the pager screen.
        mAlbumName = bundle.getString("name");
        mAlbumCategory = bundle.getInt("categroy", 0);
        mAlbumPriority = bundle.getInt("priority", DBParams.PRIORITY_ALL);
        HashMap<Long, Boolean> datas = (HashMap<Long, Boolean>)bundle.get("data");
        this.mDatas = datas;
        // The check comes after all fields are read, so the exception fires only when no
        // "album_id" extra was given.
        if (mAlbumId == -1) {
            throw new IllegalArgumentException("アルバムが指定されていません");
        }
    }

    /**
     * Sets the confirm-screen labels, hides the shared-period text and shows the category and
     * share frames, then wires the selection controls and starts the loaders.
     */
    @Override
    protected void initCustom() {
        TextView txtTitle = (TextView)findViewById(R.id.txtTitle);
        txtTitle.setText(R.string.share_album_shared_confirm_title);

        TextView txtAlbumTitle = (TextView)findViewById(R.id.txtAlbumTitle);
        txtAlbumTitle.setText(R.string.share_album_shared_confirm_album);

        TextView txtCategoryTitle = (TextView)findViewById(R.id.txtCategoryTitle);
        txtCategoryTitle.setText(R.string.share_album_shared_confirm_category);

        EditText txtMessage = (EditText)findViewById(R.id.txtMessage);
        txtMessage.setHint(R.string.share_album_shared_confirm_message);

        TextView txtSharedPeriod = (TextView)findViewById(R.id.txtSharedPeriod);
        txtSharedPeriod.setVisibility(View.GONE);

        findViewById(R.id.category).setVisibility(View.VISIBLE);
        findViewById(R.id.share_frame).setVisibility(View.VISIBLE);
        // The all and none buttons rewrite the selected map and then recount, because allCheck
        // changes the map directly and does not fire the adapter's check listener.
        findViewById(R.id.share_all_check).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                allCheck(true);
                checkMessage();
            }
        });

        findViewById(R.id.share_none_check).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                allCheck(false);
                checkMessage();
            }
        });

        // The adapter starts in edit mode so items can be checked; the album loader sets edit mode
        // again through onPageReady once the album row is bound.
        GridView gvPhotos = (GridView)findViewById(R.id.imageContainer);
        PhotoGridAdapter gridAdapter = new PhotoGridAdapter(this);
        gridAdapter.setEditMode(true);
        gvPhotos.setAdapter(gridAdapter);

        // The adapter reports the checked count, which goes straight to the message without
        // recounting the map.
        gridAdapter.setOnCheckChangedListener(new PhotoGridAdapter.OnCheckChangedListener() {
            @Override
            public void onChanged(int checkCount, int checkTotal) {
                setCheckMessage(checkCount);
            }
        });

        // Tapping a photo opens the pager screen with the current name, category, selection and
        // adjusted position, and expects the updated selection back under REQUEST_CHECKLIST.
        gvPhotos.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> t, View v, int position, long id) {
                Adapter currentAdapter = t == null ? null : t.getAdapter();
                if (currentAdapter != null && currentAdapter instanceof PhotoGridAdapter) {
                    final PhotoGridAdapter gridAdapter = (PhotoGridAdapter)currentAdapter;
                    Map<Long, Boolean> checks = gridAdapter.getSelectedMap();
                    ArrayList<Long> selections = new ArrayList<Long>();
                    for (java.util.Map.Entry<Long, Boolean> ch : checks.entrySet()) {
                        if (ch.getValue()) {
                            selections.add(ch.getKey());
                        }
                    }

                    // Divider rows before the tapped cell are subtracted so the position counts
                    // photos only; for example position 5 with dividers at 0 and 3 becomes 3.
                    int fixedPosition = position;
                    for (int i = 0; i < position; i++) {
                        MediaInfo item = gridAdapter.getItem(i);
                        if (item.isDivider()) {
                            fixedPosition--;
                        }
                    }

                    Intent action = new Intent(AlbumSharedRegisterActivity.this,
                            SharePhotoEditionalPagerActivity.class);
                    action.putExtra("album_id", getAlbumId());
                    action.putExtra("name", getAlbumName());
                    action.putExtra("categroy", getCategory());
                    action.putExtra("position", fixedPosition);
                    // EXTRA: ArrayList<Long> check_list
                    action.putExtra("check_list", selections);
                    startActivityForResult(action, REQUEST_CHECKLIST);
                }
            }
        });

        // restartLoader discards any earlier loader with the same id, so every call to initCustom
        // reloads both the photos and the album row.
        getSupportLoaderManager().restartLoader(LOADER_PHOTOS, null, mMediaLoaderCallbacks);
        getSupportLoaderManager().restartLoader(LOADER_ALBUM, null, mCursorLoaderCallbacks);
    }

    /**
     * Loads the album's photos as MediaInfo items for the grid and applies the passed-in selection
     * once they arrive.
     */
    private LoaderManager.LoaderCallbacks<ArrayList<MediaInfo>> mMediaLoaderCallbacks = new LoaderManager.LoaderCallbacks<ArrayList<MediaInfo>>() {

        @Override
        public Loader<ArrayList<MediaInfo>> onCreateLoader(int id, Bundle args) {
            Loader<ArrayList<MediaInfo>> loader = null;
            switch (id) {
                case LOADER_PHOTOS:
                    loader = new SharePhotoListLoader(mActivity, getAlbumId());
                    break;
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<ArrayList<MediaInfo>> loader, ArrayList<MediaInfo> data) {
            switch (loader.getId()) {
                case LOADER_PHOTOS:
                    // An empty list closes the screen at once; the toast is posted back to the
                    // main looper from a short-lived thread, so it appears after finish has been
                    // called.
                    if (data.size() == 0) {
                        mActivity.finish();
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {

                                    @Override
                                    public void run() {
                                        Toast.makeText(mActivity, R.string.album_share_error_video,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });

                            }
                        }).start();
                        return;
                    }

                    GridView gvPhotos = (GridView)findViewById(R.id.imageContainer);
                    Adapter currentAdapter = gvPhotos == null ? null : gvPhotos.getAdapter();
                    if (currentAdapter != null && currentAdapter instanceof PhotoGridAdapter) {
                        PhotoGridAdapter gridAdapter = (PhotoGridAdapter)currentAdapter;
                        gridAdapter.swapCursor(data);
                        // The passed-in selection is applied after swapCursor so it refers to
                        // loaded items, and the count message is refreshed afterwards.
                        if (mDatas != null && mDatas.size() != 0) {
                            gridAdapter.setSelectedMap(mDatas);
                        }
                    }
                    checkMessage();
                    break;
            }
        }

        @Override
        public void onLoaderReset(Loader<ArrayList<MediaInfo>> loader) {

        }

    };

    /**
     * Loads the single album row by id and priority, and binds its name and category to the form.
     */
    private LoaderManager.LoaderCallbacks<Cursor> mCursorLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            Loader<Cursor> loader = null;
            switch (id) {
                case LOADER_ALBUM:
                    loader = new AlbumLoader(mActivity, mAlbumId, mAlbumPriority, null);
                    break;
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            switch (loader.getId()) {
                case LOADER_ALBUM:
                    // Binding happens only when exactly one row comes back; zero or several rows
                    // leave the form and edit mode untouched.
                    if (cursor != null && cursor.getCount() == 1) {
                        if (cursor != null && cursor.moveToFirst()) {
                            bindAlbumData(cursor);
                            onPageReady(cursor);
                            cursor.close();
                        }
                    }
                    break;
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }

    };

    /**
     * Rebuilds the selected map from scratch with every non-divider item set to isChecked, so the
     * none button leaves false entries rather than an empty map.
     */
    private void allCheck(boolean isChecked) {
        GridView gvPhotos = (GridView)findViewById(R.id.imageContainer);
        Adapter currentAdapter = gvPhotos == null ? null : gvPhotos.getAdapter();
        if (currentAdapter != null && currentAdapter instanceof PhotoGridAdapter) {
            final PhotoGridAdapter gridAdapter = (PhotoGridAdapter)currentAdapter;
            Map<Long, Boolean> checks = gridAdapter.getSelectedMap();
            int cnt = gridAdapter.getCount();
            // Clearing first drops ids that are no longer in the adapter.
            checks.clear();
            for (int i = 0; i < cnt; i++) {
                MediaInfo item = gridAdapter.getItem(i);
                if (!item.isDivider()) {
                    checks.put(item.id, isChecked);
                }
            }
            gridAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Copies name, category and priority from the album row into the fields, then into the name
     * field and the category control.
     */
    private void bindAlbumData(Cursor albumList) {
        String name = AlbumHelper.getName(mActivity, albumList);
        int category = albumList.getInt(albumList
                .getColumnIndex("category"));
        int priority = albumList.getInt(albumList
                .getColumnIndex("priority"));

        mAlbumName = name;
        mAlbumCategory = category;
        mAlbumPriority = priority;

        // 優先度が1000または2000でカテゴリが10000の場合は、カテゴリを0にする
        if (mAlbumPriority == DBParams.PRIORITY_PICASA
                && mAlbumCategory == DBParams.CATEGORY_OTHER_UNEDIT) {
            // A category of 10000 is shown as 0 when the priority is 1000 or 2000; for example
            // priority 2000 with category 10000 binds category 0, while priority 500 keeps 10000.
            mAlbumCategory = DBParams.CATEGORY_OTHER;
        }

        if (mAlbumPriority == DBParams.PRIORITY_FACEBOOK
                && mAlbumCategory == DBParams.CATEGORY_OTHER_UNEDIT) {
            mAlbumCategory = DBParams.CATEGORY_OTHER;
        }

        EditText txtAlbum = (EditText)findViewById(R.id.txtAlbum);
        txtAlbum.setText(mAlbumName);
        setEditCategory(mAlbumCategory);
    }

    /**
     * Called once the album row is bound; it enables item selection.
     */
    void onPageReady(Cursor albumCursor) {
        requestItemSelectEnabled(true);
    }

    /**
     * アイテム選択を許可（または不可）にします。
     * 
     * @param enabled 許可する場合はtrue
     */
    protected void requestItemSelectEnabled(boolean enabled) {
        GridView gvPhotos = (GridView)findViewById(R.id.imageContainer);
        Adapter currentAdapter = gvPhotos == null ? null : gvPhotos.getAdapter();
        if (currentAdapter != null && currentAdapter instanceof PhotoGridAdapter) {
            final PhotoGridAdapter gridAdapter = (PhotoGridAdapter)currentAdapter;
            gridAdapter.setEditMode(enabled);
        }
    }

    /**
     * Handles results from the pager screen and from the sharer screen, then passes every result
     * on to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CHECKLIST: {
                // The returned list is read as Long ids; the map is cleared and refilled so only
                // those ids count as checked, and a null list leaves nothing selected.
                ArrayList<?> selections = data.getParcelableArrayListExtra("check_list");
                GridView gvPhotos = (GridView)findViewById(R.id.imageContainer);
                Adapter currentAdapter = gvPhotos == null ? null : gvPhotos.getAdapter();
                if (currentAdapter != null && currentAdapter instanceof PhotoGridAdapter) {
                    final PhotoGridAdapter gridAdapter = (PhotoGridAdapter)currentAdapter;
                    Map<Long, Boolean> checks = gridAdapter.getSelectedMap();
                    checks.clear();
                    if (selections != null) {
                        for (Object id : selections) {
                            checks.put((Long)id, true);
                        }
                    }
                    gridAdapter.notifyDataSetChanged();
                }
                checkMessage();
                break;
            }

            // Only RESULT_OK is passed up and closes this screen; a cancel returns the user here
            // with the selection intact.
            case REQUEST_SHARE: {
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 状態変更時のチェック
     */
    public void checkMessage() {
        // Counts the entries marked true, so false entries left by the none button are not
        // counted.
        GridView gvPhotos = (GridView)findViewById(R.id.imageContainer);
        Adapter currentAdapter = gvPhotos == null ? null : gvPhotos.getAdapter();
        if (currentAdapter != null && currentAdapter instanceof PhotoGridAdapter) {
            final PhotoGridAdapter gridAdapter = (PhotoGridAdapter)currentAdapter;
            Map<Long, Boolean> checks = gridAdapter.getSelectedMap();
            ArrayList<Long> selections = new ArrayList<Long>();
            for (java.util.Map.Entry<Long, Boolean> ch : checks.entrySet()) {
                if (ch.getValue()) {
                    selections.add(ch.getKey());
                }
            }
            int select = selections.size();
            setCheckMessage(select);
        }
    }

    /**
     * Looks up the message view and wraps it weakly for the background count.
     */
    private void setCheckMessage(int select) {
        setCheckMessage(new WeakReference<TextView>((TextView)findViewById(R.id.share_check_message)), select);
    }

    /**
     * Fetches the postable count off the UI thread and writes how many are selected and how many
     * remain; for example 3 selected with a count of 10 shows 3 and 7.
     */
    protected void setCheckMessage(final WeakReference<TextView> view, final int select) {
        new AsyncTask<Void, Void, Integer>() {

            @Override
            protected Integer doInBackground(Void... params) {
                Context context = null;
                boolean hasError = false;
                int assetCount = 0;

                // Any exception from the certification check or the count makes the result 0, and
                // an uncertified service also leaves the count at 0.
                try {
                    context = getApplicationContext();
                    boolean isCertified = JsShareLib.confirmCertifyService(context);
                    if (isCertified) {
                        assetCount = JsShareLib.getCanPostPictureCount(context, null);
                    }
                } catch (Exception e) {
                    hasError = true;
                }

                if (hasError) {
                    return 0;
                } else {
                    return assetCount;
                }
            }

            @Override
            protected void onPostExecute(Integer assetCount) {
                TextView textView = (view == null) ? null : view.get();
                if (textView != null) {
                    // The remainder is assetCount minus select with no lower bound, computed from
                    // the select value captured when the task was created.
                    String msg = getResources().getString(R.string.album_share_message, select,
                            (assetCount - select));
                    textView.setText(msg);
                }

            }
        }.execute();
    }

    /**
     * Share-library media entry that also carries the local photo id, so entries can be ordered by
     * it.
     */
    public class ComparableMediaInfo extends jp.co.milarix.jssharelib.v6.model.MediaInfo
            implements Comparable<ComparableMediaInfo> {

        private static final long serialVersionUID = -5999930953522329390L;

        private long photoId;

        public ComparableMediaInfo(long photoId, String serviceType, String filePath) {
            super(serviceType, filePath);
            this.photoId = photoId;
        }

        @Override
        public int compareTo(ComparableMediaInfo another) {
            return (int)(another.photoId - this.photoId);
        }

    }

}
