package com.garvelia.kscat_a.signpad;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.garvelia.kscat_a.bluetooth.BLEComm;
import com.garvelia.kscat_a.bluetooth.BTComm;
import com.garvelia.kscat_a.common.GarveLiaCode;
import com.garvelia.kscat_a.common.Utils;
import com.garvelia.kscat_a.fnlib.fncomm.LibComm;
import com.garvelia.kscat_a.serial.SerialComm;
import com.garvelia.kscat_a.usbserial.UsbComm;
import com.pax.communication.entity.UsbDeviceEntity;

import java.util.HashMap;
import java.util.List;

public class Signpad {

	public static String TAG = "Pad";

	public BLEComm mBLEClass;
	public BTComm mBTClass;
	public SerialComm mSerialClass;
	public UsbComm mUsbClass;
	public LibComm mLibComm;

	static Context mContext;

	Handler mHandler = null;
	Handler mSignPadHandler;
	Message mMessage;

	final String CONNECT_BLE = "B";
	final String CONNECT_BT_CLASSIC = "C";
	final String CONNECT_SERIAL = "S";
	final String CONNECT_USB = "U";
	final String CONNECT_FN = "F";

	String mConnType = "";
    /**
     * These are static, so the receive buffer and its fill index are shared by every Signpad
     * instance.
     */
    static byte[] mResData = new byte[4096];
    static int mResLengthIdx;

	/*
	 * ------------------------------------------------------------------------
	 * 함 수 명 : Signpad 설       명 : 생성자 매개변수 :  Return 값 :
	 * ------------------------------------------------------------------------
	 */
	public Signpad(Context mCtx, Handler sHandler, String mType) {

		mContext = mCtx;
		mHandler = sHandler;

		// This Handler is replaced by setReceiveHandler on the next line, so the transports are
		// given the overriding handler.
		mSignPadHandler = new Handler();
		mConnType = mType;
		// This must run before the transports are built, because they capture mSignPadHandler at
		// construction.
		setReceiveHandler(); // 리스너 등록

		// mType selects which transport object is created. The BLE and BT classic types both
		// create BLE and BT objects. Members for other types stay null, so their calls below only
		// work for the matching type.
		switch (mConnType) {
		case CONNECT_BLE:
		case CONNECT_BT_CLASSIC:
			mBLEClass = new BLEComm(mContext, mSignPadHandler);
			mBTClass = new BTComm(mSignPadHandler);
			break;
		case CONNECT_SERIAL:
			mSerialClass = new SerialComm(mSignPadHandler, mContext.getApplicationContext());
			break;
		case CONNECT_USB:
			mUsbClass = new UsbComm(mContext, mSignPadHandler);
			break;
		case CONNECT_FN:

			mLibComm = new LibComm(mContext, mSignPadHandler);
			break;
		}
	}

	public Signpad(Handler sHandler) {
		mHandler = sHandler;
		mSignPadHandler = new Handler();
		mConnType = CONNECT_SERIAL;
		setReceiveHandler();

		switch (mConnType) {
			case CONNECT_SERIAL:
				mSerialClass = new SerialComm(mSignPadHandler, mContext.getApplicationContext());
				break;
		}
	}

	/*
	 * ------------------------------------------------------------------------
	 * 함 수 명 : ConnectDevice 설       명 : 장치에 접속 매개변수 : mAddress - 디바이스 주소, mDeviceName - 장치명 Return
	 * 값 : boolean
	 * ------------------------------------------------------------------------
	 */
	public boolean ConnectDevice(String mAddress, String mDeviceName) {

		boolean result = false;
		// Connecting always starts with an empty receive buffer, so stale bytes from an earlier
		// session cannot be parsed as a frame.
		Utils.clearMemory(mResData, mResData.length);
		mResLengthIdx = 0;

		switch (mConnType) {

		case CONNECT_BLE:
			result = ConnectBLEDevice(mAddress);
			break;

		case CONNECT_BT_CLASSIC:
			result = ConnectBTDevice(mAddress, mDeviceName);
			break;

		case CONNECT_SERIAL:
			// This overload always opens serial and USB at 38400 baud. Use the three-argument
			// overload for another rate.
			result = ConnectSerialDevice(mAddress, 38400);
			break;

		case CONNECT_USB:
			result = ConnectUsbDevice(mAddress, 38400);
			break;

		case CONNECT_FN:
			// The FN path here uses the device name, while the three-argument overload passes the
			// address.
			result = ConnectFnDevice(mDeviceName);
			break;
		}
		return result;
	}

	/*
	 * ------------------------------------------------------------------------
	 * 함 수 명 : ConnectDevice 설       명 : 장치에 접속 매개변수 : mAddress - 디바이스 주소, mBaudrate
	 * - 시리얼포트 전송속도 Return 값 : boolean
	 * ------------------------------------------------------------------------
	 */
	public boolean ConnectDevice(String mAddress, String mDeviceName, int mBaudrate) {

		Utils.LogWrapper.writeLog(mContext.getApplicationContext(), TAG, "ConnectDevice : BoardRate : " + String.valueOf(mBaudrate));

		boolean result = false;
		Utils.clearMemory(mResData, mResData.length);
		mResLengthIdx = 0;

		switch (mConnType) {

		case CONNECT_BLE:
			result = ConnectBLEDevice(mAddress);
			break;

		case CONNECT_BT_CLASSIC:
			result = ConnectBTDevice(mAddress, mDeviceName);
			break;

		case CONNECT_SERIAL:
			result = ConnectSerialDevice(mAddress, mBaudrate);
			break;

		case CONNECT_USB:
			result = ConnectUsbDevice(mAddress, mBaudrate);
			break;

		case CONNECT_FN:
			result = ConnectFnDevice(mAddress);
			break;

		}
		return result;
	}

	/*
	 * ------------------------------------------------------------------------
	 * 함 수 명 : CloseDevice 설       명 : 장치에 접속을 종료한다. 매개변수 :  Return 값 : boolean
	 * ------------------------------------------------------------------------
	 */
	public boolean CloseDevice() {

		// Each transport that was created is closed. The result is that of the last one closed,
		// and false if none exist.
		boolean bResult = false;
		Utils.clearMemory(mResData, mResData.length);
		mResLengthIdx = 0;

		if (mBLEClass != null) {
			bResult = CloseBLEDevice();
		}

		if (mBTClass != null) {
			bResult = CloseBTDevice();
		}

		if (mSerialClass != null) {
			bResult = CloseSerialDevice();
		}

		if (mUsbClass != null) {
			bResult = CloseUsbDevice();
		}

		if (mLibComm != null) {
			bResult = CloseFnDevice();
		}

		return bResult;
	}

	/*
	 * ------------------------------------------------------------------------
	 * 함 수 명 : IsConnection 설       명 : 장치에 접속 여부를 리턴한다. 매개변수 :  Return 값 : boolean
	 * ------------------------------------------------------------------------
	 */
	public boolean IsConnection() {

		boolean bResult = false;

		switch (mConnType) {

		case CONNECT_BLE:
			bResult = IsConnectBLEDevice();
			break;

		case CONNECT_BT_CLASSIC:
			bResult = IsConnectBTDevice();
			break;

		case CONNECT_SERIAL:
			bResult = IsConnectSerialDevice();
			break;
		case CONNECT_USB:
			bResult = IsConnectUsbDevice();
			break;

		case CONNECT_FN:
			bResult = IsConnectionFnDevice();
			break;
		}
		return bResult;
	}

	/*
	 * ------------------------------------------------------------------------
	 * 함 수 명 : SendDataDevice 설       명 : 장치에 데이터 전송함 매개변수 : writeData - 전송 데이터 Return
	 * 값 : int
	 * ------------------------------------------------------------------------
	 */
	public int SendDataDevice(byte[] writeData) {
		// Returns 0 when mConnType matches no transport.
		int bResult = 0;

		switch (mConnType) {

		case CONNECT_BLE:
			bResult = SendDataBLEDevice(writeData);
			break;

		case CONNECT_BT_CLASSIC:
			bResult = SendDataBTDevice(writeData);
			break;

		case CONNECT_SERIAL:
			bResult = SendDataSerialDevice(writeData);
			break;
		case CONNECT_USB:
			bResult = SendDataUsbDevice(writeData);
			break;
		case CONNECT_FN:
			bResult = SendDataFnDevice(writeData);

			break;
		}
		return bResult;
	}

	/*
	 * ------------------------------------------------------------------------
	 * 함 수 명 : SearchBLEDevice 설       명 : 블루투스 기기 검색 함 매개변수 :  Return 값 :
	 * ------------------------------------------------------------------------
	 */
	public void SearchBLEDevice() {
		mBLEClass.StartScanBLEDevice();
	}

	/*
	 * ------------------------------------------------------------------------
	 * 함 수 명 : CancelSearchBLEDevice 설       명 : 블루투스 기기 검색 취소 함 매개변수 :  Return 값 :
	 * ------------------------------------------------------------------------
	 */
	public void CancelSearchBLEDevice() {
		if (mBLEClass != null) {
			mBLEClass.StopScanBLEDevice();
		}
	}

	/*
	 * ------------------------------------------------------------------------
	 * 함 수 명 : GetBondedDevice 설       명 : 페어링된 블루투스 기기 조회 함 매개변수 :  Return 값 :
	 * ------------------------------------------------------------------------
	 */
	public void GetBondedDevice() {
		mBLEClass.GetBondedDevice();
	}

	/*
	 * ------------------------------------------------------------------------
	 * 함 수 명 : ConnectBLEDevice 설       명 : BLE 장치에 접속함 매개변수 : mAddress - 장치의 MacAddress
	 * Return 값 : boolean
	 * ------------------------------------------------------------------------
	 */
	private boolean ConnectBLEDevice(String mAddress) {
		return mBLEClass.BluetoothConnection(mAddress);
	}

	/*
	 * ------------------------------------------------------------------------
	 * 함 수 명 : CloseBLEDevice 설       명 : BLE 장치와 접속 종료함. 매개변수 :  Return 값 : boolean
	 * ------------------------------------------------------------------------
	 */
	private boolean CloseBLEDevice() {
		return mBLEClass.BluetoothClose();
	}

	/*
	 * ------------------------------------------------------------------------
	 * 함 수 명 : IsConnectBLEDevice 설       명 : BLE 장치와의 접속 여부. 매개변수 :  Return 값 : boolean
	 * ------------------------------------------------------------------------
	 */
	private boolean IsConnectBLEDevice() {
		return mBLEClass.IsConnection();
	}

	/*
	 * ------------------------------------------------------------------------
	 * 함 수 명 : SendDataBLEDevice 설       명 : BLE 장치를 데이터 전송 매개변수 : writeData - 전송할 데이터
	 * Return 값 : int
	 * ------------------------------------------------------------------------
	 */
	private int SendDataBLEDevice(byte[] writeData) {
		return mBLEClass.BluetoothSend(writeData);
	}

	/*
	 * ------------------------------------------------------------------------
	 * 함 수 명 : ConnectBTDevice 설       명 : BT Classic 장치에 접속함 매개변수 : mAddress - 장치의
	 * mac Address Return 값 : boolean
	 * ------------------------------------------------------------------------
	 */
	private boolean ConnectBTDevice(String mAddress, String deviceName) {
		return mBTClass.BTConnection(mAddress, deviceName);
	}

	/*
	 * ------------------------------------------------------------------------
	 * 함 수 명 : CloseBTDevice 설       명 : BT Classic 장치와 접속 종료함. 매개변수 :  Return 값 : boolean
	 * ------------------------------------------------------------------------
	 */
	private boolean CloseBTDevice() {
		return mBTClass.BTClose();
	}

	/*
	 * ------------------------------------------------------------------------
	 * 함 수 명 : IsConnectBTDevice 설       명 : BT Classic 장치와의 접속 여부. 매개변수 :  Return
	 * 값 : boolean
	 * ------------------------------------------------------------------------
	 */
	private boolean IsConnectBTDevice() {
		return mBTClass.IsConnection();
	}

	/*
	 * ------------------------------------------------------------------------
	 * 함 수 명 : SendDataBTDevice 설       명 : BT Classic 장치를 데이터 전송 매개변수 :
	 * writeData - 전송할 데이터 Return 값 : int
	 * ------------------------------------------------------------------------
	 */
	private int SendDataBTDevice(byte[] writeData) {
		return mBTClass.WriteData(writeData);
	}

	/*
	 * ------------------------------------------------------------------------
	 * 함 수 명 : SearchSerialDeviceName 설       명 : 장치 연결을 위한 시리얼포트명 검색함 매개변수 :  Return
	 * 값 : 시리얼포트명
	 * ------------------------------------------------------------------------
	 */
	public String[] SearchSerialDeviceName() {
		return mSerialClass.GetAllDeviceName();
	}

	/*
	 * ------------------------------------------------------------------------
	 * 함 수 명 : SearchSerialDevicePath 설       명 : 장치 연결을 위한 시리얼포트 위치 검색함 매개변수 :
	 * Return 값 : - 시리얼 포트 위치
	 * ------------------------------------------------------------------------
	 */
	public String[] SearchSerialDevicePath() {
		return mSerialClass.GetAllDevicePath();
	}

	public String GetSerialDevicePath(String mSerialDevicePortName) {
		return mSerialClass.GetSerialPortPath(mSerialDevicePortName);
	}

	/**
	 * ---------------------------------------------------------------------------
	 *         Serial접근을 위한 장치파일 오픈 수행
	 * 
	 *         @param1 : mSerialDevicePort (시리얼포트 위치)
	 *         @param2 : mBaudrate (시리얼포트 전송속도 값)
	 * 
	 *         return :   boolean (오픈 성공 여부)
	 * ---------------------------------------------------------------------------
	 */
	private boolean ConnectSerialDevice( String mSerialDevicePort, int mBaudrate) {
		return mSerialClass.SerialPortOpen(mSerialDevicePort, mBaudrate);
	}

	/*
	 * ------------------------------------------------------------------------
	 * 함 수 명 : CloseSerialDevice 설       명 : 시리얼 장치 접속 종료함. 매개변수 :  Return 값 : boolean
	 * ------------------------------------------------------------------------
	 */
	private boolean CloseSerialDevice() {
		return mSerialClass.SerialPortClose();
	}

	/*
	 * ------------------------------------------------------------------------
	 * 함 수 명 : IsConnectSerialDevice 설       명 : 시리얼 장치 접속여부 매개변수 :  Return 값 : boolean
	 * ------------------------------------------------------------------------
	 */
	private boolean IsConnectSerialDevice() {
		return mSerialClass.IsConnection();
	}

	/*
	 * ------------------------------------------------------------------------
	 * 함 수 명 : SendDataSerialDevice 설       명 : 시리얼 장치로 데이터 전송 매개변수 : writeData - 전송할 데이터
	 * Return 값 : int
	 * ------------------------------------------------------------------------
	 */
	private int SendDataSerialDevice(byte[] writeData) {
		return mSerialClass.WriteData(writeData);
	}

	/*
	 * ---------------------------------------------- 함 수 명 : SearchUsbDeviceList 설    명 :
	 * Usb 기기 검색 함 매개변수 :  Return 값 : UsbDevice 선택 Map
	 * ----------------------------------------------
	 */
	public HashMap<String, UsbDevice> SearchUsbDeviceList() {
		return mUsbClass.getUsbDeviceList();
	}

	/*
	 * ------------------------------------------------------------------------
	 * 함 수 명 : ConnectUsbDevice 설       명 : 장치에 접속 매개변수 : mAddress - 디바이스 Address
	 * Return 값 : boolean
	 * ------------------------------------------------------------------------
	 */
	private boolean ConnectUsbDevice(String mAddress, int mBaudrate) {
		return mUsbClass.PortOpen(mAddress, mBaudrate);
	}

	/*
	 * ------------------------------------------------------------------------
	 * 함 수 명 : CloseUsbDevice 설       명 : Usb 장치 접속 종료함. 매개변수 :  Return 값 : boolean
	 * ------------------------------------------------------------------------
	 */
	private boolean CloseUsbDevice() {
		return mUsbClass.PortClose();
	}

	/*
	 * ------------------------------------------------------------------------
	 * 함 수 명 : IsConnectUsbDevice 설       명 : Usb 장치 접속여부 매개변수 :  Return 값 : boolean
	 * ------------------------------------------------------------------------
	 */
	private boolean IsConnectUsbDevice() {
		return mUsbClass.IsConnection();
	}

	/*
	 * ------------------------------------------------------------------------
	 * 함 수 명 : SendDataUsbDevice 설       명 : Usb 장치에 데이터 전송 매개변수 : writeData -
	 * 전송할 데이터 Return 값 : int
	 * ------------------------------------------------------------------------
	 */
	private int SendDataUsbDevice(byte[] writeData) {
		return mUsbClass.WriteData(writeData);
	}

	//////////////////// FN Lib Class ////////////////////

	public List<UsbDeviceEntity> SearchFnDeviceList() {
		return mLibComm.deviceList();
	}

	public void setFnLib(String mName) {
		mLibComm.setLib(mName);
	}

	private boolean ConnectFnDevice(String mAddress) {
		return mLibComm.connect(mAddress);
	}

	private boolean CloseFnDevice() {
		return mLibComm.PortClose();
	}

	private boolean IsConnectionFnDevice() {
		return mLibComm.IsConnection();
	}

	private int SendDataFnDevice(byte[] writeData) {
		return mLibComm.sendData(writeData);
	}

	/*
	 * ------------------------------------------------------------------------
	 * 함 수 명 : PadReadData 설       명 : Touch Pad 수신 데이터 처리 매개변수 :  Return 값 :
	 * ------------------------------------------------------------------------
	 */
	public synchronized void PadReadData(byte[] RecvData) {

        // RecvData is cleared after it is consumed, so callers must not reuse the array once it
        // has been passed in.
        int RecvDataLength = RecvData.length;

		if (RecvDataLength > 0) {
			try {
				// Incoming chunks are appended to the shared 4096-byte buffer. A chunk that would
				// overrun it makes arraycopy throw, and the catch block then resets the buffer and
				// reports arg1 297.
				System.arraycopy(RecvData, 0, mResData, mResLengthIdx, RecvDataLength);
				mResLengthIdx += RecvDataLength;

				/* 6Byte ACK 응답 처리 */
				while (mResLengthIdx >= 6) {
					// If the head is not an ACK, the loop stops here and the bytes are left for
					// verifyTelegram below.
					if ((mResData[1] == (byte) 0xB1) && (mResData[4] == GarveLiaCode.ETX)) {
						// A bad LRC stops the loop without discarding anything, so verifyTelegram
						// decides what to do with those bytes.
						if (mResData[5] == Utils.GetLRC(mResData, 6)) {

							byte[] resultData = new byte[2];
							System.arraycopy(mResData, 2, resultData, 0, 2);
							Utils.clearMemory(mResData, 2);

							// The index is reduced before the remaining bytes are shifted, so
							// length is the number of bytes left after the ACK.
							mResLengthIdx -= 6;

							mMessage = mHandler.obtainMessage();
							Bundle readData = new Bundle();
							readData.putByteArray("resData", resultData);
							mMessage.what = 300;
							mMessage.arg1 = 300;
							// obj carries 0xB1 so the receiver can tell an ACK from a full frame,
							// which carries its command ID instead.
							mMessage.obj = (byte) 0xB1;
							mMessage.setData(readData);
							mHandler.sendMessage(mMessage);

							// The bytes after the 6-byte ACK are shifted down to offset 0, so the
							// next check always starts at the buffer head.
							int length = mResLengthIdx;
							byte[] tempabyte = new byte[length];

							System.arraycopy(mResData, 6, tempabyte, 0, length);
							Utils.clearMemory(mResData, mResData.length);
							System.arraycopy(tempabyte, 0, mResData, 0, length);
							mResLengthIdx = length;
							Utils.clearMemory(tempabyte, tempabyte.length);
						} else {
							break;
						}
					} else {
						break;
					}
				}


                // SUCCESS and DATA_OVER both mean a complete frame is at the head. DATA_OVER means
                // extra bytes follow it.
                int readResult = Utils.verifyTelegram(mResData, mResLengthIdx);
                if (readResult == GarveLiaCode.ERROR_SUCCESS
                        || readResult == GarveLiaCode.ERROR_DATA_OVER) {
                    /* 정상 Data 획득 성공 */
                    int resDataLength = Utils.byteToInt(mResData[1]) * 256 + Utils.byteToInt(mResData[2]) + 4;
                    byte[] tempabyte = new byte[resDataLength];
                    System.arraycopy(mResData, 0, tempabyte, 0, resDataLength);
                    // Only the frame prefix is zeroed. Any trailing bytes still sit at offset
                    // resDataLength until the DATA_OVER branch moves them.
                    Utils.clearMemory(mResData, resDataLength);
                    mResLengthIdx -= resDataLength;

                    mMessage = mHandler.obtainMessage();
                    Bundle readData = new Bundle();
                    readData.putByteArray("resData", tempabyte);
                    mMessage.what = 300;
                    mMessage.arg1 = 300;
                    // obj carries the command ID taken from the frame, and the full frame is
                    // passed in the "resData" bundle.
                    mMessage.obj = Utils.GetCommandID(tempabyte);
                    mMessage.setData(readData);
                    mHandler.sendMessage(mMessage);

                    // Leftover bytes are parsed again at once, so every complete frame or ACK
                    // in the received chunk is delivered; a partial frame waits for more data.
                    if(readResult == GarveLiaCode.ERROR_DATA_OVER) {
                        Log.e(TAG, "PadReadData : ERROR_DATA_OVER");
                        if(mResLengthIdx > 0) {
                            int length = mResLengthIdx;
                            byte[] tempArray = new byte[length];
                            System.arraycopy(mResData, resDataLength, tempArray, 0, length);
                            Utils.clearMemory(mResData, mResData.length);
                            mResLengthIdx = 0;
                            PadReadData(tempArray);
                        }
                    }
                }else if(readResult == GarveLiaCode.ERROR_DATA_LACK) {
                    /* Data 부족, 다음 수신까지 대기 */
                    Utils.clearMemory(RecvData, RecvData.length);
                    return;
                } else {
					// Any other verify result drops the whole buffer and reports arg1 297 without
					// data.
					Utils.clearMemory(mResData, mResData.length);
					mResLengthIdx = 0;
					mMessage = mHandler.obtainMessage();
					mMessage.what = 300;
					mMessage.arg1 = 297;
					mHandler.sendMessage(mMessage);
					return;
				}

				Utils.clearMemory(RecvData, RecvData.length);
			} catch (Exception e) {
				// Any exception, including a buffer overrun, resets the parser state so the next
				// chunk starts a fresh frame.
				Utils.LogWrapper.writeLog(mContext.getApplicationContext(), TAG, "PadReadData Exception.");

				Utils.clearMemory(mResData, mResData.length);
				Utils.clearMemory(RecvData, RecvData.length);
				mResLengthIdx = 0;

				e.printStackTrace();
				mMessage = mHandler.obtainMessage();
				mMessage.what = 300;
				mMessage.arg1 = 297;
				mHandler.sendMessage(mMessage);
			}
		}
	}

	public void setReceiveHandler() {
		// The handler is bound to the calling thread's looper. Constructing Signpad on a thread
		// without a looper therefore gives a null looper. Transport callbacks run PadReadData on
		// this thread.
		mSignPadHandler = new Handler(Looper.myLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Only what == 0 messages from the transport are handled. arg1 199 is a discovered
				// device, 1 is received data, 198 a failure and 196 a lost link. Everything goes to
				// mHandler as what 300 with the pad's arg1 (299, 298, 296).
				if (msg.what == 0) {
					if (msg.arg1 == 199) {
						mMessage = mHandler.obtainMessage();
						Bundle addData = new Bundle();
						addData.putString("deviceName", msg.getData().getString("deviceName"));
						addData.putString("devicePath", msg.getData().getString("devicePath"));
						addData.putInt("rssi", msg.getData().getInt("rssi"));
						addData.putInt("state", msg.getData().getInt("state"));
						mMessage.what = 300;
						mMessage.arg1 = 299;
						mMessage.setData(addData);
						mHandler.sendMessage(mMessage);
					}
					else if (msg.arg1 == 1) {
						byte[] resData = msg.getData().getByteArray("resData");
						PadReadData(resData);
					}
					else if (msg.arg1 == 198) {
						mMessage = mHandler.obtainMessage();
						mMessage.what = 300;
						mMessage.arg1 = 298;
						mHandler.sendMessage(mMessage);
					}
					else if (msg.arg1 == 196) {
						mMessage = mHandler.obtainMessage();
						mMessage.what = 300;
						mMessage.arg1 = 296;
						mHandler.sendMessage(mMessage);
					}
				}
			}
		};
	}

	/**
	 * 응답 데이터 처리 전문버퍼 Clear
	 */
	public void resetBuff() {
		Utils.clearMemory(mResData, mResData.length);
		mResLengthIdx = 0;
	}

	/**
	 * Touch Pad 전문 생성 16진수 값으로 관리하기 때문에 길이 및 LRC값 산출을 위해 16진수 값으로 전문 생성
	 */
    public byte[] recreatePacketByPadFormat(byte[] sendData) {

        byte[] resultData;

        /* ETX추가 */
        resultData = Utils.insertBytes(sendData, sendData.length, GarveLiaCode.ETX);

        /* 길이추가 */
        resultData = Utils.insertBytes(resultData, 0, Utils.shortToByte((short) resultData.length));

        /* LRC추가 */
        resultData = Utils.insertBytes(resultData, resultData.length, Utils.getLRC(resultData));

        /* STX추가 */
        resultData = Utils.insertBytes(resultData, 0, GarveLiaCode.STX);

        return resultData;
    }

	/**
	 * Pad 초기화 전문 생성 (data = "10")
	 */
	public byte[] PadInitialization() {

		byte[] sendByte;

		sendByte = new byte[] { (byte) 0xA0 };

		sendByte = Utils.insertBytes(sendByte, 1, "10".getBytes());

		/* Recreate Packet Pad Format */
		sendByte = recreatePacketByPadFormat(sendByte);

		return sendByte;
	}

	/**
	 * Pad에 User가 서명하도록 Touch Screen을 활성화하고 사용자가 보고 서명하도록
	 * 전문 Text Field에 값을 Display 한다.
	 */
	public byte[] PadSign(byte[] signVerify, /*서명필드 존재여부(Binary 2Byte : '00' – 서명필드존재, '01' - 서명필드없음)*/
            byte[] signCount,     /*할부개월수 또는 서명수(ASCII 2Byte : '00' – 1회, '99' - 화물차)*/
            byte[] amountText,    /*거래금액(ASCII 10Byte)*/
            byte[] currencyText,  /*기준통화금액 Header Text(ASCII 10Byte)*/
            byte[] taxText,       /*세금 Header Text(ASCII 10Byte)*/
            byte[] commentText,   /*DLL 에서 사용자에게 Display 되는 서명Field의 Comment(ASCII 30Byte)*/
            byte[] previousSign)  /*이전 전송서명 데이터(Binary 40Byte) (Pad Memory Error로 값이 0x00으로 복구되었을 경우에 복구목적)*/
    {

		byte[] sendByte;

		sendByte = new byte[] { (byte) 0xA1 };
		sendByte = Utils.insertBytes(sendByte, 1, signVerify);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, signCount);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, amountText);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, currencyText);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, GarveLiaCode.FS);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, taxText);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, GarveLiaCode.FS);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, commentText);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, GarveLiaCode.FS);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, previousSign);

		/* Recreate Packet Pad Format */
		sendByte = recreatePacketByPadFormat(sendByte);

		return sendByte;
	}

	/**
	 * 서명 데이터 요청 전문 생성
	 */
	public byte[] PadSignData() {

		byte[] sendByte;

		sendByte = new byte[] { (byte) 0xA2 };

		/* Recreate Packet Pad Format */
		sendByte = recreatePacketByPadFormat(sendByte);

		return sendByte;
	}

	/**
	 * 서명 취소 전문 생성
	 */
	public byte[] PadSignCancel() {

		byte[] sendByte;

		sendByte = new byte[] { (byte) 0xAC };

		/* Recreate Packet Pad Format */
		sendByte = recreatePacketByPadFormat(sendByte);

		return sendByte;
	}

	/**
	 * Touch Pad Pad에 사용자가 PIN을 입력하도록하고 입력된 Pin 값을 Pad VAN App으로 전송한다.
	 */
	public byte[] PadPIN(byte[] encryptPWMode,  /*Encrypt Pin Mode(Binary 2Byte : '00' – 2 DES FIXED, '01' - 3 DES FIXED, '02' - 2 DES dynamic, '03' - 3 DES dynamic )*/
            byte[] WorkingKey,     /*(Binary 32Byte)*/
            byte[] PanData,        /*(Binary 12Byte)*/
            byte[] timeStamp,      /*현재 시간스템프(ASCII17Byte)*/
            byte[] pinEntryText,   /*Pad에 ‘****’으로 바로 Display 값(Header Text : ASCII 4Byte, Padding : SPACE)*/
            byte[] titleText,      /*DLL 에서 사용자에게 Display 되는 Title Text(ASCII 10byte)*/
            byte[] entryMsgHeader) /*Text Field(ASCII 148byte)*/
    {


		byte[] sendByte;

		sendByte = new byte[] { (byte) 0xA3 };
		sendByte = Utils.insertBytes(sendByte, 1, encryptPWMode);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, WorkingKey);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, PanData);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, GarveLiaCode.FS);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, timeStamp);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, GarveLiaCode.FS);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, pinEntryText);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, GarveLiaCode.FS);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, titleText);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, GarveLiaCode.FS);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, entryMsgHeader);

		/* Recreate Packet Pad Format */
		sendByte = recreatePacketByPadFormat(sendByte);

		return sendByte;
	}

	/**
	 * Touch Pad Pad에 사용자가 PIN을 입력하도록하고 입력된 Pin 값을 Pad VAN App으로 전송한다.
	 */
	public byte[] PadEncryptedPIN(byte[] encryptPWMode,/*Encrypt Pin Mode(Binary 2Byte : '00' – 2 DES FIXED, '01' - 3 DES FIXED, '02' - 2 DES dynamic, '03' - 3 DES dynamic )*/
            byte[] workingKey,      /*(Binary 32Byte)*/
            byte[] approveNo,       /*승인번호(ASCII20Byte)*/
            byte[] approveDate,     /*승인일자(ASCII 6Byte)*/
            byte[] installMonth,    /*할부(ASCII 2Byte)*/
            byte[] trackMaskingII,  /*S/W Track 2 Masking(ASCII 19Byte)*/
            byte[] approveAmount,   /*거래금액(ASCII 9Byte + sign 1byte)*/
            byte[] pinEntryText,    /*Pad에 ‘****’으로 바로 Display 값(Header Text : ASCII 4Byte, Padding : SPACE)*/
            byte[] titleText,       /*DLL 에서 사용자에게 Display 되는 Title Text(ASCII 10byte)*/
            byte[] entryMsgHeader)  /*Text Field(ASCII 148byte)*/
    {

		byte[] sendByte;

		sendByte = new byte[] { (byte) 0xA4 };
		sendByte = Utils.insertBytes(sendByte, 1, encryptPWMode);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, GarveLiaCode.FS);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, workingKey);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, approveNo);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, approveDate);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, installMonth);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, trackMaskingII);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, GarveLiaCode.FS);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, approveAmount);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, GarveLiaCode.FS);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, pinEntryText);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, GarveLiaCode.FS);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, titleText);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, GarveLiaCode.FS);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, entryMsgHeader);

		/* Recreate Packet Pad Format */
		sendByte = recreatePacketByPadFormat(sendByte);

		return sendByte;
	}

	/**
	 * Pad 메시지 표시 전문 생성
	 */
	public byte[] PadMesssage(byte[] amountMode,		/*금액표시(Binary 2Byte : '00' – 전체화면, '01' - 요약화면)*/
            byte[] leftAttribute,    /*좌측 Display 항목 수(Binary 2Byte)*/
            byte[] rightAttribute,   /*우측 Display 항목 수(Binary 2Byte)*/
            byte[] titleText,        /*Title Text(ASCII10Byte)*/
            byte[] entryMsgHeader)   /*Text Field(ASCII148byte)*/
    {

		byte[] sendByte;

		sendByte = new byte[] { (byte) 0xA5 };

		sendByte = Utils.insertBytes(sendByte, 1, amountMode);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, GarveLiaCode.FS);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, leftAttribute);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, GarveLiaCode.FS);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, rightAttribute);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, GarveLiaCode.FS);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, titleText);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, GarveLiaCode.FS);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, entryMsgHeader);

		/* Recreate Packet Pad Format */
		sendByte = recreatePacketByPadFormat(sendByte);

		return sendByte;
	}

	/**
	 * KSID 공유 전문 생성
	 */
	public byte[] PadSharKey(byte[] DukptKSID, /*DukptKSID(Binary)*/
			int ksid_length)  /*DukptKSID 길이*/
	{

		byte[] sendByte;

		sendByte = new byte[] { (byte) 0xF1 };

		sendByte = Utils.insertBytes(sendByte, 1, DukptKSID, ksid_length);

		/* Recreate Packet Pad Format */
		sendByte = recreatePacketByPadFormat(sendByte);

		return sendByte;
	}

	/**
	 * KSID를 포함한 암호화 PIN 입력 전문 생성
	 */
	public byte[] PadEncryptedPIN2(byte[] DukptKSID, /*DukptKSID(Binary)*/
										int ksid_length,  /*DukptKSID 길이*/
										String EncType, /*EncryptionMode'0'—Single DES, '1'—Triple DES*/
										String workflag,
										byte[] entryTimeMax,
										byte[] approveDate,
										byte[] installMonth,
										byte[] approveAmount,
										byte[] pinEntryText,
										byte[] titleText,
										byte[] entryMsgHeader)
	{

		byte[] sendByte;

		sendByte = new byte[] { (byte) 0xF2 };
		sendByte = Utils.insertBytes(sendByte, 1, DukptKSID, ksid_length);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, GarveLiaCode.FS);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, EncType.getBytes());
		sendByte = Utils.insertBytes(sendByte, sendByte.length, workflag.getBytes());
		sendByte = Utils.insertBytes(sendByte, sendByte.length, entryTimeMax);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, approveDate);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, installMonth);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, GarveLiaCode.FS);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, approveAmount);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, GarveLiaCode.FS);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, pinEntryText);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, GarveLiaCode.FS);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, titleText);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, GarveLiaCode.FS);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, entryMsgHeader);


		/* Recreate Packet Pad Format */
		sendByte = recreatePacketByPadFormat(sendByte);

		return sendByte;
	}

	/**
	 * Pad 사운드 재생 전문 생성 (nType은 2자리 숫자로 전송)
	 */
	public byte[] PadPlaySound(int nType) {
		// %02d formats 5 as "05". Values of 100 or more give three digits, and negatives give a
		// minus sign.
		String cmd = String.format("%02d", nType);
		byte[] sendByte;
		sendByte = new byte[] { (byte) 0x55 };
		sendByte = Utils.insertBytes(sendByte, 1, cmd.getBytes());

		/* Recreate Packet Pad Format */
		sendByte = recreatePacketByPadFormat(sendByte);

		return sendByte;
	}

	/**
	 * 라인 터치 전문 생성 (각 항목 뒤에 FS 구분자)
	 */
	public byte[] PadLineTouch(byte[] workDate,		/*Touch 날짜 Date(ASCII 8byte)*/
		                    byte[] workTime,		/*Touch 시간 Time(ASCII 6byte)*/
		                    byte[] tType,    	/*거래종류(ASCII 1byte), 신용(C),현금(T),전문(D), 인증(L)*/
		                    byte[] approveNo,   /*종류별 승인번호(ASCII11byte)*/
		                    byte[] approveDate, /*종류별 승인일자(ASCII 8byte)*/
		                    byte[] approveAmount)	/*승인금액(ASCII 12byte)*/
	{
		byte[] sendByte;
		sendByte = new byte[] { (byte) 0xC3 };

		sendByte = Utils.insertBytes(sendByte, 1, workDate);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, GarveLiaCode.FS);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, workTime);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, GarveLiaCode.FS);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, tType);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, GarveLiaCode.FS);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, approveNo);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, GarveLiaCode.FS);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, approveDate);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, GarveLiaCode.FS);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, approveAmount);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, GarveLiaCode.FS);

		/* Recreate Packet Pad Format */
		sendByte = recreatePacketByPadFormat(sendByte);

		return sendByte;
	}

	/**
	 * DCC 선택 전문 생성 (항목 길이가 맞지 않으면 null 반환)
	 */
	public byte[] PadSelectDCC(byte[] btTransactionCode,/*Binary 2Byte*/
                               byte[] btPinCode,        /*ASCII 3Byte*/
                               byte[] btCardNo,         /*ASCII 10Byte*/
                               byte[] btProgramCode,    /*ASCII 3Byte*/
                               byte[] btHandReceiveNumber, /*ASCII 10Byte*/
                               byte[] btData,           /*ASCII 32Byte*/
                               byte[] certification)    /*ASCII 30Byte*/
    {
		// Every field must be exactly its fixed size, since the 0x54 body has no FS separators to
		// delimit them. Any mismatch returns null.
		if (btTransactionCode.length != 2)
			return null;
		if (btPinCode.length != 3)
			return null;
		if (btCardNo.length != 10)
			return null;
		if (btProgramCode.length != 3)
			return null;
		if (btHandReceiveNumber.length != 10)
			return null;
		if (btData.length != 32)
			return null;
		if (certification.length != 30)
			return null;

		byte[] sendByte;
		sendByte = new byte[] { (byte) 0x54 };

		sendByte = Utils.insertBytes(sendByte, 1, btTransactionCode);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, btPinCode);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, btCardNo);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, btProgramCode);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, btHandReceiveNumber);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, btData);
		sendByte = Utils.insertBytes(sendByte, sendByte.length, certification);

		/* Recreate Packet Pad Format */
		sendByte = recreatePacketByPadFormat(sendByte);

		return sendByte;
	}

	public byte[] PadRailPlusCard(String btPadAppStatus,
			byte[] mIndex,
			int mLength) {
		byte[] sendByte;
		
		// Statuses "70" and "71" are sent as the single command bytes 'p' and 'q'. Any other
		// status is sent as ASCII after 0xE4.
		if (btPadAppStatus.equals("70")) {
			sendByte = new byte[] { 'p' };
		}
		else if (btPadAppStatus.equals("71")) {
			sendByte = new byte[] { 'q' };
		}
		else {
			sendByte = new byte[] { (byte) 0xE4 };
			sendByte = Utils.insertBytes(sendByte, 1, btPadAppStatus.getBytes());
		}
		sendByte = Utils.insertBytes(sendByte, sendByte.length, mIndex, mLength);
		/* Recreate Packet Pad Format */
		sendByte = recreatePacketByPadFormat(sendByte);

		return sendByte;
	}
	
	public byte[] PadHiPlusCard(String btPadAppStatus,
			byte[] mIndex,
			int mLength) {
		byte[] sendByte;
		
		// Statuses "70" and "71" are sent as the single command bytes 'p' and 'q'. Any other
		// status is sent as ASCII after 0xE3.
		if (btPadAppStatus.equals("70")) {
			sendByte = new byte[] { 'p' };
		}
		else if (btPadAppStatus.equals("71")) {
			sendByte = new byte[] { 'q' };
		}
		else {
			sendByte = new byte[] { (byte) 0xE3 };
			sendByte = Utils.insertBytes(sendByte, 1, btPadAppStatus.getBytes());
		}
		sendByte = Utils.insertBytes(sendByte, sendByte.length, mIndex, mLength);
		/* Recreate Packet Pad Format */
		sendByte = recreatePacketByPadFormat(sendByte);

		return sendByte;
	}

	public void SetDeviceType(String mType) {
		// This changes only the selector used by dispatch. It creates no transport, so a type
		// whose object was not built in the constructor will hit a null member.
		mConnType = mType;
	}
}
