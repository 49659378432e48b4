/*
 * USB device events for the manager; in CameraCaptureSessionManager each returns the affected
 * camera's uuid, or "".
 */
package jp.co.telvezo.smartfield.ocam;

import android.hardware.usb.UsbDevice;

public interface IUsbDeviceConnectionListener {
    String onAttach(UsbDevice device);
    String onConnect(UsbDevice device);
    String onDisConnect(UsbDevice device);
    String onDettach(UsbDevice device);
    String onCancel(UsbDevice device);
}
