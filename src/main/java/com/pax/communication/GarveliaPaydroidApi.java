package com.pax.communication;

import android.content.Context;

import com.pax.communication.entity.UsbDeviceEntity;

import java.util.List;

/**
 * The device library's API over one link: the USB host (useUsbHost true) or COM19.
 * Print data goes out on the same link as other data.
 */
public class GarveliaPaydroidApi implements IGarveliaPaydroidApi {
    private static final int PRINT_WAIT_MILLIS = 2000;
    private final IUpperComm upperComm;

    public GarveliaPaydroidApi(Context context, boolean useUsbHost) {
        upperComm = useUsbHost ? new UpperUsbHost(context) : new UpperCom19(context);
    }

    @Override
    public List<UsbDeviceEntity> deviceList() {
        return upperComm.deviceList();
    }

    @Override
    public boolean portOpen(String portPath) {
        return upperComm.portOpen(portPath);
    }

    @Override
    public boolean portClose() {
        return upperComm.portClose();
    }

    @Override
    public int write(byte[] data, int waitingMillsecond) {
        return upperComm.write(data, waitingMillsecond);
    }

    @Override
    public int read(byte[] buff, int timeout) throws Exception {
        return upperComm.read(buff, timeout);
    }

    @Override
    public int printWrite(byte[] data) {
        return upperComm.write(data, PRINT_WAIT_MILLIS);
    }
}
