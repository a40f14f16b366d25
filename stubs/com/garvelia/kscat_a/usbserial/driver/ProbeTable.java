package com.garvelia.kscat_a.usbserial.driver;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the usb-serial driver library: maps a vendor/product id pair to a driver class.
 */
public class ProbeTable {
    private final Map<Integer, Class<? extends UsbSerialDriver>> mProbeTable = new HashMap<>();

    public ProbeTable addProduct(int vendorId, int productId, Class<? extends UsbSerialDriver> driverClass) {
        mProbeTable.put((vendorId << 16) | productId, driverClass);
        return this;
    }

    Class<? extends UsbSerialDriver> findDriver(int vendorId, int productId) {
        return mProbeTable.get((vendorId << 16) | productId);
    }
}
