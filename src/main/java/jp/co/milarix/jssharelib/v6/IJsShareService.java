/*
 * Defines the calls a client makes on a share service over a binder and the code that carries
 * them. Proxy, used when the service lives in another process, writes the interface token and
 * arguments into a Parcel, sends it with a transaction code and reads the status and result back.
 * Stub, which the service extends, checks the token, reads the arguments in the same order, calls
 * its own implementation and writes the status and result. asInterface picks between the local
 * Stub and a new Proxy, so both ends must agree on the descriptor, the codes and the order of
 * every value written.
 */
package jp.co.milarix.jssharelib.v6;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

import jp.co.milarix.jssharelib.v6.model.MediaInfo;

/**
 * JsShareService のバインダインタフェース (AIDL 生成形式)。
 * 各メソッドは JsShareLib の同名の処理に対応する。
 */
public interface IJsShareService extends IInterface {
	/**
	 * Every method throws RemoteException when reached through Proxy and the binder call fails,
	 * for instance because the service process has died.
	 */
	public abstract String getNickname() throws RemoteException;

	public abstract boolean confirmCertifyService() throws RemoteException;

	public abstract boolean certifyService(String nickname, String regId, String iconPath) throws RemoteException;

	/**
	 * The int result is passed through unchanged; the meaning of its values is up to the
	 * implementation.
	 */
	public abstract int certifyUrlService(String albumToken, String comment) throws RemoteException;

	/**
	 * medias travels as a typed list, so each element is written with MediaInfo's writeToParcel
	 * and rebuilt with its CREATOR; a null list arrives as null.
	 */
	public abstract boolean appendAlbumPhoto(long albumId, List<MediaInfo> medias) throws RemoteException;

	public abstract boolean deleteAlbumPhoto(long albumId, long mediaId) throws RemoteException;

	public abstract boolean deleteAlbum(long albumId) throws RemoteException;

	public abstract boolean isPermitCreateAlbum() throws RemoteException;

	public abstract boolean isPermitAppendAlbum() throws RemoteException;

	public abstract int getCanPostPictureCountToNew() throws RemoteException;

	public abstract int getCanPostPictureCountToExist(long albumId) throws RemoteException;

	/**
	 * The three void calls return nothing but still wait for the service, since the proxy sends
	 * them without the one-way flag.
	 */
	public abstract void startConfirmUpdate() throws RemoteException;

	public abstract void startUploadMedia() throws RemoteException;

	public abstract void cancelUploadMedia() throws RemoteException;

	public abstract boolean isAlreadyShared(String albumToken) throws RemoteException;

	public abstract boolean acceptSharing(String notificationCacheId) throws RemoteException;

	public abstract String getSharingURL(String albumToken) throws RemoteException;

	/**
	 * deleteIcon travels as an int, 1 or 0.
	 */
	public abstract boolean updateAccount(String nickname, String iconPath, boolean deleteIcon) throws RemoteException;

	public abstract boolean refreshNotificationCache() throws RemoteException;

	public abstract boolean refreshShareAccount() throws RemoteException;

	public abstract String changeSharingURL(String albumToken) throws RemoteException;

	public static abstract class Stub extends Binder implements IJsShareService {
		/**
		 * Written first by every proxy call, checked by enforceInterface in the stub and used as
		 * the key for the local-interface lookup; both processes must use the same string.
		 */
		private static final String DESCRIPTOR = "jp.co.milarix.jssharelib.v6.IJsShareService";
		/**
		 * Codes start at FIRST_CALL_TRANSACTION, which is 1, and rise by one per method, so
		 * deleteAlbum is 1 + 6 = 7; inserting or reordering entries on one end without the same
		 * change on the other makes a method answer to the wrong code.
		 */
		static final int TRANSACTION_getNickname = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_confirmCertifyService = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_certifyService = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_certifyUrlService = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_appendAlbumPhoto = IBinder.FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_deleteAlbumPhoto = IBinder.FIRST_CALL_TRANSACTION + 5;
		static final int TRANSACTION_deleteAlbum = IBinder.FIRST_CALL_TRANSACTION + 6;
		static final int TRANSACTION_isPermitCreateAlbum = IBinder.FIRST_CALL_TRANSACTION + 7;
		static final int TRANSACTION_isPermitAppendAlbum = IBinder.FIRST_CALL_TRANSACTION + 8;
		static final int TRANSACTION_getCanPostPictureCountToNew = IBinder.FIRST_CALL_TRANSACTION + 9;
		static final int TRANSACTION_getCanPostPictureCountToExist = IBinder.FIRST_CALL_TRANSACTION + 10;
		static final int TRANSACTION_startConfirmUpdate = IBinder.FIRST_CALL_TRANSACTION + 11;
		static final int TRANSACTION_startUploadMedia = IBinder.FIRST_CALL_TRANSACTION + 12;
		static final int TRANSACTION_cancelUploadMedia = IBinder.FIRST_CALL_TRANSACTION + 13;
		static final int TRANSACTION_isAlreadyShared = IBinder.FIRST_CALL_TRANSACTION + 14;
		static final int TRANSACTION_acceptSharing = IBinder.FIRST_CALL_TRANSACTION + 15;
		static final int TRANSACTION_getSharingURL = IBinder.FIRST_CALL_TRANSACTION + 16;
		static final int TRANSACTION_updateAccount = IBinder.FIRST_CALL_TRANSACTION + 17;
		static final int TRANSACTION_refreshNotificationCache = IBinder.FIRST_CALL_TRANSACTION + 18;
		static final int TRANSACTION_refreshShareAccount = IBinder.FIRST_CALL_TRANSACTION + 19;
		/**
		 * The last code is 1 + 20 = 21; any higher code falls through to Binder.onTransact.
		 */
		static final int TRANSACTION_changeSharingURL = IBinder.FIRST_CALL_TRANSACTION + 20;

		/**
		 * Construct the stub at attach it to the interface.
		 */
		public Stub() {
			// Registering this object under DESCRIPTOR lets queryLocalInterface return it directly
			// when a client in the same process asks.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IJsShareService interface, generating a
		 * proxy if needed.
		 */
		public static IJsShareService asInterface(IBinder obj) {
			// A null binder, such as before a service connection exists, gives a null interface.
			if ((obj == null)) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// Same process: the stub itself is returned and calls skip parceling entirely.
			if (((iin != null) && (iin instanceof IJsShareService))) {
				return ((IJsShareService) iin);
			}
			// Another process: a new Proxy wraps the binder on every call to asInterface that
			// reaches here.
			return new IJsShareService.Stub.Proxy(obj);
		}

		/**
		 * The stub is its own Binder, so handing it out gives clients the object to transact
		 * against.
		 */
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			switch (code) {
			// Answers a descriptor query with DESCRIPTOR and no token check.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_getNickname: {
				// enforceInterface reads the token the proxy wrote first and throws a
				// SecurityException if it differs from DESCRIPTOR, before any argument is read.
				data.enforceInterface(DESCRIPTOR);
				String _result = this.getNickname();
				// The no-exception status goes ahead of the result because the proxy calls
				// readException before reading the value.
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}
			case TRANSACTION_confirmCertifyService: {
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.confirmCertifyService();
				reply.writeNoException();
				// Booleans cross as ints: true becomes 1 and false 0, and the proxy treats any
				// non-zero value as true.
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			case TRANSACTION_certifyService: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0;
				// Arguments are read in the order the proxy wrote them, nickname, regId, iconPath;
				// swapping two reads would silently swap the strings.
				_arg0 = data.readString();
				String _arg1;
				_arg1 = data.readString();
				String _arg2;
				_arg2 = data.readString();
				boolean _result = this.certifyService(_arg0, _arg1, _arg2);
				reply.writeNoException();
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			case TRANSACTION_certifyUrlService: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0;
				_arg0 = data.readString();
				String _arg1;
				_arg1 = data.readString();
				int _result = this.certifyUrlService(_arg0, _arg1);
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_appendAlbumPhoto: {
				data.enforceInterface(DESCRIPTOR);
				long _arg0;
				_arg0 = data.readLong();
				List<MediaInfo> _arg1;
				// Rebuilt with MediaInfo.CREATOR; a list the proxy wrote as null comes back null,
				// an empty one as an empty list.
				_arg1 = data.createTypedArrayList(MediaInfo.CREATOR);
				boolean _result = this.appendAlbumPhoto(_arg0, _arg1);
				reply.writeNoException();
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			case TRANSACTION_deleteAlbumPhoto: {
				data.enforceInterface(DESCRIPTOR);
				long _arg0;
				// albumId is read before mediaId, matching the proxy; both are longs, so a swapped
				// order would not be detected.
				_arg0 = data.readLong();
				long _arg1;
				_arg1 = data.readLong();
				boolean _result = this.deleteAlbumPhoto(_arg0, _arg1);
				reply.writeNoException();
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			case TRANSACTION_deleteAlbum: {
				data.enforceInterface(DESCRIPTOR);
				long _arg0;
				_arg0 = data.readLong();
				boolean _result = this.deleteAlbum(_arg0);
				reply.writeNoException();
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			case TRANSACTION_isPermitCreateAlbum: {
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.isPermitCreateAlbum();
				reply.writeNoException();
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			case TRANSACTION_isPermitAppendAlbum: {
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.isPermitAppendAlbum();
				reply.writeNoException();
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			case TRANSACTION_getCanPostPictureCountToNew: {
				data.enforceInterface(DESCRIPTOR);
				int _result = this.getCanPostPictureCountToNew();
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_getCanPostPictureCountToExist: {
				data.enforceInterface(DESCRIPTOR);
				long _arg0;
				_arg0 = data.readLong();
				int _result = this.getCanPostPictureCountToExist(_arg0);
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_startConfirmUpdate: {
				data.enforceInterface(DESCRIPTOR);
				// A void method still writes the status so the waiting proxy's readException
				// returns normally.
				this.startConfirmUpdate();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_startUploadMedia: {
				data.enforceInterface(DESCRIPTOR);
				this.startUploadMedia();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_cancelUploadMedia: {
				data.enforceInterface(DESCRIPTOR);
				this.cancelUploadMedia();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_isAlreadyShared: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0;
				_arg0 = data.readString();
				boolean _result = this.isAlreadyShared(_arg0);
				reply.writeNoException();
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			case TRANSACTION_acceptSharing: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0;
				_arg0 = data.readString();
				boolean _result = this.acceptSharing(_arg0);
				reply.writeNoException();
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			case TRANSACTION_getSharingURL: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0;
				_arg0 = data.readString();
				String _result = this.getSharingURL(_arg0);
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}
			case TRANSACTION_updateAccount: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0;
				_arg0 = data.readString();
				String _arg1;
				_arg1 = data.readString();
				boolean _arg2;
				// The int is turned back into a boolean; any non-zero value counts as true.
				_arg2 = (0 != data.readInt());
				boolean _result = this.updateAccount(_arg0, _arg1, _arg2);
				reply.writeNoException();
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			case TRANSACTION_refreshNotificationCache: {
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.refreshNotificationCache();
				reply.writeNoException();
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			case TRANSACTION_refreshShareAccount: {
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.refreshShareAccount();
				reply.writeNoException();
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			case TRANSACTION_changeSharingURL: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0;
				_arg0 = data.readString();
				String _result = this.changeSharingURL(_arg0);
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}
			}
			// Unknown codes go to Binder.onTransact, which handles the framework's own codes and
			// returns false for the rest.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Each method follows one pattern: obtain two pooled Parcels, write the token and
		 * arguments, transact with flags 0 so the thread blocks until the service replies, read
		 * the status then the result, and recycle both Parcels in finally.
		 */
		private static class Proxy implements IJsShareService {
			/**
			 * The service's binder; every call goes through it.
			 */
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			public IBinder asBinder() {
				// Returns the wrapped remote binder rather than the proxy.
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				// The same string the stub checks with enforceInterface.
				return DESCRIPTOR;
			}

			public String getNickname() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String _result;
				try {
					// The token must be the first value written, because the stub's
					// enforceInterface reads it before anything else.
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getNickname, _data, _reply, 0);
					// readException rethrows, in this thread, an exception the service wrote into
					// the reply; only after it returns is the result read.
					_reply.readException();
					_result = _reply.readString();
				} finally {
					// Recycling in finally returns both Parcels to the pool even when transact or
					// readException throws.
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public boolean confirmCertifyService() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_confirmCertifyService, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public boolean certifyService(String nickname, String regId, String iconPath) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Written in the order nickname, regId, iconPath, which the stub's reads
					// mirror.
					_data.writeString(nickname);
					_data.writeString(regId);
					_data.writeString(iconPath);
					mRemote.transact(Stub.TRANSACTION_certifyService, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public int certifyUrlService(String albumToken, String comment) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(albumToken);
					_data.writeString(comment);
					mRemote.transact(Stub.TRANSACTION_certifyUrlService, _data, _reply, 0);
					_reply.readException();
					// The int is read without conversion, unlike the boolean results.
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public boolean appendAlbumPhoto(long albumId, List<MediaInfo> medias) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeLong(albumId);
					// writeTypedList writes the size and then each element's fields without class
					// names, which is why the stub needs MediaInfo.CREATOR to read them back.
					_data.writeTypedList(medias);
					mRemote.transact(Stub.TRANSACTION_appendAlbumPhoto, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public boolean deleteAlbumPhoto(long albumId, long mediaId) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// albumId goes first, then mediaId.
					_data.writeLong(albumId);
					_data.writeLong(mediaId);
					mRemote.transact(Stub.TRANSACTION_deleteAlbumPhoto, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public boolean deleteAlbum(long albumId) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeLong(albumId);
					mRemote.transact(Stub.TRANSACTION_deleteAlbum, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public boolean isPermitCreateAlbum() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_isPermitCreateAlbum, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public boolean isPermitAppendAlbum() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_isPermitAppendAlbum, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public int getCanPostPictureCountToNew() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getCanPostPictureCountToNew, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public int getCanPostPictureCountToExist(long albumId) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeLong(albumId);
					mRemote.transact(Stub.TRANSACTION_getCanPostPictureCountToExist, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public void startConfirmUpdate() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Although nothing is returned, transact still blocks until the service has
					// run startConfirmUpdate.
					mRemote.transact(Stub.TRANSACTION_startConfirmUpdate, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void startUploadMedia() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_startUploadMedia, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void cancelUploadMedia() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_cancelUploadMedia, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public boolean isAlreadyShared(String albumToken) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(albumToken);
					mRemote.transact(Stub.TRANSACTION_isAlreadyShared, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public boolean acceptSharing(String notificationCacheId) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(notificationCacheId);
					mRemote.transact(Stub.TRANSACTION_acceptSharing, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public String getSharingURL(String albumToken) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(albumToken);
					mRemote.transact(Stub.TRANSACTION_getSharingURL, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public boolean updateAccount(String nickname, String iconPath, boolean deleteIcon) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(nickname);
					_data.writeString(iconPath);
					// deleteIcon is sent as 1 or 0 and read back with a non-zero test.
					_data.writeInt(((deleteIcon) ? (1) : (0)));
					mRemote.transact(Stub.TRANSACTION_updateAccount, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public boolean refreshNotificationCache() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_refreshNotificationCache, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public boolean refreshShareAccount() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_refreshShareAccount, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public String changeSharingURL(String albumToken) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(albumToken);
					mRemote.transact(Stub.TRANSACTION_changeSharingURL, _data, _reply, 0);
					_reply.readException();
					// The returned string is read back as the service wrote it, null included.
					_result = _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}
	}
}
