/*
 * Lets the user pick where to send one or more photos or videos passed in the fragment arguments.
 * onCreate reads the album fields and the ShareInfo items, and IntentBuilder turns the items into
 * one reusable send intent. That intent's action and MIME type then decide, in ensureList, which
 * rows the list shows, and canSend keeps only targets whose package resolves the intent. Tapping
 * the PACKAGE_RECOLLE row runs dojudge, which requires the terms agreement (looping back through
 * onActivityResult) and a background permission check before opening the shared-album registration
 * screen. Any other row runs share, which fills in the stream URIs and starts the intent.
 */
package jp.co.milarix.jsphoto.view;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.app.AlbumSharedRegisterActivity;
import jp.co.milarix.jsphoto.app.TermsAndConditionsActivity;
import jp.co.milarix.jsphoto.kpi.helper.KpiHelper;
import jp.co.milarix.jssharelib.v6.JsShareLib;
import jp.co.milarix.jssharelib.v6.accessor.ShareProviderAccessor;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;
import jp.quaretix.android.milarix.jsphoto.v6.util.JsPhotoLib;

public class PhotoShareListFragment extends Fragment {
	
	/**
	 * Request code for the terms screen started by dojudge; onActivityResult acts only on this
	 * code together with RESULT_OK.
	 */
	public static final int AGREE_REQUEST = 0;
	
	//パッケージ名
	private static final String PACKAGE_RECOLLE = "jp.co.milarix.jsphoto";
	private static final String PACKAGE_GMAIL = "com.google.android.gm";
	private static final String PACKAGE_LINE = "jp.naver.line.android";
	private static final String PACKAGE_TWITTER = "com.twitter.android";
	private static final String PACKAGE_FACEBOOK = "com.facebook.katana";
	
	/**
	 * 送信内容
	 */
	private Intent mSendIntent;
	
	/**
	 * アルバム名
	 */
	private String mAlbumName;
	
	/**
	 * アルバム優先
	 */
	private int mAlbumPriority;
	
	/**
	 * アルバムカテゴリ
	 */
	private int mAlbumCategory;

	/**
	 * ローカルアルバムID
	 */
	private long mAlbumId;
	
	/**
	 * View
	 */
	private ListView mListView;
	
	/**
	 * Items to share, filled once in onCreate from either the "data" array or the single
	 * "photo_id" entry, then read by the intent builder, the list builder, share and dojudge.
	 */
	private ShareInfo[] mDatas;
	
	/**
	 * Parcelable so the items can travel in fragment argument bundles; id is the media row id that
	 * share appends to a MediaStore URI and that dojudge passes on, and flag selects image or
	 * video handling.
	 */
	public static class ShareInfo implements Parcelable {
		
		/**
		 * リポジトリデータID
		 */
		private long id;
		
		/**
		 * Media kind, compared against the DBParams.MEDIAFLAG_* constants; share turns only the
		 * values 0 and 1 into stream URIs.
		 */
		private int flag;
		/**
		 * データパス
		 */
		private String data;
		
		public ShareInfo(long id, int flag, String data) {
			this.id = id;
			this.flag = flag;
			this.data = data;
		}
		
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int arg1) {
			// Field order here must match the Parcel constructor below, because Parcel values are
			// read back by position.
			out.writeLong(id);
			out.writeInt(flag);
			out.writeString(data);
		}
		
		private ShareInfo(Parcel in) {
			id = in.readLong();
			flag = in.readInt();
			data = in.readString();
		}
		
		public static final Parcelable.Creator<ShareInfo> CREATOR
		= new Parcelable.Creator<ShareInfo>() {
		    public ShareInfo createFromParcel(Parcel in) {
		        return new ShareInfo(in);
		    }

		    public ShareInfo[] newArray(int size) {
		        return new ShareInfo[size];
		    }
		};
		
	}
	
	/**
	 * Builds the shared send intent from the items; setDatas must be called before build because
	 * both helper methods read datas.
	 */
	private static class IntentBuilder {
		
		private ShareInfo[] datas;
		
		public IntentBuilder setDatas(ShareInfo[] datas) {
			this.datas = datas;
			return this;
		}
		
		public Intent build() {
			Intent intent = new Intent();
			
			intent.setAction(ensureAction());
			intent.setType(ensureType());
			
			return intent;
		}

		/**
		 * More than one item needs ACTION_SEND_MULTIPLE so that share puts an ArrayList of URIs
		 * into EXTRA_STREAM; a single item gets plain ACTION_SEND with one URI.
		 */
		private String ensureAction() {
			return datas.length > 1
					? Intent.ACTION_SEND_MULTIPLE
					: Intent.ACTION_SEND;
		}
		
		/**
		 * All six known flags start at false so the get calls below never unbox a null; each item
		 * marks its own flag true, and a flag outside those six is added to the map but never
		 * read.
		 */
		private String ensureType() {
			// フラグ 0/10000/20000 は画像、1/10001/20001 は動画
			HashMap<Integer, Boolean> imageMap = new LinkedHashMap<Integer, Boolean>();
			imageMap.put(DBParams.MEDIAFLAG_PHOTO, false);
			imageMap.put(DBParams.MEDIAFLAG_VIDEO, false);
			imageMap.put(DBParams.MEDIAFLAG_PICASA_PHOTO, false);
			imageMap.put(DBParams.MEDIAFLAG_PICASA_VIDEO, false);
			imageMap.put(DBParams.MEDIAFLAG_FACEBOOK_PHOTO, false);
			imageMap.put(DBParams.MEDIAFLAG_FACEBOOK_VIDEO, false);
			for (ShareInfo data : datas) {
				imageMap.put(
						data.flag,
						true);
			}
			
			List<String> ret = new ArrayList<String>();
			if (imageMap.get(DBParams.MEDIAFLAG_PHOTO)
					|| imageMap.get(DBParams.MEDIAFLAG_PICASA_PHOTO)
					|| imageMap.get(DBParams.MEDIAFLAG_FACEBOOK_PHOTO)) {
				ret.add("image/*");
			}
			if (imageMap.get(DBParams.MEDIAFLAG_VIDEO)
					|| imageMap.get(DBParams.MEDIAFLAG_PICASA_VIDEO)
					|| imageMap.get(DBParams.MEDIAFLAG_FACEBOOK_VIDEO)) {
				ret.add("video/*");
			}
			
			return ret.size() > 1 ? "*/*" : Joiner.on(" ").join(ret);
		}
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		
		mAlbumId = args.getLong("album_id", -1);
		mAlbumName = args.getString("name");
		// These argument keys, including the "categroy" spelling, are the same ones dojudge writes
		// back out for the registration screen, so the two places must stay in step.
		if (args.containsKey("categroy")) {
			mAlbumCategory = args.getInt("categroy", 0);
		}
		mAlbumPriority = args.getInt("priority",-1);
		
		// A multi-item array arrives as Parcelable[] and is copied element by element into a
		// ShareInfo[], since the array itself cannot be cast; System.arraycopy checks each
		// element's type at run time.
		if (args.containsKey("data")) {
			Parcelable[] parcels = args.getParcelableArray("data");
			mDatas = new ShareInfo[parcels.length];
			System.arraycopy(parcels, 0, mDatas, 0, parcels.length);
		} else 	if (args.containsKey("photo_id")) {
			//データが一件だけの場合
			mDatas = new ShareInfo[1];
			mDatas[0] = (ShareInfo)args.getParcelable("photo_id");	
		}
		
		// Built here, before the view exists, because ensureList reads its type and canSend
		// resolves it when the list is filled.
		mSendIntent = new IntentBuilder().setDatas(mDatas)
				.build();
		
	}
	
	@Override
	@SuppressLint("InflateParams")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		return inflater.inflate(R.layout.fragment_share_list, null, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		mListView = (ListView) view.findViewById(R.id.sharelist);
		// ArrayAdapter renders each row through ListItemInfo.toString, which returns the label.
		ArrayAdapter<ListItemInfo> adapter = new ArrayAdapter<ListItemInfo>(
				getActivity(),
				android.R.layout.simple_expandable_list_item_1,
				ensureList());
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int postion, long id) {

				// The tapped row's package picks the path; the catch-all row has a null package
				// and goes to share, which then leaves the intent without a component so the
				// platform resolves the target itself.
				ListItemInfo info = (ListItemInfo) adapter.getItemAtPosition(postion);
				try {
					// レコレだけは別処理。
					if(PACKAGE_RECOLLE.equals(info.packageName)) {
						dojudge();
					} else {
						share(info.packageName);
					}
				} catch (PackageManager.NameNotFoundException e) {
					// The NameNotFoundException declared by share is only logged, and the list
					// stays open.
					e.printStackTrace();
				}
			}
			
		});
		
	}
	
	/**
	 * One list row: the label shown to the user and the package to send to, or null for the
	 * catch-all row.
	 */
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
	
	/**
	 * Rows are added in a fixed order: the in-app entry first, then each of the four external
	 * packages that resolves mSendIntent, then the catch-all row.
	 */
	private ArrayList<ListItemInfo> ensureList() {
		ArrayList<ListItemInfo> list = new ArrayList<ListItemInfo>();
		// 優先・カテゴリとも -90000 のときは「すべて」のアルバム
		boolean isAll = mAlbumPriority == DBParams.PRIORITY_ALL
				&& mAlbumCategory == DBParams.CATEGORY_ALL;
		if (mSendIntent.getType().indexOf("video") < 0 && !"*/*".equals(mSendIntent.getType()) && !isAll) {
			list.add(new ListItemInfo(
					getString(R.string.send_recolle),
					PACKAGE_RECOLLE));
		}
		// Any item with a PICASA or FACEBOOK media flag turns off every external row, the
		// catch-all included, so the list may hold only the in-app entry or nothing at all.
		boolean picasa = false;
		for (ShareInfo data : mDatas) {
			int flag = data.flag;
			if (flag == DBParams.MEDIAFLAG_PICASA_PHOTO
					|| flag == DBParams.MEDIAFLAG_PICASA_VIDEO) {
				picasa = true;
				break;
			}
		}
		boolean facebook = false;
		for (ShareInfo data : mDatas) {
			int flag = data.flag;
			if (flag == DBParams.MEDIAFLAG_FACEBOOK_PHOTO
					|| flag == DBParams.MEDIAFLAG_FACEBOOK_VIDEO) {
				facebook = true;
				break;
			}
		}
		if (!picasa && !facebook) {
			if (canSend(mSendIntent, PACKAGE_GMAIL)) {
				list.add(new ListItemInfo(
						getString(R.string.send_gmail),
						PACKAGE_GMAIL));
			}
			if (canSend(mSendIntent, PACKAGE_LINE)) {
				list.add(new ListItemInfo(
						getString(R.string.send_line),
						PACKAGE_LINE));
			}
			if (canSend(mSendIntent, PACKAGE_TWITTER)) {
				list.add(new ListItemInfo(
						getString(R.string.send_twitter),
						PACKAGE_TWITTER));
			}
			if (canSend(mSendIntent, PACKAGE_FACEBOOK)) {
				list.add(new ListItemInfo(
						getString(R.string.send_facebook),
						PACKAGE_FACEBOOK));
			}
			// A null package marks the catch-all row, for which share leaves the intent unbound.
			list.add(new ListItemInfo(
					getString(R.string.send_other),
					null));
		}
		return list;
	}
	
	/**
	 * Returns true when any activity in targetPackage answers the intent as a default-category
	 * match; share runs the same query to pick the component, so a row shown here can be bound
	 * there.
	 */
	private boolean canSend(Intent intent, String targetPackage) {
		List<ResolveInfo> lists = getActivity().getPackageManager()
			.queryIntentActivities(
					intent,
					PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo info : lists) {
			if (info.activityInfo.packageName.equals(targetPackage)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// ActionBar
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.setCustomView(R.layout.actionbar_custom_title);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayUseLogoEnabled(true);
		View v = actionBar.getCustomView();
		View backView = v.findViewById(R.id.back);
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		TextView nameView = (TextView) v.findViewById(R.id.name);
		nameView.setText(getResources().getString(R.string.album_share_bar_title));
	}
	
	@Override
	public void onActivityResult(int requestCode, int result, Intent data) {
		super.onActivityResult(requestCode, result, data);
		if (requestCode == AGREE_REQUEST && result == android.app.Activity.RESULT_OK){
			//同意されたので、同意したことを保持
			JsPhotoLib.saveAgreed(getActivity());
			// Running the check again now passes the agreement test, since the flag has just been
			// saved.
			dojudge();
		}
	}
	
	/**
	 * 同意しているかどうか判断します。同意していなければ同意画面（TermsAndConditionsActivity）を表示し、
	 * 同意していれば、他ユーザとの共有設定をします。
	 */
	private void dojudge(){
		
		// Without agreement, the terms screen is started for a result and the flow resumes in
		// onActivityResult; the usage stamp below is skipped as well.
		if (!JsPhotoLib.isAgreed(getActivity())){
			
			//いまだ同意されていないため同意画面へ移動
			Intent intent = new Intent(getActivity(),TermsAndConditionsActivity.class);
			//同意の結果がほしいため、リクエストコードを同意候補ようにして、転送します。
			startActivityForResult(intent, AGREE_REQUEST);
		} else {
			
			// A pending upload blocks sharing: a short toast is shown and the method returns
			// before both the permission task and the usage stamp.
			boolean ret = ShareProviderAccessor.isUploadedMedia(getActivity().getApplicationContext());
			if(ret){
				Toast.makeText(getActivity(),R.string.album_share_error_message_during_upload,Toast.LENGTH_SHORT).show();
				return;
			}
			
			
			// The permission check runs off the main thread, and onPostExecute handles its result
			// back on the main thread.
			new AsyncTask<Void,Void,  JsShareLib.RESULT>(){
				
				@Override
				protected JsShareLib.RESULT doInBackground(Void... params) {
					 return JsShareLib.isPermitCreateAlbum(getActivity());
				}

				/**
				 * アルバム作成可能チェックの結果。
				 * @param result
				 */
				@Override
				protected void onPostExecute(JsShareLib.RESULT result) {
					
					if (result == JsShareLib.RESULT.OK){
						//アルバム作成可能
						
					 	//共有設定して、アルバムを作成する画面(AlbumSharedRegisterActivity)を表示 
						Intent intent = new Intent(getActivity(),AlbumSharedRegisterActivity.class);
					 	// These extras mirror the fragment's own arguments under the same keys, so
					 	// the registration screen knows which album it came from.
					 	intent.putExtra("album_id", mAlbumId);
					 	intent.putExtra("priority", mAlbumPriority);
					 	intent.putExtra("name", mAlbumName);
					 	intent.putExtra("categroy", mAlbumCategory);
					 	//共有する画像のID
					 	HashMap<Long, Boolean> idList = new HashMap<Long, Boolean>();
					 	for (ShareInfo data : mDatas) {
					 		idList.put(data.id, true);
					 	}
					 	intent.putExtra("data", idList);
					 	startActivity(intent);
					
					  	//告知画面を破棄。 
					  	getActivity().finish();	
						
					} else {
						//アルバム作成不可。
						//エラー表示し、処理をやめる。
						final Context appContext = getActivity().getApplicationContext();
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									
									@Override
									public void run() {
										
										int msgInt = R.string.album_share_error_message;;
										if (result == JsShareLib.RESULT.ERROR_IO) {
											msgInt = R.string.jssl__message_error_net_unknown;
										}
										Toast.makeText(appContext,msgInt,Toast.LENGTH_SHORT).show();
									}
								});
							}
						}).start();
					}
					

					 //告知画面を破棄。 
				  	getActivity().finish();	
				}
		
			}.execute();
		
	  }
		// The usage stamp is recorded only when agreement exists, which also means the upload
		// check above passed; it runs in the background whatever the permission result was.
		if (JsPhotoLib.isAgreed(getActivity())) { new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				
				KpiHelper.stamp(getActivity(), new KpiHelper.Builder(
										getActivity(), KpiHelper.Action.SHARE)
										.appendRecolleVersion()
										.appendDeviceName()
										.appendOSVersion()
										.appendShareIntent(KpiHelper.ShareIntent.RECOLLE).build());
				return null;

			}

		}.execute(); }

	}
	/*
	 * レコレ以外（他アプリ）へ共有します。
	 */
	private void share(String packageName) throws PackageManager.NameNotFoundException {
		
		// mSendIntent is reused across taps, so the component and both forms of EXTRA_STREAM left
		// by an earlier tap are cleared first.
		mSendIntent.setComponent(null);
		mSendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, null);
		mSendIntent.putExtra(Intent.EXTRA_STREAM, (String) null);
		// For a named package, the first default-category activity it offers for the intent
		// becomes the explicit component; if none is found, the intent stays unbound.
		if (packageName != null) {
			PackageManager pacMan = getActivity().getPackageManager();
			List<ResolveInfo> lists = pacMan.queryIntentActivities(
					mSendIntent,
					PackageManager.MATCH_DEFAULT_ONLY);
			for (ResolveInfo info : lists) {
				ActivityInfo activityInfo = info.activityInfo;
				if (activityInfo.packageName.equals(packageName)) {
					mSendIntent.setComponent(new ComponentName(
							packageName,
							activityInfo.name));
					break;
				}
			}
		}
		// Each item becomes a MediaStore content URI built from its id; for example, flag 0 with
		// id 42 gives the images external URI with /42 appended, while items with any other flag
		// add nothing.
		ArrayList<Uri> streams = new ArrayList<Uri>();
		for (ShareInfo data : mDatas) {
			if(data.flag == 0){
				streams.add(Uri.withAppendedPath(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						String.valueOf(data.id)));
			}else if(data.flag == 1){
				streams.add(Uri.withAppendedPath(
						MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
						String.valueOf(data.id)));
			}
		}
		// The action chosen by IntentBuilder decides the form of the extra: a list of URIs for
		// multiple items, otherwise the first URI on its own.
		if (mSendIntent.getAction().equals(Intent.ACTION_SEND_MULTIPLE)) {
			mSendIntent.putParcelableArrayListExtra(
					Intent.EXTRA_STREAM,
					streams);
		} else {
			mSendIntent.putExtra(Intent.EXTRA_STREAM, streams.get(0));
		}
		
		startActivity(mSendIntent);
		
		{ new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				
				// The share target recorded is computed from mSendIntent as it was just started,
				// after its component was set above.
				KpiHelper.stamp(getActivity(), new KpiHelper.Builder(
									getActivity(), KpiHelper.Action.SHARE)
									.appendRecolleVersion()
									.appendDeviceName()
									.appendOSVersion()
									.appendShareIntent(KpiHelper.ShareIntent.valueOf(mSendIntent)).build());
				return null;

			}

		}.execute(); }
		
	}

	
}
