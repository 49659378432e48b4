/*
 * Declares the binder interface for a push service, with two calls: setCallback and
 * connectPushServer. Stub.asInterface gives callers in the same process the Stub object itself.
 * Callers in other processes get a Proxy, which writes the interface token and arguments into a
 * Parcel and sends a numbered transaction. The receiving side extends Stub, whose onTransact
 * checks the token, reads the arguments in the same order and calls the matching method. When a
 * transaction is not handled, the Proxy hands the call to a default implementation that can be
 * registered once through setDefaultImpl.
 */
package jp.co.telvezo.smartfield.net;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPushService extends IInterface {
  public static abstract class Stub extends Binder implements IPushService {
    private static final String DESCRIPTOR = "jp.co.telvezo.smartfield.net.IPushService";
    /**
     * The Proxy and onTransact must use the same transaction codes.
     */
    static final int TRANSACTION_setCallback = 1;
    static final int TRANSACTION_connectPushServer = 2;
    public Stub() {
      this.attachInterface(this, DESCRIPTOR);
    }

    public static IPushService asInterface(IBinder obj) {
      if ((obj == null)) {
        return null;
      }
      // A non-null match means the object lives in this process, so it is returned directly
      // without a Proxy.
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin != null) && (iin instanceof IPushService))) {
        return ((IPushService)iin);
      }
      return new IPushService.Stub.Proxy(obj);
    }

    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      java.lang.String descriptor = DESCRIPTOR;
      switch (code) {
        // Answers a descriptor query with the interface name.
        case INTERFACE_TRANSACTION: {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_setCallback: {
          // Throws if the caller's interface token differs from DESCRIPTOR.
          data.enforceInterface(descriptor);
          IPushServiceCallback _arg0;
          // A null binder gives a null callback.
          _arg0 = IPushServiceCallback.Stub.asInterface(data.readStrongBinder());
          this.setCallback(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_connectPushServer: {
          data.enforceInterface(descriptor);
          this.connectPushServer();
          reply.writeNoException();
          return true;
        }
      }
      // Codes not handled here are passed on to Binder.
      return super.onTransact(code, data, reply, flags);
    }

    private static class Proxy implements IPushService {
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

      @Override
      public void setCallback(IPushServiceCallback callback) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // A null callback is sent as a null binder.
          _data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
          // False means the remote side did not handle the code. In that case a registered default
          // implementation is used instead.
          boolean _status = mRemote.transact(Stub.TRANSACTION_setCallback, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().setCallback(callback);
            return;
          }
          // Rethrows on this side any exception the remote method wrote into the reply.
          _reply.readException();
        }
        finally {
          // Both parcels go back to the pool on every path, including when an exception is thrown.
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void connectPushServer() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_connectPushServer, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().connectPushServer();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Shared by every Proxy of this interface.
       */
      public static IPushService sDefaultImpl;
    }

    /**
     * The default can be set only once, and a second attempt throws. A null argument returns false
     * and leaves the default unset.
     */
    public static boolean setDefaultImpl(IPushService impl) {
      if (IPushService.Stub.Proxy.sDefaultImpl != null) {
        throw new IllegalStateException("setDefaultImpl() called twice");
      }
      if (impl != null) {
        IPushService.Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }

    public static IPushService getDefaultImpl() {
      return IPushService.Stub.Proxy.sDefaultImpl;
    }
  }

  public void setCallback(IPushServiceCallback callback) throws RemoteException;

  public void connectPushServer() throws RemoteException;

  /**
   * Implementation whose calls do nothing and which has no binder.
   */
  class Default implements IPushService {
    public void setCallback(IPushServiceCallback callback) throws RemoteException {
    }

    public void connectPushServer() throws RemoteException {
    }

    @Override
    public IBinder asBinder() {
      return null;
    }
  }
}
