package com.pax.communication;

import com.pax.communication.entity.UsbDeviceEntity;

import java.util.List;

public interface IGarveliaUsbApi {
    List<UsbDeviceEntity> deviceList();

    boolean portOpen(String portPath);

    boolean portClose();

    int write(byte[] data, int waitingMillsecond);

    int read(byte[] buff, int timeout) throws Exception;
}
