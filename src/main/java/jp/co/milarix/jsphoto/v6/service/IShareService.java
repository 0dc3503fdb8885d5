/*
 * Defines a binder interface for share operations: creating a share, updating its info or photos,
 * removing it and creating history entries, each answered with a boolean. Stub is the service-side
 * base class: onTransact reads the arguments for each transaction code and calls the
 * implementation. Proxy is the client side: it writes the same arguments in the same order, calls
 * transact and reads the result. asInterface hands back the local object when the binder lives in
 * the caller's process, and a Proxy otherwise. Proxy writes and Stub reads must stay in the same
 * order.
 */
package jp.co.milarix.jsphoto.v6.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import jp.co.milarix.jsphoto.v6.service.dto.AlbumInfo;
import jp.co.milarix.jsphoto.v6.service.dto.HistoryInfo;
import jp.co.milarix.jsphoto.v6.service.dto.PhotoInfo;
import jp.co.milarix.jsphoto.v6.service.dto.ShareInfo;

public interface IShareService extends IInterface {

	/**
	 * Through a Proxy, each call blocks until the service replies, and it throws RemoteException
	 * when the binder transaction fails.
	 */
	public abstract boolean create(ShareInfo shareInfo, AlbumInfo albumInfo,
			PhotoInfo[] photoInfos) throws RemoteException;

	public abstract boolean updateInfo(ShareInfo shareInfo, AlbumInfo albumInfo)
			throws RemoteException;

	public abstract boolean updatePhotos(long shareId, PhotoInfo[] photoInfos)
			throws RemoteException;

	public abstract boolean remove(long shareId) throws RemoteException;

	public abstract boolean createHistory(long shareId,
			HistoryInfo[] historyInfos) throws RemoteException;

	public static abstract class Stub extends Binder implements IShareService {
		/**
		 * Proxy writes this descriptor as the interface token, and each Stub case checks it with
		 * enforceInterface. Both sides must use the same string.
		 */
		private static final String DESCRIPTOR = "jp.co.milarix.jsphoto.v6.service.IShareService";
		/**
		 * The codes are consecutive from FIRST_CALL_TRANSACTION. A client and a service built with
		 * different numbering would dispatch calls to the wrong method.
		 */
		static final int TRANSACTION_create = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_updateInfo = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_updatePhotos = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_remove = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_createHistory = IBinder.FIRST_CALL_TRANSACTION + 4;

		/**
		 * Construct the stub at attach it to the interface.
		 */
		public Stub() {
			// Registering the descriptor lets queryLocalInterface return this object to callers in
			// the same process.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IShareService interface, generating a
		 * proxy if needed.
		 */
		public static IShareService asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// In the same process, the local implementation is called directly with no parceling.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IShareService))) {
				return ((IShareService) iin);
			}
			return new IShareService.Stub.Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			switch (code) {
			// Answers a descriptor query with the interface name.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_create: {
				data.enforceInterface(DESCRIPTOR);
				ShareInfo _arg0;
				// Proxy writes a 1 or 0 presence flag before each parcelable, and 0 is read back
				// as a null argument.
				if ((0 != data.readInt())) {
					_arg0 = ShareInfo.CREATOR.createFromParcel(data);
				} else {
					_arg0 = null;
				}
				AlbumInfo _arg1;
				if ((0 != data.readInt())) {
					_arg1 = AlbumInfo.CREATOR.createFromParcel(data);
				} else {
					_arg1 = null;
				}
				PhotoInfo[] _arg2;
				// A null array written by writeTypedArray (length -1) comes back as null here.
				_arg2 = data.createTypedArray(PhotoInfo.CREATOR);
				boolean _result = this.create(_arg0, _arg1, _arg2);
				// The no-exception marker must come first so that Proxy's readException succeeds.
				// The boolean result follows as 1 or 0.
				reply.writeNoException();
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			case TRANSACTION_updateInfo: {
				data.enforceInterface(DESCRIPTOR);
				ShareInfo _arg0;
				if ((0 != data.readInt())) {
					_arg0 = ShareInfo.CREATOR.createFromParcel(data);
				} else {
					_arg0 = null;
				}
				AlbumInfo _arg1;
				if ((0 != data.readInt())) {
					_arg1 = AlbumInfo.CREATOR.createFromParcel(data);
				} else {
					_arg1 = null;
				}
				boolean _result = this.updateInfo(_arg0, _arg1);
				reply.writeNoException();
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			case TRANSACTION_updatePhotos: {
				data.enforceInterface(DESCRIPTOR);
				long _arg0;
				_arg0 = data.readLong();
				PhotoInfo[] _arg1;
				_arg1 = data.createTypedArray(PhotoInfo.CREATOR);
				boolean _result = this.updatePhotos(_arg0, _arg1);
				reply.writeNoException();
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			case TRANSACTION_remove: {
				data.enforceInterface(DESCRIPTOR);
				long _arg0;
				_arg0 = data.readLong();
				boolean _result = this.remove(_arg0);
				reply.writeNoException();
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			case TRANSACTION_createHistory: {
				data.enforceInterface(DESCRIPTOR);
				long _arg0;
				_arg0 = data.readLong();
				HistoryInfo[] _arg1;
				_arg1 = data.createTypedArray(HistoryInfo.CREATOR);
				boolean _result = this.createHistory(_arg0, _arg1);
				reply.writeNoException();
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			}
			// Codes not handled above fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * The client side, which turns each method call into a transact call on mRemote.
		 */
		private static class Proxy implements IShareService {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			/**
			 * 共有情報を作成します。
			 * 
			 * @param shareInfo
			 *            共有情報。
			 * @param albumInfo
			 *            アルバム情報。
			 * @param photoInfos
			 *            画像情報。
			 * @return 正否。
			 * @throws RemoteException
			 */
			public boolean create(ShareInfo shareInfo, AlbumInfo albumInfo,
					PhotoInfo[] photoInfos) throws RemoteException {
				// Both parcels come from the pool and are recycled in the finally block, even when
				// transact or readException throws.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((shareInfo != null)) {
						_data.writeInt(1);
						shareInfo.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					if ((albumInfo != null)) {
						_data.writeInt(1);
						albumInfo.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					_data.writeTypedArray(photoInfos, 0);
					// Flags 0 make this a synchronous call that waits for the service's reply.
					mRemote.transact(Stub.TRANSACTION_create, _data, _reply, 0);
					// Rethrows an exception the service wrote into the reply.
					_reply.readException();
					_result = ((0 != _reply.readInt()) ? true : false);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			/**
			 * 共有情報を更新します。
			 * 
			 * @param shareInfo
			 *            更新する共有情報。
			 * @param albumInfo
			 *            更新するアルバム情報。
			 * @return 正否。
			 * @throws RemoteException
			 */
			public boolean updateInfo(ShareInfo shareInfo, AlbumInfo albumInfo)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((shareInfo != null)) {
						_data.writeInt(1);
						shareInfo.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					if ((albumInfo != null)) {
						_data.writeInt(1);
						albumInfo.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_updateInfo, _data,
							_reply, 0);
					_reply.readException();
					_result = ((0 != _reply.readInt()) ? true : false);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			/**
			 * 画像を登録します。
			 * 
			 * @param shareId
			 *            共有ID。
			 * @param photoInfos
			 *            登録する画像情報。
			 * @return 正否。
			 * @throws RemoteException
			 */
			public boolean updatePhotos(long shareId, PhotoInfo[] photoInfos)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The share ID must be written before the array, matching the order Stub reads
					// them.
					_data.writeLong(shareId);
					_data.writeTypedArray(photoInfos, 0);
					mRemote.transact(Stub.TRANSACTION_updatePhotos, _data,
							_reply, 0);
					_reply.readException();
					_result = ((0 != _reply.readInt()) ? true : false);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			/**
			 * 共有を削除します。
			 * 
			 * @param shareId
			 *            共有ID。
			 * @return 正否。
			 * @throws RemoteException
			 */
			public boolean remove(long shareId) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Only the share ID is sent, and Stub reads it back with readLong.
					_data.writeLong(shareId);
					mRemote.transact(Stub.TRANSACTION_remove, _data, _reply, 0);
					_reply.readException();
					_result = ((0 != _reply.readInt()) ? true : false);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			/**
			 * 共有履歴を作成します。
			 * 
			 * @param shareId
			 *            共有ID。
			 * @param historyInfos
			 *            共有履歴。
			 * @return 正否。
			 * @throws RemoteException
			 */
			public boolean createHistory(long shareId,
					HistoryInfo[] historyInfos) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The share ID precedes the history array, matching the read order in the
					// createHistory case.
					_data.writeLong(shareId);
					_data.writeTypedArray(historyInfos, 0);
					mRemote.transact(Stub.TRANSACTION_createHistory, _data,
							_reply, 0);
					_reply.readException();
					// A nonzero reply value means the service reported success.
					_result = ((0 != _reply.readInt()) ? true : false);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}
	}
}
