package com.pax.dal;

import com.pax.dal.entity.UartParam;

/**
 * Stand-in for the PAX terminal SDK's channel factory.
 */
public interface ICommManager {
    IComm createUartComm(UartParam param);
}
