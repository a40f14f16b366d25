package com.garvelia.kscat_a;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import androidx.appcompat.app.AppCompatActivity;
import com.garvelia.kscat_a.common.GarveLiaCode;
import com.garvelia.kscat_a.common.StateSetting;
import com.garvelia.kscat_a.common.TransactionData_CP;
import com.garvelia.kscat_a.common.Utils;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PaymentIntentActivity  extends AppCompatActivity {

    static private Wait mWait = null;
    public static Context mContext;

    private StateSetting mApp;
    private Thread mPaymentThread;

    Bundle mKsNfcBundle;
    Bundle mKsNfcResBundle;

    int mCheckTelegram;
    int mResTelLen = 0;
    byte[] mSendTelegramBQ;

    public TransactionData_CP mTransactionData_CP;

    int mRes;
    // 통신 중 여부
    boolean mblCommunicationFlag = false;

    /**
     * Builds a "QB" error reply in fixed-width fields, with spaces or '0' as padding. The field
     * widths must stay as they are, because later steps patch bytes at fixed offsets (94, 93, 79
     * in the response; 5 and 9 in the result). The third parameter is ignored. Date and time come
     * from the device clock in yyMMddHHmmss form, for example 240115 plus 093012 gives 12 bytes.
     */
    public byte[] getErrTelegram_BQ(int lnResopnsCd, byte[] SendTelegram, int lnTelegramLen_Not_Use, byte[] ResponseTelegram) throws UnsupportedEncodingException {
        byte[] telegram = null;
        String[] strErrMsg = {"", ""};

        GarveLiaCode.GetErrMessage(lnResopnsCd, strErrMsg);

        Date dt = Calendar.getInstance().getTime();
        SimpleDateFormat sdfDay = new SimpleDateFormat("yyMMdd", Locale.getDefault());
        SimpleDateFormat sdfTime = new SimpleDateFormat("HHmmss", Locale.getDefault());
        String strDay = sdfDay.format(dt);
        String strTime = sdfTime.format(dt);
        String strDayTime = strDay + strTime;
        // Zero-pads to 4 digits, for example 302 becomes "0302". Codes above 9999 would widen the
        // field and shift every later offset.
        String strLnResponsCd = String.format("%04d", lnResopnsCd);

        telegram = "QB".getBytes();
        byte[] isPrintRequest = "  ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, isPrintRequest);
        byte[] networkID = "    ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, networkID);
        byte[] version = " ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, version);
        byte[] filler = "          ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, filler);
        byte[] sender = "    ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, sender);
        byte[] filler2 = "            ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, filler2);
        byte[] messageType = GarveLiaCode.ERR_STATUS;
        telegram = Utils.insertBytes(telegram, telegram.length, messageType);
        byte[] responseCode = strLnResponsCd.getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, responseCode);
        // 거래 구분이 85일 경우만 승인번호 넣기. 나머지 경우 4 Byte 공백으로 채우기
        if (mCheckTelegram == 85 && mTransactionData_CP != null) {
            byte[] approvalNo = mTransactionData_CP.approvalNumber;
            telegram = Utils.insertBytes(telegram, telegram.length, approvalNo, 0, 4);
        } else {
            byte[] approvalNo = "    ".getBytes();
            telegram = Utils.insertBytes(telegram, telegram.length, approvalNo);
        }
        byte[] totalAmount = "                                                                                                    ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, totalAmount);
        byte[] transactionDate = strDayTime.getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, transactionDate);
        byte[] filler3 = " ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, filler3);
        // In the type-85 branch the message fields are inserted as stored, so their lengths decide
        // the packet layout; the else branch always produces exactly 16+16 bytes.
        if (mCheckTelegram == 85 && mTransactionData_CP != null) {
            byte[] message1 = mTransactionData_CP.message1;
            telegram = Utils.insertBytes(telegram, telegram.length, message1);
            byte[] message2 = mTransactionData_CP.message2;
            telegram = Utils.insertBytes(telegram, telegram.length, message2);
        } else {
            // 오류 메시지를 16 Byte 까지 공백으로 채우기
            int strLength = strErrMsg[0].getBytes("EUC-KR").length;
            while (strLength < 16) {
                strErrMsg[0] += " ";
                strLength = strErrMsg[0].getBytes("EUC-KR").length;
            }
            byte[] message3 = strErrMsg[0].getBytes("EUC-KR");
            telegram = Utils.insertBytes(telegram, telegram.length, message3);

            strLength = strErrMsg[1].getBytes("EUC-KR").length;
            while (strLength < 16) {
                strErrMsg[1] += " ";
                strLength = strErrMsg[1].getBytes("EUC-KR").length;
            }
            byte[] message4 = strErrMsg[1].getBytes("EUC-KR");
            telegram = Utils.insertBytes(telegram, telegram.length, message4);
        }
        // For codes 3002 and 3003 with a response present, the 30-byte comment field is filled
        // from the received telegram. Otherwise a 26-byte blank plus the 4-digit response code (30
        // bytes in total) is used, so the layout after this block stays the same in both branches.
        if ((lnResopnsCd == 3002 || lnResopnsCd == 3003) && ResponseTelegram != null) {
            byte[] comment = "                              ".getBytes();
            telegram = Utils.insertBytes(telegram, telegram.length, comment);

            // 응답 전문의 데이터 삽입
            if (mCheckTelegram == 86 || mCheckTelegram == 87) {
                // Copies a 12-byte field from offset 94 of the response into the start of the
                // 30-byte comment field appended just above; the remaining 18 bytes stay as
                // spaces.
                System.arraycopy(ResponseTelegram, 94, telegram, telegram.length - 30, 12);
            } else if (mCheckTelegram == 84) {
                // Type 84 copies a full 30 bytes starting at offset 93, so the response must be at
                // least 123 bytes long or arraycopy throws IndexOutOfBoundsException.
                System.arraycopy(ResponseTelegram, 93, telegram, telegram.length - 30, 30);
            } else if (mCheckTelegram == 85) {
                // Type 85 reads 12 bytes from offset 79 into the same 30-byte slot; the response
                // needs at least 91 bytes.
                System.arraycopy(ResponseTelegram, 79, telegram, telegram.length - 30, 12);
            }

        } else {
            byte[] comment = "                          ".getBytes();
            telegram = Utils.insertBytes(telegram, telegram.length, comment);

            telegram = Utils.insertBytes(telegram, telegram.length, responseCode);
        }
        byte[] filler4 = "                              ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, filler4);
        byte[] card_num = "                    ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, card_num);
        byte[] deal_num = "                    ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, deal_num);
        byte[] filler5 = "  ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, filler5);
        byte[] filler6 = "                ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, filler6);
        byte[] filler7 = "  ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, filler7);
        byte[] filler8 = "                ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, filler8);
        byte[] fileName = "AA".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, fileName);
        byte[] filler9 = "0000000000000000".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, filler9);
        byte[] filler10 = "000000000000".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, filler10);
        byte[] filler11 = "000000000000".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, filler11);
        byte[] filler12 = "000000000000".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, filler12);
        byte[] filler13 = "000000000000".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, filler13);
        byte[] filler14 = "   ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, filler14);
        byte[] filler15 = "                ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, filler15);
        byte[] filler16 = "                    ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, filler16);

        // Type 85 places notice1, a 20-byte blank, then notice2. Other types use 80 blank bytes,
        // which matches the 20-byte gap only if each notice is 30 bytes.
        if (mCheckTelegram == 85 && mTransactionData_CP != null) {
            byte[] notice1 = mTransactionData_CP.notice1;
            telegram = Utils.insertBytes(telegram, telegram.length, notice1);
            byte[] filler17 = "                    ".getBytes();
            telegram = Utils.insertBytes(telegram, telegram.length, filler17);
            byte[] notice2 = mTransactionData_CP.notice2;
            telegram = Utils.insertBytes(telegram, telegram.length, notice2);
        } else {
            byte[] filler17 = "                                        ".getBytes();
            telegram = Utils.insertBytes(telegram, telegram.length, filler17);
            byte[] filler18 = "                                        ".getBytes();
            telegram = Utils.insertBytes(telegram, telegram.length, filler18);
        }
        byte[] filler19 = "     ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, filler19);
        byte[] filler20 = "                                        ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, filler20);
        byte[] filler21 = "                                                                                                    ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, filler21);
        byte[] filler22 = "                                                                                          ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, filler22);
        telegram = Utils.recreatePacketByApprovalFormat(telegram);

        // Code 1001 is the result when no request telegram was checked (see SubActionThread), so
        // mSendTelegramBQ may not hold a usable header then; only other codes copy the header from
        // it.
        if (lnResopnsCd != 1001) {
            // 전문 헤더 복사
            System.arraycopy(mSendTelegramBQ, 5, telegram, 5, 35);
            byte[] checkTelType = new byte[4];
            // The 4 bytes at offset 9 of the request are the message type. A request 0200 gets the
            // reply 0210 and 0420 gets 0430; any other type keeps the copied value unchanged.
            System.arraycopy(mSendTelegramBQ, 9, checkTelType, 0, 4);
            if (Arrays.equals(checkTelType, "0200".getBytes())) {
                System.arraycopy("0210".getBytes(), 0, telegram, 9, 4);
            } else if (Arrays.equals(checkTelType, "0420".getBytes())) {
                System.arraycopy("0430".getBytes(), 0, telegram, 9, 4);
            }
        }
        // Records the length for the caller; it is the length after reformatting, not the sum of
        // the appended fields.
        mResTelLen = telegram.length;
        Log.e("PaymentIntentActivity", "getErrTelegram_BQ : " + "\n" + Utils.HexDump.dumpHexString(telegram));
        return telegram;
    }

    /**
     * Builds a "KN" error reply from the NFC request and result bundles. Transaction type 1 is
     * answered as 0210 and any other type as 0430. The response code is written with
     * String.valueOf, with no padding, so its width depends on the number of digits.
     */
    public byte[] getErrTelegram_KN() throws UnsupportedEncodingException {
        byte[] telegram = null;
        int errCode = mKsNfcResBundle.getInt("outResponseCode");
        String errMsg = mKsNfcResBundle.getString("outErrorMessage");
        int tranType = mKsNfcBundle.getInt("inTranType");
        String serialNo = mKsNfcBundle.getString("inTerminalNo");

        telegram = "KN".getBytes();
        byte[] nFileType = "01".getBytes();//전문구분
        telegram = Utils.insertBytes(telegram, telegram.length, nFileType);
        byte[] transMode;
        if (tranType == 1) // Approval
            transMode = "0210".getBytes();
        else
            transMode = "0430".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, transMode);
        byte[] transType = "N".getBytes();//거래구분
        telegram = Utils.insertBytes(telegram, telegram.length, transType);
        byte[] cashTermNo = serialNo.getBytes();//카드사 단말기번호
        telegram = Utils.insertBytes(telegram, telegram.length, cashTermNo);
        byte[] appNumber = "    ".getBytes();//승인번호
        telegram = Utils.insertBytes(telegram, telegram.length, appNumber);
        byte[] appDd = "            ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, appDd);
        byte[] moniterSign = "X".getBytes();//모니터 표시구분
        telegram = Utils.insertBytes(telegram, telegram.length, moniterSign);
        byte[] responseCd = (String.valueOf(errCode)).getBytes();//응답코드
        telegram = Utils.insertBytes(telegram, telegram.length, responseCd);
        byte[] useInfo = "    ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, useInfo);
        byte[] termInfo = "            ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, termInfo);
        byte[] filter = " ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, filter);
        try {
            // Expects an EUC-KR message of at least 32 bytes. A shorter one, or a null message,
            // throws here, and the catch writes 32 spaces instead. Because msg1 is inserted before
            // msg2 copying can fail, and telegram is only reassigned after both copies succeed, a
            // partial write cannot happen.
            byte[] msgAll = errMsg.getBytes("EUC-KR");
            byte[] msg1 = new byte[16];
            byte[] msg2 = new byte[16];
            System.arraycopy(msgAll, 0, msg1, 0, 16);
            System.arraycopy(msgAll, 16, msg2, 0, 16);
            telegram = Utils.insertBytes(telegram, telegram.length, msg1);
            telegram = Utils.insertBytes(telegram, telegram.length, msg2);
        } catch (Exception e) {
            e.printStackTrace();
            byte[] errMsg1 = "                ".getBytes();
            byte[] errMsg2 = "                ".getBytes();
            telegram = Utils.insertBytes(telegram, telegram.length, errMsg1);
            telegram = Utils.insertBytes(telegram, telegram.length, errMsg2);
        }
        byte[] Pranc = "            ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, Pranc);
        byte[] oPranc = "                    ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, oPranc);
        byte[] collectNumber = "               ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, collectNumber);
        byte[] processBit = "  ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, processBit);
        byte[] collectPideNum = "                ".getBytes("EUC-KR");
        telegram = Utils.insertBytes(telegram, telegram.length, collectPideNum);
        byte[] processBit2 = "  ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, processBit2);
        byte[] collectPideNum2 = "                ".getBytes("EUC-KR");
        telegram = Utils.insertBytes(telegram, telegram.length, collectPideNum2);
        byte[] processBit3 = "  ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, processBit3);
        byte[] collectPideNum3 = "                ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, collectPideNum3);
        byte[] useMoney = "000000000".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, useMoney);
        byte[] salePrice = "000000000".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, salePrice);
        byte[] taxMoney = "000000000".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, taxMoney);
        byte[] vat = "000000000".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, vat);
        byte[] filter2 = "                                                                                                         ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, filter2);
        for (int i = 0; i < 30; i++) {
            byte[] filter3 = " ".getBytes();
            telegram = Utils.insertBytes(telegram, telegram.length, filter3);
        }
        byte[] filter4 = "                                                                                                         ".getBytes();
        // Only the first 90 of the 105 space bytes are appended.
        telegram = Utils.insertBytes(telegram, telegram.length, filter4, 0, 90);
        telegram = Utils.recreatePacketByApprovalFormat(telegram);

        return telegram;
    }

    // lineCnt / maxBuffLen 의 올림 값
    private int calcPrtWaitTime(int lineCnt, int maxBuffLen) {
        int nRes = lineCnt / maxBuffLen;
        if ((lineCnt % maxBuffLen) > 0)
            nRes++;
        return nRes;
    }


    class ThreadExceptionHandler implements Thread.UncaughtExceptionHandler {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            // The cast fails with ClassCastException if the uncaught Throwable is an Error rather
            // than an Exception.
            Utils.LogWrapper.writeLog(mContext, "Payment Exception", t.getName() + " : " + Utils.getPrintStackTrace((Exception)e));
        }
    }

    /**
     * A monitor that a worker blocks on while a response thread delivers data. All members are
     * synchronized on this instance; the setNotify variants set ready, clear the transaction flag
     * and wake the waiters.
     */
    public class Wait {
        private byte[] mResData;
        private int mResLen;
        private long mTimeOut;
        private boolean mIsReady;
        private int mTranFlag;
        private String mStrResData;

        public Wait() {
            this.mResData = new byte[4096];
            this.mTimeOut = 0;
            this.mIsReady = false;
            this.mTranFlag = 0;
            this.mStrResData = "";
            ClearBuff();
        }

        public synchronized void ClearBuff() {
            Utils.clearMemory(mResData, mResData.length);
            this.mResLen = 0;
        }

        public synchronized boolean getIsReady() {
            return this.mIsReady;
        }

        public synchronized void setIsReady(boolean readyData) {
            this.mIsReady = readyData;
        }

        public synchronized void setTranFlag(int transflag) {
            this.mTranFlag = transflag;
        }

        public synchronized int getTranFlag() {
            return this.mTranFlag;
        }

        /**
         * Copies the pending response into resData, which must hold at least mResLen bytes, then
         * clears the buffer. As a result a second call returns 0.
         */
        public synchronized int getResData(byte[] resData) {// 응답 전문 복사 함수
            int nRetLen = 0;
            Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "getResData");
            if (mResLen > 0) {
                System.arraycopy(this.mResData, 0, resData, 0, this.mResLen);
                nRetLen = this.mResLen;
                ClearBuff();
            }
            return nRetLen;
        }

        public synchronized void setNotifyResData(byte[] resData) {
            Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "setNotifyResData");
            setIsReady(true);
            if(resData != null) {
                mResLen = resData.length;
                // Responses longer than the 4096-byte buffer throw here. A null response still
                // wakes waiters, but leaves the length unchanged.
                System.arraycopy(resData, 0, this.mResData, 0, mResLen);
            }
            this.mTranFlag = 0;
            notifyAll();
        }

        public synchronized void setNotify() {
            Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "setNotify");
            setIsReady(true);
            this.mTranFlag = 0;
            notifyAll();
        }

        public synchronized String getResDataString() {
            return this.mStrResData;
        }

        public synchronized void setNotifyResData(String resData) {
            Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "setNotifyResData");
            setIsReady(true);
            this.mStrResData = resData;
            this.mTranFlag = 0;
            notifyAll();
        }

        /**
         * Returns ERROR_SUCCESS once ready, 1004 when the timeout in milliseconds runs out, and
         * 1000 on interruption. A timeout of 0 waits with no limit. Ready is reset and the buffer
         * is cleared first, so a notification that arrived before this call is discarded.
         */
        public synchronized int execute(long timeout) {
            Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "wait execute " + timeout);
            final long startTimestamp = System.currentTimeMillis();

            setIsReady(false);
            this.mTimeOut = timeout;
            ClearBuff();

            while(!getIsReady()) {
                try {
                    if (this.mTimeOut == 0) {
                        wait();
                    }
                    else {
                        long timeStamp = System.currentTimeMillis() - startTimestamp;
                        // The remaining time is recomputed from the start on each loop, so a
                        // spurious or unrelated wake-up does not extend the total wait.
                        long checkTime = this.mTimeOut - timeStamp;

                        if (checkTime <= 0) {
                            // 응답 시간 초과
                            return 1004;
                        }
                        else {
                            wait(checkTime);
                        }
                    }
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                    return 1000;
                }
            }
            return GarveLiaCode.ERROR_SUCCESS;
        }
    }
    private class PadRecvThread extends Thread
    {
        Handler mPadHandler;

        @Override
        public void run()
        {
            // Runs its own Looper so messages posted to mPadHandler are handled on this thread,
            // not the UI thread.
            Looper.prepare();
            mPadHandler = new Handler(Looper.myLooper())
            {
                public void handleMessage(Message msg)
                {
                    Utils.LogWrapper.v("PaymentIntentActivity","Pad handleMessage() start");
                    switch (msg.what)
                    {
                        case 300:
                            switch (msg.arg1)
                            {
                                case 300:// 응답 수신
                                    byte flag = (Byte) msg.obj;
                                    byte[] recvTelegram;
                                    recvTelegram = msg.getData().getByteArray("resData");
                                    // The same array object is filled 0, then 0xFF, then 0 and put
                                    // back each time, so the bundle ends up holding a zero-filled
                                    // replacement. recvTelegram is still the original array and is
                                    // cleared after processing.
                                    byte[] resetArray = new byte[recvTelegram.length];
                                    //현재 배열을 0으로 채운다.
                                    Arrays.fill(resetArray, (byte) 0);
                                    msg.getData().putByteArray("resData",resetArray);

                                    //현재 배열을 255로 채운다.
                                    Arrays.fill(resetArray, (byte) 0xFF);
                                    msg.getData().putByteArray("resData",resetArray);

                                    //현재 배열을 0으로 채운다.
                                    Arrays.fill(resetArray, (byte) 0);
                                    msg.getData().putByteArray("resData",resetArray);

                                    // A response is handled only while a waiter is still pending.
                                    // Once mWait is ready or null, late telegrams are dropped, but
                                    // they are still wiped.
                                    if (mWait != null && !mWait.getIsReady())
                                        commandIDProc(flag, recvTelegram);

                                    Utils.clearMemory(recvTelegram, recvTelegram.length);
                                    break;
                                case 298://접속 해제
                                    mRes = 2101;
                                    finishApp();
                                    break;
                                case 296://서명패드 연결 끊어짐
                                    Log.e("PaymentIntentActivity", "서명패드 연결 끊어짐");
                                    mRes = 2199;
                                    finishApp();
                                    break;
                            }
                            break;
                    }
                    Utils.LogWrapper.v("PaymentIntentActivity","Pad handleMessage() end");
                }
            };
            Looper.loop();
        }
    }

    private class ReaderRecvThread extends Thread
    {
        Handler mReaderHandler;

        @Override
        public void run()
        {
            Looper.prepare();
            mReaderHandler = new Handler(Looper.myLooper())
            {
                public void handleMessage(Message msg)
                {
                    Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "Reader handleMessage() start");
                    byte[] recvTelegram;
                    switch (msg.what)
                    {
                        case 200:
                            switch (msg.arg1) {
                                case 200:// 응답 수신
                                    byte flag = (Byte) msg.obj;
                                    recvTelegram = msg.getData().getByteArray("resData");
                                    byte[] resetArray = new byte[recvTelegram.length];

                                    //현재 배열을 0으로 채운다.
                                    Arrays.fill(resetArray, (byte) 0);
                                    msg.getData().putByteArray("resData",resetArray);

                                    //현재 배열을 255로 채운다.
                                    Arrays.fill(resetArray, (byte) 0xFF);
                                    msg.getData().putByteArray("resData",resetArray);

                                    //현재 배열을 0으로 채운다.
                                    Arrays.fill(resetArray, (byte) 0);
                                    msg.getData().putByteArray("resData",resetArray);

                                    if (mWait != null && !mWait.getIsReady())
                                        commandIDProc(flag, recvTelegram);

                                    Utils.clearMemory(recvTelegram, recvTelegram.length);
                                    break;
                                case 198://접속 해제
                                    // 통신 중이 아닐 때만 메시지 처리 (중복 메시지)
                                    if (!mblCommunicationFlag) {
                                        mRes = 2001;
                                        finishApp();//종료
                                    }
                                    break;
                                case 196://리더기 연결 끊어짐
                                    // 통신 중이 아닐 때만 메시지 처리 (중복 메시지)
                                    if (!mblCommunicationFlag) {
                                        Log.e("PaymentIntentActivity", "Reader Disconnected");
                                        mRes = 2099;
                                        finishApp();//종료
                                    }
                                    break;
                                case 197://수신 에러
                                    // 통신 중이 아닐 때만 메시지 처리 (중복 메시지)
                                    if (!mblCommunicationFlag) {
                                        Log.e("PaymentIntentActivity", "Data parsing error");
                                        mRes = 2006;
                                        finishApp();//종료
                                    }
                                    break;
                                case 195:
                                    // 통신 중이 아닐 때만 메시지 처리 (중복 메시지)
                                    if (!mblCommunicationFlag) {
                                        mRes = 2018;
                                        try {
                                            // Sleeps on the reader's looper thread, so other
                                            // reader messages wait for these 2 seconds. The app
                                            // then finishes only if a payment thread exists.
                                            Thread.sleep(2000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        if (mPaymentThread != null) {
                                            finishApp();//종료
                                        }
                                    }
                                    break;
                            }
                            break;
                        case -1:
                            // Sent by interruptRecv; quitting the looper ends run() and the
                            // thread.
                            Looper.myLooper().quit();
                            break;
                    }
                    Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "Reader handleMessage() end");
                }
            };
            Looper.loop();
        }
        public void interruptRecv(){
            // Requires run() to have created mReaderHandler first, otherwise this call throws
            // NullPointerException.
            mReaderHandler.sendEmptyMessage(-1);
        }
    }

    private class SubActionThread implements Runnable {
        byte[] mResBuffer = new byte[4096];
        int mResBuffLen = 0;

        @Override
        public void run() {
            Looper.prepare();
            mRes = GarveLiaCode.ERROR_SUCCESS;
            // Only check type 6 runs SubAction; anything else reports 1001 through
            // subActionFailed.
            if (mCheckTelegram != 6) {
                mRes = 1001;
            } else {
                SubAction();
            }
            if (mRes == GarveLiaCode.ERROR_SUCCESS) {
                subActionOK();
            } else {
                subActionFailed();
            }
            // Keeps this thread's looper running after the result is reported, so the thread does
            // not end on its own.
            Looper.loop();
        }
    }

    /**
     * True when the reader uses the "S" connection type and shares its device path with the sign
     * pad, meaning both devices are on one serial port.
     */
    private boolean checkSerialMultiPad() {
        return mApp.mReaderState.getConnType().equals("S") &&
                mApp.mReaderState.getDevicePath().equals(mApp.mSignPadState.getDevicePath());
    }

    @Override
    public void onBackPressed() {
        // Back 버튼으로는 빠져 나가지 않음
    }

    @Override
    public void onUserLeaveHint() {
    }
}
