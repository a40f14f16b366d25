/*
 * Works on the GATT link held by LinkBLTService.mService. enableExchangeBLTService turns on
 * notifications, so received data arrives through LinkBLTService's callback. sendBLTServiceAllData
 * writes data piece by piece and uses the link's mWriteDone semaphore to wait for each write
 * callback before sending the next piece.
 */
package com.garvelia.kscat_a.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.util.concurrent.TimeUnit;

/**
 * Data exchange over LinkBLTService's UART link: notifications of the TX characteristic on, and
 * writes to the RX characteristic in 20-byte pieces, each waiting for its write callback.
 */
public class ExchangeBLTService {
    private static final String TAG = "ExchangeBLTService";
    private static final int BLE_PACKET_SIZE = 20;
    private static final int WRITE_WAIT_MILLIS = 1000;

    /**
     * Returns null until the service is bound and a GATT link exists. It also returns null when
     * the device has no UART service or service discovery has not run.
     */
    private static BluetoothGattService uartService() {
        if (LinkBLTService.mService == null || LinkBLTService.mService.mBluetoothGatt == null) {
            return null;
        }
        return LinkBLTService.mService.mBluetoothGatt.getService(LinkBLTService.RX_SERVICE_UUID);
    }

    public static void enableExchangeBLTService() {
        BluetoothGattService service = uartService();
        if (service == null) {
            Log.e(TAG, "UART service not found");
            return;
        }
        BluetoothGatt gatt = LinkBLTService.mService.mBluetoothGatt;
        BluetoothGattCharacteristic tx = service.getCharacteristic(LinkBLTService.TX_CHAR_UUID);
        // Both steps are needed: the local call routes notifications to the callback, and the
        // descriptor write asks the device to send them.
        gatt.setCharacteristicNotification(tx, true);
        BluetoothGattDescriptor descriptor = tx.getDescriptor(LinkBLTService.CCCD);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

    /** Returns the count of bytes written, or -1 when the link is not ready or a write fails. */
    public static int sendBLTServiceAllData(byte[] data) {
        BluetoothGattService service = uartService();
        if (service == null) {
            return -1;
        }
        LinkBLTService link = LinkBLTService.mService;
        BluetoothGattCharacteristic rx = service.getCharacteristic(LinkBLTService.RX_CHAR_UUID);
        // Clears permits left over from earlier writes, so each tryAcquire below matches a write
        // made by this call.
        link.mWriteDone.drainPermits();
        try {
            // 45 bytes go out as pieces of 20, 20 and 5. Empty data writes nothing and returns 0.
            for (int off = 0; off < data.length; off += BLE_PACKET_SIZE) {
                byte[] piece = new byte[Math.min(BLE_PACKET_SIZE, data.length - off)];
                System.arraycopy(data, off, piece, 0, piece.length);
                rx.setValue(piece);
                // A write that is refused, fails in its callback or gets no callback within one
                // second ends the send with -1. The pieces before it have already been sent.
                if (!link.mBluetoothGatt.writeCharacteristic(rx)
                        || !link.mWriteDone.tryAcquire(WRITE_WAIT_MILLIS, TimeUnit.MILLISECONDS)) {
                    return -1;
                }
            }
        } catch (InterruptedException e) {
            return -1;
        }
        return data.length;
    }

    public static int sendBLTServicePrintAllData(byte[] data) {
        return sendBLTServiceAllData(data);
    }
}
