/*
 * Clears Picasa data when the Picasa account has changed since the caller's last sync. execute
 * compares the account now stored with the one passed through setArguments. Only when both exist
 * and differ does it delete every Picasa album row and the Picasa image cache. In every case it
 * ends by broadcasting the Picasa-account completed action.
 */
package jp.quaretix.android.milarix.jsphoto.v6.synchronizer;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import jp.quaretix.android.milarix.jsphoto.imagecache.NetworkImageLoader;
import jp.quaretix.android.milarix.jsphoto.v6.accessor.AccountAccessor;
import jp.quaretix.android.milarix.jsphoto.v6.content.JsPhotoIntent;
import jp.quaretix.android.milarix.jsphoto.v6.provider.PicasaProvider;

public class AccountSynchronizer extends ContextWrapper implements ISynchronizer {
	/**
	 * Optional; when it is null or lacks the account extra, execute sees no previous account and
	 * deletes nothing.
	 */
	private Bundle mArguments;

	public AccountSynchronizer(Context base) {
		super(base);
	}

	public void setArguments(Bundle bundle){
		mArguments = bundle;
	}

	@Override
	public void execute() {
		// Picasaアカウントが変更されたかチェックする。
		String toAccount 	= AccountAccessor.getPicasaAccount(getApplicationContext());
		String fromAccount 	= null;
		if(mArguments!=null&&mArguments.getString(JsPhotoIntent.EXTRA_SYNCHRONIZE_ACCOUNT)!=null){
			fromAccount = mArguments.getString(JsPhotoIntent.EXTRA_SYNCHRONIZE_ACCOUNT);
		}
		// A null on either side counts as unchanged, so a run with no account in the arguments
		// skips the wipe and only broadcasts completion.
		if(toAccount!=null && fromAccount!=null && !toAccount.equals(fromAccount)){
			// アカウントが異なっていた場合、全アルバムを削除する。
			requestNotifyProgress();
			// The progress broadcast goes out first, so listeners learn of the wipe before the
			// deletes and the cache clear run.
			getContentResolver().delete(PicasaProvider.Album.CONTENT_URI, null, null);
			// 画像キャッシュもクリアする。
			NetworkImageLoader.clearPicasaCache(getApplicationContext());
			sendBroadcast(new Intent(SynchronizeIntent.ACTION_PICASAACCOUNT_COMPLETED));
		}else{
			sendBroadcast(new Intent(SynchronizeIntent.ACTION_PICASAACCOUNT_COMPLETED));
		}
	}
	
	@Override
	public void requestNotifyProgress() {
		Intent intent = new Intent(JsPhotoIntent.ACTION_SYNCHRONIZE_ALBUM_PROGRESS);
		intent.putExtra(JsPhotoIntent.EXTRA_SYNCHRONIZE_PROGRESS, 
				4);
		sendBroadcast(intent);
	}
	
	@Override
	public boolean isOnlineTask(){
		return false;
	}

	@Override
	public SynchronizeType getType() {
		return SynchronizeType.PICASAACCOUNT;
	}

	@Override
	public boolean isCancelled() {
		return false;
	}
	
	@Override
	public void cancel(){
		// キャンセルはできない。
	}
}
