/*
 * Shows a list of apps to share one video with, and sends the video to the chosen app.
 * onViewCreated builds the list with ensureList, which keeps each of four fixed package names that
 * has a launcher activity and always adds a last entry with a null package. A tap passes that
 * entry's package to share, which gets an ACTION_SEND video/mp4 intent from searchSendIntent,
 * attaches the video URI from the fragment arguments as EXTRA_STREAM, and starts it. The arguments
 * must hold the URI under ViewParams.EXTRA_VIDEO_URI, or the host activity is finished.
 */
package jp.co.milarix.jsphoto.view;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.milarix.jsphoto.R;

public class VideoShareListFragment extends Fragment {
	public static final int AGREE_REQUEST = 0;

	private ListView mListView;
	/**
	 * String form of the video URI, read from the arguments in onViewCreated and parsed again on
	 * every share.
	 */
	private String mVideoUri;

	@Override
	@SuppressLint("InflateParams")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent; the fragment framework attaches the returned view itself.
		return inflater.inflate(R.layout.fragment_share_list, null, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mListView = (ListView) view.findViewById(R.id.sharelist);

		// ArrayAdapter shows each entry through toString, which returns only the label.
		ArrayAdapter<ListItemInfo> adapter = new ArrayAdapter<ListItemInfo>(
		                                        getActivity(), android.R.layout.simple_expandable_list_item_1, ensureList());

		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// For the last entry, packageName is null, which searchSendIntent treats as "no
				// fixed target".
				ListItemInfo item = (ListItemInfo) parent.getItemAtPosition(position);
				try {
					share(item.packageName);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		});

		// The fragment must be created with an arguments bundle; a missing bundle throws here,
		// while a missing key only yields null.
		mVideoUri = getArguments().getString(ViewParams.EXTRA_VIDEO_URI);

		// finish only asks for the activity to close; the adapter and click listener are already
		// set.
		if (mVideoUri == null) {
			getActivity().finish();
		}
	}

	/**
	 * Runs a single query for launcher activities, so a package counts as installed only if it has
	 * at least one launcher entry. The order is fixed: the known targets in code order, then the
	 * entry with a null package. For example, if only the second and fourth packages are found,
	 * the list has three entries: those two, then the final one.
	 */
	private ArrayList<ListItemInfo> ensureList() {

		ArrayList<ListItemInfo> list;
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> resolves = getActivity().getPackageManager().queryIntentActivities(intent, 0);
		list = new ArrayList<ListItemInfo>();

		//すでに インストールされているアプリを確認します。
		if (isInstalled(resolves, "com.google.android.gm")) {
			list.add(new ListItemInfo(getString(R.string.send_gmail), "com.google.android.gm"));
		}

		if (isInstalled(resolves, "jp.naver.line.android")) {
			list.add(new ListItemInfo(getString(R.string.send_line), "jp.naver.line.android"));
		}

		if (isInstalled(resolves, "com.twitter.android")) {
			list.add(new ListItemInfo(getString(R.string.send_twitter), "com.twitter.android"));
		}

		if (isInstalled(resolves, "com.facebook.katana")) {
			list.add(new ListItemInfo(getString(R.string.send_facebook), "com.facebook.katana"));
		}
		//"その他"は無条件に追加.
		list.add(new ListItemInfo(getString(R.string.send_other), null));
		return list;
	}

	/**
	 * Linear scan that returns true on the first activity whose package matches; an empty list
	 * gives false.
	 */
	private boolean isInstalled(List<ResolveInfo> list, String targetPkgName) {
		for (ResolveInfo info : list) {
			if (targetPkgName.equals(info.activityInfo.packageName)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Replaces the action bar's title with a custom view: its back control acts like the back key,
	 * and its name field shows the share title. getActionBar must return a bar, so the host
	 * activity needs a framework action bar.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ActionBar bar = getActivity().getActionBar();
		bar.setCustomView(R.layout.actionbar_custom_title);
		bar.setDisplayShowCustomEnabled(true);
		bar.setDisplayShowHomeEnabled(false);
		bar.setDisplayShowTitleEnabled(false);
		bar.setDisplayUseLogoEnabled(true);
		View view = bar.getCustomView();

		View backView = view.findViewById(R.id.back);
		backView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// バックキーを実行する
				getActivity().onBackPressed();
			}
		});
		TextView nameView = (TextView) view.findViewById(R.id.name);
		nameView.setText(getResources().getString(R.string.album_share_bar_title));
	}

	private void share(String packageName) throws PackageManager.NameNotFoundException {

		Intent intent = searchSendIntent(packageName);
		// EXTRA_STREAM carries the parsed URI, so the receiving app reads the video from it.
		intent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse(mVideoUri));
		startActivity(intent);
	}


	/**
	 * For a non-empty package, looks through the activities that accept ACTION_SEND video/mp4 with
	 * MATCH_DEFAULT_ONLY, and pins the intent to the first one in that package, in query order.
	 * For example, an app with two such activities gets the one listed first. For a null or empty
	 * package, or when no activity belongs to it, the intent keeps no component, so the system
	 * chooses the receiver.
	 */
	private Intent searchSendIntent(String packageName) {

		final String VIDEO_MP4_UNSPECIFIC = "video/mp4";
		Intent intent;

		intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType(VIDEO_MP4_UNSPECIFIC);

		if (!TextUtils.isEmpty(packageName)) {
			final PackageManager pm = getActivity().getPackageManager();

			Intent checkIntent = new Intent(Intent.ACTION_SEND);
			checkIntent.setType(VIDEO_MP4_UNSPECIFIC);
			// filter intent
			List<ResolveInfo> resolveInfoList;
			resolveInfoList = pm.queryIntentActivities(checkIntent, PackageManager.MATCH_DEFAULT_ONLY);
			for (ResolveInfo resolveInfo : resolveInfoList) {
				if (resolveInfo.activityInfo.packageName.equals(packageName)) {
					intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
					intent.setAction(Intent.ACTION_SEND);
					return intent;
				}
			}

			checkIntent = new Intent(Intent.ACTION_SEND);
			checkIntent.setType(VIDEO_MP4_UNSPECIFIC);
			resolveInfoList = pm.queryIntentActivities(checkIntent, PackageManager.MATCH_DEFAULT_ONLY);
			for (ResolveInfo resolveInfo : resolveInfoList) {
				if (resolveInfo.activityInfo.packageName.equals(packageName)) {
					intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
					intent.setAction(Intent.ACTION_SEND);
					return intent;
				}
			}
		}

		return intent;
	}

	private static class ListItemInfo {
		private String label;
		private String packageName;

		private ListItemInfo(String label, String packageName) {
			this.label = label;
			this.packageName = packageName;
		}

		@Override
		public String toString() {
			return label;
		}
	}
}
