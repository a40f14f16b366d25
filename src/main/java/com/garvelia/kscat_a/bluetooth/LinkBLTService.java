/*
 * Holds one BLE GATT link in a bound service instance, which the static methods reach through
 * mService. connectBLTService registers the caller's receiver and binds the service. Once binding
 * completes, connect opens the link, and mGattCallback tracks its state, starts service discovery
 * after connecting and broadcasts each event within this app's package. ExchangeBLTService writes
 * through mBluetoothGatt and mWriteDone. disconnect drops the link, close releases it and unbinds,
 * and unregisterReceiver is a separate step.
 */
package com.garvelia.kscat_a.bluetooth;

import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import java.util.UUID;
import java.util.concurrent.Semaphore;

/**
 * Bound service holding the BLE UART (Nordic UART service) link. State changes and received data
 * go out as the com.nordicsemi.nrfUART.* broadcasts to the receiver given to connectBLTService.
 * mConnectionState: 0 disconnected, 1 connecting, 2 connected.
 */
public class LinkBLTService extends Service {
    private static final String TAG = "LinkBLTService";
    public static final String ACTION_GATT_CONNECTED = "com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE";
    public static final String EXTRA_DATA = "com.nordicsemi.nrfUART.EXTRA_DATA";
    public static final String DEVICE_DOES_NOT_SUPPORT_UART = "com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART";
    static final UUID RX_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Set only when binding completes, which happens after connectBLTService returns, so connect
     * and ExchangeBLTService must not run before then. Cleared by close or by an unexpected
     * unbind.
     */
    public static LinkBLTService mService;
    /**
     * Holds the application context, so the receiver registration and the binding do not depend on
     * the caller's activity.
     */
    private static Context mContext;
    private static BroadcastReceiver mReceiver;

    public int mConnectionState = 0;
    BluetoothGatt mBluetoothGatt;
    /**
     * Starts with no permits. Each successful write callback releases one, and ExchangeBLTService
     * takes one per piece sent.
     */
    final Semaphore mWriteDone = new Semaphore(0);

    /**
     * Static, so there is one binding for the whole process. The binder cast works because the
     * service runs in the caller's process.
     */
    private static final ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            mService = ((LocalBinder) rawBinder).getService();
        }

        public void onServiceDisconnected(ComponentName classname) {
            mService = null;
        }
    };

    public class LocalBinder extends Binder {
        LinkBLTService getService() {
            return LinkBLTService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public static void connectBLTService(Context context, BroadcastReceiver receiver) {
        mContext = context.getApplicationContext();
        mReceiver = receiver;
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_GATT_CONNECTED);
        filter.addAction(ACTION_GATT_DISCONNECTED);
        filter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
        filter.addAction(ACTION_DATA_AVAILABLE);
        filter.addAction(DEVICE_DOES_NOT_SUPPORT_UART);
        // From Android 13 on, the receiver is registered as not exported. The broadcasts still
        // reach it because broadcastUpdate addresses them to this package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(receiver, filter);
        }
        // BIND_AUTO_CREATE starts the service if needed; mService is filled in later,
        // asynchronously, through mServiceConnection.
        mContext.bindService(new Intent(mContext, LinkBLTService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public static boolean connect(String address) {
        BluetoothAdapter adapter = ((BluetoothManager) mService.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (adapter == null || address == null) {
            return false;
        }
        try {
            // With autoConnect false this makes one direct attempt. getRemoteDevice throws
            // IllegalArgumentException for an address that is not valid.
            mService.mBluetoothGatt = adapter.getRemoteDevice(address).connectGatt(mService, false, mService.mGattCallback);
        } catch (IllegalArgumentException | SecurityException e) {
            Log.e(TAG, e.toString());
            return false;
        }
        // This state only means the attempt has started; the callback moves the state on from
        // here.
        mService.mConnectionState = 1;
        return true;
    }

    public static void disconnect() {
        if (mService != null && mService.mBluetoothGatt != null) {
            // Asynchronous: the callback later reports the disconnect and broadcasts it. The GATT
            // object is kept until close.
            mService.mBluetoothGatt.disconnect();
        }
    }

    public static void unregisterReceiver() {
        try {
            // Unregistering a receiver that is not registered, for example on a second call,
            // throws IllegalArgumentException, which is only logged.
            mContext.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.toString());
        }
    }

    public static void close() {
        if (mService != null && mService.mBluetoothGatt != null) {
            // close frees the GATT resources. The field is cleared so uartService and disconnect
            // see no link.
            mService.mBluetoothGatt.close();
            mService.mBluetoothGatt = null;
        }
        // After this, connectBLTService must run again before connect.
        mContext.unbindService(mServiceConnection);
        mService = null;
    }

    /** Tells the user, with msg, when Bluetooth is off, and asks to turn it on. */
    public static void checkBLT(Activity activity, String msg) {
        BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            // ACTION_REQUEST_ENABLE shows the system dialog that asks the user to turn Bluetooth
            // on; this method does not wait for the answer.
            activity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        }
    }

    private void broadcastUpdate(String action, byte[] data) {
        // setPackage keeps the broadcast inside this app. EXTRA_DATA is added only when there are
        // bytes to pass.
        Intent intent = new Intent(action).setPackage(getPackageName());
        if (data != null) {
            intent.putExtra(EXTRA_DATA, data);
        }
        sendBroadcast(intent);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnectionState = 2;
                broadcastUpdate(ACTION_GATT_CONNECTED, null);
                // Service discovery starts right after the connect broadcast, and its result comes
                // to onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mConnectionState = 0;
                broadcastUpdate(ACTION_GATT_DISCONNECTED, null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // SERVICES_DISCOVERED is sent only when the UART service exists, which
            // enableExchangeBLTService needs next. Any other outcome reports
            // DEVICE_DOES_NOT_SUPPORT_UART.
            if (status == BluetoothGatt.GATT_SUCCESS && gatt.getService(RX_SERVICE_UUID) != null) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, null);
            } else {
                broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_UART, null);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Only changes of the TX characteristic, whose notifications enableExchangeBLTService
            // turns on, are passed on as received data.
            if (TX_CHAR_UUID.equals(characteristic.getUuid())) {
                broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A failed write releases nothing, so a sender waiting on mWriteDone times out and
            // returns -1.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mWriteDone.release();
            }
        }
    };
}
