/*
 * Carries upload progress from the cache upload service back to its client. Each report is an
 * upload type with a count or total, and failures add a message. The service gets this object
 * through ICacheUploadService.setUploadCallback as a Binder and wraps it with Stub.asInterface. A
 * call on the service side then goes through a Proxy: it writes the token and the arguments into a
 * Parcel, and the client's Stub.onTransact reads them back in the same order and calls the
 * implementation. Default and the static default slot give a local fallback when a transaction is
 * not handled.
 */
package jp.co.telvezo.smartfield;

/**
 * Callback interface for the progress of cache uploads, with a Binder stub and proxy so the call
 * can cross process boundaries.
 */
public interface ICacheUploadServiceCallback extends android.os.IInterface
{
  /** Default implementation for ICacheUploadServiceCallback. */
  public static class Default implements jp.co.telvezo.smartfield.ICacheUploadServiceCallback
  {
    /**
     * Each method of Default returns at once and has no effect.
     */
    @Override public void onCurrentStatus(int uploadType, long currentCount) throws android.os.RemoteException
    {
    }
    @Override public void onStartToUpload(int uploadType, long currentCount) throws android.os.RemoteException
    {
    }
    @Override public void onSucceededToUpload(int uploadType, long total) throws android.os.RemoteException
    {
    }
    @Override public void onFileUploadFailure(int uploadType, long totalCount, java.lang.String errorMessage) throws android.os.RemoteException
    {
    }
    @Override
    public android.os.IBinder asBinder() {
      // Default has no Binder, so asBinder gives null; sent through setUploadCallback it arrives
      // on the service side as a null callback.
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements jp.co.telvezo.smartfield.ICacheUploadServiceCallback
  {
    /**
     * Token checked by enforceInterface on every call and used as the key for the local lookup in
     * asInterface; both sides must use the same string.
     */
    private static final java.lang.String DESCRIPTOR = "jp.co.telvezo.smartfield.ICacheUploadServiceCallback";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // Registers this object under DESCRIPTOR so that, in the same process, asInterface returns
      // it without a Proxy.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an jp.co.telvezo.smartfield.ICacheUploadServiceCallback interface,
     * generating a proxy if needed.
     */
    public static jp.co.telvezo.smartfield.ICacheUploadServiceCallback asInterface(android.os.IBinder obj)
    {
      // No Binder, no callback: null is passed on, so the code receiving it must handle null.
      if ((obj==null)) {
        return null;
      }
      // Non-null only for a Stub of this process with the same descriptor; a Binder of another
      // process needs a Proxy.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof jp.co.telvezo.smartfield.ICacheUploadServiceCallback))) {
        return ((jp.co.telvezo.smartfield.ICacheUploadServiceCallback)iin);
      }
      return new jp.co.telvezo.smartfield.ICacheUploadServiceCallback.Stub.Proxy(obj);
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
        // Answers the descriptor unchecked, so a caller can ask which interface this Binder
        // serves.
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_onCurrentStatus:
        {
          // Rejects the call with SecurityException when the leading token is not DESCRIPTOR,
          // before any argument is read.
          data.enforceInterface(descriptor);
          int _arg0;
          // Arguments are read in the order the Proxy wrote them, int then long. Reading them in
          // another order would mix up the values, because a Parcel holds no field names.
          _arg0 = data.readInt();
          long _arg1;
          _arg1 = data.readLong();
          this.onCurrentStatus(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_onStartToUpload:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          long _arg1;
          _arg1 = data.readLong();
          this.onStartToUpload(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_onSucceededToUpload:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          long _arg1;
          _arg1 = data.readLong();
          this.onSucceededToUpload(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_onFileUploadFailure:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          long _arg1;
          _arg1 = data.readLong();
          java.lang.String _arg2;
          // Third value after the int and the long, matching writeString in the Proxy; a null
          // message written there comes back as null.
          _arg2 = data.readString();
          this.onFileUploadFailure(_arg0, _arg1, _arg2);
          reply.writeNoException();
          return true;
        }
        default:
        {
          // Codes outside this interface go to Binder's own handling, which returns false for
          // those it does not know.
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    /**
     * Used on the service side to reach the client's callback; each method blocks its caller until
     * the client's method has returned.
     */
    private static class Proxy implements jp.co.telvezo.smartfield.ICacheUploadServiceCallback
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
      @Override public void onCurrentStatus(int uploadType, long currentCount) throws android.os.RemoteException
      {
        // Both Parcels come from the pool and are recycled in finally, also when transact throws.
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Example: onCurrentStatus(1, 42) writes the token, the int 1 and the long 42, and
          // onTransact reads 1 and 42 back in that order.
          _data.writeInt(uploadType);
          _data.writeLong(currentCount);
          // Flags 0 make a two-way call, so a slow callback in the client also delays the service
          // thread that reports.
          boolean _status = mRemote.transact(Stub.TRANSACTION_onCurrentStatus, _data, _reply, 0);
          // Only when the client's onTransact leaves the code unhandled, and a default
          // implementation is set, the report goes to that local object instead.
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().onCurrentStatus(uploadType, currentCount);
            return;
          }
          // Rethrows an exception the client's method reported, or returns after the success
          // header.
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void onStartToUpload(int uploadType, long currentCount) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(uploadType);
          _data.writeLong(currentCount);
          boolean _status = mRemote.transact(Stub.TRANSACTION_onStartToUpload, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().onStartToUpload(uploadType, currentCount);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void onSucceededToUpload(int uploadType, long total) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(uploadType);
          _data.writeLong(total);
          boolean _status = mRemote.transact(Stub.TRANSACTION_onSucceededToUpload, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().onSucceededToUpload(uploadType, total);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void onFileUploadFailure(int uploadType, long totalCount, java.lang.String errorMessage) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(uploadType);
          _data.writeLong(totalCount);
          // The message goes last, after the upload type and the count, which is the order
          // onTransact reads them.
          _data.writeString(errorMessage);
          boolean _status = mRemote.transact(Stub.TRANSACTION_onFileUploadFailure, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().onFileUploadFailure(uploadType, totalCount, errorMessage);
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
       * Static slot shared by every Proxy of this interface in the process, filled once by
       * setDefaultImpl.
       */
      public static jp.co.telvezo.smartfield.ICacheUploadServiceCallback sDefaultImpl;
    }
    /**
     * Codes are FIRST_CALL_TRANSACTION plus the method's position, +0 to +3. Stub and Proxy share
     * these constants, so both processes must use the same numbering.
     */
    static final int TRANSACTION_onCurrentStatus = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_onStartToUpload = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_onSucceededToUpload = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_onFileUploadFailure = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    /**
     * Throws IllegalStateException when the slot is already filled, so it can be set only once per
     * process.
     */
    public static boolean setDefaultImpl(jp.co.telvezo.smartfield.ICacheUploadServiceCallback impl) {
      if (Stub.Proxy.sDefaultImpl != null) {
        throw new IllegalStateException("setDefaultImpl() called twice");
      }
      // A null argument returns false and leaves the slot empty.
      if (impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static jp.co.telvezo.smartfield.ICacheUploadServiceCallback getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  /**
   * Each report can throw RemoteException, for example when the client's process has gone.
   */
  public void onCurrentStatus(int uploadType, long currentCount) throws android.os.RemoteException;
  public void onStartToUpload(int uploadType, long currentCount) throws android.os.RemoteException;
  public void onSucceededToUpload(int uploadType, long total) throws android.os.RemoteException;
  public void onFileUploadFailure(int uploadType, long totalCount, java.lang.String errorMessage) throws android.os.RemoteException;
}
