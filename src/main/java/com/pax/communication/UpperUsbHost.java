/*
 * Adapts a USB host connection to the IUpperComm interface, driving the inherited mCommUsbHost
 * helper and using a system service handle to turn off the USB permission dialog. There are two
 * connection paths. portOpen connects to the first device from deviceList, matched by name among
 * the helper's peer devices. connect picks a vendor-flagged peer and applies the timeouts stored
 * at construction. Once connected, write and send push bytes, recv and recvNonBlocking pass data
 * through, and read assembles and verifies one frame made of a header, an optional length-driven
 * body and an LRC byte. portClose cancels and resets before disconnecting.
 */
package com.pax.communication;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.pax.communication.entity.UsbDeviceEntity;
import com.pax.communication.utils.ByteUtils;
import com.pax.communication.utils.ConvertUtils;
import com.pax.communication.utils.LogUtils;
import com.pax.dal.ISys;
import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.exception.CommException;
import com.pax.neptunelite.api.NeptuneLiteUser;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * 封装USB通信客户端实现
 *
 */

class UpperUsbHost extends IUpperComm {
    private static final String TAG = "UpperUsbHost";
    /**
     * Timeouts kept for connect(), the only place they are applied to the helper; 20000 each when
     * built with the one-argument constructor.
     */
    private final int recvTimeout;
    private final int connectTimeout;
    private final int sendTimeout;
    /**
     * System service handle used only to turn off the USB permission dialog; null if the lookup
     * failed or after release.
     */
    private ISys mSys;


    /**
     * 创建一个USB通信对象
     */
    public UpperUsbHost(Context context , int recvTimeout,int connectTimeout,int sendTimeout) {
        super(context);
        LogUtils.w(TAG, "invoke UpperUsbHost(...)");
        this.recvTimeout = recvTimeout;
        this.connectTimeout = connectTimeout;
        this.sendTimeout = sendTimeout;
        // 获取Sys对象
        if(mSys == null){
            try {
                // A lookup failure is logged and leaves mSys null; enableUsbPermissionDialog then
                // only logs and the connect attempt still proceeds.
                mSys = NeptuneLiteUser.getInstance().getDal(context).getSys();
            } catch (Exception e) {
                LogUtils.e(TAG, e.getMessage());
            }
        }
    }
    public UpperUsbHost(Context context) {
        // Delegates with 20000 for the receive, connect and send timeouts.
        this(context,20000,20000,20000);
        LogUtils.w(TAG, "invoke UpperUsbHost(Context)");
    }

    @Override
    public void release() {
        LogUtils.w(TAG, "invoke release()");
        // Base release runs first; only mSys is cleared here.
        super.release();
        mSys = null;
    }

    @Override
    public void reset() {
        LogUtils.w(TAG, "invoke reset()");
        // The null guard makes reset a no-op without a helper, and helper errors are logged and
        // swallowed so portClose continues.
        if(mCommUsbHost == null) return;
        try{
            mCommUsbHost.reset();
        }catch (Exception e){
            LogUtils.e(TAG, e.getMessage());
        }
    }

    @Override
    public void cancelRecv() {
        LogUtils.w(TAG, "invoke cancelRecv()");
        // Same guard and swallow pattern as reset, so cancelRecv never throws into portClose.
        if(mCommUsbHost == null) return;
        try{
            mCommUsbHost.cancelRecv();
        }catch (Exception e){
            LogUtils.e(TAG, e.getMessage());
        }
    }

    @Override
    public EConnectStatus getConnectStatus() {
        LogUtils.w(TAG, "invoke getConnectStatus()");
        // CONNECTING and DISCONNECTED map directly; every other helper status is reported as
        // CONNECTED.
        IComm.EConnectStatus connectStatus =  mCommUsbHost.getConnectStatus();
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
        // A null or empty device list fails at once with false; otherwise the first entry's device
        // name is the key matched below.
        List<UsbDeviceEntity> devices = deviceList();
        if ((devices != null) && (devices.size() > 0)) {
            //只考虑1设备的情况
            String portPathForConnect = devices.get(0).getDeviceName();
            //尝试获取USB驱动权限（需要先禁止权限申请）
            enableUsbPermissionDialog();
            LogUtils.w(TAG, "portPath for connect:" + portPathForConnect);
            // Each peer whose device name equals the chosen name is bound with setUsbDevice and
            // connected; a connect failure returns false at once, and no match means no connect
            // call at all.
            List<ICommUsbHost.IUsbDeviceInfo> mainUsbList = mCommUsbHost.getPeerDevice();
            //设备唯一标识为：设备名称——deviceName
            for (ICommUsbHost.IUsbDeviceInfo usbDeviceInfo : mainUsbList) {
                UsbDevice device = usbDeviceInfo.getDevice();
                String deviceName = device.getDeviceName();
                if (portPathForConnect.equals(deviceName)) {
                    mCommUsbHost.setUsbDevice(device,null,0);
                    mCommUsbHost.setPaxSpecialDevice(false);
                    try {
                        mCommUsbHost.connect();
                        LogUtils.d(TAG, "UpperUsbHost port open connect success");
                    } catch (CommException e) {
                        LogUtils.e(TAG, e.getErrMsg());
                        return false;
                    }
                }
            }

            // The result comes from the helper's status after the loop, so with no matching peer
            // it reflects whatever state the helper was already in.
            boolean connectStatus = mCommUsbHost.getConnectStatus() == IComm.EConnectStatus.CONNECTED;
            LogUtils.w(TAG, "invoke portOpen connectStatus:" + connectStatus);
            return connectStatus;
        } else {
            LogUtils.e(TAG, "PAX UseDevice List is empty!");
            return false;
        }
    }
    /**
     * 通过mSys 对象禁止USB权限申请弹窗
     */
    private void enableUsbPermissionDialog() {
        LogUtils.w(TAG, "invoke enableUsbPermissionDialog()");
        // When mSys is null nothing is changed, and portOpen still goes on to the connect attempt.
        if(mSys != null){
            mSys.enableUsbPermissionDialog(false);
        }else {
            LogUtils.e(TAG, "UpperUsbHost [portOpen] mSys is null");
        }
    }

    @Override
    public boolean portClose() {
        LogUtils.w(TAG, "invoke portClose()");
        // Cancel then reset run before disconnect; both swallow errors, so disconnect is always
        // attempted and only its failure gives false.
        cancelRecv();
        reset();
        try {
            mCommUsbHost.disconnect();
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
        // The send timeout set here stays on the helper for later send() calls; success returns
        // data.length, CommException returns -1.
        mCommUsbHost.setSendTimeout(waitingMillsecond);
        try {
            mCommUsbHost.send(data);
            LogUtils.w(TAG, "UpperUsbHost [write] SUCCESS data len:" + data.length);
            return data.length;
        } catch (CommException e) {
            LogUtils.d(TAG, "UpperUsbHost [write] Failed");
            LogUtils.e(TAG, e.getErrMsg());
        }
        return -1;
    }

    /** 串口读数据
     * @param buff 回填数据
     * @param timeout 读超时参数
     * @return 返回读数据长度
     * @throws Exception 通信异常
     */
    @Override
    public int read(byte[] buff, int timeout) throws Exception{
        int lenRead;
        // Null or too-short buffers return -1 before any receive.
        if(buff != null && buff.length>=ConfigConst.PROTOCOL_MIN_LENGTH){
            LogUtils.w(TAG, "invoke [read] Thread Name:" +Thread.currentThread().getName()
                    +"\n input buffer length = " + buff.length
                    +"\n start reading, timeout = " + timeout);

            // This receive timeout stays on the helper and governs each recv call below.
            mCommUsbHost.setRecvTimeout(timeout);
            try{
                ByteBuffer recvBuffer = ByteBuffer.allocate(buff.length);

                // 前3个字节
                byte[] recvFront = mCommUsbHost.recv(3);
                int lenOfRecvFront = recvFront.length;
                // Fewer than three header bytes yields -1.
                if (lenOfRecvFront < 3) {
                    LogUtils.e(TAG, "read: no data, recvFront = " + ConvertUtils.bytes2HexString(recvFront));
                    return -1;
                }

                LogUtils.w(TAG, "read: recvFront = " + ConvertUtils.bytes2HexString(recvFront));

                byte start = recvFront[0];
                byte secondByte = recvFront[1];

                // A header starting 0x02, 0xB1 takes the fixed path: three more bytes, six in
                // total, with no length field read.
                if (start == 0x02 && secondByte == (byte) 0xB1) {
                    recvBuffer.put(recvFront);
                    // 读剩余的3个字节
                    byte[] b1LenAndLrc = mCommUsbHost.recv(3);
                    LogUtils.w(TAG, "B1 data remaining 3 bytes = " + ConvertUtils.bytes2HexString(b1LenAndLrc));
                    recvBuffer.put(b1LenAndLrc);
                    ((Buffer) recvBuffer).flip();
                } else {
                    recvBuffer.put(recvFront);// 1字节STX + 2字节长度
                    // 读剩余数据
                    byte[] lenBytes = new byte[2];
                    System.arraycopy(recvFront, 1, lenBytes, 0, 2);
                    // Big-endian length from header bytes 1 and 2: 02 00 0A gives 10, so 10 body
                    // bytes plus one LRC byte follow, 14 bytes in total.
                    int iLenDataRemaining = ByteUtils.bytes2Int(lenBytes, ByteUtils.SORT_MODE.BIG);
                    // buff.length - 4 leaves room for the 3 header bytes and the LRC byte; with a
                    // 14-byte buffer the largest body accepted is 10.
                    if (iLenDataRemaining < 0 || iLenDataRemaining > buff.length - 4) {
                        LogUtils.e(TAG, "read: data length " + iLenDataRemaining
                                + " exceeds input buffer length = " + buff.length);
                        return -1;
                    }
                    byte[] dataRemaining = mCommUsbHost.recv(iLenDataRemaining);
                    // An overlong body is rejected; a short one is kept and passed on to the
                    // verification below.
                    if (dataRemaining.length > iLenDataRemaining) {
                        LogUtils.e(TAG, "read: received data length " + dataRemaining.length
                                + " exceeds expected data length = " + iLenDataRemaining);
                        return -1;
                    }
                    LogUtils.w(TAG, "expected data length = " + iLenDataRemaining
                            + " received data length = " + dataRemaining.length);
                    recvBuffer.put(dataRemaining);

                    byte[] dataLrc = mCommUsbHost.recv(1);
                    recvBuffer.put(dataLrc);
                    ((Buffer) recvBuffer).flip();
                }

                // After flip, remaining() equals the bytes written, and array() starts at index 0
                // because the buffer was allocated rather than wrapped.
                lenRead = recvBuffer.remaining();
                System.arraycopy(recvBuffer.array(), 0, buff, 0, lenRead);

                //按KSNet组包协议统一数据包的最小长度为6
                if(lenRead < ConfigConst.PROTOCOL_MIN_LENGTH){
                    LogUtils.e(TAG, "total length < PROTOCOL_MIN_LENGTH, lenRead  = "+lenRead);
                    return -1;
                }

                // Offsets come from ConfigConst; when either check fails, -1 is returned although
                // buff already holds the frame.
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
                // Error code and thread name are logged, then the CommException is wrapped in
                // Exception with the original as cause.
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
        // Scans every peer: each device flagged by isPaxDevice whose id is not 1007 is bound in
        // turn with the stored timeouts, so the last qualifying one wins.
        ICommUsbHost.IUsbDeviceInfo selectedDevice = null;
        List<ICommUsbHost.IUsbDeviceInfo> mainUsbList = mCommUsbHost.getPeerDevice();
        for (ICommUsbHost.IUsbDeviceInfo usbDeviceInfo : mainUsbList) {
            if(usbDeviceInfo.isPaxDevice()){
                if(usbDeviceInfo.getDevice()!= null && usbDeviceInfo.getDevice().getDeviceId() != 1007){
                    UsbDevice device = usbDeviceInfo.getDevice();
                    LogUtils.w(TAG,"========================"
                            +"\ndeviceName:"+device.getDeviceName()
                            +"\ndeviceVid:"+device.getVendorId()
                            +"\ndevicePid:"+device.getProductId()
                            +"\ndeviceProductName:"+device.getProductName()
                            +"\ndeviceManufacturerName:"+device.getManufacturerName()
                            +"\n========================");
                    selectedDevice = usbDeviceInfo;
                    mCommUsbHost.setUsbDevice(selectedDevice.getDevice(),null,0);
                    mCommUsbHost.setPaxSpecialDevice(false);
                    mCommUsbHost.setConnectTimeout(connectTimeout);
                    mCommUsbHost.setSendTimeout(sendTimeout);
                    mCommUsbHost.setRecvTimeout(recvTimeout);
                }
            }
        }
        // Connects only if some device qualified; a failure is logged and not reported to the
        // caller.
        if(selectedDevice != null){
            try {
                LogUtils.d(TAG,"usb conn start");
                mCommUsbHost.connect();
                LogUtils.d(TAG,"usb conn success");

            } catch (CommException e) {
                LogUtils.e(TAG,"usb conn error" + e);
            }
        }
    }

    @Override
    public void disConnect() {
        LogUtils.w(TAG, "invoke disconnect()");
        try {
            // No cancel or reset comes before this, unlike portClose; errors are only logged.
            mCommUsbHost.disconnect();
            LogUtils.w(TAG, "usb disconnect success");
        } catch (CommException e) {
            LogUtils.e(e);
        }
    }

    @Override
    public void send(byte[] data) {
        LogUtils.w(TAG, "invoke send()");
        try {
            // The success log prints the bytes as a decimal array; failures are logged, not
            // returned.
            mCommUsbHost.send(data);
            LogUtils.w(TAG, "usb send success:" + Arrays.toString(data));
        } catch (CommException e) {
            LogUtils.e(e);
        }
    }

    @Override
    public byte[] recv(int expLen) throws CommException {
        LogUtils.w(TAG, "invoke recv()");
       try {
           // Any CommException is logged and rethrown unchanged to the caller.
           byte[] recvData = mCommUsbHost.recv(expLen);
           LogUtils.w(TAG, "Thread Name:" + Thread.currentThread().getName() + " expLen:" + expLen + " recv recvData:" + ConvertUtils.bytes2HexString(recvData));
           return recvData;
       }catch (CommException e){
           LogUtils.e(TAG, Thread.currentThread().getName() + " exit to process recv() by interrupt errMsg:" + e.getErrMsg());
           throw e;
       }
    }

    @Override
    public byte[] recvNonBlocking() throws CommException {
        LogUtils.w(TAG, "invoke recvNonBlocking()");
        byte[] recvData = null;
        try {
            // Returns what the helper holds right now without waiting; a CommException is logged
            // and rethrown.
            recvData = mCommUsbHost.recvNonBlocking();
            LogUtils.w(TAG, "Thread Name:" + Thread.currentThread().getName() + " recvNonBlocking recvData:" + ConvertUtils.bytes2HexString(recvData));
            return recvData;
        } catch (CommException e) {
            LogUtils.e(TAG, e.getErrMsg());
            throw e;
        }
    }
}
