/*
 * Declares the binder interface through which a push service reports an error to its client, as a
 * code and a count in onErrorResponse. Its Stub, Proxy and default hook follow the same scheme as
 * IPushService. The Proxy writes the token and both ints, and onTransact checks the token and
 * reads them back in that order.
 */
package jp.co.telvezo.smartfield.net;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPushServiceCallback extends IInterface {
  public static abstract class Stub extends Binder implements IPushServiceCallback {
    private static final String DESCRIPTOR = "jp.co.telvezo.smartfield.net.IPushServiceCallback";
    /**
     * The Proxy and onTransact must agree on this code.
     */
    static final int TRANSACTION_onErrorResponse = 1;
    public Stub() {
      this.attachInterface(this, DESCRIPTOR);
    }

    public static IPushServiceCallback asInterface(IBinder obj) {
      if ((obj == null)) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      // Same-process callers get the Stub object itself.
      if (((iin != null) && (iin instanceof IPushServiceCallback))) {
        return ((IPushServiceCallback)iin);
      }
      return new IPushServiceCallback.Stub.Proxy(obj);
    }

    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      java.lang.String descriptor = DESCRIPTOR;
      switch (code) {
        case INTERFACE_TRANSACTION: {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_onErrorResponse: {
          // Throws if the token is not this interface's descriptor.
          data.enforceInterface(descriptor);
          int _arg0;
          // Reads the values in the order the Proxy wrote them, code first and then count.
          // Swapping them would mix up the two values.
          _arg0 = data.readInt();
          int _arg1;
          _arg1 = data.readInt();
          this.onErrorResponse(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
      }
      return super.onTransact(code, data, reply, flags);
    }

    private static class Proxy implements IPushServiceCallback {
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
      public void onErrorResponse(int code, int count) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(code);
          _data.writeInt(count);
          // If the remote side does not handle the code, a registered default implementation
          // receives the same two values.
          boolean _status = mRemote.transact(Stub.TRANSACTION_onErrorResponse, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().onErrorResponse(code, count);
            return;
          }
          // Surfaces on this side any exception thrown by the remote callback.
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      public static IPushServiceCallback sDefaultImpl;
    }

    /**
     * Can be set once only, and a second attempt throws. A null argument returns false and leaves
     * the default unset.
     */
    public static boolean setDefaultImpl(IPushServiceCallback impl) {
      if (IPushServiceCallback.Stub.Proxy.sDefaultImpl != null) {
        throw new IllegalStateException("setDefaultImpl() called twice");
      }
      if (impl != null) {
        IPushServiceCallback.Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }

    public static IPushServiceCallback getDefaultImpl() {
      return IPushServiceCallback.Stub.Proxy.sDefaultImpl;
    }
  }

  public void onErrorResponse(int code, int count) throws RemoteException;

  /**
   * Implementation that ignores every error report and returns a null binder.
   */
  class Default implements IPushServiceCallback {
    public void onErrorResponse(int code, int count) throws RemoteException {
    }

    @Override
    public IBinder asBinder() {
      return null;
    }
  }
}
