package com.pax.neptunelite.api;

import android.content.Context;

import com.pax.dal.IComm;
import com.pax.dal.ICommManager;
import com.pax.dal.IDAL;
import com.pax.dal.ISys;
import com.pax.dal.entity.UartParam;
import com.pax.dal.exceptions.CommException;

/**
 * Stand-in for the PAX terminal SDK's entry point. This machine is no PAX terminal: its UART
 * channels (COM19) do not exist, so connecting one fails with a CommException, and the USB
 * permission dialog setting is only kept.
 */
public class NeptuneLiteUser {
    private static NeptuneLiteUser instance;

    public static synchronized NeptuneLiteUser getInstance() {
        if (instance == null) {
            instance = new NeptuneLiteUser();
        }
        return instance;
    }

    public IDAL getDal(Context context) throws Exception {
        return new IDAL() {
            boolean usbPermissionDialog = true;

            @Override
            public ICommManager getCommManager() {
                return UartComm::new;
            }

            @Override
            public ISys getSys() {
                return enable -> usbPermissionDialog = enable;
            }
        };
    }

    private static class UartComm implements IComm {
        private final UartParam param;

        UartComm(UartParam param) {
            this.param = param;
        }

        private CommException noPort() {
            return new CommException(-1, "no UART " + param.getPort() + " on this device");
        }

        @Override public void setRecvTimeout(int timeout) { }
        @Override public void setConnectTimeout(int timeout) { }
        @Override public void setSendTimeout(int timeout) { }
        @Override public void connect() throws CommException { throw noPort(); }
        @Override public void disconnect() { }
        @Override public void send(byte[] data) throws CommException { throw noPort(); }
        @Override public byte[] recv(int expLen) throws CommException { throw noPort(); }
        @Override public byte[] recvNonBlocking() throws CommException { throw noPort(); }
        @Override public void reset() { }
        @Override public void cancelRecv() { }
        @Override public EConnectStatus getConnectStatus() { return EConnectStatus.DISCONNECTED; }
    }
}
