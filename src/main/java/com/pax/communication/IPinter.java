package com.pax.communication;

public interface IPinter {
    int printWrite(byte[] data);
}
