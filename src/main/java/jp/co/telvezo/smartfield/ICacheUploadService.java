/*
 * Declares the calls a client makes on the cache upload service: start, three per-media notices,
 * shutdown and registering a progress callback. Each call can cross processes over Binder. A
 * caller turns the service's IBinder into this interface with Stub.asInterface. In the same
 * process it gets the service object itself; otherwise it gets a Proxy that packs each call into a
 * Parcel, headed by DESCRIPTOR and tagged with a transaction code. On the service side,
 * Stub.onTransact checks that token and calls the matching abstract method. setDefaultImpl
 * installs one process-wide fallback, which a Proxy method calls when transact returns false.
 */
package jp.co.telvezo.smartfield;

/**
 * Interface of the cache upload service: starts uploads of the cached files and reports their
 * progress to a callback, with a Binder stub and proxy so the call can cross process boundaries.
 */
public interface ICacheUploadService extends android.os.IInterface
{
  /** Default implementation for ICacheUploadService. */
  public static class Default implements jp.co.telvezo.smartfield.ICacheUploadService
  {
    /**
     * Each method of Default returns at once and has no effect, so an instance can be given to
     * setDefaultImpl as a fallback that ignores calls.
     */
    @Override public void startUpload() throws android.os.RemoteException
    {
    }
    @Override public void notifyImageUpdating() throws android.os.RemoteException
    {
    }
    @Override public void notifyVideoUpdating() throws android.os.RemoteException
    {
    }
    @Override public void notifyAudioUpdating() throws android.os.RemoteException
    {
    }
    @Override public void shutdownUploading() throws android.os.RemoteException
    {
    }
    @Override public void setUploadCallback(jp.co.telvezo.smartfield.ICacheUploadServiceCallback callback) throws android.os.RemoteException
    {
    }
    @Override
    public android.os.IBinder asBinder() {
      // No Binder stands behind Default, so asBinder gives null and a Default object cannot be
      // sent to another process.
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements jp.co.telvezo.smartfield.ICacheUploadService
  {
    /**
     * Interface token that every Proxy writes first into a request and that enforceInterface
     * checks. It is also the key for attachInterface and queryLocalInterface, so both processes
     * must use the same string.
     */
    private static final java.lang.String DESCRIPTOR = "jp.co.telvezo.smartfield.ICacheUploadService";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // Registers this object under DESCRIPTOR, so queryLocalInterface on its own Binder returns
      // it and asInterface hands it out directly in the same process.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an jp.co.telvezo.smartfield.ICacheUploadService interface,
     * generating a proxy if needed.
     */
    public static jp.co.telvezo.smartfield.ICacheUploadService asInterface(android.os.IBinder obj)
    {
      // A null binder, for example before the service is bound, gives null, so callers must check
      // the result.
      if ((obj==null)) {
        return null;
      }
      // Non-null only when obj is a Stub in this process attached with the same descriptor; for a
      // Binder of another process it is null.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof jp.co.telvezo.smartfield.ICacheUploadService))) {
        return ((jp.co.telvezo.smartfield.ICacheUploadService)iin);
      }
      // A new Proxy is made on each call for a remote Binder, and every method of it then becomes
      // a transact.
      return new jp.co.telvezo.smartfield.ICacheUploadService.Stub.Proxy(obj);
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
        // Answers the descriptor without checking a token, so any caller can learn which interface
        // this Binder serves.
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_startUpload:
        {
          // Reads the token at the head of the Parcel and throws SecurityException when it differs
          // from DESCRIPTOR, before the method runs.
          data.enforceInterface(descriptor);
          this.startUpload();
          // Writes the success header that the Proxy's readException reads; without it the caller
          // could not tell success from a reported exception.
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_notifyImageUpdating:
        {
          data.enforceInterface(descriptor);
          this.notifyImageUpdating();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_notifyVideoUpdating:
        {
          data.enforceInterface(descriptor);
          this.notifyVideoUpdating();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_notifyAudioUpdating:
        {
          data.enforceInterface(descriptor);
          this.notifyAudioUpdating();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_shutdownUploading:
        {
          data.enforceInterface(descriptor);
          this.shutdownUploading();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_setUploadCallback:
        {
          data.enforceInterface(descriptor);
          jp.co.telvezo.smartfield.ICacheUploadServiceCallback _arg0;
          // The client wrote the callback's Binder, or null. asInterface gives null for null, the
          // object itself for a local callback, or a callback Proxy that calls back into the
          // client's process.
          _arg0 = jp.co.telvezo.smartfield.ICacheUploadServiceCallback.Stub.asInterface(data.readStrongBinder());
          this.setUploadCallback(_arg0);
          reply.writeNoException();
          return true;
        }
        default:
        {
          // Codes not in this interface go to Binder's own handling, which returns false for codes
          // it does not know.
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    /**
     * Client-side object for a Binder in another process; each method is a blocking round trip
     * through mRemote.
     */
    private static class Proxy implements jp.co.telvezo.smartfield.ICacheUploadService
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
      @Override public void startUpload() throws android.os.RemoteException
      {
        // Two Parcels come from the pool for each call, and the finally block gives both back even
        // when transact throws.
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          // The token goes first because onTransact's enforceInterface reads it before anything
          // else.
          _data.writeInterfaceToken(DESCRIPTOR);
          // Flags 0 make a two-way call: the caller's thread waits until the service's method has
          // returned and the reply is filled.
          boolean _status = mRemote.transact(Stub.TRANSACTION_startUpload, _data, _reply, 0);
          // transact returns false when the remote onTransact did not handle the code. Only then,
          // and only if a default implementation is set, the call runs locally on that object
          // instead of reading the reply.
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().startUpload();
            return;
          }
          // Rethrows an exception the service side wrote into the reply, or returns quietly after
          // the header from writeNoException.
          _reply.readException();
        }
        finally {
          // Neither Parcel is used after this, so both can go back to the pool.
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void notifyImageUpdating() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_notifyImageUpdating, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().notifyImageUpdating();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void notifyVideoUpdating() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_notifyVideoUpdating, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().notifyVideoUpdating();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void notifyAudioUpdating() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_notifyAudioUpdating, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().notifyAudioUpdating();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void shutdownUploading() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_shutdownUploading, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().shutdownUploading();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void setUploadCallback(jp.co.telvezo.smartfield.ICacheUploadServiceCallback callback) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // The callback's Binder is written, or null for a null callback. A Default callback also
          // gives null through asBinder, so the service side then receives null from asInterface.
          _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_setUploadCallback, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().setUploadCallback(callback);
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
       * One static slot per interface, shared by every Proxy in the process; getDefaultImpl reads
       * it and setDefaultImpl fills it.
       */
      public static jp.co.telvezo.smartfield.ICacheUploadService sDefaultImpl;
    }
    /**
     * Codes are FIRST_CALL_TRANSACTION plus the method's position, from startUpload at +0 to
     * setUploadCallback at +5. The Stub's switch and the Proxy's transact use the same constants,
     * so both processes must agree on the numbering.
     */
    static final int TRANSACTION_startUpload = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_notifyImageUpdating = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_notifyVideoUpdating = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_notifyAudioUpdating = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_shutdownUploading = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
    static final int TRANSACTION_setUploadCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
    /**
     * The slot can be filled once. A second call while it is set throws IllegalStateException,
     * even with the same object.
     */
    public static boolean setDefaultImpl(jp.co.telvezo.smartfield.ICacheUploadService impl) {
      if (Stub.Proxy.sDefaultImpl != null) {
        throw new IllegalStateException("setDefaultImpl() called twice");
      }
      // Null is refused with false and leaves the slot empty, so a later call with a real object
      // still succeeds.
      if (impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static jp.co.telvezo.smartfield.ICacheUploadService getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  /**
   * Every method declares RemoteException because a Proxy call can fail in transport, for example
   * when the service's process has died.
   */
  public void startUpload() throws android.os.RemoteException;
  public void notifyImageUpdating() throws android.os.RemoteException;
  public void notifyVideoUpdating() throws android.os.RemoteException;
  public void notifyAudioUpdating() throws android.os.RemoteException;
  public void shutdownUploading() throws android.os.RemoteException;
  public void setUploadCallback(jp.co.telvezo.smartfield.ICacheUploadServiceCallback callback) throws android.os.RemoteException;
}
