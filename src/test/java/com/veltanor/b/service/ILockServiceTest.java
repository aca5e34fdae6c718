/*
 * Checks the ILockService binder stub by sending calls through a proxy whose Binder forwards each
 * transaction to the stub. The first test proves two things. asInterface returns the stub itself
 * for a local binder and a proxy for any other. Every call then arrives in order with its
 * argument. The second test reads the descriptor the stub reports, and shows that a parcel written
 * for another descriptor is refused with a SecurityException and reaches no method.
 */
package com.veltanor.b.service;

import static org.junit.Assert.*;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ILockServiceTest {
    /**
     * JUnit builds a new test instance per test, so each test starts with an empty list.
     */
    final List<String> calls = new ArrayList<String>();

    /** The client's Stub: records each call with its argument. */
    final ILockService.Stub stub = new ILockService.Stub() {
        public void lockApp(String packageName) { calls.add("lockApp " + packageName); }
        public void unlockApp(String packageName) { calls.add("unlockApp " + packageName); }
        public void hideApp(String packageName) { calls.add("hideApp " + packageName); }
        public void lockAll() { calls.add("lockAll"); }
        public void unlockAll() { calls.add("unlockAll"); }
        public void setLockDelay(int delay) { calls.add("setLockDelay " + delay); }
        public void setLockMode(int mode) { calls.add("setLockMode " + mode); }
    };

    /** A binder that is not local, so asInterface hands out a Proxy. */
    final IBinder remote = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Forwarding to stub.transact sends the proxy's parcel through the stub's own
            // dispatch, interface-token check included.
            return stub.transact(code, data, reply, flags);
        }
    };

    @Test
    public void callsThroughProxyReachStubIntact() throws RemoteException {
        ILockService proxy = ILockService.Stub.asInterface(remote);
        // A plain Binder has no local interface attached, so asInterface wraps it in a proxy
        // instead of returning the stub.
        assertNotSame(stub, proxy);
        assertSame(stub, ILockService.Stub.asInterface(stub));
        proxy.lockApp("cn.com.fetion");
        proxy.unlockApp("com.a");
        proxy.hideApp("com.b");
        proxy.lockAll();
        proxy.unlockAll();
        proxy.setLockDelay(30000);
        proxy.setLockMode(3);
        // The expected list names each call and its argument in the order they were made through
        // the proxy.
        assertEquals(Arrays.asList("lockApp cn.com.fetion", "unlockApp com.a", "hideApp com.b", "lockAll",
                "unlockAll", "setLockDelay 30000", "setLockMode 3"), calls);
    }

    @Test
    public void descriptorQueryAndForeignParcel() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // INTERFACE_TRANSACTION asks the stub to write its descriptor into the reply.
        assertTrue(stub.transact(IBinder.INTERFACE_TRANSACTION, data, reply, 0));
        assertEquals("com.veltanor.lockwechat.service.ILockService", reply.readString());

        Parcel foreign = Parcel.obtain();
        Parcel refused = Parcel.obtain();
        foreign.writeInterfaceToken("com.other.IService");
        foreign.writeString("com.a");
        // Code 1 is the first call transaction, so this reaches a real method slot, apart from the
        // wrong token.
        remote.transact(1, foreign, refused, 0);
        try {
            // The test expects the refusal to come back in the reply as a SecurityException.
            refused.readException();
            fail("a parcel for another descriptor was taken");
        } catch (SecurityException expected) {
        }
        // An empty list proves that the refused parcel never reached a stub method.
        assertTrue(calls.isEmpty());
    }
}
