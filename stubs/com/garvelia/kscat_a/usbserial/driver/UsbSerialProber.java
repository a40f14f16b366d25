package com.garvelia.kscat_a.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;

/**
 * Stand-in for the usb-serial driver library: finds the driver for a USB device, from a probe
 * table, or (the default prober) from a CDC communication interface on the device.
 */
public class UsbSerialProber {
    private final ProbeTable mProbeTable;

    public UsbSerialProber(ProbeTable probeTable) {
        mProbeTable = probeTable;
    }

    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber(null);
    }

    /** Returns null when no driver fits the device. */
    public UsbSerialDriver probeDevice(UsbDevice device) {
        // Here only a CDC interface matches; the library's default prober also knows chip ids.
        if (mProbeTable == null) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                    return new CdcAcmSerialDriver(device);
                }
            }
            return null;
        }
        Class<? extends UsbSerialDriver> driverClass = mProbeTable.findDriver(device.getVendorId(), device.getProductId());
        if (driverClass == null) {
            return null;
        }
        try {
            return driverClass.getConstructor(UsbDevice.class).newInstance(device);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
