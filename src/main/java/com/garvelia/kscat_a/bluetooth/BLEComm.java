/*
 * Wraps Bluetooth LE scanning, connecting and sending for a reader. Each Handler message it sends
 * has what 0 and an arg1 code: 199 for a found or paired device, 1 for received data, 196 for a
 * disconnect, and 198 for a failed connection or a device without UART support. The broadcast
 * receiver sets mConnFlag on connect and disconnect and sets mServiceDiscoverFlag once services
 * are found, and BluetoothConnection polls that flag on its own thread. BluetoothConnection hands
 * the receiver to LinkBLTService.connectBLTService, and BluetoothClose later calls
 * unregisterReceiver and close.
 */
package com.garvelia.kscat_a.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.garvelia.kscat_a.common.Utils;

import java.util.Set;

public class BLEComm {
	private final String TAG = "BluetoothComm";
	
	private Handler mHandler;
	private Context mContext;
	private BluetoothAdapter mBluetoothAdapter;
	private boolean mConnFlag = false;
	private volatile boolean mServiceDiscoverFlag = false;

	private Message mMessage;

	public BLEComm(Context context, Handler handler) {
		mHandler = handler;
		mContext = context;

		final BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
	}

	/**
	 * This blocks the calling thread and must not run on the main thread. After the connected
	 * state it waits, with no time limit while the link stays connected, for service discovery
	 * and then 500 ms more.
	 */
	public boolean BluetoothConnection(String strBTAdr) {

		int i = 1;
		boolean bRtn = false;

		Log.i(TAG, "Bluetooth Connection");

		// Cleared first so that a flag left from an earlier link cannot end the discovery wait
		// early.
		mServiceDiscoverFlag = false;

		LinkBLTService.connectBLTService(mContext, UARTStatusChangeReceiver);

		// Polls every 100 ms until LinkBLTService.mService is non-null; an interrupt stops polling
		// and goes on to connect.
		while (LinkBLTService.mService == null) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Log.e(TAG, e.toString());
				e.printStackTrace();
				break;
			}
		}

		LinkBLTService.connect(strBTAdr);

		// wait up to about 15 seconds for the connected state (2)
		while (LinkBLTService.mService.mConnectionState != 2) {

			// i starts at 1 and breaks at 30, so there are at most 29 sleeps, or 14.5 s.
			try {
				Thread.sleep(500);
				i++;
				if(i == 30) break;
			} catch (InterruptedException e) {
				Log.e(TAG, e.toString());
				e.printStackTrace();
				break;
			}

		}

		// A failed connection is reported as arg1 198, and the result below is then false.
		if (LinkBLTService.mService.mConnectionState != 2) {
			mMessage = mHandler.obtainMessage();
			mMessage.what = 0;
			mMessage.arg1 = 198;
			mHandler.sendMessage(mMessage);
		} else {
			try {

				// Ends when the receiver sees services discovered or the link drops; the extra 500
				// ms follows either way.
				while(!mServiceDiscoverFlag && LinkBLTService.mService.mConnectionState == 2){
					Thread.sleep(100);
				}

				Thread.sleep(500);

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// Only the final state decides the result, so a link lost during the discovery wait
		// returns false.
		if (LinkBLTService.mService.mConnectionState == 2) {
			bRtn = true;
		}
		return bRtn;
	}

	/**
	 * Returns false at once when no service exists. The disconnect and wait run only if the
	 * receiver saw a connection, and the receiver is unregistered and the service closed whatever
	 * the outcome.
	 */
	public boolean BluetoothClose() {
		if (LinkBLTService.mService != null) {
			boolean bRtn = false;
			int i = 0;
			Log.e(TAG, "Bluetooth Close");

			if (mConnFlag == true) {
				LinkBLTService.disconnect();
				
				// wait for the disconnected state (0)
				while (LinkBLTService.mService.mConnectionState != 0) {
					// i counts 100 ms sleeps; success needs state 0 within 30 sleeps, about 3 s.
					if (i > 30) {break;}
					try {
						Thread.sleep(100);
						i++;
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
				}

				if (i <= 30) {
					mConnFlag = false;
					bRtn = true;
					Log.e(TAG, "Bluetooth Close Success!");
				}else
					Log.e(TAG, "Bluetooth Close Failed!");

			}

			LinkBLTService.unregisterReceiver();
			LinkBLTService.close();
			return bRtn;
		}else
			return false;
	}

	/**
	 * Sends one arg1 199 message for each paired device, with rssi 0 because no signal is
	 * measured, in the same Bundle shape as scan results.
	 */
	public void GetBondedDevice() {
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

		for(BluetoothDevice bt : pairedDevices) {
			mMessage = mHandler.obtainMessage();
			Bundle bd = new Bundle();
			bd.putString("deviceName", bt.getName());
			bd.putString("devicePath", bt.getAddress());
			bd.putInt("rssi", 0);
			bd.putInt("state", bt.getBondState());

			mMessage.what = 0;
			mMessage.arg1 = 199;
			mMessage.setData(bd);

			mHandler.sendMessage(mMessage);
		}
	}


	public void StartScanBLEDevice() {
		Log.i(TAG, "Bluetooth Scan Start");
		// stopLeScan is given this same callback object, which stops the scan started with it.
		mBluetoothAdapter.startLeScan(mLeScanCallback);
	}

	public void StopScanBLEDevice() {
		Log.i(TAG, "Bluetooth Scan Stop");
		mBluetoothAdapter.stopLeScan(mLeScanCallback);
	}

	public int BluetoothSend(byte[] cmd) {
		Log.i(TAG, "Bluetooth Send");

		// Logs the outgoing bytes as hex only when Utils.LOG_TYPE is 1; the return value comes
		// straight from ExchangeBLTService.
		if (Utils.LOG_TYPE == 1)
			Utils.LogWrapper.writeLog(mContext.getApplicationContext(), "#ICCheck", "Reader Input data(BLE) : " + Utils.bytesToHexString(cmd));

		return ExchangeBLTService.sendBLTServiceAllData(cmd);
	}

	public int BluetoothPrintSend(byte[] print_cmd) {
		Log.i(TAG, "Bluetooth Send");

		if (Utils.LOG_TYPE == 1)
			Utils.LogWrapper.writeLog(mContext.getApplicationContext(), "#ICCheck", "Reader Input data(BLE) : " + Utils.HexDump.dumpHexString16(print_cmd));

		return ExchangeBLTService.sendBLTServicePrintAllData(print_cmd);
	}

	/**
	 * True only between the receiver's connected and disconnected broadcasts, or until
	 * BluetoothClose succeeds.
	 */
	public boolean IsConnection() {
		return mConnFlag;
	}

	
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		public void onLeScan(BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			mMessage = mHandler.obtainMessage();
			Bundle bd = new Bundle();
			bd.putString("deviceName", device.getName());
			bd.putString("devicePath", device.getAddress());
			bd.putInt("rssi", rssi);
			bd.putInt("state", device.getBondState());

			mMessage.what = 0;
			mMessage.arg1 = 199;
			mMessage.setData(bd);

			mHandler.sendMessage(mMessage);

		}
	};

	final public BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED")) {
				mConnFlag = true;
			}
			
			if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED")) {
				mConnFlag = false; 
				mMessage = mHandler.obtainMessage();
				mMessage.what = 0;
				mMessage.arg1 = 196;
				mHandler.sendMessage(mMessage);

			}
			
			// If the service is missing, the receiver disconnects; otherwise it enables the
			// exchange before setting the flag that releases the wait in BluetoothConnection.
			if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED")) {
				if (LinkBLTService.mService == null) {
					try {
						Log.e(TAG, "BT Service is null or BT Connect failed");
						LinkBLTService.disconnect();
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else{
					ExchangeBLTService.enableExchangeBLTService();
					mServiceDiscoverFlag = true;
				}
			}
			
			if (action.equals("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE")) {

				// The payload under EXTRA_DATA is passed on unchanged as "resData" in an arg1 1
				// message.
				final byte[] netData = intent.getByteArrayExtra("com.nordicsemi.nrfUART.EXTRA_DATA");

				if (Utils.LOG_TYPE == 1)
					Utils.LogWrapper.writeLog(context.getApplicationContext(), "#ICCheck", "Reader output data : \n" + Utils.HexDump.dumpHexString16(netData));
              	
				mMessage = mHandler.obtainMessage();
				Bundle bd = new Bundle();
				bd.putByteArray("resData", netData);

				mMessage.what = 0;
				mMessage.arg1 = 1;
				mMessage.setData(bd);

				mHandler.sendMessage(mMessage);
			}
			
			if (action.equals("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART")) {
				Log.e(TAG, "BTUartService.DEVICE_DOES_NOT_SUPPORT_UART");
				mMessage = mHandler.obtainMessage();
				mMessage.what = 0;
				mMessage.arg1 = 198;
				mHandler.sendMessage(mMessage);
			}
		}

	};
}
