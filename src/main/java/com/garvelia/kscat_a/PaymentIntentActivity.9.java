package com.garvelia.kscat_a;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.garvelia.kscat_a.common.GarveLiaCode;
import com.garvelia.kscat_a.common.StateSetting;
import com.garvelia.kscat_a.common.Utils;
import com.garvelia.kscat_a.fnlib.LibConnectActivity;
import com.garvelia.kscat_a.reader.Reader;
import com.garvelia.kscat_a.sqlite.DBHelper;
import com.garvelia.kscat_a.sqlite.TransactionContract;
import com.garvelia.kscat_a.usbserial.USBConnectActivity;

public class PaymentIntentActivity extends AppCompatActivity {
    private static Wait mWait;
    private StateSetting mApp;
    public static Context mContext;
    Intent mResIntent;

    byte[] mSendTelegram;
    byte[] mRecvTelegram;
    int mResTelLen;
    int mRes;

    private Reader mReader;
    TextView mTvStatusMsg;
    private DBHelper mDBHelper;

    /**
     * Runs the sub-command named in the request telegram and builds the reply telegram.
     */
    private class SubActionThread implements Runnable {

        byte[] mResBuffer = new byte[4096];
        int mResBuffLen = 0;
        public synchronized int SubAction(){
            Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "SubAction");
            String mCommand = new String(mSendTelegram,5,2);
            if (mCommand.equals("S3") || mCommand.equals("S4") || mCommand.equals("SL") || mCommand.equals("BC") || mCommand.equals("CT") || mCommand.equals("BQ")) {
                UIChange(mTvStatusMsg, getString(R.string.connect_device));
                if (mReader.ConnectDevice(mApp.mReaderState.getDevicePath(), mApp.mReaderState.getDeviceName(), mApp.mReaderState.getDeviceBaudRate())) {
                    if (mReader.IsConnection()) {
                        boolean mReaderInit;
                        if (mCommand.equals("S3")) {
                            mReaderInit = ReaderInitSub();
                            if (mReaderInit == false) {
                                mRes = 2002;
                                return mRes;
                            }
                            byte[] mAnswer = "S3".getBytes();
                            byte[] mFilter = "0000".getBytes();            //filter
                            byte[] packet = Utils.insertBytes(mAnswer, mAnswer.length, mFilter);
                            byte[] mRes = Utils.insertBytes(packet, packet.length,new String(mSendTelegram,7,1).getBytes());
                            byte[] reTelegram = Utils.recreatePacketBySubFormat(mRes);
                            mRecvTelegram = new byte[reTelegram.length];
                            Utils.clearMemory(mRecvTelegram, mRecvTelegram.length);
                            System.arraycopy(reTelegram, 0, mRecvTelegram, 0, reTelegram.length);
                            mResTelLen = reTelegram.length;
                        }

                        if (mCommand.equals("S4")) {
                            mReaderInit = ReaderReqCardStatusSub();
                            if (mReaderInit != false) {
                                // Card Status, Check Response
                            }
                            else {
                                // one retry before giving up
                                mReaderInit = ReaderReqCardStatusSub();
                                if (mReaderInit != false) {
                                    // Card Status, Check Response
                                }
                                else {
                                    Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "S4 recv check Err mRes : " + mRes);
                                    mRes = 2013;
                                    return mRes;
                                }
                            }

                            String mCardStatus = new String(mResBuffer,4,3);
                            byte[] mAnswer = "S4".getBytes();
                            byte[] mFilter = "0000".getBytes();           //filter
                            byte[] packet = Utils.insertBytes(mAnswer, mAnswer.length, mFilter);
                            byte[] mRes = Utils.insertBytes(packet, packet.length, mCardStatus.getBytes());
                            byte[] reTelegram = Utils.recreatePacketBySubFormat(mRes);
                            mRecvTelegram = new byte[reTelegram.length];
                            Utils.clearMemory(mRecvTelegram, mRecvTelegram.length);
                            System.arraycopy(reTelegram, 0, mRecvTelegram, 0, reTelegram.length);
                            mResTelLen = reTelegram.length;
                            Utils.clearMemory(mResBuffer, mResBuffLen);
                            mResBuffLen = 0;
                        }

                        if (mCommand.equals("SL")) {
                            mReaderInit = ReaderSleepMode();
                            if (mReaderInit == false) {
                                mRes = 2013;
                                return mRes;
                            }
                            if (mResBuffer[4] == (byte) 0x06) {
                                byte[] mAnswer = "SL".getBytes();
                                Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "SL recv ACK");
                                byte[] mFilter = "0000".getBytes();            //filter
                                byte[] reTelegramTemp = Utils.recreatePacketBySubFormat(Utils.insertBytes(mAnswer, mAnswer.length, mFilter));
                                mRecvTelegram = new byte[reTelegramTemp.length];
                                Utils.clearMemory(mRecvTelegram, mRecvTelegram.length);
                                System.arraycopy(reTelegramTemp, 0, mRecvTelegram, 0, reTelegramTemp.length);
                                mResTelLen = reTelegramTemp.length;
                                Utils.clearMemory(mResBuffer, mResBuffLen);
                                mResBuffLen = 0;
                            } else if (mResBuffer[4] == (byte) 0x15) {
                                Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "SL recv Err NAK");
                                mRes = 9998;
                                return mRes;
                            }
                        }

                        if (mCommand.equals("BC")) {
                            mReaderInit = ReaderBatteryCheck();
                            if (mReaderInit != false) {
                                // read battery check response data
                            } else {
                                mRes = 2013;
                                return mRes;
                            }
                            String mBattery = new String(mResBuffer, 4, 3);
                            int miBattery = Integer.parseInt(mBattery.replace(" ", "0"));
                            byte[] mAnswer = "BC".getBytes();
                            byte[] mRes = Utils.recreatePacketBySubFormat(Utils.insertBytes(mAnswer, mAnswer.length, String.format("%04d", miBattery).getBytes()));
                            mRecvTelegram = new byte[mRes.length];
                            Utils.clearMemory(mRecvTelegram, mRecvTelegram.length);
                            System.arraycopy(mRes, 0, mRecvTelegram, 0, mRes.length);
                            mResTelLen = mRes.length;
                            Utils.clearMemory(mResBuffer, mResBuffLen);
                            mResBuffLen = 0;
                        }

                        if (mCommand.equals("CT")) {
                            int desired_length = Integer.parseInt(new String(mSendTelegram, 1, 4));
                            try {
                                String mRes = String.format("%03d", Integer.parseInt(new String(mSendTelegram, 7, desired_length - 4)));
                                mReader.SendDataDevice(mReader.ReaderOFF(mRes));
                                byte[] mAnswer = "CT".getBytes();
                                byte[] mTempRes = Utils.recreatePacketBySubFormat(Utils.insertBytes(mAnswer, mAnswer.length, "0000".getBytes()));
                                mRecvTelegram = new byte[mTempRes.length];
                                Utils.clearMemory(mRecvTelegram, mRecvTelegram.length);
                                System.arraycopy(mTempRes, 0, mRecvTelegram, 0, mTempRes.length);
                                mResTelLen = mTempRes.length;
                                Utils.clearMemory(mResBuffer, mResBuffLen);
                                mResBuffLen = 0;
                            } catch (Exception ex) {
                                byte[] mAnswer = "CT".getBytes();
                                byte[] mTempRes = Utils.recreatePacketBySubFormat(Utils.insertBytes(mAnswer, mAnswer.length, "9999".getBytes()));
                                mRecvTelegram = new byte[mTempRes.length];
                                Utils.clearMemory(mRecvTelegram, mRecvTelegram.length);
                                System.arraycopy(mTempRes, 0, mRecvTelegram, 0, mTempRes.length);
                                mResTelLen = mTempRes.length;
                                Utils.clearMemory(mResBuffer, mResBuffLen);
                                mResBuffLen = 0;
                            }
                        }

                        if (mCommand.equals("BQ")) {
                            mReaderInit = ReaderInitSub();
                            if (mReaderInit == false) {
                                mRes = 2002;
                                return mRes;
                            }
                            UIChange(mTvStatusMsg, getString(R.string.commandBQ));

                            mWait.setTranFlag(5);
                            String strTimeOut = mApp.getReaderTimeOut();
                            mReader.SendDataDevice(mReader.ReaderCardData("QR", "000000000".getBytes(), strTimeOut.getBytes()));
                            int miTimeOut = Integer.parseInt(mApp.getReaderTimeOut()) * 1000;
                            mRes = mWait.execute(miTimeOut);
                            if (mRes != GarveLiaCode.ERROR_SUCCESS) return mRes;
                            mResBuffLen = mWait.getResData(mResBuffer);
                            byte[] buffTemp = new byte[mResBuffLen];
                            System.arraycopy(mResBuffer, 0, buffTemp, 0, mResBuffLen);
                            int iBuffLength = Utils.byteToInt(buffTemp[1]) * 256 + Utils.byteToInt(buffTemp[2]);
                            byte[] mAnswer = "BQ".getBytes();
                            byte[] temp = null;
                            if (iBuffLength == 4) {
                                // reply carries only a result code
                                byte[] buffError = new byte[2];
                                System.arraycopy(buffTemp, 4, buffError, 0, buffError.length);
                                temp = Utils.insertBytes(mAnswer, mAnswer.length, "00".getBytes());
                                temp = Utils.insertBytes(temp, temp.length, buffError);
                                temp = Utils.insertBytes(temp, temp.length, " ".getBytes());
                                temp = Utils.insertBytes(temp, temp.length, "0000".getBytes());   //filter
                            } else {
                                int iIcLength = Utils.byteToInt(buffTemp[25]);
                                iIcLength = (iIcLength == 0 ? 2 : iIcLength + 1);
                                int IcDataLength = Utils.byteToInt(buffTemp[25 + iIcLength]);
                                byte[] IcCardIndex = new byte[1];
                                System.arraycopy(buffTemp, 25 + iIcLength + 1, IcCardIndex, 0, IcCardIndex.length);
                                byte[] IcCardData = new byte[IcDataLength - 1];
                                System.arraycopy(buffTemp, 25 + iIcLength + 2, IcCardData, 0, IcCardData.length);

                                temp = Utils.insertBytes(mAnswer, mAnswer.length, "0000".getBytes());
                                temp = Utils.insertBytes(temp, temp.length, IcCardIndex);
                                temp = Utils.insertBytes(temp, temp.length, String.format("%04d", IcCardData.length).getBytes());
                                temp = Utils.insertBytes(temp, temp.length, IcCardData);
                            }

                            byte[] mRes = Utils.recreatePacketBySubFormat(temp);
                            mRecvTelegram = new byte[mRes.length];
                            Utils.clearMemory(mRecvTelegram, mRecvTelegram.length);
                            System.arraycopy(mRes, 0, mRecvTelegram, 0, mRes.length);
                            mResTelLen = mRes.length;

                            Utils.clearMemory(mResBuffer, mResBuffLen);
                            mResBuffLen = 0;

                            ReaderInitSub();
                        }
                    }
                } else {
                    mRes = 2001;
                    return mRes;
                }
            } else if (mCommand.equals("ST")) {
                mRes = 9999;
                return mRes;
            } else if (mCommand.equals("LT")) {
                makeLastTradeTelex(mDBHelper.getTransactionDataForLast());
            } else if (mCommand.equals("UC")) {
                Intent mIntent = new Intent(mContext, USBConnectActivity.class);
                startActivityForResult(mIntent, 900);
                UIChange(mTvStatusMsg, getString(R.string.setting_connect_info));
                mRes = mWait.execute(0L);
                if (mRes == GarveLiaCode.ERROR_SUCCESS) {
                    byte[] buff = new byte[4096];
                    int len = mWait.getResData(buff);
                    byte response[] = new byte[len];
                    System.arraycopy(buff, 0, response, 0, len);
                    Utils.LogWrapper.writeLog(mContext, "#ICCheck", "Intent response Data : \n"
                            + Utils.HexDump.dumpHexString(response));
                    mResIntent = new Intent();
                    mResIntent.putExtra("responseTelegram", response);
                    mResIntent.putExtra("result", mRes);
                }
                finishApp();
            } else if (mCommand.equals("LC")) {
                Intent mIntent = new Intent(mContext, LibConnectActivity.class);
                startActivityForResult(mIntent, 900);
                UIChange(mTvStatusMsg, getString(R.string.setting_connect_info));
                mRes = mWait.execute(0L);
                if (mRes == GarveLiaCode.ERROR_SUCCESS) {
                    byte[] buff = new byte[1024];
                    int len = mWait.getResData(buff);
                    byte response[] = new byte[len];
                    System.arraycopy(buff, 0, response, 0, len);
                    Utils.LogWrapper.writeLog(mContext, "#ICCheck", "Intent response Data : \n"
                            + Utils.HexDump.dumpHexString(response));
                    mResIntent = new Intent();
                    mResIntent.putExtra("responseTelegram", response);
                    mResIntent.putExtra("result", mRes);
                }
                finishApp();
            }
            return mRes;
        }
        public void makeLastTradeTelex(TransactionContract.TransactionData dbData){
            try{
                byte[] mAnswer = dbData.mTRTransactionCode.getBytes();
                byte[] mRes = Utils.insertBytes(mAnswer, dbData.mTROperationCode.getBytes());
                mRes = Utils.insertBytes(mRes, dbData.mTRTransferCode.getBytes());
                mRes = Utils.insertBytes(mRes, dbData.mTRTransferType.getBytes());
                mRes = Utils.insertBytes(mRes, dbData.mTRDeviceNumber.getBytes());
                mRes = Utils.insertBytes(mRes, dbData.mTRCompanyInfo.getBytes());
                mRes = Utils.insertBytes(mRes, dbData.mTRTransferSerialNumber.getBytes());
                mRes = Utils.insertBytes(mRes, dbData.mTRStatus.getBytes());
                mRes = Utils.insertBytes(mRes, dbData.mTRStandardCode.getBytes());
                mRes = Utils.insertBytes(mRes, dbData.mTRCardCompanyCode.getBytes());
                mRes = Utils.insertBytes(mRes, dbData.mTRTransferDate.getBytes());
                mRes = Utils.insertBytes(mRes, dbData.mTRCardType.getBytes());
                mRes = Utils.insertBytes(mRes, dbData.mTRMessage1.getBytes("EUC-KR"));
                mRes = Utils.insertBytes(mRes, dbData.mTRMessage2.getBytes("EUC-KR"));
                mRes = Utils.insertBytes(mRes, dbData.mTRApprovalNumber.getBytes());
                mRes = Utils.insertBytes(mRes, dbData.mTRTransactionUniqueNumber.getBytes());
                mRes = Utils.insertBytes(mRes, dbData.mTRMerchantNumber.getBytes());
                mRes = Utils.insertBytes(mRes, dbData.mTRIssuanceCode.getBytes());
                mRes = Utils.insertBytes(mRes, dbData.mTRCardCategoryName.getBytes("EUC-KR"));
                mRes = Utils.insertBytes(mRes, dbData.mTRPurchaseCompanyCode.getBytes());
                mRes = Utils.insertBytes(mRes, dbData.mTRPurchaseCompanyName.getBytes("EUC-KR"));
                mRes = Utils.insertBytes(mRes, dbData.mTRWorkingKeyIndex.getBytes());
                mRes = Utils.insertBytes(mRes, dbData.mTRWorkingKey.getBytes());
                mRes = Utils.insertBytes(mRes, dbData.mTRBalance.getBytes());
                mRes = Utils.insertBytes(mRes, dbData.mPoint1.getBytes());
                mRes = Utils.insertBytes(mRes, dbData.mPoint2.getBytes());
                mRes = Utils.insertBytes(mRes, dbData.mPoint3.getBytes());
                mRes = Utils.insertBytes(mRes, dbData.mNotice1.getBytes("EUC-KR"));
                mRes = Utils.insertBytes(mRes, dbData.mNotice2.getBytes("EUC-KR"));
                mRes = Utils.insertBytes(mRes, dbData.mReserved.getBytes());
                mRes = Utils.insertBytes(mRes, dbData.mGARVELIAReserved.getBytes());
                mRes = Utils.insertBytes(mRes, dbData.mCardNo.trim().getBytes());
                // pad the card number to 30 bytes
                for(int n = 0 ; n < (30 - dbData.mCardNo.trim().length()) ; n++){
                    mRes = Utils.insertBytes(mRes, " ".getBytes());
                }
                for(int n = 0 ; n < 90 ; n++){
                    mRes = Utils.insertBytes(mRes, " ".getBytes());
                }
                byte[] mTempRes = Utils.recreatePacketByApprovalFormat(mRes);
                mRecvTelegram = new byte[mTempRes.length];
                Utils.clearMemory(mRecvTelegram, mRecvTelegram.length);
                System.arraycopy(mTempRes, 0, mRecvTelegram, 0, mTempRes.length);
                mResTelLen = mTempRes.length;
            }catch (Exception e){
                mRes = 9999;
            }
        }
        public boolean ReaderReqCardStatusSub() {
            Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "ReaderReqCardStatusSub");
            boolean bResult = false;
            if (mReader == null) {
                return false;
            }

            if(mReader.IsConnection() == false)
                return false;

            mWait.setTranFlag(14);
            mReader.SendDataDevice(mReader.requestCardStatus());
            int miTimeOut = 1500;
            mRes = mWait.execute(miTimeOut);
            if (mRes == GarveLiaCode.ERROR_SUCCESS) {
                mResBuffLen = mWait.getResData(mResBuffer);
                bResult = true;
            }
            return bResult;
        }

        public boolean ReaderInitSub(){
            Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "ReaderInitSub");
            int miTimeOut = 3 * 1000;
            if (mReader == null) {
                return false;
            }

            if(mReader.IsConnection() == false)
                return false;

            mWait.setTranFlag(1);
            mReader.SendDataDevice(mReader.requestReaderState("3"));      //request reader status
            mRes =  mWait.execute(miTimeOut);
            if(mRes != GarveLiaCode.ERROR_SUCCESS){
                Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "Reader Init TimeOut!");
                return false;
            }
            mResBuffLen = mWait.getResData(mResBuffer);
            Utils.clearMemory(mResBuffer, mResBuffLen);
            mResBuffLen = 0;
            return true;
        }

        public boolean ReaderSleepMode() {
            if (mReader == null) {
                return false;
            }

            if(mReader.IsConnection() == false)
                return false;

            mWait.setTranFlag(16);
            byte[] mStandby = new byte[3];
            System.arraycopy(mSendTelegram, 7, mStandby, 0, 3);
            mReader.SendDataDevice(mReader.ReaderSleepMode(mStandby));
            mRes = mWait.execute(1000);
            if (mRes != GarveLiaCode.ERROR_SUCCESS) {
                return false;
            }
            mResBuffLen = mWait.getResData(mResBuffer);
            return true;
        }

        public boolean ReaderBatteryCheck() {
            if (mReader == null) {
                return false;
            }

            if(mReader.IsConnection() == false)
                return false;

            mWait.setTranFlag(17);
            mReader.SendDataDevice(mReader.ReaderBatteyCheck());
            mRes = mWait.execute(1000);
            if (mRes != GarveLiaCode.ERROR_SUCCESS) {
                return false;
            }
            mResBuffLen = mWait.getResData(mResBuffer);
            return true;
        }
    }
}
