package com.garvelia.kscat_a.serial;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import android_serialport_api.SerialPort;
import android_serialport_api.SerialPortFinder;

import com.garvelia.kscat_a.common.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Opens one serial device, reads it on a daemon thread and hands each chunk read to the newest
 * Handler opened on the same device path (another path keeps its own); writes go straight to the
 * port's output stream.
 */
public class SerialComm {
    private final String SERIAL_TAG = "SerialComm";
    private static final int SIZE_OF_READ_BUFFER = 8192;

    SerialPort mSerialPort;             //시리얼 포트 객체
    InputStream mInputStream;           //read 스트림 버퍼
    OutputStream mOutputStream;         //write 스트림 버퍼
    SerialThread mSerialThread;         //read 쓰레드
    Boolean mIsConnFlag = false;        //연결상태 flag

    public Handler mHandler;            //invokemethod handler
    static final Map<String, Handler> sHandlers = new ConcurrentHashMap<>();
    String mPath;
    public Message mMessage;            //invokemethod send message
    Context mContext;                   //전역 context

    public SerialComm(Handler mHandler, Context context) {
        this.mHandler = mHandler;
        this.mContext = context;
    }

    /*
    * 시스템에   장착되어   있는 장치에 대한 정보를  읽어 오는 메소드
    * return  장치에   대한 이름  리스트
    */
    public String[] GetAllDeviceName(){
        SerialPortFinder serialPortFinder = new SerialPortFinder();
        return serialPortFinder.getAllDevices();
    }


    /*
    * 시스템에 장착되어 있는 장치에 대한 장치 경로 읽어 오는 메소드
    * return  장치에 대한 경로  리스트
    */
    public String[] GetAllDevicePath(){
        SerialPortFinder serialPortFinder = new SerialPortFinder();
        return serialPortFinder.getAllDevicesPath();
    }

    /*
    * ex: ttyMT1
    * 입력 device name을 기준으로 장치의 경로를 반환한다.
    * return 장치에  대한  전체 경로 값
    */
    public String GetSerialPortPath(String serialPortName){
        SerialPortFinder serialPortFinder = new SerialPortFinder();
        String[] allDevices = serialPortFinder.getAllDevices();
        String[] allDevicesPath = serialPortFinder.getAllDevicesPath();
        for(int i = 0; i < allDevices.length; i++){
            // Substring match, so the first device whose name contains the given text wins; index
            // i relies on both finder arrays listing devices in the same order.
            if(allDevices[i].contains(serialPortName))
                return allDevicesPath[i];
        }

        // Null when no device name matches; callers must check before opening.
        return null;
    }

    /**
     * Returns false if the port cannot be opened or its input stream is null; on true the read
     * thread is already running.
     */
    public boolean SerialPortOpen(String path,int baudrate) {

        try {
            //시리얼 포트 열기
            mSerialPort = new SerialPort(new File(path),baudrate,0);
            sHandlers.put(mPath = path, mHandler);

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        //inputstream 객체 얻기
        mInputStream = mSerialPort.getInputStream();
        //outpust 객체 얻기
        mOutputStream = mSerialPort.getOutputStream();

        //read thread 시작
        if(StartRxThread())
            return true;
        return false;
    }

    //serial port 자원 해제
    public boolean SerialPortClose(){
        // Closing when no port is open is a no-op that still reports true.
        if (mSerialPort != null) {
            // The flag is cleared before close so the read loop stops instead of treating the
            // close as a new read.
            mIsConnFlag = false;
            mSerialPort.close();
            mSerialThread.interrupt();
            mSerialPort = null;
        }
        return true;
    }

    public boolean IsConnection(){
        return mIsConnFlag;
    }

    private boolean StartRxThread() {
        if (mInputStream == null) {
            Utils.LogWrapper.writeLog(mContext, SERIAL_TAG, "Can't open inputStream");
            return false;
        }

        mIsConnFlag = true;
        mSerialThread = new SerialThread();
        mSerialThread.setDaemon(true);
        mSerialThread.start();

        return true;
    }

    /**
     * Loops while the connection flag is set; an IOException ends the loop, and an interrupt only
     * skips to the next iteration of that loop.
     */
    class SerialThread extends Thread {

        @Override
        public void run() {
            byte[] buffer;
            int size = 1;

            while (mIsConnFlag) {
                try {
                    // A fresh buffer each pass, because OnReceiveData wipes the old one after
                    // copying.
                    buffer = new byte[SIZE_OF_READ_BUFFER];
                    size = mInputStream.read(buffer);

                    if (size > 0) {
                        if(Utils.LOG_TYPE ==1) {
                            String log = Utils.bytesToHexString(buffer, size);
                            Utils.LogWrapper.writeLog(mContext, "#ICCheck", "Reader Output data(serial) : " + log);
                        }
                        OnReceiveData(buffer, size);
                        // Pauses 50 ms only after data arrives, letting more bytes collect so the
                        // next read returns a larger chunk.
                        Thread.sleep(50);
                    }
                } catch (IOException e) {
                    Utils.LogWrapper.writeLog(mContext, SERIAL_TAG, Utils.getPrintStackTrace(e));
                    break;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //수신된 데이터를 핸들러로 전달한다.
    private void OnReceiveData(byte[] buffer, int size) {
        byte[] resData = new byte[size];
        System.arraycopy(buffer, 0, resData, 0, size);
        Utils.clearMemory(buffer, buffer.length);

        mMessage = sHandlers.get(mPath).obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putByteArray("resData",resData);
        // Every message carries what 0, arg1 1 and the bytes under key "resData"; receivers
        // dispatch on these values.
        mMessage.what = 0;
        mMessage.arg1 = 1;
        mMessage.setData(bundle);

        mMessage.sendToTarget();// 데이터 전달
    }

    /**
     * Returns -900 when no port was opened or the write threw; otherwise returns data.length.
     */
    public int WriteData(byte[] data){
        if (mOutputStream == null) {
            Utils.LogWrapper.writeLog(mContext, SERIAL_TAG, "Can't open outputStream");
            return -900;
        }
        try {
            if(Utils.LOG_TYPE ==1) {
                String log = Utils.HexDump.dumpHexString(data);
                Utils.LogWrapper.writeLog(mContext, "#ICCheck", "Reader Input data(serial) : " + log);
            }
            mOutputStream.write(data);
        } catch (IOException e) {
            Utils.LogWrapper.writeLog(mContext, SERIAL_TAG, Utils.getPrintStackTrace(e));
            return -900;
        }

        return data.length;
    }
}
