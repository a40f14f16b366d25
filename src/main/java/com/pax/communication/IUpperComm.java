package com.pax.communication;

import android.content.Context;

import com.pax.communication.entity.UsbDeviceEntity;
import com.pax.communication.utils.LogUtils;
import com.pax.dal.IDAL;
import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.UsbHostComm;
import com.pax.neptunelite.api.NeptuneLiteUser;

import java.util.ArrayList;
import java.util.List;

/**
 * One link to the device (USB host or COM19). recv/recvNonBlocking throw Exception here because
 * the two links throw different CommException types.
 */
abstract class IUpperComm {
    private static final String TAG = "IUpperComm";
    static final String LIB_NAME = "KW";
    static final String LIB_VERSION = "1.0";
    protected IDAL idal;
    protected ICommUsbHost mCommUsbHost;

    IUpperComm(Context context) {
        try {
            idal = NeptuneLiteUser.getInstance().getDal(context);
        } catch (Exception e) {
            LogUtils.e(e);
        }
        mCommUsbHost = new UsbHostComm(context);
    }

    public List<UsbDeviceEntity> deviceList() {
        List<UsbDeviceEntity> list = new ArrayList<>();
        if (mCommUsbHost == null) return list;
        for (ICommUsbHost.IUsbDeviceInfo info : mCommUsbHost.getPeerDevice()) {
            list.add(new UsbDeviceEntity(info.getDevice().getDeviceName(), LIB_NAME, LIB_VERSION));
        }
        LogUtils.w(TAG, "deviceList size:" + list.size());
        return list;
    }

    public void release() {
        mCommUsbHost = null;
    }

    public abstract void reset();

    public abstract void cancelRecv();

    public abstract EConnectStatus getConnectStatus();

    public abstract boolean portOpen(String portPath);

    public abstract boolean portClose();

    public abstract int write(byte[] data, int waitingMillsecond);

    public abstract int read(byte[] buff, int timeout) throws Exception;

    public abstract void connect();

    public abstract void disConnect();

    public abstract void send(byte[] data);

    public abstract byte[] recv(int expLen) throws Exception;

    public abstract byte[] recvNonBlocking() throws Exception;
}
