// Stands in for the UVC USB camera library (com.serenegiant.usb): the per-frame callback.
package com.serenegiant.usb;

import java.nio.ByteBuffer;

public interface IFrameCallback {
    /**
     * @param frame one preview frame in the pixel format given to UVCCamera.setFrameCallback
     */
    void onFrame(ByteBuffer frame);
}
