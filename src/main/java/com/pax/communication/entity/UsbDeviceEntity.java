/*
 * Holds a device name together with a library name and version, all three fixed at construction
 * and read back through getters; nothing here checks or changes them.
 */
package com.pax.communication.entity;

public class UsbDeviceEntity {
    private final String deviceName;
    private final String libName;
    private final String libVersion;

    public UsbDeviceEntity(String deviceName, String libName, String libVersion) {
        this.deviceName = deviceName;
        this.libName = libName;
        this.libVersion = libVersion;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getLibName() {
        return libName;
    }

    public String getLibVersion() {
        return libVersion;
    }
}
