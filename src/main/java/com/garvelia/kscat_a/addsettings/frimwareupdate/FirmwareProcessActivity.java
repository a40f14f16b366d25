/*
 * Drives a firmware update of the connected reader. onCreate turns the "clickItem" extra into a
 * raw resource name, loads the firmware bytes and splits them with PacketCreate, then starts a
 * looper thread that receives reader messages and a worker thread that connects and asks the
 * reader to enter update mode. Replies on the looper thread go to commandIDProc, which moves the
 * static status through UPDATE_START, UPDATE_PROGRESS and UPDATE_COMPLETE, sending one packet per
 * reply and then an end packet. A shared Wait blocks the worker, and replies are dispatched only
 * while it is not ready.
 */
package com.garvelia.kscat_a.addsettings.frimwareupdate;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.garvelia.kscat_a.R;
import com.garvelia.kscat_a.addsettings.frimwareupdate.fwfileutils.FwFileUtil;
import com.garvelia.kscat_a.addsettings.frimwareupdate.recyclerview.PacketCreate;
import com.garvelia.kscat_a.common.GarveLiaCode;
import com.garvelia.kscat_a.common.StateSetting;
import com.garvelia.kscat_a.common.Utils;
import com.garvelia.kscat_a.reader.Reader;

import java.io.InputStream;
import java.util.Arrays;

public class FirmwareProcessActivity extends AppCompatActivity {

    private static final String TAG = "FwProcessActivity";
    private Context mContext;
    /**
     * Static, so one Wait is shared by all instances. Besides blocking callers, its ready flag
     * decides whether the receive handler dispatches replies at all.
     */
    private static Wait mWait;
    private StateSetting mApp;

    /**
     * Last result code; FwUpdate, ReaderInit and ReaderEnterUpdateMode all write it.
     */
    private int mRes = GarveLiaCode.ERROR_SUCCESS;
    private ReaderRecvThread mReaderRecvThread = null;
    private Thread mReaderFwUpdateThread = null;
    private Reader mReader = null;

    private String deviceName = null;
    static private FwFileUtil fwFileUtil;
    private PacketCreate packetCreate = null;
    private ProgressBar progressBar;

    /**
     * totalPacket is fixed in onCreate. packetIndex is the packet currently being sent; like
     * status it is static and survives between instances until finishApp resets the index.
     */
    private int totalPacket = 0;
    private int percent = 0;
    static private int packetIndex = 0;
    static private int status = -1;

    /**
     * Values for status. It starts at UPDATE_WAIT, and only a 0xDD reply or a reported update
     * error moves it to UPDATE_START.
     */
    private static final int UPDATE_WAIT = -1;
    private static final int UPDATE_START = 0;
    private static final int UPDATE_PROGRESS = 1;
    private static final int UPDATE_COMPLETE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware_process);

        mApp = (StateSetting) getApplication();
        mContext = this;
        mWait = new Wait();
        fwFileUtil = new FwFileUtil();

         Intent intent = getIntent();
         progressBar = (ProgressBar) findViewById(R.id.progress_bar);
         progressBar.setMax(100);
         deviceName = intent.getStringExtra("clickItem");


         // The firmware must be loaded and split into packets before the threads start, because
         // the first 'C' reply sends packet 0 and setPercent divides by totalPacket.
         String mDeviceName = getDeviceName(deviceName);
         byte[] fwFile = getFwFile(mDeviceName);
         packetCreate = new PacketCreate(fwFile);

         totalPacket = packetCreate.getPacketNum();


         ReaderFwUpdateThreadStart();

    }

    @Override
    protected void onDestroy() {
        // Closes the device, quits the receive looper, interrupts the worker and wakes any caller
        // still blocked in Wait.execute.
        if( mReader != null ){
            mReader.CloseDevice();
        }
        if( mReaderRecvThread != null ){
            mReaderRecvThread.interruptRecv();
            mReaderRecvThread.interrupt();
        }
        if( mReaderFwUpdateThread != null ){
            mReaderFwUpdateThread.interrupt();
        }
        if( mWait != null && !mWait.getIsReady() ){
            mWait.setNotify();
        }
        super.onDestroy();
    }

    /**
     * Strips '#', turns '-' into '_', drops the last four characters and lowercases the rest. For
     * example, "AB-CD1234" becomes "ab_cd". The name must keep at least four characters after the
     * removals, or substring throws.
     */
    private String getDeviceName(String name){

        name = name.replace("#","");
        name = name.replace("-","_");

        return name.substring(0,name.length()-4).toLowerCase();
    }

    /**
     * Takes available() as the whole resource size and reads it in one call. Returns null when
     * that size is zero or any exception occurs.
     */
    private byte[] getFwFile(String name){

        int mRawResourceId = fwFileUtil.getRawResourceIds(name);
        Resources resources = this.getResources();


        InputStream inputStream = null;
        byte[] mFwData = null;

        try{
            inputStream = resources.openRawResource(mRawResourceId);
            int size = inputStream.available();
            if( size > 0 ){
                mFwData = new byte[size];
                inputStream.read(mFwData);
            }
            if( inputStream != null ){
                inputStream.close();
            }

        }catch(Exception e){
            e.printStackTrace();
        }

        return mFwData;

    }


    /**
     * Reached after the 0x06 reply that follows the end packet. Resets the static packet index and
     * the block number, closes the reader, stops both threads and wakes the worker before
     * finishing.
     */
    public void finishApp() {

        packetIndex = 0;
        packetCreate.setBlockNum(0);
        packetCreate = null;


        mReader.CloseDevice();




        mReader = null;

        if( mReaderRecvThread != null){
            mReaderRecvThread.interruptRecv();
            mReaderRecvThread.interrupt();
        }

        if( mReaderFwUpdateThread != null){
            mReaderFwUpdateThread.interrupt();
        }


        // Waking the worker lets a pending execute return. The Wait is then dropped, so the
        // handler stops dispatching.
        if( mWait != null && !mWait.getIsReady() ){
            mWait.setNotify();
            mWait = null;
        }

        mReaderFwUpdateThread = null;
        mReaderRecvThread = null;


        Utils.LogWrapper.writeLog(mContext, TAG, "Finish Activity");
        finish();
    }

    /**
     * Integer percentage of packets sent; for example, packetIndex 3 of totalPacket 10 gives 30.
     * totalPacket must be non-zero.
     */
    private int setPercent(){
        int totalIndex = totalPacket ;
        int nowIndex = packetIndex ;

        int nowPercent = ( nowIndex * 100 ) / totalIndex ;

        return nowPercent;
    }


    /**
     * setPercent reads the static packetIndex, not this parameter, and the bar is updated before
     * the packet goes out, so packet 0 shows 0 percent.
     */
    public void ReaderSendPacket(final int packetIndex){

        progressBar.setProgress(setPercent());
        mReader.SendDataDevice(packetCreate.CreatePacker(packetIndex));

    }

    public void ReaderSendEOTPacket( ){


        mReader.SendDataDevice(packetCreate.CreateEOT());
    }




    /**
     * Runs on the receive thread for each reply while the Wait is not ready, advancing the
     * transfer state machine.
     */
    public void commandIDProc( final byte commandID, byte[] resData )
    {


        switch (commandID) {
            case 0x06 :

                    // The 0x06 reply to the last packet sends the end packet and marks completion;
                    // the next 0x06, seen in UPDATE_COMPLETE, ends the activity.
                    if( packetIndex < totalPacket - 1 ) {
                        packetIndex += 1;

                        Utils.LogWrapper.writeLog(mContext, TAG,"Send Packet packet idx : "+ packetIndex + " total packet : "+ totalPacket) ;
                        // The block number advances together with the packet index, so each new
                        // packet carries the next block number.
                        packetCreate.setBlockNum(packetCreate.getBlockNum()+1);
                        ReaderSendPacket(packetIndex);
                    } else if( packetIndex == totalPacket - 1 && status == UPDATE_PROGRESS ){

                        Utils.LogWrapper.writeLog(mContext, TAG,"Send Eot");
                        status = UPDATE_COMPLETE;

                        ReaderSendEOTPacket();
                    } else if ( status == UPDATE_COMPLETE ){

                        Utils.LogWrapper.writeLog(mContext, TAG,"Update Complete");
                        finishApp();
                    }
                break;
            case 'C' :
                // 'C' starts sending only from UPDATE_START, and status then moves on, so a later
                // 'C' is ignored.
                if( status == UPDATE_START ) {
                    Utils.LogWrapper.writeLog(mContext, TAG,"Start SendPacket");
                    status = UPDATE_PROGRESS;
                    ReaderSendPacket(packetIndex);
                }
                break;
            case (byte) 0xD0 :

                Utils.LogWrapper.writeLog(mContext, TAG,"commandIDProc D0");
                // Only a request armed with tran flag 1, as ReaderInit does, receives this reply
                // data.
                if ( mWait.getTranFlag() == 1 ) {

                    mWait.setNotifyResData(resData);
                }
                break;

            case (byte) 0xDD :

                Utils.LogWrapper.writeLog(mContext, TAG,"commandIDProc DD");
                // Reconnects with 115200 as the third argument. On success the state returns to
                // UPDATE_START to await 'C'; on failure the worker is woken, and
                // ReaderEnterUpdateMode then finds no data and returns false.
                mReader.CloseDevice();

                if(mReader.ConnectDevice(mApp.mReaderState.getDevicePath(),
                        mApp.mReaderState.getDeviceName(),
                        115200)){

                    status = UPDATE_START;

                } else {
                    mWait.setNotify();
                }

                break;

            case '\u0015':

                // Resends the same packet without changing the index or the block number.
                Utils.LogWrapper.writeLog(mContext, TAG,"Packet recv failed " + "ReSend Packet : "+ packetIndex);
                ReaderSendPacket(packetIndex);
                break;

            default:
                break;
        }



    }


    /**
     * The receive thread starts first because the Reader built there needs its handler before the
     * worker connects.
     */
    public void ReaderFwUpdateThreadStart(){
        startReaderRecvThreadStart();

        ReaderFwUpdateThread mGarveliaThread = new ReaderFwUpdateThread();
        mReaderFwUpdateThread = new Thread(mGarveliaThread);
        mReaderFwUpdateThread.start();
    }

    private void startReaderRecvThreadStart(){
        mReaderRecvThread = new ReaderRecvThread();

        mReaderRecvThread.setDaemon(true);
        mReaderRecvThread.start();

        // Polls every 10 ms until the looper thread has created its handler.
        while( mReaderRecvThread.mReaderHandler == null ){
            try{
                Thread.sleep(10);
            }catch(InterruptedException e){
                e.printStackTrace();
            }
        }

        // mReader is created only when the reader state flag is set; otherwise it stays null.
        if( mApp.mReaderState.isSetFlag() ){
            mReader = new Reader(FirmwareProcessActivity.this, mReaderRecvThread.mReaderHandler, mApp.mReaderState.getConnType() );

        }

    }



    private class ReaderFwUpdateThread implements Runnable {

        byte[] mResBuffer = new byte[4096];
        int mResBuffLen = 0;

        @Override
        public void run(){
            mRes = FwUpdate();
        }

        /**
         * Switches the reader to update mode and connects. Returns 2001 when the connection fails,
         * 2099 when entering update mode fails, and otherwise mRes unchanged.
         */
        public synchronized int FwUpdate(){




            mReader.SetUpdateMode(true);

            if( mReader.ConnectDevice(mApp.mReaderState.getDevicePath(),mApp.mReaderState.getDeviceName()) ){
                if(mReader.IsConnection()){
                    if( !ReaderEnterUpdateMode() ){
                        mRes = 2099 ;
                        return mRes;
                    }
                }
            }else{
                mRes = 2001;
            }

            return mRes;

        }

        /**
         * Requests reader state "3" with tran flag 1, so the 0xD0 reply is stored. With bFlag set
         * it waits up to 3000 ms and copies the reply into the application's device data; without
         * it, it returns without waiting.
         */
        public boolean ReaderInit(boolean bFlag){
            if( mReader == null ){
                return false;
            }
            if( !mReader.IsConnection() ){
                return false;
            }
            mWait.setTranFlag(1);

            mReader.SendDataDevice( mReader.requestReaderState("3") );
            if( bFlag ){
                mRes = mWait.execute(3000);
                if( mRes != GarveLiaCode.ERROR_SUCCESS ){

                    Utils.LogWrapper.writeLog(mContext, TAG,"Reader Init TimeOut!");
                    return false ;
                }
                mResBuffLen = mWait.getResData(mResBuffer);
                mApp.mReaderDeviceData.SetData(mResBuffer);
                Utils.clearMemory(mResBuffer,mResBuffLen);
                mResBuffLen = 0;
            }

            return true;
        }


        /**
         * Waits with no timeout, so it returns only after a notify or an interrupt. A notify with
         * no data, as after a failed reconnect, gives length 0 and false, while an error code from
         * execute still yields true.
         */
        public boolean ReaderEnterUpdateMode(){


            // setTranFlag clears the ready flag before the request is sent, so replies reach
            // commandIDProc for the whole update while the worker stays blocked.
            mWait.setTranFlag( 19 );

            mReader.SendDataDevice( mReader.ReaderUpdateMode(deviceName) );


            mRes = mWait.execute(0);
            if( mRes == GarveLiaCode.ERROR_SUCCESS ){

                mResBuffLen = mWait.getResData(mResBuffer);
                if( mResBuffLen == 0 ){
                    return false ;
                }else{
                    Utils.clearMemory(mResBuffer,mResBuffLen);
                    mResBuffLen = 0;
                }
            }

            return true ;
        }

    }

    /**
     * Rendezvous between a requesting thread and the receive thread. setTranFlag arms it, a notify
     * method marks it ready and wakes waiters, execute blocks until it is ready, and getResData
     * collects any bytes.
     */
    public class Wait {

        private byte[] mResData = new byte[4096];
        private int mResLen;

        private String mStrResData = "";

        private long mTimeOut = 0L;
        private boolean mIsReady = false;


        private int mTranFlag = 0;

        public Wait(){
            ClearBuff();
        }

        public synchronized void ClearBuff(){
            Utils.clearMemory(mResData,mResData.length);
            mResLen = 0;
        }

        public synchronized boolean getIsReady(){
            return mIsReady;
        }
        public synchronized void setIsReady(boolean isReady){
            mIsReady = isReady;
        }


        /**
         * Call this before sending a request, so that its reset cannot discard a reply that
         * arrives right after the send.
         */
        public synchronized void setTranFlag(int tranFlag){ setIsReady(false); ClearBuff(); mTranFlag = tranFlag;}
        public synchronized int getTranFlag(){ return mTranFlag; }

        /**
         * byt must hold at least mResLen bytes. The internal buffer is cleared after copying, and
         * the copied length is returned, or 0 when nothing was stored.
         */
        public synchronized int getResData(byte[] byt){
            Utils.LogWrapper.writeLog(mContext, TAG,"getResData");

            // ClearBuff resets mResLen, so keep the copied length
            int resLen = mResLen;
            if( resLen > 0 ) {
                System.arraycopy(mResData, 0, byt, 0, resLen);
                ClearBuff();
            }else{
                resLen = 0;
            }
            return resLen;

        }


        /**
         * resData must fit in the 4096-byte buffer. A null argument still marks the Wait ready but
         * stores no new data.
         */
        public synchronized void setNotifyResData(byte[] resData){
            Utils.LogWrapper.writeLog(mContext, TAG, "setNotifyResData");

            setIsReady(true);

            if( resData != null ){

                mResLen = resData.length;
                System.arraycopy(resData, 0, mResData, 0, mResLen);
            }
            mTranFlag = 0;

            notifyAll();


        }

        public synchronized void setNotify(){
            Utils.LogWrapper.writeLog(mContext, TAG,"setNotify");
            setIsReady(true) ;
            mTranFlag = 0;
            notifyAll();

        }

        public synchronized String getResDataString(){

            return mStrResData;
        }
        public synchronized void setNotifyResData(String resData){
            Utils.LogWrapper.writeLog(mContext, TAG,"setNotifyResData");

            setIsReady(true);

            mStrResData = resData;
            mTranFlag = 0;
            notifyAll();
        }

        /**
         * Returns ERROR_SUCCESS once ready, 1004 when a non-zero timeOut in milliseconds runs out
         * first, and 1000 if interrupted; 0 waits without limit. The remaining time is recomputed
         * after each wakeup; for example, with 3000 and a wakeup at 1200 ms it waits another 1800.
         */
        public synchronized int execute(long timeOut){
            Utils.LogWrapper.writeLog(mContext, TAG,"wait execute " + timeOut);

            long elapsedTime, startTime;
            long waitTime = 0;
            long lastTime = 0;


            startTime = System.currentTimeMillis();
            mTimeOut = timeOut;

            while( !getIsReady() ){
                try{
                    if( mTimeOut == 0 ){
                        wait();

                    }else{
                        lastTime = System.currentTimeMillis();

                        elapsedTime = lastTime - startTime;
                        waitTime = mTimeOut - elapsedTime;
                        if( waitTime > 0 ){
                            wait(waitTime);
                        }else{
                            return 1004;
                        }
                    }

                }catch( InterruptedException e ){
                    e.printStackTrace();
                    return 1000;
                }
            }

            return GarveLiaCode.ERROR_SUCCESS;
        }
    }

    /**
     * Looper thread that owns the handler given to Reader. It runs until a -1 message quits the
     * looper.
     */
    private class ReaderRecvThread extends Thread
    {
        Handler mReaderHandler;
        @Override
        public void run()
        {
            Looper.prepare();

            mReaderHandler = new Handler(Looper.myLooper()){
                public void handleMessage(Message msg){

                    Utils.LogWrapper.writeLog(mContext, TAG, "Reader handleMessage() start");

                    switch(msg.what){
                        case 200 :
                            // A message with what 200 and arg1 200 carries a command id in obj and
                            // the reply bytes in the "resData" bundle entry.
                            if(msg.arg1 == 200)
                            {
                                byte commandId = (byte) msg.obj ;
                                byte[] resData = msg.getData().getByteArray("resData");

                                // The bundle entry is replaced by a blank array so the message no
                                // longer refers to the reply. The local reference is still
                                // processed and is cleared afterwards.
                                byte[] resetArray = new byte[resData.length];
                                Arrays.fill(resetArray, (byte) 0x00);
                                msg.getData().putByteArray("resData",resetArray);

                                Arrays.fill(resetArray, (byte) 0xFF);
                                msg.getData().putByteArray("resData", resetArray);

                                Arrays.fill(resetArray, (byte) 0x00);
                                msg.getData().putByteArray("resData", resetArray);


                                // Replies are ignored once the Wait is ready or has been dropped,
                                // for example after finishApp.
                                if( mWait != null ){
                                    if( !mWait.getIsReady() ){

                                        commandIDProc(commandId, resData);
                                    }
                                }
                                Utils.clearMemory(resData,resData.length);
                            }else if(msg.arg1 == 190 ){ //Reader FW Update Error
                                Utils.LogWrapper.writeLog(mContext, TAG, "Reader Update Err");
                                mReader.CloseDevice();
                                if(mReader.ConnectDevice(mApp.mReaderState.getDevicePath(),
                                        mApp.mReaderState.getDeviceName(),
                                        115200)){

                                    // On a reported update error, reconnecting restarts from
                                    // packet 0 (block number 1) awaiting 'C'.
                                    status = UPDATE_START;
                                    packetIndex = 0;
                                    packetCreate.setBlockNum(1);
                                }


                            }
                            break;

                        case -1:
                            Looper.myLooper().quit();
                            break;
                    }

                    Utils.LogWrapper.writeLog(mContext, TAG, "Reader handleMessage() end");

                }
            };

            Looper.loop();

        }

        /**
         * Posts -1 so the looper quits on its own thread; mReaderHandler must already exist.
         */
        public void interruptRecv(){
            mReaderHandler.sendEmptyMessage(-1);
        }
    }


}
