/*
 * Builds a USB serial prober from a lookup table of three fixed vendor/product ID pairs, mapping
 * one to the CDC-ACM driver and two to the FTDI driver, so devices with these IDs get those
 * drivers.
 */
package com.garvelia.kscat_a.usbserial;

import com.garvelia.kscat_a.usbserial.driver.CdcAcmSerialDriver;
import com.garvelia.kscat_a.usbserial.driver.FtdiSerialDriver;
import com.garvelia.kscat_a.usbserial.driver.ProbeTable;
import com.garvelia.kscat_a.usbserial.driver.UsbSerialProber;

class CustomProber {

    static UsbSerialProber getCustomProber() {
        ProbeTable customTable = new ProbeTable();
        customTable.addProduct(0x16C0, 0x087E, CdcAcmSerialDriver.class);
        customTable.addProduct(0x1234, 0x0001, FtdiSerialDriver.class);
        customTable.addProduct(0x1234, 0x0002, FtdiSerialDriver.class);
        return new UsbSerialProber(customTable);
    }
}
