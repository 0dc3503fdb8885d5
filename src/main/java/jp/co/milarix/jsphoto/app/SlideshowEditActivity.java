/*
 * Lets the user choose up to 15 photos from an album for a slideshow, then passes their file paths
 * to the BGM selection screen. init reads the album extras, sets up the grid adapter in edit mode
 * and starts a loader. When the loader returns the album media, entries whose path maps to a known
 * non-video MIME type are shown, and the selection is preset from the album's saved slideshow
 * metadata if it can be read. The adapter's selected map (media id to checked flag) is the shared
 * state. The count label, the photo viewer's result, the added-photo result and the BGM action all
 * read or rewrite that map. An OK result from the BGM screen closes this activity.
 */
package jp.co.milarix.jsphoto.app;

import android.app.ActionBar;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.movie.engine.tags.Frame;
import jp.co.milarix.jsphoto.movie.engine.tags.JsMovie;
import jp.co.milarix.jsphoto.movie.util.RecolleMovieUtil;
import jp.co.milarix.jsphoto.view.SlideshowPhotoGridAdapter;
import jp.co.milarix.jssharelib.v6.util.MediaUtil;
import jp.quaretix.android.milarix.jsphoto.v6.content.PhotoListLoader2;
import jp.quaretix.android.milarix.jsphoto.v6.entity.MediaInfo;
import jp.quaretix.android.milarix.jsphoto.v6.logic.AlbumLogic;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;

import org.simpleframework.xml.core.Persister;

public class SlideshowEditActivity extends BaseActionBarActivity {
    /**
     * Upper limit on checked photos. It is enforced only when the BGM item is tapped, and it also
     * drives the "remaining" and "n/15" parts of the count label.
     */
    private static final int MAX_COUNT = 15;
    /**
     * Request codes let onActivityResult tell the three child screens' results apart.
     */
    private static final int REQUEST_PHOTO_VIEW = 0;
    private static final int REQUEST_PHOTO_OTHERS = 1;
    private static final int REQUEST_BGM = 2;
    /**
     * Loader id matched in the callbacks. init restarts the loader with the literal 0, which
     * equals this value.
     */
    private static final int LOADER_PHOTOS = 0;

    private GridView mLstPhoto;
    private Button mBtnOtherPhoto;
    private TextView mTxtPhotoCount;

    /**
     * Null when the "album_id" extra is absent (the -1 default is turned into null in init).
     */
    private Long mAlbumId;
    private Integer mAlbumCategory;
    private String mAlbumName;
    /**
     * Left at -1 when absent. It is only used to hide the add-photo button for Picasa and Facebook
     * albums.
     */
    private Integer mAlbumPriority;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // init runs after setContentView because it looks up views in that layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slideshow_edit);

        ActionBar actionBar = getActionBar();
        actionBar.setCustomView(R.layout.actionbar_custom_title);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(true);

        View view = actionBar.getCustomView();

        View backView = view.findViewById(R.id.back);
        backView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        TextView title = (TextView) view.findViewById(R.id.name);
        title.setText(R.string.slideshow_select_title);

        init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.slideshow_edit, menu);
        return true;
    }

    /**
     * Only the bgm item is handled. Every other item, and a selection outside 1..15, returns
     * false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        boolean handled = false;
        if (item.getItemId() == R.id.bgm) {
            Intent intent = new Intent(this, BgmSelectActivity.class);

            // 選択された画像を取得
            SlideshowPhotoGridAdapter adapter = (SlideshowPhotoGridAdapter) mLstPhoto.getAdapter();
            // Keys are media ids. Only entries whose flag is true are resolved back to MediaInfo
            // through the adapter.
            Map<Long, Boolean> selectedMap = adapter.getSelectedMap();
            Iterator<Map.Entry<Long, Boolean>> itr = selectedMap.entrySet().iterator();
            ArrayList<MediaInfo> selectedData = new ArrayList<MediaInfo>();
            while (itr.hasNext()) {
                Map.Entry<Long, Boolean> e = itr.next();
                if (e.getValue()) {
                    selectedData.add(adapter.getDataById(e.getKey()));
                }
            }

            // Orders photos by dateAdded, oldest first. For example, 200 vs 100 returns 1, so the
            // photo added at 100 comes first. Comparing instead of subtracting keeps large long
            // values from flipping the sign.
            Collections.sort(selectedData, new Comparator<MediaInfo>() {
                @Override
                public int compare(MediaInfo lhs, MediaInfo rhs) {
                    return lhs.dateAdded > rhs.dateAdded ? 1 : lhs.dateAdded < rhs.dateAdded ? -1
                            : 0;
                }
            });

            ArrayList<String> selectedList = new ArrayList<String>();
            for (MediaInfo mi : selectedData) {
                selectedList.add(mi.data);
            }
            // For example, 16 checked photos show the "over" toast with 15 filled in, and 0 photos
            // show the "less" toast. In both cases nothing is started.
            if (selectedList.size() > MAX_COUNT) {
                Toast.makeText(this, getString(R.string.slideshow_select_over, MAX_COUNT),
                        Toast.LENGTH_LONG).show();
                handled = false;
            } else if (selectedList.size() == 0) {
                Toast.makeText(this, R.string.slideshow_select_less, Toast.LENGTH_LONG).show();
                handled = false;
            } else {
                // The "photo_id" extra carries file paths in date order, not ids.
                intent.putExtra("photo_id",
                        selectedList.toArray(new String[selectedList.size()]));
                intent.putExtra("album_id", mAlbumId);

                // An OK result for REQUEST_BGM finishes this screen in onActivityResult.
                startActivityForResult(intent, REQUEST_BGM);
                handled = true;
            }
        }

        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each returned id is looked up, attached to the album, and added to the grid only when
        // attachFile returns a positive value. The checked count is then recomputed from the map.
        if (requestCode == REQUEST_PHOTO_OTHERS && resultCode == RESULT_OK) {
            // アルバムへの画像の追加に成功したのでグリッドビューへ更新
            long[] photoIds = data.getLongArrayExtra("photo_id");

            ArrayList<MediaInfo> mediaList = photoIdToMediaInfo(photoIds);
            SlideshowPhotoGridAdapter adapter = (SlideshowPhotoGridAdapter) mLstPhoto.getAdapter();
            for (MediaInfo mi : mediaList) {

                // アルバムへの追加
                int res = AlbumLogic.attachFile(this, mAlbumId, mi.id);

                if (res > 0) {
                    adapter.addMedia(mi);
                }
            }

            // 選択された画像数の更新
            int selected = 0;
            Map<Long, Boolean> selectedMap = adapter.getSelectedMap();
            for (Map.Entry<Long, Boolean> e : selectedMap.entrySet()) {
                if (e.getValue()) {
                    selected++;
                }
            }

            refreshPhotoCount(mTxtPhotoCount, MAX_COUNT, selected);
        }

        if (requestCode == REQUEST_BGM && resultCode == RESULT_OK) {
            finish();
        }

        // The viewer returns the ids still checked. Every key already in the map is set to whether
        // it appears in that list, and ids in the list that are not in the map are ignored.
        if (requestCode == REQUEST_PHOTO_VIEW && resultCode == RESULT_OK) {
            ArrayList<Long> checkList = (ArrayList<Long>) data
                    .getSerializableExtra("check_list");

            // 選択情報の更新
            SlideshowPhotoGridAdapter adapter = (SlideshowPhotoGridAdapter) mLstPhoto.getAdapter();
            HashMap<Long, Boolean> selectedMap = (HashMap<Long, Boolean>) adapter.getSelectedMap();
            // Only values are replaced, never keys, so changing the map while iterating its key
            // set does not break the iteration.
            for (Long l : selectedMap.keySet()) {
                selectedMap.put(l, checkList.contains(l));
            }

            // 選択された画像数の更新
            int selected = 0;
            for (Map.Entry<Long, Boolean> e : selectedMap.entrySet()) {
                if (e.getValue()) {
                    selected++;
                }
            }

            // The updated map is handed back to the adapter before the label is refreshed.
            adapter.setSelectedMap(selectedMap);
            refreshPhotoCount(mTxtPhotoCount, MAX_COUNT, selected);
        }
    }

    /**
     * Reads the album extras, wires the add-photo button, grid clicks and check listener, and then
     * starts loading the photos. The "categroy" key is read with that spelling, and the intents
     * this class sends use the same spelling.
     */
    private void init() {
        Intent i = getIntent();
        mAlbumId = i.getLongExtra("album_id", -1);
        mAlbumCategory = i.getIntExtra("categroy", -1);
        mAlbumName = i.getStringExtra("name");
        mAlbumPriority = i.getIntExtra("priority", -1);

        // -1 は未指定として null にする
        mAlbumCategory = mAlbumCategory == -1 ? null : mAlbumCategory;
        mAlbumId = mAlbumId == -1 ? null : mAlbumId;

        // 画像数
        mTxtPhotoCount = (TextView) findViewById(R.id.txtPhotoCount);
        // Starts at 0 selected, shown as 15 remaining and 0/15.
        refreshPhotoCount(mTxtPhotoCount, MAX_COUNT, 0);

        // 他の画像追加ボタン
        mBtnOtherPhoto = (Button) findViewById(R.id.btnOtherPhoto);
        mBtnOtherPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SlideshowEditActivity.this, PhotoAddActivity.class);
                // The picker is opened for all categories with slide=1, and its result comes back
                // under REQUEST_PHOTO_OTHERS.
                intent.putExtra("categroy", DBParams.CATEGORY_ALL);
                intent.putExtra("slide", 1);
                startActivityForResult(intent, REQUEST_PHOTO_OTHERS);
            }
        });
        // Integer is compared with int constants by unboxing. Picasa and Facebook albums cannot
        // take added photos here, so the button is removed from the layout.
        if (mAlbumPriority == DBParams.PRIORITY_PICASA
                || mAlbumPriority == DBParams.PRIORITY_FACEBOOK) {
            mBtnOtherPhoto.setVisibility(View.GONE);
        }

        // GridView
        mLstPhoto = (GridView) findViewById(R.id.lstPhoto);
        SlideshowPhotoGridAdapter adapter = new SlideshowPhotoGridAdapter(this);
        mLstPhoto.setAdapter(adapter);
        adapter.setEditMode(true);
        // Keeps the label in step with each check toggle, using the selected count reported by the
        // adapter.
        adapter.setOnCheckChangedListener(new SlideshowPhotoGridAdapter.OnCheckChangedListener() {
            @Override
            public void onChanged(int selected, int total) {
                refreshPhotoCount(mTxtPhotoCount, MAX_COUNT, selected);
            }
        });

        mLstPhoto.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Guards against a null parent or a foreign adapter before casting.
                Adapter adapter = parent == null ? null : parent.getAdapter();
                if (adapter != null && adapter instanceof SlideshowPhotoGridAdapter) {
                    // 選択された画像を取得
                    Map<Long, Boolean> map = ((SlideshowPhotoGridAdapter) adapter).getSelectedMap();
                    // Snapshot of the checked ids sent as a Serializable "check_list" together
                    // with the tapped position. The viewer sends the edited list back under
                    // REQUEST_PHOTO_VIEW.
                    ArrayList<Long> selected = new ArrayList<Long>();
                    for (Map.Entry<Long, Boolean> entry : map.entrySet()) {
                        if (entry.getValue()) {
                            selected.add(entry.getKey());
                        }
                    }
                    Intent action = new Intent(SlideshowEditActivity.this,
                            SharePhotoEditionalPagerActivity.class);
                    action.putExtra("album_id", mAlbumId);
                    action.putExtra("name", mAlbumName);
                    action.putExtra("categroy", mAlbumCategory);
                    action.putExtra("position", position);
                    action.putExtra("check_list", selected);

                    startActivityForResult(action, REQUEST_PHOTO_VIEW);
                }
            }
        });

        // restartLoader discards any earlier loader with this id, so each init queries the album
        // again.
        getSupportLoaderManager().restartLoader(0, null, mCursorLoaderCallbacks);
    }

    /**
     * 既存のメタデータから選択状態を反映する。
     */
    private void loadExistSlideshow() {
        // Reads the album's saved slideshow XML with the Simple XML Persister. Any read failure,
        // such as a missing file or a parse error, returns early and leaves the current selection
        // as it is.
        String metaPath = RecolleMovieUtil.getMetadataPath(this, mAlbumId);
        Persister persister = new Persister();
        JsMovie jm = null;
        try {
            jm = persister.read(JsMovie.class, new File(metaPath));
        } catch (Exception e) {
            return;
        }

        SlideshowPhotoGridAdapter adapter = (SlideshowPhotoGridAdapter) mLstPhoto.getAdapter();
        HashMap<Long, Boolean> selectedMap = (HashMap<Long, Boolean>) adapter.getSelectedMap();
        // Marks each grid item true if its path ends with any frame's src, otherwise false. For
        // example, "/sdcard/DCIM/a.jpg" with a frame src of "a.jpg" is true. When the frame list
        // is empty, no entries are written.
        for (int i = 0, count = adapter.getCount(); i < count; i++) {
            MediaInfo mi = adapter.getItem(i);
            for (Frame f : jm.frames) {
                if (mi.data.endsWith(f.src)) {
                    selectedMap.put(mi.id, true);
                    break;
                } else {
                    selectedMap.put(mi.id, false);
                }
            }
        }
        // Must run after swapCursor, because it walks the adapter's current items.
        adapter.setSelectedMap(selectedMap);
    }

    /**
     * Returns null for a null or empty id array. Otherwise it returns the matching rows (possibly
     * none) in the order the provider gives them.
     */
    private ArrayList<MediaInfo> photoIdToMediaInfo(long... photoIDs) {
        ArrayList<MediaInfo> result = null;
        if (photoIDs != null && photoIDs.length != 0) {
            StringBuilder sb = new StringBuilder();

            // One placeholder per id. For example, 3 ids give "_id in (?,?,?) and
            // category=-90000".
            sb.append("_id in (");
            for (int i = 0; i < photoIDs.length; i++) {
                sb.append("?");
                if (i + 1 < photoIDs.length) {
                    sb.append(",");
                }
            }
            sb.append(")");

            sb.append(" and ");
            sb.append("category=-90000");
            // MediaInfo用カラムに絞りが必要か
            // こっちはメディアID指定の方で画像のみに絞る必要があるか
            ArrayList<String> idList = new ArrayList<String>();
            // selectionArgs must be strings, so each id is converted.
            for (long id : photoIDs) {
                idList.add(String.valueOf(id));
            }

            Cursor cursor = getContentResolver().query(JsPhotoProvider.Media.CONTENT_URI_VIEW,
                    null, sb.toString(), idList.toArray(new String[idList.size()]), null);

            result = new ArrayList<MediaInfo>();
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        result.add(MediaInfo.valueOf(cursor));
                    } while (cursor.moveToNext());
                }
                // The cursor is closed once its rows have been copied into MediaInfo objects.
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Builds "<start>  R  <end>        s/max", where R = max - selected. For example, max 15 and
     * selected 4 show 11 and 4/15, and 17 selected would show -2.
     */
    private void refreshPhotoCount(TextView tv, int max, int selected) {
        TextAppearanceSpan spanRemains = new TextAppearanceSpan(this,
                R.style.SpanSlidePhotoLeftCount);
        TextAppearanceSpan spanCount = new TextAppearanceSpan(this, R.style.SpanSlidePhotoCount);
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(getString(R.string.slideshow_select_left_start) + "  ");
        // The start offset is taken before appending, so each span covers exactly the number.
        // EXCLUSIVE_EXCLUSIVE stops later appends from growing the span.
        int start = ssb.length();
        ssb.append(""+(max - selected));
        ssb.setSpan(spanRemains, start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.append("  " + getString(R.string.slideshow_select_left_end));

        ssb.append("        ");
        start = ssb.length();
        ssb.append(selected + "/" + max);
        ssb.setSpan(spanCount, start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        tv.setText(ssb);
    }

    private LoaderManager.LoaderCallbacks<ArrayList<MediaInfo>> mCursorLoaderCallbacks = new LoaderManager.LoaderCallbacks<ArrayList<MediaInfo>>() {
        @Override
        public Loader<ArrayList<MediaInfo>> onCreateLoader(int id, Bundle args) {
            // Returns null for any id other than LOADER_PHOTOS. mAlbumId and mAlbumCategory may be
            // null here.
            Loader<ArrayList<MediaInfo>> loader = null;
            switch (id) {
            case LOADER_PHOTOS:
                loader = new PhotoListLoader2(SlideshowEditActivity.this, mAlbumId, mAlbumCategory,
                        false);
                break;
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<ArrayList<MediaInfo>> loader, ArrayList<MediaInfo> data) {
            switch (loader.getId()) {
            case LOADER_PHOTOS:
                // 動画は除外する。
                ArrayList<MediaInfo> photos = new ArrayList<MediaInfo>();
                for (MediaInfo i : data) {
                    if (i.data != null) {
                        String mime = MediaUtil.getMimeTypeFromPath(i.data);
                        if (mime != null && !mime.startsWith("video")) {
                            photos.add(i);
                        }
                    }
                }

                ListAdapter adapter = mLstPhoto.getAdapter();
                ((SlideshowPhotoGridAdapter) adapter).swapCursor(photos);

                // 編集時の初期設定
                loadExistSlideshow();

                // 選択された画像数の更新
                int selected = 0;
                Map<Long, Boolean> selectedMap = ((SlideshowPhotoGridAdapter) adapter)
                        .getSelectedMap();
                for (Map.Entry<Long, Boolean> e : selectedMap.entrySet()) {
                    if (e.getValue()) {
                        selected++;
                    }
                }
                refreshPhotoCount(mTxtPhotoCount, MAX_COUNT, selected);
                break;
            }
        }

        // Nothing is released, so the adapter keeps the last list it received.
        @Override
        public void onLoaderReset(Loader<ArrayList<MediaInfo>> loader) {
        }
    };

}
