/*
 * Wraps one blocking TCP socket and its two streams, all held in fields that connect fills and
 * disConnect clears. A caller connects first, then uses send and recv, which check those fields
 * and do nothing or return null when there is no open connection. recv reads a single chunk per
 * call.
 */
package com.garvelia.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

public class SocketComm {
    /**
     * Upper bound on the bytes one recv call can return, so a longer message needs repeated calls.
     */
    protected final int SIZE_OF_READ_BUFFER = 4096;
    protected InputStream inputStream = null;
    protected OutputStream outputStream = null;
    protected Socket socket = null;

    public void connect(String host, int port, int timeoutMsConnect, int timeoutMsRead) throws IOException {
        // Closes any earlier connection, so calling connect twice does not leave the old socket
        // open.
        disConnect();
        socket = new Socket();
        // Must run after the new Socket exists, since setReceiveTimeout dereferences the socket
        // field.
        setReceiveTimeout(timeoutMsRead);
        // A connect timeout of zero or below falls through to the connect call without a timeout.
        if (timeoutMsConnect > 0) {
            socket.connect(new InetSocketAddress(host, port), timeoutMsConnect);
        } else {
            socket.connect(new InetSocketAddress(host, port));
        }
        outputStream = socket.getOutputStream();
        inputStream = socket.getInputStream();
    }

    /**
     * Closes the input stream, then the output stream, then the socket; if a close throws, the
     * fields after it keep their old values.
     */
    public void disConnect() throws IOException {
        if (inputStream != null) inputStream.close();
        if (outputStream != null) outputStream.close();
        if (socket != null) socket.close();
        inputStream = null;
        outputStream = null;
        socket = null;
    }

    public boolean isConnected() {
        if (socket != null) {
            return socket.isConnected();
        }
        return false;
    }

    public byte[] recv() throws IOException {
        int length = 0;

        byte[] readBuffer = new byte[SIZE_OF_READ_BUFFER];
        byte[] recvData = null;

        // Socket.isConnected stays true after close once a socket has connected, so isClosed is
        // tested as well; if any check fails, length stays 0 and null is returned.
        if (socket != null && socket.isClosed() == false && isConnected() && inputStream != null) {
            length = inputStream.read(readBuffer);
        }

        // read returns -1 when the peer has closed its side, and the connection is torn down
        // before the exception is raised.
        if (length < 0) {
            disConnect();
            throw new IOException("Disconnected");
        }

        if (length > 0) {
            recvData = new byte[length];
            System.arraycopy(readBuffer, 0, recvData, 0, length);
        }
        return recvData;
    }

    public void send(byte[] sendData) throws IOException {
        // Sending with no open connection is silently ignored.
        if (socket != null && socket.isClosed() == false && isConnected()) {
            if (outputStream != null) outputStream.write(sendData);
        }
    }

    public void setReceiveTimeout(int timeoutMsRead) throws SocketException {
        // Negative values become 0, which Socket.setSoTimeout treats as waiting forever; with a
        // positive value a blocked read throws SocketTimeoutException.
        if (timeoutMsRead < 0) timeoutMsRead = 0;
        socket.setSoTimeout(timeoutMsRead);
    }
}
