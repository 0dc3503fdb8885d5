/*
 * Defines the Binder IPC contract for sync operations: checking whether the sync manager is idle,
 * running all sync types or chosen ones, and cancelling one. The service side extends Stub, whose
 * onTransact maps each transaction code to a call on the four methods. The client side gets a
 * Proxy from asInterface, which writes the arguments into a Parcel and sends them through the
 * remote binder. Stub and Proxy must write and read the same values in the same order under the
 * same code, or the arguments will be read wrongly.
 */
package jp.quaretix.android.milarix.jsphoto.v6.synchronizer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 同期操作のIPCインターフェース 
 */
public interface ISynchronizeManager extends IInterface {
    
    public abstract class Stub extends Binder implements
            ISynchronizeManager {
        /**
         * Interface token that Proxy writes first in every call and that onTransact checks with
         * enforceInterface; both sides must use the same string or the call is rejected.
         */
        private static final String DESCRIPTOR =
                "jp.quaretix.android.milarix.jsphoto.v6.synchronizer.ISynchronizeManager";

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface
            // find it when the caller is in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an ISynchronizeManager interface,
         * generating a proxy if needed.
         */
        public static ISynchronizeManager asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // Within the same process this returns the Stub itself, so calls go straight to the
            // object and skip Parcel marshalling; otherwise a Proxy is built around the remote
            // binder.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ISynchronizeManager))) {
                return ((ISynchronizeManager) iin);
            }
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Codes run in sequence from FIRST_CALL_TRANSACTION (isIdle first, cancel fourth); Proxy
         * and onTransact share these constants, so reordering them changes what a client in
         * another process would call.
         */
        static final int TRANSACTION_isIdle = (IBinder.FIRST_CALL_TRANSACTION);
        static final int TRANSACTION_executeAll = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_execute = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_cancel = (IBinder.FIRST_CALL_TRANSACTION + 3);

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code)
            {
            // Answers the standard descriptor query so the binder can report which interface it
            // serves.
            case INTERFACE_TRANSACTION:
            {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_isIdle:
            {
                data.enforceInterface(DESCRIPTOR);
                boolean _result = this.isIdle();
                reply.writeNoException();
                // The boolean travels as an int, 1 or 0; Proxy.isIdle turns it back with 0 !=
                // readInt.
                reply.writeInt(((_result) ? (1) : (0)));
                return true;
            }
            case TRANSACTION_executeAll:
            {
                data.enforceInterface(DESCRIPTOR);
                boolean afterRebuild = 0 != data.readInt();
                this.executeAll(afterRebuild);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_execute:
            {
                data.enforceInterface(DESCRIPTOR);
                boolean afterRebuild = 0 != data.readInt();
                // Reads an array length and then each element with SynchronizeType.CREATOR,
                // mirroring writeTypedArray in Proxy.execute; a null array sent by the caller
                // comes back as null.
                SynchronizeType[] types = data.createTypedArray(SynchronizeType.CREATOR);
                this.execute(afterRebuild, types);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_cancel:
            {
                data.enforceInterface(DESCRIPTOR);
                // An int flag comes before the optional value: 0 means the caller passed null, and
                // any other value means a SynchronizeType parcel follows, as Proxy.cancel writes
                // it.
                SynchronizeType type = null;
                if (0 != data.readInt()) {
                    type = SynchronizeType.CREATOR.createFromParcel(data);
                }
                this.cancel(type);
                reply.writeNoException();
                return true;
            }
            }
            // Codes not handled above go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ISynchronizeManager {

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

            public boolean isIdle() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_isIdle, _data, _reply, 0);
                    // Rethrows an exception that the remote side wrote in place of
                    // writeNoException; it must be read before any result value.
                    _reply.readException();
                    return 0 != _reply.readInt();
                } finally {
                    // The finally block returns both pooled parcels even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void executeAll(boolean afterRebuild) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(afterRebuild ? 1 : 0);
                    mRemote.transact(TRANSACTION_executeAll, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void execute(boolean afterRebuild, SynchronizeType[] types) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(afterRebuild ? 1 : 0);
                    // Flags 0 is passed, so each element is written in its plain form, which
                    // createTypedArray on the Stub side reads.
                    _data.writeTypedArray(types, 0);
                    mRemote.transact(TRANSACTION_execute, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void cancel(SynchronizeType type) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (null != type) {
                        _data.writeInt(1);
                        type.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_cancel, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    public boolean isIdle() throws RemoteException;

    public void executeAll(boolean afterRebuild) throws RemoteException;

    public void execute(boolean afterRebuild, SynchronizeType[] types) throws RemoteException;

    public void cancel(SynchronizeType type) throws RemoteException;
}
