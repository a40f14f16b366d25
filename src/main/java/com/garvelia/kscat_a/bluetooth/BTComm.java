/*
 * Connects to one device over RFCOMM. A daemon thread then reads in a loop while mIsConnFlag is
 * set and posts each chunk to the constructor's handler. WriteData and SendData write straight to
 * the output stream on the caller's thread. BTClose clears the flag before closing the socket, so
 * the read thread stops without reporting a lost link.
 */
package com.garvelia.kscat_a.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Classic Bluetooth (RFCOMM serial port profile) link. Received bytes go to the handler as what 0,
 * arg1 1 with the bytes under "resData"; a link lost while connected as arg1 196.
 */
public class BTComm {
	private final String TAG = "BTComm";
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Each read yields at most this many bytes, so a longer reply reaches the handler as several
	 * messages.
	 */
	private static final int SIZE_OF_READ_BUFFER = 8192;

	private Handler mHandler;
	private BluetoothSocket mSocket;
	private InputStream mInputStream;
	private OutputStream mOutputStream;
	private boolean mIsConnFlag = false;

	public BTComm(Handler handler) {
		mHandler = handler;
	}

	public boolean BTConnection(String address, String deviceName) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			return false;
		}
		try {
			mSocket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID);
			// Discovery is cancelled before connect because a running discovery slows the
			// connection.
			adapter.cancelDiscovery();
			mSocket.connect();
			mInputStream = mSocket.getInputStream();
			mOutputStream = mSocket.getOutputStream();
		} catch (IOException | IllegalArgumentException | SecurityException e) {
			Log.e(TAG, "connect " + deviceName + " failed: " + e);
			// Any failed step closes the socket opened so far and leaves the flag false.
			BTClose();
			return false;
		}
		// The flag is set only after both streams exist, and WriteData and the read loop check it
		// before using them.
		mIsConnFlag = true;
		Thread readThread = new Thread(this::readLoop);
		readThread.setDaemon(true);
		readThread.start();
		return true;
	}

	public boolean BTClose() {
		mIsConnFlag = false;
		try {
			if (mSocket != null) mSocket.close();
		} catch (IOException e) {
			Log.e(TAG, e.toString());
			return false;
		}
		mSocket = null;
		return true;
	}

	public boolean IsConnection() {
		return mIsConnFlag;
	}

	public int WriteData(byte[] data) {
		if (!mIsConnFlag) {
			return 0;
		}
		try {
			mOutputStream.write(data);
			return data.length;
		} catch (IOException e) {
			Log.e(TAG, e.toString());
			return 0;
		}
	}

	public int SendData(byte[] data) {
		return WriteData(data);
	}

	private void readLoop() {
		while (mIsConnFlag) {
			byte[] buffer = new byte[SIZE_OF_READ_BUFFER];
			Message message = mHandler.obtainMessage();
			message.what = 0;
			try {
				int size = mInputStream.read(buffer);
				// A read of 0 or -1 bytes sends nothing and reads again.
				if (size <= 0) continue;
				byte[] resData = new byte[size];
				System.arraycopy(buffer, 0, resData, 0, size);
				Bundle bundle = new Bundle();
				bundle.putByteArray("resData", resData);
				message.arg1 = 1;
				message.setData(bundle);
			} catch (IOException e) {
				// An error after BTClose has cleared the flag is a deliberate close, and the loop
				// ends silently. Otherwise the flag is cleared here, so the loop ends after
				// sending arg1 196.
				if (!mIsConnFlag) break;
				mIsConnFlag = false;
				message.arg1 = 196;
			}
			mHandler.sendMessage(message);
		}
	}
}
