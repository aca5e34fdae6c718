/*
 * Binder interface through which screens tell LockWechatService to add, remove, unlock or enter
 * locked apps and to change the lock delay. Stub is the service side: it attaches itself under
 * DESCRIPTOR, and onTransact checks the token, reads arguments in the order the Proxy wrote them
 * and calls the matching abstract method. Proxy is the client side: each method writes the token
 * and arguments into a pooled Parcel, makes a blocking transact with that method's code, rethrows
 * any exception the service reported and recycles both parcels. asInterface chooses between the
 * local object and a Proxy.
 */
package com.veltanor.fetionlock.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILockService extends IInterface {
    /**
     * The service keeps at most one record per package name, so repeating this call adds nothing.
     */
    public abstract void addLockedApp(String packageName) throws RemoteException;

    public abstract void removeLockedApp(String packageName) throws RemoteException;

    public abstract void markUnlocked(String packageName) throws RemoteException;

    /**
     * Takes no package: the service moves the first unlocked record it finds to the entered state.
     */
    public abstract void markEntered() throws RemoteException;

    public abstract void resetDelayState() throws RemoteException;

    /**
     * Turns the delay on and sets its length in one call, whereas setDelayMillis only changes the
     * length.
     */
    public abstract void enableDelay(int delayMillis) throws RemoteException;

    public abstract void setDelayMillis(int delayMillis) throws RemoteException;

    public abstract static class Stub extends Binder implements ILockService {
        /**
         * Interface token written first by every Proxy call and checked by enforceInterface, so
         * both sides must use the same string.
         */
        private static final String DESCRIPTOR = "com.veltanor.fetionlock.service.ILockService";
        /**
         * Transaction codes start at 1, the first code Binder leaves for user calls; Proxy and
         * onTransact must agree on each number.
         */
        static final int TRANSACTION_addLockedApp = 1;
        static final int TRANSACTION_removeLockedApp = 2;
        static final int TRANSACTION_markUnlocked = 3;
        static final int TRANSACTION_markEntered = 4;
        static final int TRANSACTION_resetDelayState = 5;
        static final int TRANSACTION_enableDelay = 6;
        static final int TRANSACTION_setDelayMillis = 7;

        public Stub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface in the same process
            // can return it directly.
            attachInterface(this, DESCRIPTOR);
        }

        public static ILockService asInterface(IBinder binder) {
            ILockService service = null;
            // A null binder yields null rather than a Proxy, so callers must be ready for a null
            // result.
            if (null == binder) {
                return service;
            }
            // Non-null only when the binder object lives in this process and was attached under
            // DESCRIPTOR; calls then go straight to it without parceling.
            IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            if (null == iface || !(iface instanceof ILockService)) {
                // A remote binder is wrapped so each call is marshalled through transact.
                service = new Proxy(binder);
            } else {
                service = (ILockService) iface;
            }
            return service;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flag)
                throws RemoteException {
            // Handled codes report true; unknown codes take Binder's own answer from the default
            // branch.
            boolean result = true;
            // Argument slots shared by the cases below; each case fills only the one it needs.
            String packageName = null;
            int delayMillis = 0;
            switch (code) {
                case ILockService.Stub.TRANSACTION_addLockedApp: {
                    // Throws when the parcel's leading token is not DESCRIPTOR, before any
                    // argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    // Read in the order the Proxy wrote: token first, then the package name.
                    packageName = data.readString();
                    addLockedApp(packageName);
                    // Marks success so the caller's readException returns normally instead of
                    // throwing.
                    reply.writeNoException();
                    break;
                }
                case ILockService.Stub.TRANSACTION_removeLockedApp: {
                    data.enforceInterface(DESCRIPTOR);
                    packageName = data.readString();
                    removeLockedApp(packageName);
                    reply.writeNoException();
                    break;
                }
                case ILockService.Stub.TRANSACTION_markUnlocked: {
                    data.enforceInterface(DESCRIPTOR);
                    packageName = data.readString();
                    markUnlocked(packageName);
                    reply.writeNoException();
                    break;
                }
                case ILockService.Stub.TRANSACTION_markEntered: {
                    data.enforceInterface(DESCRIPTOR);
                    markEntered();
                    reply.writeNoException();
                    break;
                }
                case ILockService.Stub.TRANSACTION_resetDelayState: {
                    data.enforceInterface(DESCRIPTOR);
                    resetDelayState();
                    reply.writeNoException();
                    break;
                }
                case ILockService.Stub.TRANSACTION_enableDelay: {
                    data.enforceInterface(DESCRIPTOR);
                    // The int written by Proxy.enableDelay arrives unchanged, e.g. 30000 becomes a
                    // 30000 ms delay.
                    delayMillis = data.readInt();
                    enableDelay(delayMillis);
                    reply.writeNoException();
                    break;
                }
                case ILockService.Stub.TRANSACTION_setDelayMillis: {
                    data.enforceInterface(DESCRIPTOR);
                    delayMillis = data.readInt();
                    setDelayMillis(delayMillis);
                    reply.writeNoException();
                    break;
                }
                // Answers the framework's descriptor query with the same token the calls carry.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    break;
                }
                default: {
                    // Binder handles its own system codes here and returns false for codes it does
                    // not know.
                    result = super.onTransact(code, data, reply, flag);
                    break;
                }
            }
            return result;
        }

        private static class Proxy implements ILockService {
            /**
             * The binder received from bindService; every call below is sent through it.
             */
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Not part of ILockService; returns the same token that each call writes.
             */
            public String getInterfaceDescriptor() {
                return ILockService.Stub.DESCRIPTOR;
            }

            @Override
            public void addLockedApp(String packageName) throws RemoteException {
                // Parcels come from a pool, so both are recycled in finally even when transact
                // throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ILockService.Stub.DESCRIPTOR);
                    data.writeString(packageName);
                    // Flag 0 makes this a two-way call that blocks until the service's onTransact
                    // returns.
                    remote.transact(Stub.TRANSACTION_addLockedApp, data, reply, 0);
                    // Rethrows an exception the service side wrote into the reply; after
                    // writeNoException it returns quietly.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void removeLockedApp(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ILockService.Stub.DESCRIPTOR);
                    data.writeString(packageName);
                    remote.transact(Stub.TRANSACTION_removeLockedApp, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void markUnlocked(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ILockService.Stub.DESCRIPTOR);
                    data.writeString(packageName);
                    remote.transact(Stub.TRANSACTION_markUnlocked, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void markEntered() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ILockService.Stub.DESCRIPTOR);
                    // No argument: the parcel carries only the token, matching the markEntered
                    // case in onTransact.
                    remote.transact(Stub.TRANSACTION_markEntered, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void resetDelayState() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ILockService.Stub.DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_resetDelayState, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void enableDelay(int delayMillis) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ILockService.Stub.DESCRIPTOR);
                    // Int written after the token, matching the readInt in the enableDelay case.
                    data.writeInt(delayMillis);
                    remote.transact(Stub.TRANSACTION_enableDelay, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setDelayMillis(int delayMillis) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ILockService.Stub.DESCRIPTOR);
                    data.writeInt(delayMillis);
                    remote.transact(Stub.TRANSACTION_setDelayMillis, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
