package com.pax.dal;

/**
 * Stand-in for the PAX terminal SDK's system services.
 */
public interface ISys {
    void enableUsbPermissionDialog(boolean enable);
}
