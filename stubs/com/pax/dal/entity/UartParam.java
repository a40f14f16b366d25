package com.pax.dal.entity;

/**
 * Stand-in for the PAX terminal SDK's UART parameters: port and "baud,data,parity,stop" text.
 */
public class UartParam {
    private String attr;
    private EUartPort port;

    public void setAttr(String attr) {
        this.attr = attr;
    }

    public String getAttr() {
        return attr;
    }

    public void setPort(EUartPort port) {
        this.port = port;
    }

    public EUartPort getPort() {
        return port;
    }
}
