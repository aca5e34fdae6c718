/*
 * Defines a synchronous Binder IPC contract of seven void calls that lock, unlock or hide an app
 * by package name, lock or unlock everything, or set two integer settings. A client gets an
 * ILockService from asInterface. Across processes, each Proxy method writes the interface token
 * and its argument into a parcel, sends it under a fixed transaction code and rethrows any
 * exception the reply reports. On the service side, onTransact picks the case by that code, checks
 * the token, reads the argument in the same order, calls the matching abstract method and writes
 * an empty success reply.
 */
package com.veltanor.b.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract shared by the service process and its clients. The Stub receives calls and
 * Proxy sends them, and both sides must agree on the codes, the descriptor and the argument
 * order.
 */
public interface ILockService extends IInterface {

	/**
	 * The service subclasses this and implements the seven abstract methods, so the same object is
	 * both the Binder that receives transactions and the local implementation.
	 */
	public static abstract class Stub extends Binder implements ILockService {

		/**
		 * Each code must be unique and equal on both sides; renumbering one breaks clients that
		 * still send the old value, and declaration order does not matter.
		 */
		static final int TRANSACTION_hideApp = 3;
		static final int TRANSACTION_lockAll = 4;
		static final int TRANSACTION_lockApp = 1;
		static final int TRANSACTION_setLockDelay = 6;
		static final int TRANSACTION_setLockMode = 7;
		static final int TRANSACTION_unlockAll = 5;
		static final int TRANSACTION_unlockApp = 2;
		/**
		 * Must match exactly on both sides of the connection. It is not derived from this
		 * package's name.
		 */
		private static final String DESCRIPTOR = "com.veltanor.lockwechat.service.ILockService";

		public Stub() {
			// Registers this object under DESCRIPTOR; without it queryLocalInterface finds
			// nothing, so asInterface would wrap even a same-process Stub in a Proxy.
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * A null binder gives null. A same-process binder yields the Stub itself, so calls skip
		 * parceling; any other binder is wrapped in a Proxy.
		 */
		public static ILockService asInterface(IBinder obj) {
			if (obj == null)
				return null;
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// The instanceof check keeps a local interface of another type registered under the
			// same descriptor from being cast here.
			if (iin != null && iin instanceof ILockService)
				return (ILockService) iin;
			else
				return new Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		/**
		 * Returns true for every code handled below; any other code goes to Binder's own handling.
		 */
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			default: {
				return super.onTransact(code, data, reply, flags);
			}
			// interface descriptor query
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_lockApp: {
				// The read order must mirror the write order in Proxy.lockApp: token, then one
				// string.
				data.enforceInterface(DESCRIPTOR);
				lockApp(data.readString());
				// Writes the reply header that Proxy's readException consumes; a case that skipped
				// it would leave the client misreading the reply.
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_unlockApp: {
				data.enforceInterface(DESCRIPTOR);
				unlockApp(data.readString());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_hideApp: {
				data.enforceInterface(DESCRIPTOR);
				hideApp(data.readString());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_lockAll: {
				data.enforceInterface(DESCRIPTOR);
				lockAll();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_unlockAll: {
				data.enforceInterface(DESCRIPTOR);
				unlockAll();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_setLockDelay: {
				data.enforceInterface(DESCRIPTOR);
				// The int is passed on unchecked, so any range check is left to the
				// implementation.
				setLockDelay(data.readInt());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_setLockMode: {
				data.enforceInterface(DESCRIPTOR);
				setLockMode(data.readInt());
				reply.writeNoException();
				return true;
			}
			}
		}

		/**
		 * Each call takes two parcels from the pool and recycles both in finally, so they are
		 * returned even when transact or readException throws.
		 */
		private static class Proxy implements ILockService {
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

			public void lockApp(String packageName) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(packageName);
					// Flags 0 makes this a blocking call: the caller waits until the service's
					// method returns, then readException rethrows any exception recorded in the
					// reply.
					mRemote.transact(TRANSACTION_lockApp, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public void unlockApp(String packageName) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(packageName);
					mRemote.transact(TRANSACTION_unlockApp, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public void hideApp(String packageName) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(packageName);
					mRemote.transact(TRANSACTION_hideApp, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public void lockAll() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// No-argument calls send only the interface token, matching the cases that
					// read nothing after enforceInterface.
					mRemote.transact(TRANSACTION_lockAll, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public void unlockAll() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_unlockAll, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public void setLockDelay(int delay) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(delay);
					mRemote.transact(TRANSACTION_setLockDelay, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public void setLockMode(int mode) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(mode);
					mRemote.transact(TRANSACTION_setLockMode, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

		}

	}

	/**
	 * A Proxy throws RemoteException when the transaction fails, for example when the service
	 * process has died.
	 */
	public void lockApp(String packageName) throws RemoteException;

	public void unlockApp(String packageName) throws RemoteException;

	public void hideApp(String packageName) throws RemoteException;

	public void lockAll() throws RemoteException;

	public void unlockAll() throws RemoteException;

	public void setLockDelay(int delay) throws RemoteException;

	public void setLockMode(int mode) throws RemoteException;

}
