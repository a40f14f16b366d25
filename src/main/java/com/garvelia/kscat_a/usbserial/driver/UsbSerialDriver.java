/*
 * Represents one USB device together with the serial ports it exposes.
 */
package com.garvelia.kscat_a.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

public interface UsbSerialDriver
{
    List<UsbSerialPort> getPorts();
    UsbDevice getDevice();
}
