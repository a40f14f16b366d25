package com.pax.dal.entity;

/**
 * Stand-in for the PAX terminal SDK's UART port names.
 */
public enum EUartPort {
    COM19
}
