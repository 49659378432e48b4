/*
 * Carries a single result report across process boundaries: a success flag, an integer code and
 * two strings. A caller holding a remote binder gets a Proxy from asInterface, which writes the
 * four arguments into a Parcel in a fixed order and sends them as one synchronous transaction. On
 * the receiving side, Stub.onTransact checks the interface token, reads the arguments back in the
 * same order and calls onResponse on the local implementation. A fallback implementation can be
 * installed once per process, and the Proxy calls it when the remote side does not handle the
 * transaction.
 */
package jp.co.telvezo.smartfield;

public interface ILocationUpdateServiceCallback extends android.os.IInterface
{
  /** Default implementation for ILocationUpdateServiceCallback. */
  public static class Default implements jp.co.telvezo.smartfield.ILocationUpdateServiceCallback
  {
    /**
     * Does nothing, and asBinder below returns null, so this object has no binder of its own.
     */
    @Override public void onResponse(boolean bSuccess, int response_code, java.lang.String response_data, java.lang.String ebmsg_id) throws android.os.RemoteException
    {
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements jp.co.telvezo.smartfield.ILocationUpdateServiceCallback
  {
    private static final java.lang.String DESCRIPTOR = "jp.co.telvezo.smartfield.ILocationUpdateServiceCallback";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // Registering this object under DESCRIPTOR makes queryLocalInterface return it, so
      // asInterface can skip the Proxy for callers in the same process.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an jp.co.telvezo.smartfield.ILocationUpdateServiceCallback interface,
     * generating a proxy if needed.
     */
    public static jp.co.telvezo.smartfield.ILocationUpdateServiceCallback asInterface(android.os.IBinder obj)
    {
      // A null binder yields null rather than a Proxy.
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof jp.co.telvezo.smartfield.ILocationUpdateServiceCallback))) {
        return ((jp.co.telvezo.smartfield.ILocationUpdateServiceCallback)iin);
      }
      // The binder is remote or answers to another descriptor, so each call is packed into a
      // Parcel by Proxy.
      return new jp.co.telvezo.smartfield.ILocationUpdateServiceCallback.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      switch (code)
      {
        // A descriptor query is answered with DESCRIPTOR, and the token check below is skipped.
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_onResponse:
        {
          // Throws SecurityException when the parcel's interface token is not DESCRIPTOR.
          data.enforceInterface(descriptor);
          boolean _arg0;
          // The boolean travels as an int, and any nonzero value reads as true, which matches the
          // 1/0 that Proxy writes.
          _arg0 = (0!=data.readInt());
          int _arg1;
          _arg1 = data.readInt();
          java.lang.String _arg2;
          _arg2 = data.readString();
          java.lang.String _arg3;
          _arg3 = data.readString();
          this.onResponse(_arg0, _arg1, _arg2, _arg3);
          // Marks success, so the caller's readException returns without throwing.
          reply.writeNoException();
          return true;
        }
        default:
        {
          // Unknown codes fall through to Binder's own handling.
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements jp.co.telvezo.smartfield.ILocationUpdateServiceCallback
    {
      private android.os.IBinder mRemote;
      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }
      public java.lang.String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      @Override public void onResponse(boolean bSuccess, int response_code, java.lang.String response_data, java.lang.String ebmsg_id) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // The write order here (flag, code, data, id) must match the read order in onTransact.
          _data.writeInt(((bSuccess)?(1):(0)));
          _data.writeInt(response_code);
          _data.writeString(response_data);
          _data.writeString(ebmsg_id);
          // Flags of 0 make this a blocking call that waits for the reply parcel.
          boolean _status = mRemote.transact(Stub.TRANSACTION_onResponse, _data, _reply, 0);
          // A false status means the remote did not handle the code. When a default implementation
          // is set, it takes the call and the reply is not read.
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().onResponse(bSuccess, response_code, response_data, ebmsg_id);
            return;
          }
          // Rethrows an exception the remote side wrote into the reply, and returns normally after
          // writeNoException.
          _reply.readException();
        }
        finally {
          // Both parcels go back to the pool on every path, including the early return.
          _reply.recycle();
          _data.recycle();
        }
      }
      public static jp.co.telvezo.smartfield.ILocationUpdateServiceCallback sDefaultImpl;
    }
    /**
     * Sender and receiver must agree on this code.
     */
    static final int TRANSACTION_onResponse = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    /**
     * Installs the fallback only once. A second call after a successful one throws. A null
     * argument returns false and leaves the slot empty, so a later call can still succeed.
     */
    public static boolean setDefaultImpl(jp.co.telvezo.smartfield.ILocationUpdateServiceCallback impl) {
      if (Stub.Proxy.sDefaultImpl != null) {
        throw new IllegalStateException("setDefaultImpl() called twice");
      }
      if (impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static jp.co.telvezo.smartfield.ILocationUpdateServiceCallback getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  public void onResponse(boolean bSuccess, int response_code, java.lang.String response_data, java.lang.String ebmsg_id) throws android.os.RemoteException;
}
