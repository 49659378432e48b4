/*
 * Lets a client register and unregister a location callback with the location update service and
 * ask for an update, or switch sending of locations on or off. Calls cross processes over Binder.
 * Stub.asInterface gives the service object itself in the same process, or a Proxy that writes the
 * token and arguments into a Parcel and blocks on transact. Stub.onTransact on the service side
 * checks the token, rebuilds the arguments, including the callback as its own Proxy, and calls the
 * abstract method. A process-wide default implementation takes calls whose transaction the remote
 * side does not handle.
 */
package jp.co.telvezo.smartfield;

/**
 * Interface of the location update service: registers result callbacks and requests location
 * updates and sending, with a Binder stub and proxy so the call can cross process boundaries.
 */
public interface ILocationUpdateService extends android.os.IInterface
{
  /** Default implementation for ILocationUpdateService. */
  public static class Default implements jp.co.telvezo.smartfield.ILocationUpdateService
  {
    /**
     * Each method of Default returns at once and has no effect.
     */
    @Override public void registerCallback(jp.co.telvezo.smartfield.ILocationUpdateServiceCallback callback) throws android.os.RemoteException
    {
    }
    @Override public void unregisterCallback(jp.co.telvezo.smartfield.ILocationUpdateServiceCallback callback) throws android.os.RemoteException
    {
    }
    @Override public void requestLocationUpdate() throws android.os.RemoteException
    {
    }
    @Override public void requestSendLocation(boolean onOff) throws android.os.RemoteException
    {
    }
    @Override
    public android.os.IBinder asBinder() {
      // No Binder stands behind Default, so asBinder gives null.
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements jp.co.telvezo.smartfield.ILocationUpdateService
  {
    /**
     * Token that every request starts with and that enforceInterface compares; it is also the key
     * of the local lookup in asInterface.
     */
    private static final java.lang.String DESCRIPTOR = "jp.co.telvezo.smartfield.ILocationUpdateService";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // Attaching under DESCRIPTOR lets queryLocalInterface on this Binder return the object
      // itself.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an jp.co.telvezo.smartfield.ILocationUpdateService interface,
     * generating a proxy if needed.
     */
    public static jp.co.telvezo.smartfield.ILocationUpdateService asInterface(android.os.IBinder obj)
    {
      // A null binder gives a null interface, which callers must check.
      if ((obj==null)) {
        return null;
      }
      // Found only for a Stub in this process with the same descriptor; otherwise a Proxy is
      // needed.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof jp.co.telvezo.smartfield.ILocationUpdateService))) {
        return ((jp.co.telvezo.smartfield.ILocationUpdateService)iin);
      }
      // A new Proxy per call for a remote Binder; two calls give two objects over the same Binder.
      return new jp.co.telvezo.smartfield.ILocationUpdateService.Stub.Proxy(obj);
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
        case INTERFACE_TRANSACTION:
        {
          // Replies with the descriptor without a token check, so any caller can find out the
          // interface.
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_registerCallback:
        {
          // Throws SecurityException when the Parcel's leading token is not DESCRIPTOR.
          data.enforceInterface(descriptor);
          jp.co.telvezo.smartfield.ILocationUpdateServiceCallback _arg0;
          // The client's callback arrives as a Binder. For a client in another process,
          // asInterface wraps it in a callback Proxy, and null stays null.
          _arg0 = jp.co.telvezo.smartfield.ILocationUpdateServiceCallback.Stub.asInterface(data.readStrongBinder());
          this.registerCallback(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_unregisterCallback:
        {
          data.enforceInterface(descriptor);
          jp.co.telvezo.smartfield.ILocationUpdateServiceCallback _arg0;
          // For a remote client, a new Proxy is made here, so it is a different object from the
          // one passed to registerCallback. Only their asBinder() results are the same Binder.
          _arg0 = jp.co.telvezo.smartfield.ILocationUpdateServiceCallback.Stub.asInterface(data.readStrongBinder());
          this.unregisterCallback(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_requestLocationUpdate:
        {
          data.enforceInterface(descriptor);
          this.requestLocationUpdate();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_requestSendLocation:
        {
          data.enforceInterface(descriptor);
          boolean _arg0;
          // The boolean travels as an int; any non-zero value is true, and the Proxy writes 1 or
          // 0.
          _arg0 = (0!=data.readInt());
          this.requestSendLocation(_arg0);
          reply.writeNoException();
          return true;
        }
        default:
        {
          // Unknown codes go to Binder's own handling, which returns false for those it does not
          // know.
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    /**
     * Client-side object for a service in another process; each method blocks until the service's
     * method returns, since the flags are 0.
     */
    private static class Proxy implements jp.co.telvezo.smartfield.ILocationUpdateService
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
      @Override public void registerCallback(jp.co.telvezo.smartfield.ILocationUpdateServiceCallback callback) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Sends the callback's Binder, or null when the callback is null or has no Binder, as
          // with Default.
          _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
          // Both Parcels come from the pool and go back in finally, even when transact throws.
          boolean _status = mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
          // Only an unhandled transaction, with a default implementation set, runs the call
          // locally instead of reading the reply.
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().registerCallback(callback);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void unregisterCallback(jp.co.telvezo.smartfield.ILocationUpdateServiceCallback callback) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().unregisterCallback(callback);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void requestLocationUpdate() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_requestLocationUpdate, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().requestLocationUpdate();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void requestSendLocation(boolean onOff) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Example: requestSendLocation(true) writes 1 after the token, and onTransact turns 1
          // back into true.
          _data.writeInt(((onOff)?(1):(0)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_requestSendLocation, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().requestSendLocation(onOff);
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
       * One static slot for every Proxy of this interface in the process, read through
       * getDefaultImpl.
       */
      public static jp.co.telvezo.smartfield.ILocationUpdateService sDefaultImpl;
    }
    /**
     * Codes are FIRST_CALL_TRANSACTION plus the method's position; Stub and Proxy use the same
     * constants, so both processes must agree on the order.
     */
    static final int TRANSACTION_registerCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_unregisterCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_requestLocationUpdate = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_requestSendLocation = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    /**
     * A second call while the slot is filled throws IllegalStateException.
     */
    public static boolean setDefaultImpl(jp.co.telvezo.smartfield.ILocationUpdateService impl) {
      if (Stub.Proxy.sDefaultImpl != null) {
        throw new IllegalStateException("setDefaultImpl() called twice");
      }
      // Null is refused with false and leaves the slot empty.
      if (impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static jp.co.telvezo.smartfield.ILocationUpdateService getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  /**
   * Every call can throw RemoteException when the service's process is unreachable.
   */
  public void registerCallback(jp.co.telvezo.smartfield.ILocationUpdateServiceCallback callback) throws android.os.RemoteException;
  public void unregisterCallback(jp.co.telvezo.smartfield.ILocationUpdateServiceCallback callback) throws android.os.RemoteException;
  public void requestLocationUpdate() throws android.os.RemoteException;
  public void requestSendLocation(boolean onOff) throws android.os.RemoteException;
}
