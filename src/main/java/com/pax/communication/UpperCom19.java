/*
 * Adapts one fixed serial port, COM19, to the IUpperComm interface by delegating every operation
 * to a UART channel obtained from the inherited idal manager. The constructor builds the channel
 * with fixed line settings and three timeouts, and connect or portOpen must run before send,
 * write, recv or read. read assembles one protocol frame in stages: a three-byte header, then
 * either three more bytes or a length-driven body plus one LRC byte. It copies the frame into the
 * caller's buffer and returns its length only after length and LRC checks pass. release drops the
 * channel reference, after which reset and cancelRecv do nothing.
 */
package com.pax.communication;

import android.content.Context;

import com.pax.communication.entity.UsbDeviceEntity;
import com.pax.communication.utils.ByteUtils;
import com.pax.communication.utils.ConvertUtils;
import com.pax.communication.utils.LogUtils;
import com.pax.dal.IComm;
import com.pax.dal.entity.EUartPort;
import com.pax.dal.entity.UartParam;
import com.pax.dal.exceptions.CommException;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * 封装Com19 客户端实现
 */

class UpperCom19 extends IUpperComm {
    private static final String TAG ="UpperCom19" ;
    /**
     * Line settings in the usual rate,data bits,parity,stop bits form: 115200 baud, 8 data bits,
     * no parity, 1 stop bit.
     */
    private static final String attr = "115200,8,n,1";
    /**
     * Only release touches this list, clearing and nulling it when it is non-null.
     */
    private List<UsbDeviceEntity> mDeviceList;
    /**
     * UART channel that all I/O goes through; set in the constructor and nulled by release.
     */
    private IComm comm19;

    /**
     * 创建一个串口通信对象
     */
    public UpperCom19(Context context , int recvTimeOut ,int connectTimeout ,int sendTimeout) {
        // Builds the COM19 channel and applies the three timeouts; write and read later replace
        // the send and receive timeouts with their own per-call values.
        super(context);
        LogUtils.w(TAG, "invoke UpperCom19(...)");
        if(comm19 == null){
            UartParam param = new UartParam();
            param.setAttr(attr);
            param.setPort(EUartPort.COM19);
            comm19 = idal.getCommManager().createUartComm(param);
            comm19.setRecvTimeout(recvTimeOut);
            comm19.setConnectTimeout(connectTimeout);
            comm19.setSendTimeout(sendTimeout);
        }
    }
    public UpperCom19(Context context) {
        // Uses 20000 for the receive, connect and send timeouts.
        this(context,20000,20000,20000);
        LogUtils.w(TAG, "invoke UpperCom19(Context)");

    }
    @Override
    public List<UsbDeviceEntity> deviceList() {
        LogUtils.w(TAG, "invoke deviceList()");
        return super.deviceList();
    }

    @Override
    public void release() {
        LogUtils.w(TAG, "invoke release()");
        // Base release runs first, then the channel reference is dropped; reset and cancelRecv
        // check for null, so they do nothing afterwards.
        super.release();
        comm19 = null;
        if (mDeviceList != null) {
            mDeviceList.clear();
            mDeviceList = null;
        }
    }

    @Override
    public void reset() {
        LogUtils.w(TAG, "invoke reset()");
        if(comm19 == null) return;
        // Channel errors are logged and swallowed so that portClose can still go on to disconnect.
        try{
            comm19.reset();
        }catch (Exception e){
            LogUtils.e(TAG, e.getMessage());
        }
    }

    @Override
    public void cancelRecv() {
        LogUtils.w(TAG, "invoke cancelRecv()");
        if(comm19 == null) return;
        try{
            comm19.cancelRecv();
        }catch (Exception e){
            LogUtils.e(TAG, e.getMessage());
        }
    }

    @Override
    public EConnectStatus getConnectStatus() {
        LogUtils.w(TAG, "invoke getConnectStatus()");
        // CONNECTING and DISCONNECTED map directly; any other channel status is reported as
        // CONNECTED.
        IComm.EConnectStatus connectStatus =  comm19.getConnectStatus();
        if(connectStatus == (IComm.EConnectStatus.CONNECTING)){
            return EConnectStatus.CONNECTING;
        }else if (connectStatus == IComm.EConnectStatus.DISCONNECTED){
            return EConnectStatus.DISCONNECTED;
        }else{
            return EConnectStatus.CONNECTED;
        }
    }

    @Override
    public boolean portOpen(String portPath) {
        LogUtils.w(TAG, "invoke portOpen()");
        // Connects the fixed COM19 channel; a CommException is logged and turned into false.
        try {
            comm19.connect();
            LogUtils.w(TAG, "com19 connect success");
            return true;
        } catch (CommException e) {
            LogUtils.e(TAG, e.getErrMsg());
        }
        return false;
    }

    @Override
    public boolean portClose() {
        LogUtils.w(TAG, "invoke portClose()");
        // A pending receive on another thread is cancelled and the channel reset before
        // disconnecting; both swallow their errors, so disconnect is always attempted and only its
        // failure gives false.
        cancelRecv();
        reset();
        try {
            comm19.disconnect();
            LogUtils.w(TAG, "portClose succ");
            return true;
        } catch (CommException e) {
            LogUtils.e(TAG, e.getErrMsg());
        }
        return false;
    }

    @Override
    public int write( byte[] data, int waitingMillsecond) {
        LogUtils.w(TAG, "invoke write() timeout:"+waitingMillsecond);
        // The send timeout set here stays on the channel and also governs later send() calls;
        // success returns the full input length, CommException returns -1.
        comm19.setSendTimeout(waitingMillsecond);
        try {
            comm19.send(data);
            LogUtils.w(TAG, "UpperComm19 [write] SUCCESS data len:" + data.length);
            return data.length;
        } catch (CommException e) {
            LogUtils.e(TAG, e.getErrMsg());
        }
        return -1;
    }

    /**
     * 串口读数据
     * @param buff 回填数据
     * @param timeout 读超时参数
     * @return 返回读数据长度
     * @throws Exception 通信异常
     */
    @Override
    public int read(byte[] buff, int timeout) throws Exception{
        int lenRead;
        // Null buffers and buffers shorter than the protocol minimum return -1 without touching
        // the channel.
        if(buff != null && buff.length>=ConfigConst.PROTOCOL_MIN_LENGTH){
            LogUtils.w(TAG, "invoke [read] Thread Name:" +Thread.currentThread().getName()
                    +"\n, input buffer length = " + buff.length
                    +"\n start reading, timeout = " + timeout);

            // This receive timeout stays on the channel and applies to each recv call below and to
            // later recv() calls.
            comm19.setRecvTimeout(timeout);
            try{
                // Staging buffer sized to the caller's buffer; the body bound check below keeps
                // header, body and LRC within it.
                ByteBuffer recvBuffer = ByteBuffer.allocate(buff.length);

                // 前3个字节
                byte[] recvFront = comm19.recv(3);
                int lenOfRecvFront = recvFront.length;
                // Fewer than three header bytes is treated as no frame and yields -1.
                if (lenOfRecvFront < 3) {
                    LogUtils.e(TAG, "read: no data, recvFront = " + ConvertUtils.bytes2HexString(recvFront));
                    return -1;
                }

                LogUtils.w(TAG, "read: recvFront = " + ConvertUtils.bytes2HexString(recvFront));

                byte start = recvFront[0];
                byte secondByte = recvFront[1];

                // A header starting 0x02 then 0xB1 takes the fixed-size path: three more bytes are
                // read, six in total, and no length field is consulted.
                if (start == 0x02 && secondByte == (byte) 0xB1) {
                    recvBuffer.put(recvFront);
                    // 读剩余的3个字节
                    byte[] b1LenAndLrc = comm19.recv(3);
                    LogUtils.w(TAG, "B1 data remaining 3 bytes = " + ConvertUtils.bytes2HexString(b1LenAndLrc));
                    recvBuffer.put(b1LenAndLrc);
                    ((Buffer) recvBuffer).flip();
                } else {
                    recvBuffer.put(recvFront);// 1字节STX + 2字节长度
                    // 读剩余数据
                    byte[] lenBytes = new byte[2];
                    System.arraycopy(recvFront, 1, lenBytes, 0, 2);
                    // Header bytes 1 and 2 form the body length, read big-endian: header 02 00 05
                    // gives 5, so 5 body bytes and 1 LRC byte follow, 3+5+1 = 9 bytes total.
                    int iLenDataRemaining = ByteUtils.bytes2Int(lenBytes, ByteUtils.SORT_MODE.BIG);
                    // buff.length - 4 reserves room for the three header bytes and the LRC byte: a
                    // 9-byte buffer allows a body of at most 5.
                    if (iLenDataRemaining < 0 || iLenDataRemaining > buff.length - 4) {
                        LogUtils.e(TAG, "read: data length " + iLenDataRemaining
                                + " exceeds input buffer length = " + buff.length);
                        return -1;
                    }
                    byte[] dataRemaining = comm19.recv(iLenDataRemaining);
                    // A body longer than requested is rejected; a shorter one is kept and passed
                    // on to the length and LRC checks.
                    if (dataRemaining.length > iLenDataRemaining) {
                        LogUtils.e(TAG, "read: received data length " + dataRemaining.length
                                + " exceeds expected data length = " + iLenDataRemaining);
                        return -1;
                    }
                    LogUtils.w(TAG, "expected data length = " + iLenDataRemaining
                            + " received data length = " + dataRemaining.length);
                    recvBuffer.put(dataRemaining);

                    byte[] dataLrc = comm19.recv(1);
                    recvBuffer.put(dataLrc);
                    ((Buffer) recvBuffer).flip();
                }

                // flip set the limit to the bytes written, so remaining() is the frame length and
                // array() from index 0 holds exactly those bytes.
                lenRead = recvBuffer.remaining();
                System.arraycopy(recvBuffer.array(), 0, buff, 0, lenRead);

                //按KSNet组包协议统一数据包的最小长度为6
                if(lenRead < ConfigConst.PROTOCOL_MIN_LENGTH){
                    LogUtils.e(TAG, "total length < PROTOCOL_MIN_LENGTH, lenRead  = "+lenRead);
                    return -1;
                }

                // Both checks take their offsets from ConfigConst and run on the copy in buff; on
                // failure -1 is returned even though buff already holds the bytes.
                boolean verifyLen = ByteUtils.verifyLen(buff, lenRead, ConfigConst.lengthIndex, ConfigConst.lengthLength, ConfigConst.lenCalcStartIndex, ConfigConst.lenCalcEndOffset);
                boolean verifyLrc = ByteUtils.verifyLrc(buff, ConfigConst.lrcCalcStartIndex, ConfigConst.lrcCalcEndOffset);

                if(!(verifyLen && verifyLrc)){
                    LogUtils.e(TAG, "Length or LRC verification failed.\n"
                            +"read: verifyLen = " + verifyLen + "\n"
                            +" read: verifyLrc = " + verifyLrc
                    );
                    return -1;
                }else {
                    LogUtils.d(TAG,"Length and LRC verification passed.");
                }
            }catch (CommException e){
                LogUtils.e(TAG, "errCode:"
                        +e.getErrCode()+" errMsg:"
                        +e.getMessage()+"\tthread name: "
                        +Thread.currentThread().getName());
                // The CommException is wrapped in a plain Exception with the original as cause,
                // matching the declared throws clause.
                throw new Exception(e);
            }
        }else {
            LogUtils.e(TAG, "According to the protocol of GARVELIA，the smallest length of the data is 6 bytes.");
            return -1;
        }
        return lenRead;
    }

    @Override
    public void connect() {
        LogUtils.w(TAG, "invoke connect()");
        // The boolean from portOpen is discarded, so a failed open shows only in the log.
        portOpen("");
    }

    @Override
    public void disConnect() {
        LogUtils.w(TAG, "invoke disconnect()");
        try {
            // No cancel or reset is done first, unlike portClose; failures are only logged.
            comm19.disconnect();
            LogUtils.w(TAG, "usb disconnect success");
        } catch (CommException e) {
            LogUtils.e(e);
        }
    }

    @Override
    public void send(byte[] data) {
        LogUtils.w(TAG, "invoke write()");
        try {
            // Uses whatever send timeout is currently on the channel, possibly one left by write;
            // failures are logged, not reported.
            comm19.send(data);
            LogUtils.w(TAG, "UpperComm19 [write] SUCCESS data len:" + data.length);
        } catch (CommException e) {
            LogUtils.e(TAG, e.getErrMsg());
        }
    }

    @Override
    public byte[] recv(int expLen) throws CommException {
        LogUtils.w(TAG, "invoke recv()");
       try {
           // Unlike send, failures propagate: a CommException is logged and rethrown unchanged.
           byte[] recvData = comm19.recv(expLen);
           LogUtils.w(TAG, "Thread Name:" + Thread.currentThread().getName() + " expLen:" + expLen + " recv recvData:" + ConvertUtils.bytes2HexString(recvData));
           return recvData;
       }catch (CommException e){
           LogUtils.d(TAG, Thread.currentThread().getName() + " exit to process recv() by interrupt errMsg:" + e.getErrMsg());
           throw e;
       }
    }

    @Override
    public byte[] recvNonBlocking() throws CommException {
        LogUtils.w(TAG, "invoke recvNonBlocking()");
        byte[] recvData = null;
        try {
            // Returns what the channel holds right now without waiting; a CommException is logged
            // and rethrown.
            recvData = comm19.recvNonBlocking();
            LogUtils.w(TAG, "Thread Name:" + Thread.currentThread().getName() + " recvNonBlocking() recvData:" + ConvertUtils.bytes2HexString(recvData));
            return recvData;
        } catch (CommException e) {
            LogUtils.e(TAG, e.getErrMsg());
            throw e;
        }
    }
}
