/*
 * Side menu that lets the user choose a display mode (slide), a media kind and a category, and
 * hands the choice back to its host activity. The initial slide, kind and category come from the
 * launching intent or from saved state, and each is kept as an int. The current choice is shown by
 * finding the view whose string tag equals that int and marking it selected. Categories come from
 * a CategoryLoader filtered by the current kind and are shown in a LinearAdapterView under a fixed
 * "all" header. The list reloads when an album-sync-completed broadcast arrives. Each selection
 * returns RESULT_OK with a "slide", "kind" or "categroy" extra and finishes the activity, while
 * the settings entries start other activities.
 */
package jp.co.milarix.jsphoto.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.app.PreferenceExternalServiceActivity;
import jp.co.milarix.jsphoto.app.PreferenceListActivity;
import jp.co.milarix.jsphoto.app.PreferenceShareActivity;
import jp.co.milarix.jsphoto.app.SplashActivity;
import jp.co.milarix.jsphoto.helper.DialogHelper;
import jp.co.milarix.jsphoto.widget.LinearAdapterView;
import jp.co.milarix.jsphoto.widget.MenuItemView;
import jp.quaretix.android.milarix.jsphoto.v6.accessor.AccountAccessor;
import jp.quaretix.android.milarix.jsphoto.v6.content.CategoryLoader;
import jp.quaretix.android.milarix.jsphoto.v6.content.JsPhotoIntent;
import jp.quaretix.android.milarix.jsphoto.v6.helper.CategoryHelper;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;
import jp.quaretix.android.milarix.jsphoto.v6.util.JsPhotoLib;
import jp.quaretix.android.milarix.jsphoto.v6.util.Log;

public class SideMenuFragment extends Fragment {

    // カテゴリ -90000 は「すべて」
    private int mSlideId;
    /**
     * Compared with DBParams.CATEGORY_ALL to choose between the "all" header and a real category
     * icon.
     */
    private int mCategoryId;
    private int mKindId;

    private LinearAdapterView mCategoryListView;
    private MenuItemView mCategoryListHeaderView;
    private MenuItemView mPicasaView;
    private MenuItemView mFacebookView;
    /**
     * Tracks the expanded state of the category list so that setCategoryId can pick the matching
     * expand icon.
     */
    private boolean mCategoryListShown = false;
    private ViewGroup mDisplayListView;
    private LinearLayout mKindItem;
    
    /**
     * The clicked view's tag must be a numeric string, or Integer.valueOf throws; setSlideId moves
     * the selection highlight just before the id is returned and the activity finishes.
     */
    private View.OnClickListener mOnSlideChange = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            int id = Integer.valueOf(v.getTag().toString());
            setSlideId(id);
            Intent intent = new Intent();
            intent.putExtra("slide", id);
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
    };
    
    /**
     * Row ids come from CategoryAdapter.getItemId (the cursor's _id); any negative id is mapped to
     * CATEGORY_ALL before it is returned.
     */
    private LinearAdapterView.OnItemClickListener mOnCategoryClicked = new LinearAdapterView.OnItemClickListener() {

        @Override
        public void onItemClicked(LinearAdapterView parent, View view, int position, long id) {
            int menu = (int) id;
            if (menu < 0) {
                menu = DBParams.CATEGORY_ALL;
            }
            Intent intent = new Intent();
            intent.putExtra("categroy", menu);
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
        
    };
    
    /**
     * Only returns the tagged kind; mKindId is left unchanged because the activity finishes
     * straight away.
     */
    private View.OnClickListener mOnKindClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int newKindId = Integer.valueOf(v.getTag().toString());
            Intent intent = new Intent();
            intent.putExtra("kind", newKindId);
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
    };
    
    /**
     * This entry and the advanced and share settings entries below start their screen and finish
     * the menu, so returning from settings does not reopen it.
     */
    private View.OnClickListener mOnExternalServiceSettingClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent i = new Intent(getActivity(), PreferenceExternalServiceActivity.class);
            getActivity().startActivity(i);
            getActivity().finish();
        }
    };
    
    /**
     * Asks for confirmation first; Cancel only closes the dialog.
     */
    private View.OnClickListener mOnTutorialSettingClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DialogHelper dlg = new DialogHelper(getActivity(), R.layout.simple_alertdialog_yesno);
            dlg.setTitle(R.string.setting_tutorial_title);
            dlg.setMessage(R.string.setting_tutorial_message);
            dlg.setMessageGravity(Gravity.CENTER);
            dlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The tutorial state is cleared before the restart so that the splash screen,
                    // which also receives the request extra, shows it again.
                    JsPhotoLib.clearTutorial(getActivity());
                    Intent i = new Intent(getActivity(), SplashActivity.class);
                    i.putExtra("jp.co.milarix.jsphoto.EXTRA_REQUEST_TUTORIAL", true);
                    i.setAction(Intent.ACTION_MAIN);
                    // NEW_TASK together with CLEAR_TASK discards the current task, so the splash
                    // screen becomes the only activity.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                    getActivity().finish();
                }
            });
            dlg.show();
        }
    };

    private View.OnClickListener mOnAdvancedSettingClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent i = new Intent(getActivity(), PreferenceListActivity.class);
            getActivity().startActivity(i);
            getActivity().finish();
        }
    };
    
    private View.OnClickListener mOnShareSettingClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent i = new Intent(getActivity(), PreferenceShareActivity.class);
            getActivity().startActivity(i);
            getActivity().finish();
        }
    };
    
    /**
     * Sets list visibility and the header icons together; for CATEGORY_ALL the left icon is passed
     * as 0, otherwise it is the current category's icon, with the expand-on or expand-off icon on
     * the right.
     */
    private void setCategoryListShown(boolean shown) {
        if (shown) {
            mCategoryListView.setVisibility(View.VISIBLE);
            
            if (mCategoryId != DBParams.CATEGORY_ALL) {
                mCategoryListHeaderView.setIcon(
                        CategoryHelper.getIcon(getActivity(), Integer.valueOf(mCategoryId)), 
                        getResources().getDrawable(R.drawable.ic_sidemenu_expand_on));
            } else {
                mCategoryListHeaderView.setIcon(0, R.drawable.ic_sidemenu_expand_on);
            }
        } else {
            mCategoryListView.setVisibility(View.GONE);
            
            if (mCategoryId != DBParams.CATEGORY_ALL) {
                mCategoryListHeaderView.setIcon(
                        CategoryHelper.getIcon(getActivity(), Integer.valueOf(mCategoryId)), 
                        getResources().getDrawable(R.drawable.ic_sidemenu_expand_off));
            } else {
                mCategoryListHeaderView.setIcon(0, R.drawable.ic_sidemenu_expand_off);
            }
        }
        mCategoryListShown = shown;
    }

    /**
     * Re-runs doReflesh with the current ids, which restarts the loader so that the categories and
     * counts reflect the sync.
     */
    private BroadcastReceiver mMediaSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(JsPhotoIntent.ACTION_SYNCHRONIZE_ALBUM_COMPLETED)) {
                doReflesh(mCategoryId, mKindId);
            }
        }
    };
    
    /**
     * Retained, so on a configuration change the fields survive and onCreate is not called again;
     * the saved-state branch only applies when the fragment is recreated from a Bundle.
     */
    public SideMenuFragment() {
        setRetainInstance(true);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // First launch: defaults are slide 0, KIND_ALL and CATEGORY_ALL when the caller sends no
        // extra.
        if (savedInstanceState == null) {
            Intent intent = getActivity().getIntent();
            mSlideId = intent.getIntExtra("slide", 0);
            mKindId = intent.getIntExtra("kind", DBParams.KIND_ALL);
            mCategoryId = intent.getIntExtra("categroy", DBParams.CATEGORY_ALL);
        } else {
            // getInt returns 0 for a missing key, so these keys must match the ones written in
            // onSaveInstanceState.
            mSlideId = savedInstanceState.getInt("slide");
            mKindId = savedInstanceState.getInt("kind");
            mCategoryId = savedInstanceState.getInt("categroy");
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("slide", mSlideId);
        outState.putInt("kind", mKindId);
        outState.putInt("categroy", mCategoryId);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        // Inflated with no parent, so layout parameters on the layout's root element are not
        // applied.
        View fragment = inflater.inflate(R.layout.fragment_sidemenu, null, false);

        return fragment;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mDisplayListView = (ViewGroup) view.findViewById(R.id.display);
        
        mCategoryListView = (LinearAdapterView) view.findViewById(R.id.categoryitem);
        mCategoryListView.setDivider(R.layout.line_menudivider);
        // The header is tagged CATEGORY_ALL in createCategoryHeaderView, so setCategoryId can find
        // and highlight it like a normal row.
        mCategoryListView.addHeaderView(createCategoryHeaderView(),true);
        mCategoryListView.setOnItemClickListener(mOnCategoryClicked);
        
        mKindItem = (LinearLayout) view.findViewById(R.id.kinditem);
        
        IntentFilter mediaFilter = new IntentFilter(JsPhotoIntent.ACTION_SYNCHRONIZE_ALBUM_COMPLETED);
        // Registered in onViewCreated and unregistered in onDestroyView, so each recreated view of
        // the retained instance holds a single registration.
        getActivity().registerReceiver(mMediaSyncReceiver, mediaFilter);

        // Each kind view needs a numeric tag for mOnKindClicked and setKindId to work.
        view.findViewById(R.id.kind_all).setOnClickListener(mOnKindClicked);
        view.findViewById(R.id.kind_local).setOnClickListener(mOnKindClicked);
        mPicasaView = (MenuItemView) view.findViewById(R.id.kind_picasa);
        mPicasaView.setOnClickListener(mOnKindClicked);
        mFacebookView = (MenuItemView) view.findViewById(R.id.kind_facebook);
        mFacebookView.setOnClickListener(mOnKindClicked);
        view.findViewById(R.id.kind_recolle).setOnClickListener(mOnKindClicked);
        mCategoryListHeaderView = (MenuItemView) view.findViewById(R.id.kind_category);
        mCategoryListHeaderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCategoryListShown(!mCategoryListShown);
            }
        });
        // Every new view starts collapsed, and this also resets the retained mCategoryListShown to
        // match.
        setCategoryListShown(false);
        
        view.findViewById(R.id.setting_external_service).setOnClickListener(mOnExternalServiceSettingClicked);
        view.findViewById(R.id.setting_tutorial).setOnClickListener(mOnTutorialSettingClicked);
        view.findViewById(R.id.setting_advanced).setOnClickListener(mOnAdvancedSettingClicked);
        view.findViewById(R.id.setting_share).setOnClickListener(mOnShareSettingClicked);
        
        view.findViewById(R.id.display_slideshow).setOnClickListener(mOnSlideChange);
        view.findViewById(R.id.display_album).setOnClickListener(mOnSlideChange);
        view.findViewById(R.id.display_photo).setOnClickListener(mOnSlideChange);
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }
    
    /**
     * Clears the highlight on the old tag before selecting the new one; if no view carries a tag,
     * that step is skipped. Calling it with the current id, as onActivityCreated does, just marks
     * the initial selection.
     */
    private void setSlideId(int newId) {
        View view = mDisplayListView.findViewWithTag(String.valueOf(mSlideId));
        if (view != null) {
            view.setSelected(false);
        }
        mSlideId = newId;
        view = mDisplayListView.findViewWithTag(String.valueOf(mSlideId));
        if (view != null) {
            view.setSelected(true);
        }
    }
    
    /**
     * Example: moving from 3 to CATEGORY_ALL deselects the row tagged "3", selects the "all"
     * header, and sets the header's left icon to 0 with the expand icon taken from
     * mCategoryListShown. The header null check allows the call before onViewCreated has run.
     */
    private void setCategoryId(int newId) {
        View view = mCategoryListView.findViewWithTag(String.valueOf(mCategoryId));
        if (view != null) {
            view.setSelected(false);
        }
        mCategoryId = newId;
        view = mCategoryListView.findViewWithTag(String.valueOf(newId));
        if (view != null) {
            view.setSelected(true);
        }
        if (mCategoryListHeaderView != null) {
            if (newId != DBParams.CATEGORY_ALL) {
                mCategoryListHeaderView.setIcon(
                        CategoryHelper.getIcon(getActivity(), Integer.valueOf(newId)), 
                        getResources().getDrawable(mCategoryListShown
                                ? R.drawable.ic_sidemenu_expand_on : R.drawable.ic_sidemenu_expand_off));
            } else {
                mCategoryListHeaderView.setIcon(0, mCategoryListShown
                        ? R.drawable.ic_sidemenu_expand_on : R.drawable.ic_sidemenu_expand_off);
            }
        }
    }

    /**
     * Same tag-based selection as setSlideId, but searched within the kind container.
     */
    private void setKindId(int kindId) {
        View view = mKindItem.findViewWithTag(String.valueOf(mKindId));
        if (view != null) {
            view.setSelected(false);
        }
        mKindId = kindId;
        view = mKindItem.findViewWithTag(String.valueOf(kindId));
        if (view != null) {
            view.setSelected(true);
        }
    }
    
    /**
     * The adapter must be set before doReflesh, because onLoadFinished casts the list's adapter to
     * CursorAdapter.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // 初期選択
        setSlideId(mSlideId);

        // カテゴリ
        mCategoryListView.setAdapter(new CategoryAdapter(getActivity()));
        doReflesh(mCategoryId, mKindId);
        
        // The Picasa and Facebook entries are shown only when that account is enabled, and this is
        // checked again each time the activity is created.
        rebuildKindFilterView();
    }

    private void rebuildKindFilterView() {
        if (AccountAccessor.isPicasaEnabled(getActivity())) {
            mPicasaView.setVisibility(View.VISIBLE);
        } else {
            mPicasaView.setVisibility(View.GONE);
        }

        if (AccountAccessor.isFacebookEnabled(getActivity())) {
            mFacebookView.setVisibility(View.VISIBLE);
        } else {
            mFacebookView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(mMediaSyncReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns without effect once the fragment is detached, which the sync receiver can hit.
     * Selection state is updated before the loader restarts, because onCreateLoader reads mKindId.
     */
    public void doReflesh(int categoryId, int kindId) {
        if (getActivity() == null) {
            return;
        }

        setCategoryId(categoryId);
        setKindId(kindId);
        
        Log.i(SideMenuFragment.class.getSimpleName(), "doReflesh");
        // restartLoader drops any running load for id 0 and builds a new CategoryLoader with the
        // kind that was just set.
        getLoaderManager().restartLoader(0, null, mLoaderCallbacks);
    }
    
    private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        
        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            
        }
        
        // swapCursor hands back the old cursor without closing it, leaving the loader to manage
        // it.
        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            ((CursorAdapter)mCategoryListView.getAdapter()).swapCursor(data);
            // Rows are rebound from the new cursor, so the category highlight is applied again
            // using the retained mCategoryId.
            setCategoryId(mCategoryId);
        }
        
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return new CategoryLoader(getActivity(), true, mKindId);
        }
    };
    
    /**
     * Built with no cursor and autoRequery off; rows appear only after onLoadFinished swaps in a
     * cursor.
     */
    private static class CategoryAdapter extends CursorAdapter {
        private final LayoutInflater mInflater;

        public CategoryAdapter(Context context) {
            super(context, null, false);
            this.mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        @Override
        public long getItemId(int position) {
            // Exposes the row's _id as its item id, so click handlers receive category ids rather
            // than positions; an out-of-range position throws.
            if (!mCursor.moveToPosition(position)) {
                throw new IllegalArgumentException();
            }
            int category = mCursor.getInt(mCursor.getColumnIndex("_id"));
            return category;
        }

        @Override
        public View newView(final Context context, Cursor cursor,
                ViewGroup parent) {
            MenuItemView view = (MenuItemView) mInflater.inflate(R.layout.line_albummenu_category, null, false);
            return view;
        }

        @Override
        public void bindView(View v, Context context, Cursor cursor) {
            MenuItemView view = (MenuItemView) v;

            // The cursor must supply _id and _count columns; name and icon are looked up from the
            // category id.
            int category = cursor.getInt(cursor.getColumnIndex("_id"));
            CharSequence name = CategoryHelper.getName(context, category);
            Drawable icon = CategoryHelper.getIcon(context, category);
            int count = cursor.getInt(cursor.getColumnIndex("_count"));
            // The tag is the category id as a string, which is the key setCategoryId uses to find
            // this row.
            view.setTag(String.valueOf(category));
            view.setTitle(name);
            view.setIcon(icon, null);
            view.setCount(String.valueOf(count));
        }
    }

    /**
     * Uses the same row layout as the categories but shows no count.
     */
    private View createCategoryHeaderView() {
        MenuItemView view = (MenuItemView) getActivity().getLayoutInflater().inflate(R.layout.line_albummenu_category, null, false);
        view.setTag(String.valueOf(DBParams.CATEGORY_ALL));
        view.setTitle(R.string.category_all);
        view.setIcon(R.drawable.jsphoto_ic_category_all, 0);
        return view;
    }
}
