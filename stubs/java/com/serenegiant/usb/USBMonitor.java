// Stands in for the UVC USB camera library (com.serenegiant.usb.USBMonitor): reports USB devices that the system's UsbManager has attached, and their permission.
package com.serenegiant.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * The listener is called on the main thread. A device is reported only when UsbManager lists it
 * or announces it; none is made up.
 */
public final class USBMonitor {
    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDettach(UsbDevice device);

        /**
         * @param createNew true when the control block was made for this call
         */
        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        /** The user refused the permission. */
        void onCancel(UsbDevice device);
    }

    /** A device that the app may use. */
    public final class UsbControlBlock {
        private final UsbDevice mDevice;

        /**
         * The block only wraps the device and opens no connection in this stub, unlike the
         * library's control block, which opens the device through UsbManager.
         */
        private UsbControlBlock(UsbDevice device) {
            mDevice = device;
        }

        public int getDeviceId() {
            return mDevice.getDeviceId();
        }
    }

    private final String mPermissionAction;
    private final Context mContext;
    private final UsbManager mUsbManager;
    private final OnDeviceConnectListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<Integer, UsbControlBlock> mCtrlBlocks = new HashMap<>();
    private boolean mRegistered;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null) {
                return;
            }
            final String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                mListener.onAttach(device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                final UsbControlBlock ctrlBlock;
                synchronized (USBMonitor.this) {
                    ctrlBlock = mCtrlBlocks.remove(device.getDeviceId());
                }
                if (ctrlBlock != null) {
                    mListener.onDisconnect(device, ctrlBlock);
                }
                mListener.onDettach(device);
            } else if (mPermissionAction.equals(action)) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    connect(device);
                } else {
                    mListener.onCancel(device);
                }
            }
        }
    };

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("OnDeviceConnectListener should not null.");
        }
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mPermissionAction = mContext.getPackageName() + ".USB_PERMISSION";
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        mListener = listener;
    }

    /**
     * Starts watching; each device already attached is reported by onAttach.
     */
    public synchronized void register() {
        if (mRegistered) {
            return;
        }
        final IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(mPermissionAction);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mReceiver, filter);
        }
        mRegistered = true;
        if (mUsbManager != null) {
            for (final UsbDevice device : mUsbManager.getDeviceList().values()) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onAttach(device);
                    }
                });
            }
        }
    }

    public synchronized void unregister() {
        if (!mRegistered) {
            return;
        }
        mRegistered = false;
        mHandler.removeCallbacksAndMessages(null);
        try {
            mContext.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            // already unregistered
        }
    }

    public synchronized void destroy() {
        unregister();
        mCtrlBlocks.clear();
    }

    /**
     * Connects the device, asking the user first when the app has no permission yet; the answer
     * arrives as onConnect or onCancel.
     *
     * @return true when the request could not be made (no such device attached)
     */
    public synchronized boolean requestPermission(UsbDevice device) {
        if (device == null || mUsbManager == null
                || !mUsbManager.getDeviceList().containsValue(device)) {
            return true;
        }
        if (mUsbManager.hasPermission(device)) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    connect(device);
                }
            });
            return false;
        }
        final Intent intent = new Intent(mPermissionAction).setPackage(mContext.getPackageName());
        final int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        mUsbManager.requestPermission(device, PendingIntent.getBroadcast(mContext, 0, intent, flags));
        return false;
    }

    private void connect(UsbDevice device) {
        UsbControlBlock ctrlBlock;
        boolean createNew = false;
        synchronized (this) {
            ctrlBlock = mCtrlBlocks.get(device.getDeviceId());
            if (ctrlBlock == null) {
                ctrlBlock = new UsbControlBlock(device);
                mCtrlBlocks.put(device.getDeviceId(), ctrlBlock);
                createNew = true;
            }
        }
        mListener.onConnect(device, ctrlBlock, createNew);
    }
}
