package com.pax.communication;

public enum EConnectStatus {
    CONNECTING, CONNECTED, DISCONNECTED
}
