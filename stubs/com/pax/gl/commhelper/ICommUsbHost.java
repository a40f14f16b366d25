package com.pax.gl.commhelper;

import android.hardware.usb.UsbDevice;

import java.util.List;

/**
 * Stand-in for the PAX GL communication helper's USB host channel.
 */
public interface ICommUsbHost extends IComm {
    interface IUsbDeviceInfo {
        UsbDevice getDevice();

        boolean isPaxDevice();
    }

    List<IUsbDeviceInfo> getPeerDevice();

    void setUsbDevice(UsbDevice device, Object listener, int interfaceIndex);

    void setPaxSpecialDevice(boolean special);
}
