/*
 * Exposes JsShareLib operations to bound clients through an AIDL binder. onBind hands out one
 * Stub, and each of its methods calls the matching static JsShareLib method with the application
 * context. Nickname, certify, album and picture-count calls then broadcast their outcome under a
 * JsShareIntent action before returning it. This lets listeners that never bound the service still
 * see results. The update, upload, sharing, account and refresh calls return the library's value
 * directly and send no broadcast.
 */
package jp.co.milarix.jssharelib.v6;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.List;

import jp.co.milarix.jssharelib.v6.model.MediaInfo;

public class JsShareService extends Service {
	
	/**
	 * このクラスが使用するログのタグ
	 */
	private static final String tag = JsShareService.class.getSimpleName();

	/**
	 * Built once per service instance and returned on every bind, so all clients share this
	 * object; it keeps no fields of its own, and all state lives in JsShareLib.
	 */
	private final IJsShareService.Stub mBinder =
			new IJsShareService.Stub(){

		/*
		 * 各呼び出しはJsShareLibへ委譲し、一部は結果をBroadcastでも通知する。
		 */
		
		@Override
		public String getNickname() throws RemoteException {
			// The application context is passed rather than the Service, so the library gets a
			// context that lives as long as the process.
			String nickname = JsShareLib.getNickname(getApplicationContext());
			// Sent before returning, with no receiver permission, so every receiver registered for
			// the action gets the nickname, even if the binding client does not.
			JsShareService.this.sendBroadcast(new Intent(JsShareIntent.ACTION_RESULT_GET_NICKNAME)
					.putExtra(JsShareIntent.EXTRA_NICKNAME, nickname));
			return nickname;
		}

		@Override
		public boolean confirmCertifyService() throws RemoteException {
			boolean result = JsShareLib.confirmCertifyService(getApplicationContext());
			JsShareService.this.sendBroadcast(new Intent(JsShareIntent.ACTION_RESULT_CONFIRM_CERTIFY)
					.putExtra(JsShareIntent.EXTRA_RESULT, result));
			return result;
		}

		@Override
		public boolean certifyService(final String nickname, final String regId, final String iconPath)
				throws RemoteException {
			boolean result = JsShareLib.certifyService(getApplicationContext(), nickname, regId, iconPath);
			JsShareService.this.sendBroadcast(new Intent(JsShareIntent.ACTION_RESULT_CERTIFY_SERVICE)
					.putExtra(JsShareIntent.EXTRA_RESULT, result));
			return result;
		}

		@Override
		public int certifyUrlService(final String albumToken, final String comment) throws RemoteException {
			// JsShareLib returns an int status rather than a boolean; it is passed back to the
			// caller unchanged.
			int result = JsShareLib.certifyUrlService(getApplicationContext(), albumToken, comment);
			// Only exactly 200 counts as success in the broadcast: a return of 201 reaches the
			// caller as 201 but is broadcast as false.
			JsShareService.this.sendBroadcast(new Intent(JsShareIntent.ACTION_RESULT_CERTIFY_SERVICE_ADD_ALBUM)
					.putExtra(JsShareIntent.EXTRA_RESULT, result == 200));
			return result;
		}

		@Override
		public boolean appendAlbumPhoto(final long albumId, final List<MediaInfo> medias)
				throws RemoteException {
			boolean result = JsShareLib.appendAlbumPhoto(getApplicationContext(), albumId, medias);
			JsShareService.this.sendBroadcast(new Intent(JsShareIntent.ACTION_RESULT_APPEND_ALBUM_PHOTO)
					.putExtra(JsShareIntent.EXTRA_RESULT, result));
			return result;
		}

		@Override
		public boolean deleteAlbumPhoto(final long albumId, final long mediaId)
				throws RemoteException {
			boolean result = JsShareLib.deleteAlbumPhoto(getApplicationContext(), albumId, mediaId);
			JsShareService.this.sendBroadcast(new Intent(JsShareIntent.ACTION_RESULT_DELETE_ALBUM_PHOTO)
					.putExtra(JsShareIntent.EXTRA_RESULT, result));
			return result;
		}

		@Override
		public boolean deleteAlbum(final long albumId)
				throws RemoteException {
			boolean result = JsShareLib.deleteAlbum(getApplicationContext(), albumId);
			JsShareService.this.sendBroadcast(new Intent(JsShareIntent.ACTION_RESULT_DELETE_ALBUM)
					.putExtra(JsShareIntent.EXTRA_RESULT, result));
			return result;
		}

		@Override
		public boolean isPermitCreateAlbum() throws RemoteException {
			// OK.equals is called on the constant, so a null from the library yields false instead
			// of throwing; any value other than OK also yields false.
			boolean result = JsShareLib.RESULT.OK.equals(JsShareLib.isPermitCreateAlbum(getApplicationContext()));
			JsShareService.this.sendBroadcast(new Intent(JsShareIntent.ACTION_RESULT_PERMIT_CREATE_ALBUM)
					.putExtra(JsShareIntent.EXTRA_RESULT, result));
			return result;
		}

		@Override
		public boolean isPermitAppendAlbum() throws RemoteException {
			boolean result = JsShareLib.RESULT.OK.equals(JsShareLib.isPermitAppendAlbum(getApplicationContext()));
			JsShareService.this.sendBroadcast(new Intent(JsShareIntent.ACTION_RESULT_PERMIT_APPEND_ALBUM)
					.putExtra(JsShareIntent.EXTRA_RESULT, result));
			return result;
		}

		@Override
		public int getCanPostPictureCountToNew() throws RemoteException {
			// Passing null as the album id selects the count for a new album; the count is
			// broadcast under EXTRA_COUNT rather than EXTRA_RESULT.
			int count = JsShareLib.getCanPostPictureCount(getApplicationContext(), null);
			JsShareService.this.sendBroadcast(new Intent(JsShareIntent.ACTION_RESULT_POST_PICTURE_NEW)
					.putExtra(JsShareIntent.EXTRA_COUNT, count));
			return count;
		}

		@Override
		public int getCanPostPictureCountToExist(final long albumId) throws RemoteException {
			// The second parameter is a reference type, since null is also passed to it, so
			// albumId is boxed to a Long here.
			int count = JsShareLib.getCanPostPictureCount(getApplicationContext(), albumId);
			JsShareService.this.sendBroadcast(new Intent(JsShareIntent.ACTION_RESULT_POST_PICTURE_EXIST)
					.putExtra(JsShareIntent.EXTRA_COUNT, count));
			return count;
		}

		@Override
		public void startConfirmUpdate() throws RemoteException {
			// Returns nothing and sends no broadcast from here; any result reporting is left to
			// JsShareLib.
			JsShareLib.startConfirmUpdate(getApplicationContext(), null);
		}

		@Override
		public void startUploadMedia() throws RemoteException {
			JsShareLib.startUploadMedia(getApplicationContext(), null);
		}

		@Override
		public void cancelUploadMedia() throws RemoteException {
			JsShareLib.cancelUploadMedia(getApplicationContext(), null);
		}

		@Override
		public boolean isAlreadyShared(final String albumToken) throws RemoteException {
			// This and the methods below only relay the library's return value; listeners get no
			// broadcast for them.
			return JsShareLib.isAlreadyShared(getApplicationContext(), albumToken);
		}

		@Override
		public boolean acceptSharing(final String notificationCacheId) throws RemoteException {
			return JsShareLib.acceptSharing(getApplicationContext(), notificationCacheId);
		}

		@Override
		public String getSharingURL(final String albumToken) throws RemoteException {
			return JsShareLib.getSharingURL(getApplicationContext(), albumToken);
		}

		@Override
		public boolean updateAccount(final String nickname, final String iconPath, final boolean deleteIcon)
				throws RemoteException {
			return JsShareLib.updateAccount(getApplicationContext(), nickname, iconPath, deleteIcon);
		}

		@Override
		public boolean refreshNotificationCache() throws RemoteException {
			return JsShareLib.refreshNotificationCache(getApplicationContext());
		}

		@Override
		public boolean refreshShareAccount() throws RemoteException {
			return JsShareLib.refreshShareAccount(getApplicationContext());
		}

		@Override
		public String changeSharingURL(String albumToken)
				throws RemoteException {
			return JsShareLib.changeSharingURL(getApplicationContext(), albumToken);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Every bind, whatever the Intent, receives the same mBinder instance.
		return mBinder;
	}

}
