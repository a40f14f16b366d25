/*
 * Signals a serial transfer that timed out, carrying the count of bytes moved before it stopped.
 */
package com.garvelia.kscat_a.usbserial.driver;

import java.io.InterruptedIOException;

public class SerialTimeoutException extends InterruptedIOException
{
    public SerialTimeoutException(final String _message, final int _bytesTransferred)
    {
        super(_message);
        // bytesTransferred is the public field inherited from InterruptedIOException, so callers
        // read the partial count there.
        bytesTransferred = _bytesTransferred;
    }
}
