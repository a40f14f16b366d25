package com.pax.dal;

/**
 * Stand-in for the PAX terminal SDK's device access layer.
 */
public interface IDAL {
    ICommManager getCommManager();

    ISys getSys();
}
