package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the serial-port library (its native part cannot load here): opens the given
 * device path for reading and writing. Line settings (baud rate, flags) are left as the device
 * has them; a pseudo-terminal made in raw mode needs none.
 */
public class SerialPort {
    private final FileInputStream mFileInputStream;
    private final FileOutputStream mFileOutputStream;

    public SerialPort(File device, int baudrate, int flags) throws IOException {
        if (!device.canRead() || !device.canWrite()) {
            throw new IOException("cannot open " + device);
        }
        // A read waits for data and ends with an IOException once the port is closed, so a
        // reading thread does not outlive close().
        mFileInputStream = new FileInputStream(device) {
            @Override
            public int read(byte[] b) throws IOException {
                while (available() == 0) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
                return super.read(b);
            }
        };
        mFileOutputStream = new FileOutputStream(device);
    }

    public InputStream getInputStream() {
        return mFileInputStream;
    }

    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    public void close() {
        try {
            mFileInputStream.close();
            mFileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
