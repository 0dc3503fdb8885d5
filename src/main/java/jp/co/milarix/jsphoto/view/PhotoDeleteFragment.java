/*
 * Lets the user choose photos from a grid and, after a yes/no dialog, either deletes them or
 * detaches them from the current album. Choosing delete copies the selected ids and their media
 * flags into fields, so the background task works on what was checked when the dialog opened. For
 * PRIORITY_ALL, PhotoLogic deletes the photos using their flags; for other priorities,
 * AlbumLogic.detachFiles removes them from the album. On completion the activity finishes with
 * RESULT_FIRST_USER on failure and RESULT_OK after a successful PRIORITY_ALL delete, and sets no
 * result otherwise. PhotoAllGridFragment turns these codes into toasts.
 */
package jp.co.milarix.jsphoto.view;

import android.app.ActionBar;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.helper.DialogHelper;
import jp.quaretix.android.milarix.jsphoto.v6.logic.AlbumLogic;
import jp.quaretix.android.milarix.jsphoto.v6.logic.PhotoLogic;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;

public class PhotoDeleteFragment extends BaseAlbumSelectFragment {
	private MenuItem mDeleteMenuView;
	/**
	 * Ids captured when delete is chosen; the background task reads them later, so unchecking
	 * photos after the dialog opens has no effect.
	 */
	private long[] mSelectedPhotos;
	/**
	 * Media flags the adapter looks up for mSelectedPhotos; only the PRIORITY_ALL delete uses
	 * them.
	 */
	private int[]  mMediaFlags;
	
	
	/**
	 * Makes doDelete run once: a second yes tap starts no second task. It is never reset, so each
	 * fragment performs at most one deletion.
	 */
	private boolean isExecuted = false;
	
	/**
	 * onCreate
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set Title Bar
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.setCustomView(R.layout.actionbar_custom_title);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayUseLogoEnabled(true);
		
		View view = actionBar.getCustomView();
		View backView = view.findViewById(R.id.back);
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		
		TextView nameView = (TextView) view.findViewById(R.id.name);
		nameView.setText(getResources().getString(R.string.photo_delete_title));
	}
	
	/**
	 * メニュー作成
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.photo_delete, menu);
		
		mDeleteMenuView = menu.findItem(R.id.delete);
	}
	
	/**
	 * メニュー押下
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.equals(mDeleteMenuView)) {
			// The selection is copied before the dialog appears, and the ids and flags are fixed
			// from this point.
			mSelectedPhotos = createIdArray(((PhotoGridAdapter)getAdapter()).getSelectedMap());
			mMediaFlags = ((PhotoGridAdapter)getAdapter()).getMediaFlags(mSelectedPhotos);
		
            DialogHelper dialog = new DialogHelper(getActivity(), R.layout.simple_alertdialog_yesno);
            dialog.setMessage(R.string.photo_delete_dialog_text);
            dialog.setMessageGravity(Gravity.CENTER_HORIZONTAL);
            dialog.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Answering no closes the whole screen, not just the dialog, and sets no
					// result.
					getActivity().finish();
				}
			});
            dialog.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only yes starts the deletion, which then runs off the UI thread.
					doDelete();
				}
			});
            dialog.setTopIcon(getResources().getDrawable(R.drawable.ic_delete));
            dialog.show();
            
		
			return false;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 2 && data != null) {
			ArrayList<?> checkedList = data.getParcelableArrayListExtra("check_list");
			if (checkedList.size() > 0) { 
				mDeleteMenuView.setEnabled(true);
			} else {
				mDeleteMenuView.setEnabled(false);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
    
	@Override
	void onPageReady() {
		super.requestItemSelectEnabled(true);
		
		((PhotoGridAdapter)getAdapter()).setOnCheckChangedListener(new PhotoGridAdapter.OnCheckChangedListener() {
			@Override
			public void onChanged(int checkedSize, int totalSize) {
				if (checkedSize > 0) { 
					mDeleteMenuView.setEnabled(true);
				} else {
					mDeleteMenuView.setEnabled(false);
				}
			}
		});
	}

	/******************************************************************************/
	/*            Additional Interface														  */
	/******************************************************************************/
	
	private void doDelete() {
		if (isExecuted == false) {
			isExecuted = true;
			
			new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
					
					FragmentActivity activity = getActivity();
					if (activity == null) {
						// With no activity the task reports failure, but onPostExecute returns
						// early for the same reason, so no result is set.
						return false;
					}
					// PRIORITY_ALL deletes the photos themselves; any other priority only detaches
					// them from the album from getAlbumId().
					if(getPriority() == DBParams.PRIORITY_ALL){
						return PhotoLogic.deletes(activity, getAlbumId(), mSelectedPhotos,mMediaFlags);
					}else{
						return AlbumLogic.detachFiles(activity, getAlbumId(), mSelectedPhotos);
					}
				}
				
				@Override
				protected void onPostExecute(Boolean result) {
					// Guards against a finished or detached host before setting a result on it.
					if (getActivity() == null) {
						return;
					}
					if (result == false) {
						// Failure sets RESULT_FIRST_USER, which the all-photos grid shows as a
						// delete-failed toast.
						getActivity().setResult(Activity.RESULT_FIRST_USER);
					} else {
						// A successful detach sets no result, so the caller receives the default
						// code and shows no delete toast.
						if (getPriority() == DBParams.PRIORITY_ALL) {
							getActivity().setResult(Activity.RESULT_OK);
						}
					}
					// The screen closes in every case that reaches here, whether the delete
					// succeeded or failed.
					getActivity().finish();
				}
			}.execute();
		}
	}
	
}
