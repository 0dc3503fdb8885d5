/*
 * Wraps a ListView as a PopupWindow's content and forwards adapter, click listener and background
 * calls to it.
 */
package jp.co.milarix.jsphoto.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

/**
 * ListViewをPopupWindowに変更したもの
 */
public class PopupListView extends PopupWindow {
	
	private ListView _list;
	
	public PopupListView(Context context) {
		this(context, null);
	}

	public PopupListView(Context context, AttributeSet attribute) {
		super(context, attribute);

		_list = new ListView(context);
		setContentView(_list);
		setFocusable(true);
		// A width mode of 0 keeps the width set directly on the popup, while the height wraps the
		// list's content.
		setWindowLayoutMode(0, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	
	public ListAdapter getAdapter() {
		return _list.getAdapter();
	}
	
	public void setAdapter(ListAdapter adapter) {
		_list.setAdapter(adapter);
	}

	public void setBackgroundResource(int resourceId) {
		_list.setBackgroundResource(resourceId);
		// A transparent cache color hint stops the list from painting a solid fill over the new
		// background while scrolling.
		_list.setCacheColorHint(0);
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		_list.setOnItemClickListener(listener);
	}
}
