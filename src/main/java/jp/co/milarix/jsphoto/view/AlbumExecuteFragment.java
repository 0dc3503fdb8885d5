/*
 * Lets the user name a new album and pick its category for the photos passed in the fragment
 * arguments, then copies those photos into the album. onViewCreated reads the arguments and starts
 * a background query for the newest photo to use as the thumbnail. It also starts a loader whose
 * title suggestions feed a popup list under the name field. Edits to the name field and choices
 * from the category dialog update mAlbumName and mAlbumCategory, which the execute menu item
 * validates and hands to a background copy. On success the album's photo grid opens and this
 * activity finishes; on failure the menu item is re-enabled and a toast is shown.
 */
package jp.co.milarix.jsphoto.view;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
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
import jp.co.milarix.jsphoto.app.PhotoGridActivity;
import jp.co.milarix.jsphoto.kpi.helper.KpiHelper;
import jp.co.milarix.jsphoto.widget.SoftKeyboardStateReceiver;
import jp.quaretix.android.milarix.jsphoto.v6.JsPhotoApplication;
import jp.quaretix.android.milarix.jsphoto.v6.content.AlbumTitleSuggestLoader;
import jp.quaretix.android.milarix.jsphoto.v6.helper.CategoryHelper;
import jp.quaretix.android.milarix.jsphoto.v6.logic.AlbumLogic;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;

public class AlbumExecuteFragment extends Fragment {
	
	/**
	 * Loader id passed to restartLoader; onCreateLoader ignores it, so it only keeps this loader
	 * distinct within the fragment's LoaderManager.
	 */
	private static final int LOADER_CALENDAREVENT = 2;

    /**
     * Null until a category is either passed in the "categroy" argument or chosen in the dialog;
     * onExecuteValidation stops execution until one is chosen.
     */
    private Integer mAlbumCategory;
    /**
     * Read from the "priority" argument, -1 when absent, and used only to decide whether title
     * suggestions are loaded.
     */
    private Integer mAlbumPriority;
    /**
     * Starts as the "name" argument, then the name field's TextWatcher keeps it equal to the
     * field's text; doEditExecute reads it as the album title.
     */
    private String mAlbumName;
    /**
     * Album id from the arguments, -1 if absent, passed only to the title suggestion loader.
     */
    private long mAlbumId;
    /**
     * Execute action from the options menu; null until onCreateOptionsMenu runs.
     */
    private MenuItem mExecuteMenuView;
    /**
     * Ids of the photos to copy into the new album; setThumbnail also picks the thumbnail from
     * them.
     */
    private long[] mPhotoId;
    
    //カレンダーイベント関連
    private GestureDetector mGestureDetect;
    /**
     * List inside the suggestion popup, recreated each time the popup is shown.
     */
    private ListView mListView;
    /**
     * The popup while it is showing; its dismiss listener resets it to null, which is how
     * showSuggestListView knows it may open a new one.
     */
    private PopupWindow mSuggestListView;
    /**
     * Titles delivered by the suggestion loader; null until the load finishes, and no popup opens
     * while it is null or empty.
     */
    private String[] mSuggestWords;
    private EditText mEditNameView;
    private ImageView mImageView;
	private Button mEditCategoryView;
    
    /**
     * 候補一覧用のジェスチャー
     */
    private final GestureDetector.SimpleOnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {
    	@Override
    	public boolean onSingleTapConfirmed(MotionEvent e) {
    		int x = (int)e.getX();
    		int y = (int)e.getY();
    		int position = mListView.pointToPosition(x,y);
    		// Position 0 is the unselectable header with the close control, and pointToPosition
    		// gives -1 off any row, so only positive positions are suggestion rows; the
    		// header-wrapping adapter's getItem maps position 1 to the first word.
    		if(position > 0) {
    			String title = mListView.getAdapter().getItem(position).toString();
    			mEditNameView.setText(title);
    			
    			hideSuggestListView();
    		}
    		return super.onSingleTapConfirmed(e);
    	}
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated with a null root and not attached; the fragment manager adds the returned view
        // to the container itself.
        return inflater.inflate(R.layout.fragment_album_execute, null, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    	// Created here so it exists before any suggestion list's touch listener forwards events to
    	// it.
    	mGestureDetect = new GestureDetector(getActivity(),onGestureListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAlbumId = getArguments().getLong("album_id",-1);
        mAlbumName = getArguments().getString("name");
        // mAlbumCategory is set only when the key is present, so otherwise it stays null; the same
        // "categroy" spelling is used in the Intent built after a successful copy.
        if(getArguments().containsKey("categroy")){
        	mAlbumCategory = getArguments().getInt("categroy", 0);
        }
        mAlbumPriority = getArguments().getInt("priority",-1);
        mPhotoId = getArguments().getLongArray("photo_id");
        // Starts a background query over mPhotoId, so the "photo_id" argument must be read before
        // this call.
        setThumbnail();
        
        // Replaces the action bar title with a custom layout whose back control delegates to the
        // activity's back handling and whose title shows the album creation label.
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
		TextView nameView = (TextView)actionbarview.findViewById(R.id.name);
		nameView.setText(getResources().getString(R.string.album_create));
		
		//カテゴリーが-90000以外かつ優先度が-90002以外の場合にカレンダーイベントの検索をする
		if (      mAlbumCategory == null
				|| (mAlbumCategory != DBParams.CATEGORY_ALL && mAlbumPriority != DBParams.PRIORITY_CATEGORY_ALL)){ 
			getLoaderManager().restartLoader(LOADER_CALENDAREVENT, null, mCalendarEventLoaderCallbacks);
		}

		mImageView = (ImageView)view.findViewById(R.id.image);
		mEditNameView = (EditText)view.findViewById(R.id.merge_title);
		mEditNameView.setText(mAlbumName);
        // Each edit is copied into mAlbumName, so doEditExecute gets the typed text without
        // reading the view.
        mEditNameView.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				mAlbumName = s.toString(); 
			}
        });
        // A tap opens suggestions only after the loader has delivered a non-empty list.
        mEditNameView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSuggestListView(mEditNameView);
			}
		});
        
        SoftKeyboardStateReceiver softkeyHandler = 
        		(SoftKeyboardStateReceiver)view.findViewById(R.id.softkeyborder_state_receiver);
    	// Closing the soft keyboard also dismisses the suggestion popup.
    	softkeyHandler.setOnSizeChangeListener(new SoftKeyboardStateReceiver.OnSizeChangeListener() {
			@Override
			public void onShow() {
			}
			@Override
			public void onHide() {
				hideSuggestListView();
			}
		});
        
        mEditCategoryView = (Button)view.findViewById(R.id.merge_category);
        mEditCategoryView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                String tag = "select_category_dialog";
                final FragmentManager fm = getFragmentManager();
                Fragment oldFramgent = fm.findFragmentByTag(tag);
                // Any dialog still registered under the same tag is removed first, so repeated
                // taps do not stack category dialogs.
                if (oldFramgent != null) {
                    fm.beginTransaction().remove(oldFramgent).commit();
                }
                
                SelectCategoryFragment dialog = new SelectCategoryFragment();
                dialog.setOnActionListener(new SelectCategoryFragment.OnActionListener() {
                    public void onSelected(int category) {
                    	setEditCategory(category);//カテゴリー設定
                    }
                });
                dialog.show(fm, tag);
			}
        });
        mEditNameView.requestFocus();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.album_execute, menu);
    	// Kept so onOptionsItemSelected can recognise the execute item and doEditExecute can
    	// re-enable it after a failed copy.
    	mExecuteMenuView = menu.findItem(R.id.execute);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        if (item.equals(mExecuteMenuView)) {
            if (onExecuteValidation()) {
            	// Disabled before the background copy starts, so a second tap cannot create a
            	// duplicate album; it is re-enabled if the copy fails.
            	mExecuteMenuView.setEnabled(false);
            	doEditExecute();
            }
        } else {
            // Only items other than execute go to the superclass; for execute the method returns
            // false even after handling it.
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    protected boolean onExecuteValidation() {
        // Checks run in order and stop at the first failure, so an empty name is reported before a
        // missing category.
        if (TextUtils.isEmpty(mEditNameView.getText())) {
            Toast.makeText(getActivity(), R.string.album_title_hint, Toast.LENGTH_SHORT).show();
            return false;
        }
        // The button keeps the "No category" label until a category is chosen.
        if (TextUtils.equals(mEditCategoryView.getText(), getResources().getString(R.string.category_empty))) {
            Toast.makeText(getActivity(), R.string.album_category_hint, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
    
    protected void showSuggestListView(View v) {
        // Nothing opens while a popup is already shown, or when the words have not arrived or the
        // list is empty.
        if (mSuggestListView != null
        	|| (mSuggestWords != null && mSuggestWords.length == 0)
        	|| mSuggestWords == null) {
    		return;
    	}
		
		LayoutInflater inflater =
				(LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// The popup matches the anchor's width; its height is a fixed dimension.
		int width = v.getWidth();
		int height = getResources().getDimensionPixelSize(R.dimen.suggest_panel_height);
		
		View popupView = inflater.inflate(R.layout.layout_suggest, null, false);
		// The last argument makes the popup non-focusable, so the name field keeps focus and the
		// keyboard stays up while suggestions show.
		mSuggestListView = new PopupWindow(popupView,width, height, false);
		
		mListView = (ListView) popupView.findViewById(R.id.list);
		View listHeaderView = inflater.inflate(R.layout.line_suggest_header, null, false); 
		// The header is added as not selectable and shifts word rows to positions starting at 1,
		// which the gesture listener relies on.
		mListView.addHeaderView(listHeaderView,null,false);
		TextView doclose = (TextView) listHeaderView.findViewById(R.id.close);
		doclose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSuggestListView();
			}
		});
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				getActivity(),
			    android.R.layout.simple_dropdown_item_1line,
			    mSuggestWords
		);
		
		mListView.setAdapter(adapter);
		// Returning false lets the list still scroll and handle touches itself; the detector only
		// watches for confirmed single taps that pick a word.
		mListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mGestureDetect.onTouchEvent(event);
				return false;
			}
		});
		
		// Every dismissal clears the field, whether by the close control, an outside touch, the
		// keyboard hiding or a word pick, so the next tap can open a fresh popup.
		mSuggestListView.setOnDismissListener(new PopupWindow.OnDismissListener() {
		    public void onDismiss() {
		    	mSuggestListView = null;
		    }
		});

		// Outside touches dismiss the popup, and the transparent background leaves only the list
		// layout visible.
		mSuggestListView.setOutsideTouchable(true);
		mSuggestListView.setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		mSuggestListView.showAsDropDown(v, 0, getResources().getDimensionPixelSize(R.dimen.suggest_yoffset));
    }
    
	/**
	 * Does nothing when no popup is open; dismissal fires the listener that clears
	 * mSuggestListView.
	 */
	private void hideSuggestListView() {
		if (mSuggestListView != null) {
			mSuggestListView.dismiss();
		}
	}

    private void setEditCategory( Integer category) {
    	// Null, the "all" value and the favourite value fall back to the "other" category before
    	// the label, icon and field are updated together.
    	if (category == null
    		|| category == DBParams.CATEGORY_ALL
    		|| category == DBParams.CATEGORY_FAVORITE) {
    		category = DBParams.CATEGORY_OTHER;
    	}
		CharSequence name = CategoryHelper.getName(getActivity(), category);

		Drawable icon = CategoryHelper.getIcon(getActivity(), category);
		
		mEditCategoryView.setText(name);
		mEditCategoryView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		
		// Set together with the button label, so the text checked by onExecuteValidation and the
		// value copied by doEditExecute name the same category.
		mAlbumCategory = category;
    }

    private void setThumbnail() {
    	// Finds the stored path of the most recently added of the given photos off the main
    	// thread, then shows it in mImageView.
    	new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				
				StringBuilder selection = new StringBuilder();
		        ArrayList<String> selectionArgs = new ArrayList<String>();
		        // Builds one OR clause per id with bound arguments; for ids {5, 9} the selection
		        // is "_id = ? OR _id = ?" with args ["5", "9"].
		        for (int i = 0; i < mPhotoId.length; i++) {
		            if (i != 0) {
		                selection.append(" OR ");
		            }
		            selection.append("_id");
		            selection.append(" = ");
		            selection.append("?");
		            selectionArgs.add(String.valueOf(mPhotoId[i]));
		        }

		        // LIMIT 1 is carried on the sort order string so the provider returns only the
		        // newest matching row.
		        StringBuilder sortOrder = new StringBuilder();
		        sortOrder.append("date_added");
		        sortOrder.append(" DESC ");
		        sortOrder.append(" LIMIT 1");
		        
		        Cursor images = getActivity().getContentResolver().query(
		                JsPhotoProvider.Media.CONTENT_URI_VIEW, 
		                new String[] {"data"}, 
		                selection.toString(), 
		                selectionArgs.toArray(new String[selectionArgs.size()]), 
		                sortOrder.toString());
		        
		        String imageUrl = null;
		        if (images != null) {
            		if (images.moveToFirst()) {
                        imageUrl = images.getString(0);
            		}
            	    images.close();
            	}
		        
		        // http://、https://以外のパスにはfile://を付ける
		        if (!TextUtils.isEmpty(imageUrl)) {
		        	if (imageUrl.indexOf("http://") > -1 
		        		|| imageUrl.indexOf("https://") > -1) {
		        		// なにもしない
		        	} else {
		        		imageUrl = "file://" + imageUrl;
		        	}
		        } else  {
		        	imageUrl = null;
		        }
				return imageUrl;
			}
			
			@Override
			protected void onPostExecute(String result) {
				if (result != null) {
					// Web URLs load with the Picasa display options and file URIs with the default
					// ones.
					if (   result.indexOf("http://") > -1 
					    || result.indexOf("https://") > -1) {
						ImageLoader.getInstance().displayImage(result, mImageView, 
		                		JsPhotoApplication.getPicasaImageOptions());
					} else {
						ImageLoader.getInstance().displayImage(result, mImageView, 
								JsPhotoApplication.getDisplayImageOptions());
					}
				}
			}
    	}.execute();
    }
    
    /**
     * Each finished load replaces mSuggestWords, which showSuggestListView reads on the next tap;
     * a reset leaves the last words in place.
     */
    private LoaderManager.LoaderCallbacks<String[]> mCalendarEventLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<String[]>() {


		@Override
		public Loader<String[]> onCreateLoader(int id, Bundle args) {
			// Suggestions are computed for mAlbumId, so it must be read from the arguments before
			// restartLoader is called.
			return new AlbumTitleSuggestLoader(getActivity(), mAlbumId);
		}

		@Override
		public void onLoadFinished(Loader<String[]> loader, String[] words) {
			mSuggestWords = words;
		}

		@Override
		public void onLoaderReset(Loader<String[]> loader) {
		}
    };
    
    /**
     * アルバム作成実行
     */
    private void doEditExecute() {
        // Name and category are captured on the main thread before the task starts, so later edits
        // cannot change what gets copied; mAlbumCategory is unboxed here.
        final String name = mAlbumName;
        final int category = mAlbumCategory;
        new AsyncTask<Void, Void, Long>() {
            @Override
            protected Long doInBackground(Void... params) {
                FragmentActivity activity = getActivity();
                // When the fragment has no activity, null is returned without copying anything.
                if (activity == null) {
                    return null;
                }
                long albumId = AlbumLogic.copy(activity, name, category, mPhotoId);
                return albumId;
            }
            
            @Override
            protected void onPostExecute(Long albumId) {
                // Once the fragment has lost its activity or view, nothing is touched, not even
                // the menu item.
                if (getActivity() == null || getView() == null) {
                    return;
                }
                
                if (albumId != null) {
                    final FragmentActivity activity = getActivity();
                    // The usage record is written on its own task so opening the grid does not
                    // wait for it; it uses the activity captured here as its context.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            KpiHelper.stamp(activity, new KpiHelper.Builder(activity, KpiHelper.Action.CREATE_ALBUM)
                                    .appendRecolleVersion()
                                    .appendDeviceName()
                                    .appendOSVersion()
                                    .appendAutoPlanAlbumNum(0)
                                    .appendAutoPlanCategoryNum(0)
                                    .appendChangeAlbumTitle(name)
                                    .appendChangeAlbumCategory(category)
                                    .build());
                            return null;
                        }
                    }.execute();
                    // The grid opens with the new id, priority 1 and the chosen category under the
                    // same "categroy" key this fragment reads; this screen then closes, so back
                    // does not return to it.
                    Intent i = new Intent(getActivity(), PhotoGridActivity.class);
                    i.putExtra("album_id", albumId); // アルバムID
                    i.putExtra("priority", 1);
                    i.putExtra("categroy", category); //カテゴリー識別
                    i.putExtra("name", name);
                    startActivity(i);
                    getActivity().finish();
                } else {
                    // Re-enabling the item allows a retry; the toast is posted to the main
                    // looper's queue, so it appears after this callback returns.
                    mExecuteMenuView.setEnabled(true);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Handler hdl = new Handler(Looper.getMainLooper());
                            hdl.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(), R.string.album_create_failed,
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }).start();
                }
            }
        }.execute();
    }
}
