package com.pax.dal;

import com.pax.dal.exceptions.CommException;

/**
 * Stand-in for the PAX terminal SDK's communication channel.
 */
public interface IComm {
    enum EConnectStatus { DISCONNECTED, CONNECTING, CONNECTED }

    void setRecvTimeout(int timeout);

    void setConnectTimeout(int timeout);

    void setSendTimeout(int timeout);

    void connect() throws CommException;

    void disconnect() throws CommException;

    void send(byte[] data) throws CommException;

    byte[] recv(int expLen) throws CommException;

    byte[] recvNonBlocking() throws CommException;

    void reset();

    void cancelRecv();

    EConnectStatus getConnectStatus();
}
