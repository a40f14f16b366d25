/*
 * Builds framed command packets for a card reader and moves bytes to and from it over one of five
 * transports, chosen by a one-letter code. The constructor first installs a relay Handler on the
 * current thread's Looper and then hands it to the transport objects it creates. Transports post
 * their events to that relay. Received bytes go to ReaderReadData, which gathers them in a static
 * 4096-byte buffer, checks them with Utils.verifyTelegram, and reports each complete frame or
 * error to the caller's Handler as a what 200 message. The command builders only return byte
 * arrays, and the caller passes them to SendDataDevice or SendDataDevicePrint.
 */
package com.garvelia.kscat_a.reader;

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
import com.garvelia.util.Util;
import com.pax.communication.entity.UsbDeviceEntity;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The receive buffer, its fill index, the update-mode flag and the Context are static, so every
 * Reader instance in the process shares them; only the transports, the handlers and the connection
 * type belong to one instance.
 */
public class Reader {
    /**
     * Static, so constructing a second Reader replaces the Context that every instance uses for
     * logging.
     */
    static Context mContext;

    /**
     * Caller's Handler; every result, error and device event leaves this class as a message with
     * what 200 posted here.
     */
    private Handler mHandler;

    /**
     * Only the transport field that matches the constructor's connection type is created; the
     * others stay null, and CloseDevice uses that to decide which ones to close.
     */
    public UsbComm mUsbClass;

    public SerialComm mSerialClass;

    public LibComm mLibComm;
    public BLEComm mBLEClass;
    public BTComm mBTClass;

    /**
     * Relay Handler handed to every transport; it turns transport events into calls on
     * ReaderReadData or into messages for mHandler.
     */
    private Handler mReaderHandler;

    /**
     * Reused for each outgoing message and overwritten by every post, so no code reads it back
     * after sending.
     */
    Message mMessage;

    /**
     * The connection-type codes compared against mConnType by every dispatch switch; a code
     * outside these five makes the dispatch methods return false or 0.
     */
    final String CONNECT_BLE = "B";
    final String CONNECT_BT_CLASSIC = "C";
    final String CONNECT_SERIAL = "S";
    final String CONNECT_USB = "U";
    final String CONNECT_FN = "F";

    /**
     * Reassembly buffer for incoming bytes; a chunk that would push the fill past 4096 bytes makes
     * System.arraycopy throw, and the catch in ReaderReadData then empties the buffer.
     */
    static byte[] mResData = new byte[4096];
    /**
     * Count of valid bytes at the front of mResData and the offset at which the next chunk is
     * appended.
     */
    static int mResLengthIdx;
    /**
     * Turns on when a lone 'C' byte arrives and stays on until SetUpdateMode clears it; while on,
     * single-byte chunks are routed to the update branches in ReaderReadData.
     */
    static boolean updateMode;
    /**
     * Picks the transport in every dispatch switch; changing it later with SetDeviceType does not
     * create the matching transport object.
     */
    String mConnType = "";
    public static String TAG = "Reader";

    /**
     * Transports are created only here, so the connection type must be known at construction time.
     */
    public Reader(Context context, Handler handler, String connType) {
        mContext = context;
        mHandler = handler;
        // setReceiveHandler replaces this Handler on the next line.
        mReaderHandler = new Handler();
        mConnType = connType;

        // Must run before the switch below so that each transport receives the relay Handler built
        // on this thread's Looper.
        setReceiveHandler();

        // BLE and classic Bluetooth both create both Bluetooth objects, so CloseDevice later
        // closes both.
        switch (mConnType) {
            case CONNECT_BLE:
            case CONNECT_BT_CLASSIC:
                mBLEClass = new BLEComm(mContext, mReaderHandler);
                mBTClass = new BTComm(mReaderHandler);
                break;
            case CONNECT_SERIAL:
                mSerialClass = new SerialComm(mReaderHandler, mContext.getApplicationContext());
                break;
            case CONNECT_USB:
                mUsbClass = new UsbComm(mContext, mReaderHandler);
                break;
            case CONNECT_FN:
                mLibComm = new LibComm(mContext, mReaderHandler);
                break;
        }
    }

    /**
     * Uses a fixed baud rate of 38400 for serial and USB; the other transports ignore the rate.
     */
    public boolean ConnectDevice(String portName, String policyString) {
        boolean ret = false;
        int m_baudRate = 38400;
        Utils.LogWrapper.writeLog(mContext.getApplicationContext(), TAG, "ConnectDevice");

        // Clearing the shared buffer before connecting keeps leftover bytes from an earlier
        // session from joining the first new frame.
        Utils.clearMemory(mResData, mResData.length);
        mResLengthIdx = 0;

        switch (mConnType) {
            case CONNECT_BLE:
                ret = ConnectBLEDevice(portName);
                break;
            case CONNECT_BT_CLASSIC:
                ret = ConnectBTDevice(portName, policyString);
                break;
            case CONNECT_SERIAL:
                ret = ConnectSerialDevice(portName, m_baudRate);
                break;
            case CONNECT_USB:
                ret = ConnectUsbDevice(portName, m_baudRate);
                break;
            case CONNECT_FN:
                ret = ConnectFnDevice(portName);
                break;
        }
        return ret;
    }

    /**
     * Same as the two-argument overload, except that the caller's baudRate replaces 38400 for
     * serial and USB.
     */
    public boolean ConnectDevice(String portName, String policyString, int baudRate) {
        boolean ret = false;

        Utils.LogWrapper.writeLog(mContext.getApplicationContext(), TAG, "ConnectDevice : BoardRate : " + String.valueOf(baudRate));

        Utils.clearMemory(mResData, mResData.length);
        mResLengthIdx = 0;

        switch (mConnType) {
            case CONNECT_BLE:
                ret = ConnectBLEDevice(portName);
                break;
            case CONNECT_BT_CLASSIC:
                ret = ConnectBTDevice(portName, policyString);
                break;
            case CONNECT_SERIAL:
                ret = ConnectSerialDevice(portName, baudRate);
                break;
            case CONNECT_USB:
                ret = ConnectUsbDevice(portName, baudRate);
                break;
            case CONNECT_FN:
                ret = ConnectFnDevice(portName);
                break;
        }
        return ret;
    }

    /**
     * Closes every transport object that exists, whatever mConnType says; the return value is that
     * of the last close attempted, in the order BLE, BT, serial, USB, library.
     */
    public boolean CloseDevice() {
        boolean ret = false;
        Utils.LogWrapper.writeLog(mContext.getApplicationContext(), TAG, "CloseDevice");
        Utils.clearMemory(mResData, mResData.length);
        mResLengthIdx = 0;

        // With BLE or classic Bluetooth, both objects exist, so the result of CloseBLEDevice is
        // replaced by that of CloseBTDevice.
        if (mBLEClass != null)
            ret = CloseBLEDevice();
        if (mBTClass != null)
            ret = CloseBTDevice();
        if (mSerialClass != null)
            ret = CloseSerialDevice();
        if (mUsbClass != null)
            ret = CloseUsbDevice();
        if (mLibComm != null)
            ret = CloseFnDevice();
        return ret;
    }

    /**
     * Returns false for an unknown connection type without asking any transport.
     */
    public boolean IsConnection() {
        boolean ret = false;

        switch (mConnType) {
            case CONNECT_BLE:
                ret = IsConnectBLEDevice();
                break;
            case CONNECT_BT_CLASSIC:
                ret = IsConnectBTDevice();
                break;
            case CONNECT_SERIAL:
                ret = IsConnectSerialDevice();
                break;
            case CONNECT_USB:
                ret = IsConnectUsbDevice();
                break;
            case CONNECT_FN:
                ret = IsConnectionFnDevice();
                break;
        }
        return ret;
    }

    /**
     * Sends the bytes unchanged, so the caller frames them first with one of the packet builders;
     * the return value is whatever the chosen transport's write returns, or 0 for an unknown type.
     */
    public int SendDataDevice(byte[] data) {
        int ret = 0;

        switch (mConnType) {
            case CONNECT_BLE:
                ret = SendDataBLEDevice(data);
                break;
            case CONNECT_BT_CLASSIC:
                ret = SendDataBTDevice(data);
                break;
            case CONNECT_SERIAL:
                ret = SendDataSerialDevice(data);
                break;
            case CONNECT_USB:
                ret = SendDataUsbDevice(data);
                break;
            case CONNECT_FN:
                ret = SendDataFnDevice(data);
                break;
        }
        return ret;
    }

    /**
     * Serial and USB use the same write as SendDataDevice; only Bluetooth and the library
     * transport have a separate print path.
     */
    public int SendDataDevicePrint(byte[] data) {
        int ret = 0;

        switch (mConnType) {
            case CONNECT_BLE:
                ret = SendDataBLEDevicePrint(data);
                break;
            case CONNECT_BT_CLASSIC:
                ret = SendDataBTDevicePrint(data);
                break;
            case CONNECT_SERIAL:
                ret = SendDataSerialDevicePrint(data);
                break;
            case CONNECT_USB:
                ret = SendDataUsbDevicePrint(data);
                break;
            case CONNECT_FN:
                ret = SendPrintDataFnDevice(data);
                break;
        }
        return ret;
    }

    /**
     * Calls the BLE object directly, so it needs a Reader built with type B or C;
     * CancelSearchBLEDevice checks for null and this method does not.
     */
    public void SearchBLEDevice() {
        mBLEClass.StartScanBLEDevice();
    }

    public void CancelSearchBLEDevice() {
        if (mBLEClass != null) {
            mBLEClass.StopScanBLEDevice();
        }
    }

    public void GetBondedDevice() {
        mBLEClass.GetBondedDevice();
    }

    /**
     * The private Connect, Close, IsConnect and SendData helpers below each forward one call to
     * the matching transport object, which must be non-null.
     */
    private boolean ConnectBLEDevice(String portName) {
        return mBLEClass.BluetoothConnection(portName);
    }

    private boolean CloseBLEDevice() {
        return mBLEClass.BluetoothClose();
    }

    private boolean IsConnectBLEDevice() {
        return mBLEClass.IsConnection();
    }

    private int SendDataBLEDevice(byte[] data) {
        return mBLEClass.BluetoothSend(data);
    }

    private int SendDataBLEDevicePrint(byte[] data) {
        return mBLEClass.BluetoothPrintSend(data);
    }

    private boolean ConnectBTDevice(String portName, String policyString) {
        return mBTClass.BTConnection(portName, policyString);
    }

    private boolean CloseBTDevice() {
        return mBTClass.BTClose();
    }

    private boolean IsConnectBTDevice() {
        return mBTClass.IsConnection();
    }

    private int SendDataBTDevice(byte[] data) {
        return mBTClass.WriteData(data);
    }

    private int SendDataBTDevicePrint(byte[] data) {
        return mBTClass.SendData(data);
    }

    /**
     * The serial lookup methods need a Reader built with type S, because only that case creates
     * mSerialClass.
     */
    public String[] SearchSerialDeviceName()
    {
        return mSerialClass.GetAllDeviceName();
    }

    public String[] SearchSerialDevicePath()
    {
        return mSerialClass.GetAllDevicePath();
    }

    public String GetSerialDevicePath(String deviceName)
    {
        return mSerialClass.GetSerialPortPath(deviceName);
    }


    /**
     * portName is passed to the serial transport as the port to open.
     */
    private boolean ConnectSerialDevice(String portName, int baudRate) {
        return mSerialClass.SerialPortOpen(portName, baudRate);
    }

    private boolean CloseSerialDevice() {
        return mSerialClass.SerialPortClose();
    }

    private boolean IsConnectSerialDevice() {
        return mSerialClass.IsConnection();
    }

    private int SendDataSerialDevice(byte[] data) {
        return mSerialClass.WriteData(data);
    }

    /**
     * Same write as SendDataSerialDevice.
     */
    private int SendDataSerialDevicePrint(byte[] data) {
        return mSerialClass.WriteData(data);
    }

    /**
     * Returns the USB object's device map; ConnectUsbDevice takes its device name as the portName
     * argument.
     */
    public HashMap<String, UsbDevice> SearchUsbDeviceList() {
        return mUsbClass.getUsbDeviceList();
    }

    private boolean ConnectUsbDevice(String deviceName, int baudRate) {
        return mUsbClass.PortOpen(deviceName, baudRate);
    }

    private boolean CloseUsbDevice() {
        return mUsbClass.PortClose();
    }

    private boolean IsConnectUsbDevice() {
        return mUsbClass.IsConnection();
    }

    private int SendDataUsbDevice(byte[] data) {
        return mUsbClass.WriteData(data);
    }

    private int SendDataUsbDevicePrint(byte[] data) {
        return mUsbClass.WriteData(data);
    }

    /**
     * Needs a Reader built with type F; setFnLib is also applied to that same library transport.
     */
    public List<UsbDeviceEntity> SearchFnDeviceList() {
        return mLibComm.deviceList();
    }

    public void setFnLib(String libName) {
        mLibComm.setLib(libName);
    }

    private boolean ConnectFnDevice(String deviceName) {
        return mLibComm.connect(deviceName);
    }

    private boolean CloseFnDevice() {
        return mLibComm.PortClose();
    }

    private boolean IsConnectionFnDevice() {
        return mLibComm.IsConnection();
    }

    private int SendDataFnDevice(byte[] data) {
        return mLibComm.sendData(data);
    }

    private int SendPrintDataFnDevice(byte[] data) {
        return mLibComm.sendPrintData(data);
    }

    /**
     * Drops any partial frame without touching the connection, so the next received chunk starts a
     * new frame at offset 0.
     */
    public void resetBuff()
    {
        Utils.clearMemory(mResData, mResData.length);
        mResLengthIdx = 0;

    }

    /**
     * The length field counts the data plus ETX, and the LRC covers the length, data and ETX but
     * not STX. For a 3-byte payload, temp is 4 bytes, the length is 0x0004, LRC is taken over 6
     * bytes, and the result is 8 bytes, that is, payload plus 5.
     */
    public byte[] recreatePacketByReaderFormat(byte[] sendByte) {
        /**
         * .naming  : recreatePacketByReaderFormat
         * .function : Stx(1), Len(2), 데이터(N), EtX(1), Lrc(1) 형식 패킷생성
         **/

        byte[] temp = Utils.insertBytes(sendByte, sendByte.length, GarveLiaCode.ETX);

        // The cast to short means the length field can only represent payloads shorter than 32767
        // bytes.
        short len = (short) temp.length;

        byte[] bLength = Utils.shortToByte(len);

        temp = Utils.insertBytes(temp, 0, bLength);

        // Computed after the length bytes are inserted and before STX is added, so the checksum
        // includes the length field but not the leading byte.
        byte lrc = Utils.getLRC(temp);

        temp = Utils.insertBytes(temp, temp.length, lrc);

        // STX goes in last so that it stays outside the LRC.
        return Utils.insertBytes(temp, 0, GarveLiaCode.STX);
    }

    /**
     * Differs from recreatePacketByReaderFormat only in the length field, which here is two zero
     * bytes instead of the real length. For the single byte 0x10, the result is STX, 0x00, 0x00,
     * 0x10, ETX, LRC, six bytes in all.
     */
    public byte[] recreatePacketByReaderFormat_04A_prtMode(byte[] sendByte) {
        /**
         *
         * .naming  : recreatePacketByReaderFormat_04A_prtMode
         * .function : 04A 프린터의 프린트 모드 변경용 패킷생성
         *             Stx(1), 0x0, 0x0, 데이터(N), EtX(1), Lrc(1)
         **/

        byte[] temp = Utils.insertBytes(sendByte, sendByte.length, GarveLiaCode.ETX);
        // The two zero inserts sit where the length field would be, at offsets 0 and 1 before STX
        // is added.
        byte[] temp_add_zero_first = Utils.insertBytes(temp, 0, (byte) 0x0);
        byte[] temp_add_zero_second = Utils.insertBytes(temp_add_zero_first, 1, (byte) 0x0);

        // The LRC still covers the zero bytes, data and ETX, as in the standard format.
        byte lrc = Utils.getLRC(temp_add_zero_second);

        temp = Utils.insertBytes(temp_add_zero_second, temp_add_zero_second.length, lrc);

        return Utils.insertBytes(temp, 0, GarveLiaCode.STX);
    }

    /**
     * Same layout and checksum as recreatePacketByReaderFormat, but the leading byte is SOH
     * instead of STX; ReaderSleepMode and ReaderBatteyCheck use it.
     */
    public byte[] recreatePacketByReaderFormat2(byte[] sendByte) {
        /***
         * .naming  : recreatePacketByReaderFormat2,
         * .parameter : sendByte = (byte 배열) 전송할 데이터
         * .function : SOH 포함한 패킷생성
         * **/
        byte[] temp = Utils.insertBytes(sendByte, sendByte.length, GarveLiaCode.ETX);

        short len = (short) temp.length;

        byte[] bLength = Utils.shortToByte(len);

        temp = Utils.insertBytes(temp, 0, bLength);

        byte lrc = Utils.getLRC(temp);

        temp = Utils.insertBytes(temp, temp.length, lrc);

        return Utils.insertBytes(temp, 0, GarveLiaCode.SOH);
    }

    /**
     * The payload is 0xC0, the two-digit year from the device clock, and one character of tId. For
     * tId "7AB" the payload is 4 bytes and the packet 9. An empty tId adds no character, because
     * it is neither null nor longer than 1.
     */
    public byte[] requestReaderState(String tId) {
        /***
         * .naming  : requestReaderState,
         * .parameter : tId = (String) 첫 1자리만 사용, null이면 "3"
         * .function : 리더기 상태요청 생성
         * **/

        byte[] command = new byte[]{(byte) 0xC0};
        // The year comes from the device clock in the default time zone, so the packet depends on
        // when it is built.
        Date date = Calendar.getInstance().getTime();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yy");
        String tempStr = dateFormat.format(date);

        command = Utils.insertBytes(command, 1, tempStr.getBytes());
        tempStr = tId;
        if (tempStr == null) {
            tempStr = "3";
        }

        // Truncates by characters, and getBytes then uses the platform charset, so a non-ASCII
        // first character can add more than one byte.
        if (tempStr.length() > 1) {
            tempStr = tempStr.substring(0, 1);
        }

        command = Utils.insertBytes(command, command.length, tempStr.getBytes());

        return recreatePacketByReaderFormat(command);
    }

    /**
     * The payload is 0xC1, then terminal_id cut to at most 16 characters, a 12-character
     * yyMMddHHmmss timestamp, and merchant cut to at most 3. Nothing is padded, so a null or short
     * field shifts every later offset.
     */
    public byte[] requestChangeReaderState(String terminal_id, String merchant) {

        byte[] command = new byte[]{(byte) 0xC1};

        // A null terminal_id is simply left out, so the timestamp then starts right after the
        // command byte.
        if (terminal_id != null) {
            if (terminal_id.length() > 16) {
                terminal_id = terminal_id.substring(0, 16);
            }
            command = Utils.insertBytes(command, 1, terminal_id.getBytes());
        }

        Date date = Calendar.getInstance().getTime();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss");
        String tempStr = dateFormat.format(date);

        command = Utils.insertBytes(command, command.length, tempStr.getBytes());

        // A null merchant is left out, so the payload ends with the timestamp.
        if (merchant != null) {
            if (merchant.length() > 3) {
                merchant = merchant.substring(0, 3);
            }

            command = Utils.insertBytes(command, command.length, merchant.getBytes());
        }

        return recreatePacketByReaderFormat(command);
    }

    /**
     * Frames the packet by hand instead of calling recreatePacketByReaderFormat. After 0x00 0x13
     * and the mode bytes, the two length bytes are the constants 0x00 0x05 and are not derived
     * from the length of mode. A null mode throws NullPointerException at getBytes.
     */
    public byte[] ReaderOFF(String mode) {
        /***
         * .naming  : ReaderOFF,
         * .parameter : mode = (String) 전원 제어 모드
         * .function : 전원 제어 명령
         * **/
        byte[] command = new byte[]{(byte) 0x00};

        // Together with the 0x00 from the array initialiser, this occupies the length-field
        // position.
        command = Utils.insertBytes(command, 1, (byte) 0x05);

        command = Utils.insertBytes(command, command.length, (byte) 0x13);

        command = Utils.insertBytes(command, command.length, mode.getBytes());
        command = Utils.insertBytes(command, command.length, GarveLiaCode.ETX);
        // The LRC is computed over the length bytes, 0x13, mode and ETX, before STX is prepended,
        // which matches the checksum rule of the shared builder.
        command = Utils.insertBytes(command, command.length, Utils.getLRC(command));

        return Utils.insertBytes(command, 0, GarveLiaCode.STX);
    }

    /**
     * The payload is '&' followed by the caller's mode bytes, framed with SOH through
     * recreatePacketByReaderFormat2.
     */
    public byte[] ReaderSleepMode(byte[] mode) {
        /***
         * .naming  : ReaderSleepMode,
         * .parameter : mode = (byte 배열) 슬립모드 종류
         * .function : 리더기 슬립모드 명령
         * **/
        byte[] command = new byte[]{(byte) '&'};

        command = Utils.insertBytes(command, 1, mode);

        return recreatePacketByReaderFormat2(command);
    }

    /**
     * The payload is a single space byte, framed with SOH; the packet is 6 bytes.
     */
    public byte[] ReaderBatteyCheck() {
        /***
         * .naming  : ReaderBatteyCheck,
         * .function :  battery level 응답을 요청
         * **/
        byte[] command = new byte[]{(byte) ' '};

        return recreatePacketByReaderFormat2(command);
    }

    /**
     * kind picks the command byte, and every recognised kind then adds the 12-character timestamp,
     * the card bytes and the track_length bytes. An unrecognised kind skips all of that, so only
     * the single byte 0x00 is framed. A null kind throws NullPointerException at the first equals.
     */
    public byte[] ReaderCardData(String kind, byte[] card, byte[] track_length) {
        /***
         * .naming  : ReaderCardData,
         * .parameter : kind = (String) 카드 종류 : MS, PO, TO, RF, QR, IC, FB, KI
         *              card = (byte 배열) 카드 정보
         *              track_length = (byte 배열) 트랙 길이
         * .function : 리더 데이터 전송
         * **/
        byte[] command = new byte[]{(byte) 0x00};
        Date date = Calendar.getInstance().getTime();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss");
        String tempStr = dateFormat.format(date);

        // The five branches from MS to QR differ only in the command byte; the order timestamp,
        // card, track_length is the same for all of them.
        if (kind.equals("MS")) {
            command[0] = 0x2C;
            command = Utils.insertBytes(command, 1, tempStr.getBytes());
            command = Utils.insertBytes(command, command.length, card);
            command = Utils.insertBytes(command, command.length, track_length);
        } else if (kind.equals("PO")) {
            command[0] = 0x59;
            command = Utils.insertBytes(command, 1, tempStr.getBytes());
            command = Utils.insertBytes(command, command.length, card);
            command = Utils.insertBytes(command, command.length, track_length);
        } else if (kind.equals("TO")) {
            command[0] = 0x60;
            command = Utils.insertBytes(command, 1, tempStr.getBytes());
            command = Utils.insertBytes(command, command.length, card);
            command = Utils.insertBytes(command, command.length, track_length);
        } else if (kind.equals("RF")) {
            command[0] = 0x56;
            command = Utils.insertBytes(command, 1, tempStr.getBytes());
            command = Utils.insertBytes(command, command.length, card);
            command = Utils.insertBytes(command, command.length, track_length);
        } else if (kind.equals("QR")) {
            command[0] = 0x5E;
            command = Utils.insertBytes(command, 1, tempStr.getBytes());
            command = Utils.insertBytes(command, command.length, card);
            command = Utils.insertBytes(command, command.length, track_length);
        } else if (kind.equals("IC") || kind.equals("FB") || kind.equals("KI")) {
            if (kind.equals("IC")) {
                command[0] = (byte) 0xC2;
            } else if (kind.equals("FB")) {
                command[0] = (byte) 0xC5;
            } else if (kind.equals("KI")) {
                command[0] = (byte) 0xC8;
            }

            command = Utils.insertBytes(command, 1, tempStr.getBytes());

            // FB : 카드 데이터를 9자리 문자열로 맞춘다
            if (kind.equals("FB")) {
                // Stays empty, adding no bytes, when card is neither 9 nor 2 bytes long.
                String cardNo = "";
                // A 9-byte card must parse as an int, otherwise NumberFormatException escapes the
                // method. Values 1 to 7 become seven spaces and two digits, so "000000005" becomes
                // "       05". Any other value, such as "000000012", becomes "03" right-aligned in
                // 9 characters.
                if (card.length == 9) {
                    if (Integer.parseInt(new String(card)) > 0 && Integer.parseInt(new String(card)) < 8) {
                        cardNo = String.format("       %02d", Integer.parseInt(new String(card)));
                    } else {
                        cardNo = String.format("%9s", "03");
                    }
                } else if (card.length == 2) {
                    // A 2-byte card is right-aligned to width 9, so "12" becomes seven spaces
                    // followed by "12".
                    cardNo = String.format("%9s", new String(card));
                }
                command = Util.insertBytes(command, command.length, cardNo.getBytes());
            } else {
                command = Util.insertBytes(command, command.length, card);
            }

            command = Utils.insertBytes(command, command.length, track_length);

        }

        return recreatePacketByReaderFormat(command);
    }

    /**
     * Fields follow in a fixed order after 0xC3: kovan cut to 12 characters, amount as 9 digits,
     * product cut to 2, then t_data and msg unchanged. A null argument is skipped, so later fields
     * move forward.
     */
    public byte[] request2ndGenerate(String kovan, String amount, String product, byte[] t_data, byte[] msg) {
        /***
         * .naming  : request2ndGenerate,
         * .parameter : kovan = (String) KOVAN 번호
         *              amount = (String) 결제 금액
         *              product = (String) 상품코드
         *              t_data = (byte 배열) t data
         *              msg = (byte 배열) 전문
         * .function : 2차 전문을 생성한다.
         * **/
        byte[] command = new byte[]{(byte) 0xC3};

        if (kovan != null) {
            if (kovan.length() > 12) {
                kovan = kovan.substring(0, 12);
            }

            command = Utils.insertBytes(command, 1, kovan.getBytes());
        }

        // An amount longer than 9 characters is cut to its first 9; a shorter one is zero-padded.
        if (amount != null) {
            if (amount.length() > 9) {
                amount = amount.substring(0, 9);
                command = Utils.insertBytes(command, command.length, amount.getBytes());
            } else {
                // Padding goes through Integer.parseInt, so "1500" becomes "000001500", while an
                // empty, signed or non-numeric amount throws NumberFormatException.
                amount = String.format("%09d", Integer.parseInt(amount));
                command = Utils.insertBytes(command, command.length, amount.getBytes());
            }
        }

        if (product != null) {
            if (product.length() > 2) {
                product = product.substring(0, 2);
            }

            command = Utils.insertBytes(command, command.length, product.getBytes());
        }

        // t_data and msg are appended unchanged, with no length prefix, so the receiver must know
        // their sizes.
        if (t_data != null) {
            command = Utils.insertBytes(command, command.length, t_data);
        }

        if (msg != null) {
            command = Utils.insertBytes(command, command.length, msg);
        }

        return recreatePacketByReaderFormat(command);
    }

    /**
     * The payload is 0xC4, then tId cut to 16 characters and mode cut to 1 character; a null
     * argument is left out, with no padding.
     */
    public byte[] requestReaderIntegrity(String tId, String mode) {

        byte[] command = new byte[]{(byte) 0xC4};

        if (tId != null) {
            if (tId.length() > 16) {
                tId = tId.substring(0, 16);
            }

            command = Utils.insertBytes(command, 1, tId.getBytes());
        }

        if (mode != null) {
            if (mode.length() > 1) {
                mode = mode.substring(0, 1);
            }

            command = Utils.insertBytes(command, command.length, mode.getBytes());
        }

        return recreatePacketByReaderFormat(command);
    }

    /**
     * The payload is 0xC6 followed by three spaces, 4 bytes, so the packet is 9 bytes.
     */
    public byte[] requestCardStatus() {
        /***
         * .naming  : requestCardStatus,
         * .parameter :
         * .function : 카드 상태를 요청한다.
         * **/
        byte[] command = new byte[]{(byte) 0xC6};

        String str = "   ";
        command = Utils.insertBytes(command, 1, str.getBytes());

        return recreatePacketByReaderFormat(command);
    }

    /**
     * The payload is the single byte 0x10 in the standard frame; requestPrintMode_04A sends the
     * same byte with a zeroed length field instead.
     */
    public byte[] requestPrintMode() {
        /***
         * .naming  : requestPrintMode,
         * .parameter :
         * .function : 프린터 모드를 요청한다.
         * **/
        byte[] command = new byte[]{0x10};

        return recreatePacketByReaderFormat(command);
    }

    /**
     * Same command byte as requestPrintMode, but built by
     * recreatePacketByReaderFormat_04A_prtMode, so the length field is 0x00 0x00.
     */
    public byte[] requestPrintMode_04A() {
        byte[] command = new byte[]{0x10};

        return recreatePacketByReaderFormat_04A_prtMode(command);
    }

    /**
     * The three ReaderInit methods here differ only in the lead byte: 0x1A, 0x2A or 0x3A, followed
     * by flag and then version.
     */
    public byte[] ReaderInit_DONGWHA(byte[] flag, byte[] version) {
        /***
         * .naming  : ReaderInit_DONGWHA,
         * .parameter : flag = (byte 배열) 플랙
         *              version = (byte 배열) 버전
         * .function : 동화1000 초기화
         * **/
        byte[] command = new byte[]{0x1A};

        command = Utils.insertBytes(command, 1, flag);

        command = Utils.insertBytes(command, command.length, version);

        return recreatePacketByReaderFormat(command);
    }

    public byte[] ReaderInit_ENE(byte[] flag, byte[] version) {
        /***
         * .naming  : ReaderInit_ENE,
         * .parameter : flag = (byte 배열) 플랙
         *                  version = (byte 배열) 버전
         * .function : ENE 초기화
         * **/
        byte[] command = new byte[]{0x2A};

        command = Utils.insertBytes(command, 1, flag);

        command = Utils.insertBytes(command, command.length, version);

        return recreatePacketByReaderFormat(command);
    }

    public byte[] ReaderInit_TATSNO(byte[] flag, byte[] version) {
        /***
         * .naming  : ReaderInit_TATSNO,
         * .parameter : flag = (byte 배열) 플랙
         *              version = (byte 배열) 버전
         * .function : TATSNO 초기화
         * **/
        byte[] command = new byte[]{0x3A};

        command = Utils.insertBytes(command, 1, flag);

        command = Utils.insertBytes(command, command.length, version);

        return recreatePacketByReaderFormat(command);
    }

    /**
     * md_Type "DP", "EN" or "TS" produces the same lead byte as ReaderInit_DONGWHA, ReaderInit_ENE
     * or ReaderInit_TATSNO. Any other md_Type is written as raw bytes ahead of a 0x00 byte, and
     * flag and version follow in every case.
     */
    public byte[] ReaderInit_ODT(byte[] flag, byte[] version, byte[] md_Type) {
        /***
         * .naming  : ReaderInit_ODT,
         * .parameter : flag = (byte 배열) 플랙
         *              version = (byte 배열) 버전
         *              md_Type = (byte 배열) 디바이스 타입
         * .function : ODT 초기화
         * **/
        byte[] command = new byte[]{0x00};
        String mdTypeStr = new String(md_Type);

        // The comparison decodes md_Type with the platform charset, so only bytes that decode to
        // exactly one of these two-letter strings select a fixed lead byte.
        if (mdTypeStr.equals("DP")) {
            command[0] = 0x1A;
        } else if (mdTypeStr.equals("EN")) {
            command[0] = 0x2A;
        } else if (mdTypeStr.equals("TS")) {
            command[0] = 0x3A;
        } else {
            // Inserting at index 0 keeps the original 0x00 element, so for md_Type "XY" the
            // payload starts 'X', 'Y', 0x00.
            command = Utils.insertBytes(command, 0, md_Type);
        }

        command = Utils.insertBytes(command, command.length, flag);

        command = Utils.insertBytes(command, command.length, version);

        return recreatePacketByReaderFormat(command);
    }

    /**
     * The payload is 0xC7, then mode, the 12-character timestamp and three trailing spaces.
     */
    public byte[] ReaderShareKey(byte[] mode) {
        /***
         * .naming  : ReaderShareKey,
         * .parameter : mode = (byte 배열) 모드
         * .function : 리더기와 서버간 상호 인증 및 대칭키 공유 메시지전송
         * **/
        byte[] command = new byte[]{(byte) 0xC7};

        command = Utils.insertBytes(command, 1, mode);

        Date date = Calendar.getInstance().getTime();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss");
        String tempStr = dateFormat.format(date);

        command = Utils.insertBytes(command, command.length, tempStr.getBytes());
        command = Utils.insertBytes(command, command.length, "   ".getBytes());

        return recreatePacketByReaderFormat(command);
    }

    /**
     * The payload is 0x5C, then mode and serviceCode, both unchanged and without separators.
     */
    public byte[] ReaderPointCard(byte[] mode, byte[] serviceCode) {
        /***
         * .naming  : ReaderPointCard,
         * .parameter : mode = (byte 배열) 모드
         *              serviceCode = (byte 배열) 서비스 코드
         * .function : 포인트 카드 대기상태
         * **/
        byte[] command = new byte[]{0x5C};

        command = Utils.insertBytes(command, 1, mode);

        command = Utils.insertBytes(command, command.length, serviceCode);

        return recreatePacketByReaderFormat(command);
    }

    /**
     * The payload is 0xCC, then the comName bytes and the literal "UP". comName has no length
     * limit or padding, and a null comName throws NullPointerException.
     */
    public byte[] ReaderUpdateMode(String comName) {
        /***
         * .naming  : ReaderUpdateMode,
         * .parameter : comName = (String) 업데이트파일명
         * .function : 프로그램 업데이트 메시지
         * **/
        byte[] command = new byte[]{(byte) 0xCC};

        command = Utils.insertBytes(command, 1, comName.getBytes());

        command = Utils.insertBytes(command, command.length, "UP".getBytes());

        return recreatePacketByReaderFormat(command);
    }

    /**
     * The payload is 0x5A, then the timestamp, svc_code, track_length and err_cd, concatenated
     * unchanged.
     */
    public byte[] ReaderPointOneCard(byte[] svc_code, byte[] track_length, byte[] err_cd) {
        /***
         * .naming  : ReaderPointOneCard,
         * .parameter : svc_code = (byte 배열) 서비스 코드
         *              track_length = (byte 배열) 트랙 길이
         *              err_cd = (byte 배열) 에러코드
         * .function : 포인트카드결과 생성
         * **/
        byte[] command = new byte[]{0x5A};
        Date date = Calendar.getInstance().getTime();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss");
        String tempStr = dateFormat.format(date);

        command = Utils.insertBytes(command, 1, tempStr.getBytes());
        command = Utils.insertBytes(command, command.length, svc_code);
        command = Utils.insertBytes(command, command.length, track_length);
        command = Utils.insertBytes(command, command.length, err_cd);

        return recreatePacketByReaderFormat(command);
    }

    /**
     * Like ReaderPointOneCard, but with lead byte 0x5B, and the track length is a text field
     * placed ahead of svc_code.
     */
    public byte[] ReaderPointOneCardFB(String track_length, byte[] svc_code, byte[] err_cd) {
        /***
         * .naming  : ReaderPointOneCardFB,
         * .parameter : track_length = (String) 트랙 길이
         *              svc_code = (byte 배열) 서비스 코드
         *              err_cd = (byte 배열) 에러코드
         * .function : 포인트카드결과 [FALLBACK용] 생성
         * **/
        byte[] command = new byte[]{0x5B};
        Date date = Calendar.getInstance().getTime();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss");
        String tempStr = dateFormat.format(date);

        command = Utils.insertBytes(command, 1, tempStr.getBytes());
        // "37" becomes seven spaces and "37", nine characters. A value of 100 or more gives a
        // longer field, for example "123" gives 10 characters. A non-numeric string throws
        // NumberFormatException.
        tempStr = String.format("       %02d", Integer.parseInt(track_length));
        command = Utils.insertBytes(command, command.length, tempStr.getBytes());
        command = Utils.insertBytes(command, command.length, svc_code);
        command = Utils.insertBytes(command, command.length, err_cd);

        return recreatePacketByReaderFormat(command);
    }

    /**
     * The payload is 0x5D followed by svc_code and total_point, concatenated unchanged.
     */
    public byte[] ReaderPointCardTotal(byte[] svc_code, byte[] total_point) {
        /***
         * .naming  : ReaderPointCardTotal,
         * .parameter : svc_code = (byte 배열) 서비스 코드
         *              total_point = (byte 배열) 총 포인트
         * .function : 포인트 TOTAL 결과 전송
         * **/
        byte[] command = new byte[]{0x5D};

        command = Utils.insertBytes(command, 1, svc_code);

        command = Utils.insertBytes(command, command.length, total_point);

        return recreatePacketByReaderFormat(command);
    }

    /**
     * The payload is 0xE0, kind, card, t_data, and then a block made of one length byte followed
     * by the track_length bytes; the track block comes last even though it is the first parameter.
     */
    public byte[] ReaderKeyInCardData(byte[] track_length, byte[] kind, byte[] card, byte[] t_data) {
        /***
         * .naming  : ReaderKeyInCardData,
         * .parameter : track_length = (byte 배열) 트랙 길이
         *              kind = (byte 배열) 카드 종류
         *              card = (byte 배열) 카드 정보
         *              t_data = (byte 배열) t data
         * .function : KEYIN 데이터 전송
         * **/

        byte[] command = new byte[]{(byte) 0xE0};

        // The count is the number of bytes in track_length, not a value read from it.
        int tracklen = track_length.length;

        byte[] temp = new byte[0];

        // Only element 1 of the two bytes from Utils.shortToByte is kept, so the length prefix is
        // a single byte.
        temp = Utils.insertBytes(temp, 0, Utils.shortToByte((short) tracklen)[1]);

        temp = Utils.insertBytes(temp, 1, track_length);

        command = Utils.insertBytes(command, 1, kind);

        command = Utils.insertBytes(command, command.length, card);

        command = Utils.insertBytes(command, command.length, t_data);

        // The track block is appended just before framing, after t_data.
        return recreatePacketByReaderFormat(Utils.insertBytes(command, command.length, temp));
    }

    /**
     * The payload is 0x0C, a second byte 0x30 here, and 20 spaces, 22 bytes in all, so the packet
     * is 27 bytes. The next three methods differ only in that second byte: 0x31, 0x32 and 0x33.
     */
    public byte[] ReaderUnLock() {
        /***
         * .naming  : ReaderUnLock,
         * .parameter :
         * .function : 패킷이 20 byte 고정되어 있기 때문에 나머지 값들은 space로 채운다.
         * **/
        byte[] command = new byte[]{0x0C, 0x30};
        // The space padding is what gives these commands their fixed size; it does not depend on
        // any input.
        byte[] space = new byte[20];

        Arrays.fill(space, (byte) 0x20);

        command = Utils.insertBytes(command, 2, space);

        return recreatePacketByReaderFormat(command);
    }

    public byte[] ReaderLockStatus() {
        /***
         * .naming  : ReaderLockStatus,
         * .parameter :
         * .function : 패킷이 20 byte 고정되어 있기 때문에 나머지 값들은 space로 채운다.
         * **/
        byte[] command = new byte[]{0x0C, 0x31};
        byte[] space = new byte[20];

        Arrays.fill(space, (byte) 0x20);

        command = Utils.insertBytes(command, 2, space);

        return recreatePacketByReaderFormat(command);
    }

    public byte[] ReaderMotorInput() {
        /***
         * .naming  : ReaderMotorInput,
         * .parameter :
         * .function : 패킷이 20 byte 고정되어 있기 때문에 나머지 값들은 space로 채운다.
         * **/
        byte[] command = new byte[]{0x0C, 0x32};
        byte[] space = new byte[20];

        Arrays.fill(space, (byte) 0x20);

        command = Utils.insertBytes(command, 2, space);

        return recreatePacketByReaderFormat(command);
    }

    public byte[] ReaderTITEngInit() {
        /***
         * .naming  : ReaderTITEngInit,
         * .parameter :
         * .function : 패킷이 20 byte 고정되어 있기 때문에 나머지 값들은 space로 채운다.
         * **/
        byte[] command = new byte[]{0x0C, 0x33};
        byte[] space = new byte[20];

        Arrays.fill(space, (byte) 0x20);

        command = Utils.insertBytes(command, 2, space);

        return recreatePacketByReaderFormat(command);
    }

    /**
     * The payload is 0xE1, the ASCII code "00" and 20 spaces, 23 bytes, so the packet is 28 bytes;
     * the VT and Prefix variants below change only the two-character code.
     */
    public byte[] ReaderCheckCardKind() {
        /***
         * .naming  : ReaderCheckCardKind,
         * .parameter :
         * .function : 패킷이 20 byte 고정되어 있기 때문에 나머지 값들은 space로 채운다.
         * **/
        String orderString = "00";
        byte[] command = new byte[]{(byte) 0xE1};

        command = Utils.insertBytes(command, 1, orderString.getBytes());

        byte[] space = new byte[20];

        Arrays.fill(space, (byte) 0x20);

        command = Utils.insertBytes(command, command.length, space);

        return recreatePacketByReaderFormat(command);
    }

    /**
     * Same layout as ReaderCheckCardKind, with the code "VT".
     */
    public byte[] ReaderCheckCardKindVT() {
        /***
         * .naming  : ReaderCheckCardKindVT,
         * .parameter :
         * .function : VT 적용 카드 확인
         * **/
        String orderString = "VT";
        byte[] command = new byte[]{(byte) 0xE1};

        command = Utils.insertBytes(command, 1, orderString.getBytes());

        byte[] space = new byte[20];

        Arrays.fill(space, (byte) 0x20);

        command = Utils.insertBytes(command, command.length, space);

        return recreatePacketByReaderFormat(command);
    }

    /**
     * Same layout as ReaderCheckCardKind, with the code "01".
     */
    public byte[] ReaderCheckCardKindPrefix() {
        /***
         * .naming  : ReaderCheckCardKindPrefix,
         * .parameter :
         * .function : 패킷이 20 byte 고정되어 있기 때문에 나머지 값들은 space로 채운다.
         *                 Prefix 사용/미사용 카드 대응을 위함
         * **/
        String orderString = "01";
        byte[] command = new byte[]{(byte) 0xE1};

        command = Utils.insertBytes(command, 1, orderString.getBytes());

        byte[] space = new byte[20];

        Arrays.fill(space, (byte) 0x20);

        command = Utils.insertBytes(command, command.length, space);

        return recreatePacketByReaderFormat(command);
    }

    /**
     * The payload is 0xC9, then len, t_data, track_length and card, followed by 32 bytes from
     * Utils.getRandomBytes, so two calls with the same arguments give different packets.
     */
    public byte[] ReaderCashIC(byte[] len, byte[] t_data, byte[] track_length, byte[] card) {
        /***
         * .naming  : ReaderCashIC,
         * .parameter : len = (byte 배열) 길이
         *              t_data = (byte 배열) T DATA
         *              track_length = (byte 배열) 트랙 길이
         *              card = (byte 배열) 카드 번호
         * .function : CASHIC 응답
         * **/
        byte[] command = new byte[]{(byte) 0xC9};

        command = Utils.insertBytes(command, 1, len);

        command = Utils.insertBytes(command, command.length, t_data);

        command = Utils.insertBytes(command, command.length, track_length);

        command = Utils.insertBytes(command, command.length, card);

        // This random tail is the only difference from ReaderCashICRand, which appends
        // caller-supplied bytes instead.
        command = Utils.insertBytes(command, command.length, Utils.getRandomBytes(32));

        return recreatePacketByReaderFormat(command);
    }

    /**
     * Same command byte and field order as ReaderCashIC; randData takes the place of the generated
     * bytes, and its length is not checked.
     */
    public byte[] ReaderCashICRand(byte[] len, byte[] t_data, byte[] track_length, byte[] card, byte[] randData) {
        /***
         * .naming  : ReaderCashICRand,
         * .parameter : len = (byte 배열) 길이
         *              t_data = (byte 배열) T DATA
         *              track_length = (byte 배열) 트랙 길이
         *              card = (byte 배열) 카드 번호
         *              randData = (byte 배열) 난수 데이터
         * .function : 서버에서 난수 생성 - 재검증 resp
         * **/
        byte[] command = new byte[]{(byte) 0xC9};

        command = Utils.insertBytes(command, 1, len);

        command = Utils.insertBytes(command, command.length, t_data);

        command = Utils.insertBytes(command, command.length, track_length);

        command = Utils.insertBytes(command, command.length, card);

        command = Utils.insertBytes(command, command.length, randData);

        return recreatePacketByReaderFormat(command);
    }

    /**
     * Uses the two-byte lead 0x0C 0x2C, so the timestamp is inserted at offset 2, followed by card
     * and track_length.
     */
    public byte[] ReaderMSCardDataLockIn(byte[] card,  byte[] track_length) {
        /***
         * .naming  : ReaderMSCardDataLockIn,
         * .parameter : card = (byte 배열) 카드 정보
         *              track_length = (byte 배열) 트랙 길이
         * .function : MS 카드번호 전송
         * **/
        byte[] command = new byte[]{0x0C, 0x2C};
        Date date = Calendar.getInstance().getTime();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss");
        String tempStr = dateFormat.format(date);

        command = Utils.insertBytes(command, 2, tempStr.getBytes());
        command = Utils.insertBytes(command, command.length, card);
        command = Utils.insertBytes(command, command.length, track_length);

        return recreatePacketByReaderFormat(command);
    }

    /**
     * After 0xF3, cardNum, serviceCode, holderName and expDate are joined with no separator. An FS
     * byte follows expDate, category1, category2 and length, and data ends the payload without
     * one, so the first four fields rely on the widths the caller supplies.
     */
    public byte[] ReaderSamsungPay(byte[] cardNum, byte[] serviceCode, byte[] holderName, byte[] expDate, byte[] category1, byte[] category2, byte[] length, byte[] data) {
        /***
         * .naming  : ReaderSamsungPay,
         * .parameter : cardNum = (byte 배열) 카드번호
         *              serviceCode = (byte 배열) 서비스 코드
         *              holderName = (byte 배열) 홀더 네임
         *              expDate = (byte 배열) 유효 기간
         *              category1 = (byte 배열)
         *              category2 = (byte 배열)
         *              length = (byte 배열)
         *              data = (byte 배열)
         * .function : 각 항목 뒤에 FS 구분자를 넣어 삼성페이 데이터 전송
         * **/
        byte[] command = new byte[]{(byte) 0xF3};

        command = Utils.insertBytes(command, 1, cardNum);

        command = Utils.insertBytes(command, command.length, serviceCode);

        command = Utils.insertBytes(command, command.length, holderName);

        command = Utils.insertBytes(command, command.length, expDate);
        command = Utils.insertBytes(command, command.length, GarveLiaCode.FS);

        command = Utils.insertBytes(command, command.length, category1);
        command = Utils.insertBytes(command, command.length, GarveLiaCode.FS);

        command = Utils.insertBytes(command, command.length, category2);
        command = Utils.insertBytes(command, command.length, GarveLiaCode.FS);

        command = Utils.insertBytes(command, command.length, length);
        command = Utils.insertBytes(command, command.length, GarveLiaCode.FS);

        command = Utils.insertBytes(command, command.length, data);

        return recreatePacketByReaderFormat(command);
    }

    /**
     * Returns one raw EOT byte with no STX, length or LRC.
     */
    public byte[] ReaderUpdateEOT() {
        /***
         * .naming  : ReaderUpdateEOT,
         * .parameter :
         * .function : EOT 한 바이트 반환
         * **/
        return new byte[]{GarveLiaCode.EOT};
    }

    /**
     * Called on the relay Handler's thread for each received chunk, and again recursively for
     * bytes left over after a frame; synchronized is reentrant, so the recursive call does not
     * block. The branches are checked in order: a complete frame, then the single-byte update
     * replies, then an incomplete frame, and anything else resets the buffer.
     */
    public synchronized void ReaderReadData(byte[] readbuff) {
        // An empty chunk does nothing, because every branch is inside this length check.
        int ret = readbuff.length;
        if (ret > 0) {
            try {
                // Appends at the current fill index; if the total would exceed 4096 bytes, this
                // throws and the catch clears everything.
                System.arraycopy(readbuff, 0, mResData, mResLengthIdx, ret);
                mResLengthIdx += ret;

                // Verification always runs over all accumulated bytes, so a frame split across
                // several chunks is accepted once its last byte arrives.
                int result = Utils.verifyTelegram(mResData, mResLengthIdx);

                // A frame with a 3-byte payload has length field 0x0004, so len is 0*256 + 4 + 4 =
                // 8, its full size on the wire. Bytes past len stay in mResData for the DATA_OVER
                // branch.
                if ((result == GarveLiaCode.ERROR_SUCCESS) || (result == GarveLiaCode.ERROR_DATA_OVER)) {
                    int len = Utils.byteToInt(mResData[1]) * 256 + Utils.byteToInt(mResData[2]) + 4; //STX + Len + "Data" + ETX + DPT + LRC 의 전체 길이를 의미함
                    byte[] tbuff = new byte[len];

                    System.arraycopy(mResData, 0, tbuff, 0, len);
                    // Only the delivered frame's bytes are cleared; anything after it stays at
                    // offset len until it is moved below.
                    Utils.clearMemory(mResData, len);

                    // Takes away the delivered frame, so afterwards the index is the number of
                    // bytes that followed it.
                    mResLengthIdx -= len;

                    // The frame goes to the caller as what 200, arg1 200, with its command ID in
                    // obj and the full frame bytes under "resData".
                    mMessage = mHandler.obtainMessage();
                    Bundle parameter = new Bundle();
                    parameter.putByteArray("resData", tbuff);

                    mMessage.what = 200;
                    mMessage.arg1 = 200;
                    // Utils.GetCommandID reads the ID from the delivered frame copy, not from the
                    // shared buffer.
                    mMessage.obj = Utils.GetCommandID(tbuff);
                    mMessage.setData(parameter);
                    mHandler.sendMessage(mMessage);

                    //배열에 데이터가 남았을 때 데이터를 처리하는 로직.
                    if (result == GarveLiaCode.ERROR_DATA_OVER) {
                        Log.e(TAG, "ReaderReadData : ERROR_DATA_OVER");
                        // Nothing is left to move when the extra bytes were only the delivered
                        // frame itself.
                        if (mResLengthIdx > 0) {
                            byte[] rsBuff = new byte[mResLengthIdx];
                            // Moves the bytes after the delivered frame to offset 0, so the next
                            // chunk appends right after them. If the remainder already holds a
                            // complete frame, it is processed again at once.
                            System.arraycopy(mResData, len, rsBuff, 0, mResLengthIdx);
                            Utils.clearMemory(mResData, mResData.length);
                            // Checks the remainder by itself before deciding whether to process it
                            // now or keep it as the start of a partial frame.
                            int next = Utils.verifyTelegram(rsBuff, rsBuff.length);
                            if ((next == GarveLiaCode.ERROR_SUCCESS) || (next == GarveLiaCode.ERROR_DATA_OVER)) {
                                // Resetting to 0 before the recursive call makes it copy the
                                // remainder to offset 0 instead of after it.
                                mResLengthIdx = 0;
                                ReaderReadData(rsBuff);
                            } else {
                                // The partial remainder is placed back at offset 0, and
                                // mResLengthIdx already holds its size, so the next chunk
                                // continues the frame.
                                System.arraycopy(rsBuff, 0, mResData, 0, mResLengthIdx);
                                Utils.clearMemory(rsBuff, rsBuff.length);
                            }
                        }

                    }

                    // Clears the caller's chunk array, so a transport must not reuse that array's
                    // contents after this call.
                    Utils.clearMemory(readbuff, readbuff.length);

                // 업데이트 모드의 단일 바이트 응답 : 'C'(0x43), ACK(0x06), NAK(0x15)
                } else if ((ret == 1) && (readbuff[0] == 67) && (mResLengthIdx == 1)) {
                    // Checked only when no frame was verified; a lone 'C' with an empty buffer
                    // before it switches on the static update flag for every instance.
                    updateMode = true;
                    byte[] tbuff = new byte[1];

                    // One byte is taken from the front of the buffer and posted with obj set to
                    // the matching value, the same as in the ACK and NAK branches below.
                    System.arraycopy(mResData, 0, tbuff, 0, 1);
                    Utils.clearMemory(mResData, 1);

                    mResLengthIdx -= 1;

                    mMessage = mHandler.obtainMessage();
                    Bundle parameter = new Bundle();
                    parameter.putByteArray("resData", tbuff);

                    mMessage.what = 200;
                    mMessage.arg1 = 200;
                    mMessage.obj = (byte) 67;
                    mMessage.setData(parameter);
                    mHandler.sendMessage(mMessage);
                } else if ((ret == 1) && (readbuff[0] == 6) && updateMode) {
                    byte[] tbuff = new byte[1];

                    System.arraycopy(mResData, 0, tbuff, 0, 1);
                    Utils.clearMemory(mResData, 1);

                    mResLengthIdx -= 1;

                    mMessage = mHandler.obtainMessage();
                    Bundle parameter = new Bundle();
                    parameter.putByteArray("resData", tbuff);

                    mMessage.what = 200;
                    mMessage.arg1 = 200;
                    mMessage.obj = (byte) 6;
                    mMessage.setData(parameter);
                    mHandler.sendMessage(mMessage);
                } else if ((ret == 1) && (readbuff[0] == 21) && updateMode) {
                    byte[] tbuff = new byte[1];

                    System.arraycopy(mResData, 0, tbuff, 0, 1);
                    Utils.clearMemory(mResData, 1);

                    mResLengthIdx -= 1;

                    mMessage = mHandler.obtainMessage();
                    Bundle parameter = new Bundle();
                    parameter.putByteArray("resData", tbuff);

                    mMessage.what = 200;
                    mMessage.arg1 = 200;
                    mMessage.obj = (byte) 21;
                    mMessage.setData(parameter);
                    mHandler.sendMessage(mMessage);
                } else if ((ret == 1) && updateMode) {
                    Utils.clearMemory(mResData, mResData.length);
                    mResLengthIdx = 0;

                    mMessage = mHandler.obtainMessage();
                    mMessage.what = 200;
                    mMessage.arg1 = 190;
                    mHandler.sendMessage(mMessage);
                } else if (result == GarveLiaCode.ERROR_DATA_LACK) {
                    Utils.clearMemory(readbuff, readbuff.length);
                    Log.e(TAG, "ReaderReadData : ERROR_DATA_LACK");

                } else {
                    Utils.clearMemory(mResData, mResData.length);
                    mResLengthIdx = 0;

                    mMessage = mHandler.obtainMessage();
                    mMessage.what = 200;
                    mMessage.arg1 = 197;
                    mHandler.sendMessage(mMessage);
                }
            } catch (Exception e) {
                Utils.LogWrapper.writeLog(mContext.getApplicationContext(), TAG, "ReaderReadData Exception.");
                Utils.LogWrapper.writeLog(mContext.getApplicationContext(), TAG, Utils.getPrintStackTrace(e));
                Utils.clearMemory(mResData, mResData.length);
                Utils.clearMemory(readbuff, readbuff.length);
                mResLengthIdx = 0;
                e.printStackTrace();
                mMessage = mHandler.obtainMessage();
                mMessage.what = 200;
                mMessage.arg1 = 197;
                mHandler.sendMessage(mMessage);
            }
        }
    }

    /**
     * Binds to the calling thread's Looper, so the Reader must be constructed on a thread that has
     * one. It relays messages with what 0 to the caller as what 200: arg1 199 carries device
     * fields, 198 and 196 pass through unchanged, and 1 carries received bytes to reassemble.
     */
    public void setReceiveHandler() {
        // Assigning the field here is what makes the constructor hand this relay, and not the
        // plain Handler created earlier, to the transports.
        mReaderHandler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        // The device fields are copied out of the incoming Bundle into a new one,
                        // so the caller reads them under the same keys.
                        if (msg.arg1 == 199) {
                            mMessage = mHandler.obtainMessage();
                            Bundle parameter = new Bundle();
                            parameter.putString("deviceName", msg.getData().getString("deviceName"));
                            parameter.putString("devicePath", msg.getData().getString("devicePath"));
                            parameter.putInt("rssi", msg.getData().getInt("rssi"));
                            parameter.putInt("state", msg.getData().getInt("state"));

                            mMessage.what = 200;
                            mMessage.arg1 = 199;
                            mMessage.setData(parameter);
                            mHandler.sendMessage(mMessage);
                        } else if (msg.arg1 == 1) {
                            byte[] arr = msg.getData().getByteArray("resData");
                            ReaderReadData(arr);
                        } else if (msg.arg1 == 198) {
                            mMessage = mHandler.obtainMessage();

                            mMessage.what = 200;
                            mMessage.arg1 = 198;
                            mHandler.sendMessage(mMessage);
                        } else if (msg.arg1 == 196) {
                            mMessage = mHandler.obtainMessage();

                            mMessage.what = 200;
                            mMessage.arg1 = 196;
                            mHandler.sendMessage(mMessage);
                        }

                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Only changes which switch branch is used later; a type whose transport object was not
     * created in the constructor leaves that field null for the Connect and Send calls.
     */
    public void SetDeviceType(String readerType) {
        mConnType = readerType;
    }

    /**
     * Writes the static flag, so it affects ReaderReadData in every Reader instance; this is the
     * only way to turn it off after a 'C' byte turned it on.
     */
    public void SetUpdateMode(boolean updateModeChk) {
        updateMode = updateModeChk;
    }


}
