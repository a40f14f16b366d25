package com.garvelia.kscat_a;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import com.garvelia.kscat_a.common.GarveLiaCode;
import com.garvelia.kscat_a.common.StateSetting;
import com.garvelia.kscat_a.common.TelexCommService;
import com.garvelia.kscat_a.common.TransactionData;
import com.garvelia.kscat_a.common.TransactionData_AP;
import com.garvelia.kscat_a.common.TransactionData_CP;
import com.garvelia.kscat_a.common.TransactionData_DW;
import com.garvelia.kscat_a.common.TransactionData_OW;
import com.garvelia.kscat_a.common.Utils;
import com.garvelia.kscat_a.print.Print;
import com.garvelia.kscat_a.reader.Reader;
import com.garvelia.kscat_a.sqlite.DBHelper;
import com.garvelia.kscat_a.usbserial.USBConnectActivity;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * Payment request activity: it builds or forwards a request telegram, sends it through
 * TelexCommService, parses the reply into the TransactionData variant chosen by mCheckTelegram,
 * and returns the reply in mResIntent. Helper screens are launched and the calling thread blocks
 * on mWait until their result arrives.
 */
public class PaymentIntentActivity extends AppCompatActivity {

    public static Context mContext;

    private ActivityResultLauncher<Intent> mSignPadConrolLauncher;

    private StateSetting mApp;

    private Reader mReader;

    private DBHelper mDBHelper;

    private TelexCommService mTelexCommService;

    Intent mResIntent;

    byte[] mSendTelegram, mSendTelex, mRecvTelegram;

    boolean mblCommunicationFlag;

    int mPosNegativeCancel;

    byte[] mPINData;

    /**
     * Fixed-width copies of the instalment (2 bytes) and total amount (12 bytes) fields, taken
     * from telegram offsets 192 and 194.
     */
    byte[] mInstalment = new byte[2];

    byte[] mTotalAmt = new byte[12];

    Bundle mKsNfcResBundle;

    private boolean mIPPortSet;

    private String mIP;

    private int mPort;

    int mCheckTelegram;

    boolean mPrintFg;

    int mReqTelLen;

    String mLanguage;

    public TransactionData mTransactionData;

    public TransactionData_AP mTransactionData_AP;

    public TransactionData_CP mTransactionData_CP;

    public TransactionData_DW mTransactionData_DW;

    public TransactionData_OW mTransactionData_OW;

    private static Wait mWait;

    int mRes;

    String mTradeType;

    TextView mTvWaitMsg, mTvStatusMsg, mTvDeviceStatus;

    public byte[] getEncPinData() {
        Date date = Calendar.getInstance().getTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyMMddhhmmss");
        simpleDateFormat.format(date);

        return null;
    }

    /**
     * Opens the number pad and blocks until it returns. The result holds at most 37 bytes, and
     * null is returned on any non-success result.
     */
    public byte[] getPinData(int padType, int toAmt, String titleMsg) {
        Intent numPadIntent = new Intent(mContext, numPadActivity.class);
        numPadIntent.putExtra("PadType", padType);
        numPadIntent.putExtra("TitleMsg", titleMsg);
        numPadIntent.putExtra("toAmt", toAmt);

        // Pad type 2 also needs the 10-byte field at telegram offset 14, so mSendTelegram must
        // already be filled in.
        if (padType == 2) {
            numPadIntent.putExtra("tid", new String(mSendTelegram, 14, 10));
        }

        startActivityForResult(numPadIntent, 1000);
        // mWait.execute(0) blocks until the pad's result is delivered, so this method must not run
        // on the UI thread.
        mRes = mWait.execute(0);

        if (mRes == GarveLiaCode.ERROR_SUCCESS) {
            byte[] res = new byte[37];
            int resLen = mWait.getResData(res);
            byte[] resData = new byte[resLen];
            System.arraycopy(res, 0, resData, 0, resLen);
            return resData;
        }

        return null;
    }

    /**
     * Sends the reader-encrypted share key to the sign pad (request code 14). It returns true only
     * when byte 3 of the pad's reply is ACK.
     */
    public boolean PadShareKey(byte[] encData) {
        boolean res = false;

        Intent signPadConrolIntent = new Intent(this, SignPadControlActivity.class);
        signPadConrolIntent.putExtra("readerEncShareKey", encData);
        signPadConrolIntent.putExtra("reqSignPadCode", 14);

        mSignPadConrolLauncher.launch(signPadConrolIntent);
        mRes = mWait.execute(0);

        if (mRes == GarveLiaCode.ERROR_SUCCESS) {
            byte[] resBuf = new byte[4096];
            int resLen = mWait.getResData(resBuf);
            byte[] resData = new byte[resLen];
            System.arraycopy(resBuf, 0, resData, 0, resLen);

            // 0x06: ACK from the sign pad
            if (resBuf[3] == 6) res = true;
        }

        return res;
    }

    /**
     * Opens the USB connect screen and blocks until it finishes. The outcome is left in mRes.
     */
    public void reConnection() {
        Intent connnectIntent = new Intent(mContext, USBConnectActivity.class);
        startActivityForResult(connnectIntent, 900);

        mRes = mWait.execute(0);
    }

    /**
     * Shows the signature pad and returns the captured signature bytes. It returns null when the
     * signature flag says no signature is needed, or when the pad does not return success.
     */
    public byte[] getSignData(int totalAmt, int installment) {
        int termCode = 0;
        String tmp = new String(mSendTelegram, 453, 1);
        String digitalFlag = tmp;
        // On "MI" requests the flag does not sit at a fixed offset. A 4-digit length at offset 453
        // comes first, and the flag follows that many bytes later. For example, "0010" puts the
        // flag at 453 + 4 + 10 = 467.
        if (new String(mSendTelegram, 5, 2).equals("MI")) {
            termCode = Integer.parseInt(new String(mSendTelegram, 453, 4));
            tmp = new String(mSendTelegram, 453 + 4 + termCode, 1);
            digitalFlag = tmp;
        }

        // With no sign pad configured, a blank flag is changed to "T".
        if (!mApp.mSignPadState.isSetFlag() && digitalFlag.equals(" ")) {
            digitalFlag = "T";
        }

        if (digitalFlag.equals("S") || digitalFlag.equals("X") || digitalFlag.equals("N")) {
            return null;
        }

        // && binds tighter than ||, so with a multi-pad serial setup this closes mReader even when
        // the model check fails. The reconnect below uses the same condition, which keeps the
        // close and reopen paired.
        if (checkSerialMultiPad() || mApp.getReaderModelNo().contains("E600MKS") && mReader != null) {
            // 싸인패드 명령 수행시 리드에서 해제한다.
            mReader.CloseDevice();
        }

        /********** 싸인패드 창 띄운다. *********/
        Intent signPadIntent = new Intent(mContext, SignPadActivity.class);
        signPadIntent.putExtra("Language", mLanguage);
        signPadIntent.putExtra("totAmt", totalAmt);
        signPadIntent.putExtra("installment", installment);
        signPadIntent.putExtra("signFlag", digitalFlag);

        startActivityForResult(signPadIntent, 400);
        mRes = mWait.execute(0);
        if (mRes == GarveLiaCode.ERROR_SUCCESS) {
            // The reader is reopened only on success. When the signature fails, it stays closed.
            if (checkSerialMultiPad() || mApp.getReaderModelNo().contains("E600MKS") && mReader != null) {
                mReader.ConnectDevice(mApp.mReaderState.getDevicePath(), mApp.mReaderState.getDeviceName(), mApp.mReaderState.getDeviceBaudRate());
            }

            byte[] res = new byte[4096];
            int resLen = mWait.getResData(res);
            byte[] resData = new byte[resLen];
            System.arraycopy(res, 0, resData, 0, resLen);

            return resData;
        } else {
            return null;
        }
    }

    /**
     * Sends the request as it stands and maps the reply status: 'O' means success, anything else
     * is 1099. If the send fails, mRes stays as telexComm set it.
     */
    public void byPassComm_DW() {
        mSendTelex = new byte[mReqTelLen];
        System.arraycopy(mSendTelegram, 0, mSendTelex, 0, mReqTelLen);

        if (telextStart() > 0) {
            if (mTransactionData_DW.status[0] == 'O') {
                mRes = GarveLiaCode.ERROR_SUCCESS;
            } else {
                mRes = 1099;
            }
        }
    }

    public void byPassComm_OW() {
        mSendTelex = new byte[mReqTelLen];
        System.arraycopy(mSendTelegram, 0, mSendTelex, 0, mReqTelLen);

        if (telextStart() > 0) {
            if (mTransactionData_OW.status[0] == 'O') {
                mRes = GarveLiaCode.ERROR_SUCCESS;
            } else {
                mRes = 1099;
            }
        }
    }

    /**
     * Sends the request and, for a "WX" request, repeats the send as "BI" while the reply status
     * stays 'R'. Each repeat carries the last approval number and transfer date.
     */
    public void byPassComm_CP() {
        int count = 0;

        mSendTelex = new byte[mReqTelLen];
        System.arraycopy(mSendTelegram, 0, mSendTelex, 0, mReqTelLen);

        String preCaDiv = new String(mSendTelex, 191, 2);
        int pLen = new String(mSendTelex, 221, 200).trim().length();

        int res = 0;

        while (true) {
            // An empty 200-byte field at offset 221 is rejected with 1001, unless the type at
            // offset 5 is "BG" and the field at 191 is not "AL".
            if (pLen <= 0) {
                if (new String(mSendTelex, 191, 2).equals("AL") || !new String(mSendTelex, 5, 2).equals("BG")) {
                    mRes = 1001;
                    return;
                }
                mRes = GarveLiaCode.ERROR_SUCCESS;
            }

            res = telextStart();

            // 거래시작 단계에서 실패한 경우
            if (res < 1 && count == 0) {
                mRes = 3001;
                return;
            }

            // 결과코드 처리
            if (res < -100) mRes = GarveLiaCode.ERROR_SUCCESS;
            else if (res == -100) mRes = 3001;
            else if (mTransactionData_CP.status[0] == 'X') mRes = 1099;

            // repeat with "BI" only while the status is 'R' on a "WX" request
            if (mTransactionData_CP.status[0] != 'R' || !preCaDiv.equals("WX")) {
                break;
            }

            count++;

            // The original request is copied back into mSendTelex each time, because telexComm
            // clears mSendTelex after every successful send.
            System.arraycopy(mSendTelegram, 0, mSendTelex, 0, mReqTelLen);
            byte[] CAdiv = "BI".getBytes();
            System.arraycopy(CAdiv, 0, mSendTelex, 5, 2);
            System.arraycopy(mTransactionData_CP.approvalNumber, 0, mSendTelex, 128, 12);
            System.arraycopy(mTransactionData_CP.transferDate, 0, mSendTelex, 140, 6);

            String waitMsg = getString(R.string.bypass_cp_msg_1, count);
            UIChange(mTvStatusMsg, waitMsg);
            // Waits up to 5 seconds between repeats. Nothing here limits how many repeats can
            // happen.
            mWait.execute(5000);
        }
    }

    /**
     * Main send path. For "MS"/"KKOM" requests the signature is first collected and spliced into
     * the telegram.
     */
    public void byPassComm() {
        if (new String(mSendTelegram, 5, 2).equals("MS")) {
            if (new String(mSendTelegram, 335, 4).equals("KKOM")) {
                System.arraycopy(mSendTelegram, 192, mInstalment, 0, 2);
                System.arraycopy(mSendTelegram, 194, mTotalAmt, 0, 12);

                int instalment = Integer.parseInt(new String(mInstalment).trim());
                int totalAmt = Integer.parseInt(new String(mTotalAmt).trim());

                byte[] resSignPadData = getSignData(totalAmt, instalment);

                if (resSignPadData != null) {
                    // Each insert goes at mReqTelLen - 2, which keeps the last two bytes at the
                    // end of the telegram. mReqTelLen grows by the size of every insert.
                    System.arraycopy("S".getBytes(), 0, mSendTelegram, mReqTelLen - 3, 1);       // 사인패드 S Xxx
                    mSendTelegram = Utils.insertBytes(mSendTelegram, mReqTelLen - 2, GarveLiaCode.KSD_PAD_WK_KEY_INDEX.getBytes());
                    mReqTelLen += 2;
                    mSendTelegram = Utils.insertBytes(mSendTelegram, mReqTelLen - 2, "0000000000000000".getBytes());
                    mReqTelLen += 16;

                    String KSPadData = String.format("%04d", resSignPadData.length);
                    mSendTelegram = Utils.insertBytes(mSendTelegram, mReqTelLen - 2, KSPadData.getBytes());    // 사인패드 길이
                    mReqTelLen += 4;

                    mSendTelegram = Utils.insertBytes(mSendTelegram, mReqTelLen - 2, resSignPadData);    // 사인패드 데이터
                    mReqTelLen += resSignPadData.length;

                    // The 4-digit length prefix does not count its own 4 bytes. For example, a
                    // telegram of 500 bytes gets "0496".
                    String total = String.format("%04d", mReqTelLen - 4);
                    System.arraycopy(total.getBytes(), 0, mSendTelegram, 0, 4);
                }
            }
        }
        // mRes must already be success on entry. Otherwise nothing is sent.
        if (mRes == GarveLiaCode.ERROR_SUCCESS) {
            // The buffer is reused when one already exists. An existing mSendTelex must therefore
            // be at least mReqTelLen bytes long.
            if (mSendTelex == null) mSendTelex = new byte[mReqTelLen];
            System.arraycopy(mSendTelegram, 0, mSendTelex, 0, mReqTelLen);
            System.arraycopy("9".getBytes(), 0, mSendTelex, 81, 1);

            if (mPosNegativeCancel == 1) {
                makePosNegativeCancelTelex(mSendTelex);
            }

            int resLen = telextStart();
            if (resLen > 0) {
                if (mTransactionData.status[0] == 'O') {
                    // Transfer codes 0450 and 0470 are reported as 3002 even though the status is
                    // 'O'.
                    if (Arrays.equals(mTransactionData.transferCode, "0450".getBytes()) || Arrays.equals(mTransactionData.transferCode, "0470".getBytes())) {
                        mRes = 3002;
                    } else {
                        // 현금거래 시 현금 고객번호 마스킹
                        if (Arrays.equals(mTransactionData.transactionCode, "HK".getBytes())) {

                            String cashNo = new String(mTransactionData.cashCustNo).trim();

                            // The two listed numbers, and the setting checked by
                            // isCashNoMaskCheck, skip masking of the cash customer number.
                            if (cashNo.equals("01000001234") || cashNo.equals("0100001234") || mApp.isCashNoMaskCheck()) {
                            } else {
                                cashNo = Utils.getThirdRange2(cashNo);
                            }
                            mTransactionData.cashCustNo = cashNo.getBytes();
                        }
                    }
                } else {
                    // On a non-'O' status, the reply's standard code becomes the result. It must
                    // be numeric, or parseInt throws.
                    mRes = Integer.parseInt(new String(mTransactionData.standardCode));
                }
            }
        }
    }

    /**
     * Disables and hides the cancel button before sending, so the request cannot be cancelled
     * during the exchange. Any exception from telexComm is logged and returns 0.
     */
    public int telextStart() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UIChange(mTvWaitMsg, getString(R.string.telex_start_wait_txt));

                UIChange(mTvStatusMsg, getString(R.string.telex_start_status_txt));

                UIChange(mTvDeviceStatus, getString(R.string.telex_start_device_txt));

                Button button = findViewById(R.id.paymentCancelBtn);
                button.setEnabled(false);
                button.setVisibility(Button.INVISIBLE);
            }
        });

        int resLen = 0;
        try {
            resLen = telexComm();
        } catch (Exception e) {
            Utils.LogWrapper.writeLog(mContext, "#ICCheck", Utils.getPrintStackTrace(e));
            resLen = 0;
        }

        return resLen;
    }

    /**
     * Returns the number of bytes received, 3099, or a negative error code. When a negative code
     * comes back, mRes is mapped to 3001, 3003 or 3099.
     */
    public int telexComm() throws UnsupportedEncodingException {
        mblCommunicationFlag = true;

        int readByteNum = 0;
        byte[] data = new byte[4096];

        int recvTimeoutSec = 30;
        if (mCheckTelegram == 5) recvTimeoutSec = 35;

        Utils.clearMemory(data, data.length);

        if (new String(mSendTelex, 5, 2).equals("DW")) {
            // DW requests always go to one of two fixed hosts on port 9563 with a 30-second
            // timeout. The host is chosen by whether the configured send IP ends in "116".
            if (mApp.getSendIP().substring(mApp.getSendIP().length() - 3, mApp.getSendIP().length()).equals("116")) {
                readByteNum = mTelexCommService.requestApproval(mSendTelex, data, "203.0.113.10", 9563, 30);
            } else {
                readByteNum = mTelexCommService.requestApproval(mSendTelex, data, "203.0.113.20", 9563, 30);
            }
        } else {
            if( mIPPortSet) {
                readByteNum = mTelexCommService.requestApproval(mSendTelex, data, mIP, mPort, recvTimeoutSec);
            } else {
                readByteNum = mTelexCommService.requestApproval(mSendTelex, data, mApp.getSendIP(), mApp.getSendPort(), recvTimeoutSec);
            }
        }

        if (readByteNum == 3099) {
            mRes = 3099;
            return readByteNum;
        }

        if (readByteNum >= 0) {
            mRecvTelegram = new byte[readByteNum];
            Utils.clearMemory(mRecvTelegram, mRecvTelegram.length);

            // One extra byte is left at the end of the parse buffer beyond the received length.
            byte[] printData = new byte[readByteNum + 1];

            System.arraycopy(data, 0, printData, 0, readByteNum);

            // mCheckTelegram picks the reply parser: 4/84 AP, 5/85 CP, 7 DW, 13 OW, and anything
            // else the general TransactionData.
            if (mCheckTelegram == 4 || mCheckTelegram == 84) {
                if (mTransactionData_AP == null) {
                    mTransactionData_AP = new TransactionData_AP();
                }
                mTransactionData_AP.SetData(printData);
            } else if (mCheckTelegram == 5 || mCheckTelegram == 85) {
                if (mTransactionData_CP == null) {
                    mTransactionData_CP = new TransactionData_CP();
                }
                mTransactionData_CP.SetData(printData);
            } else if (mCheckTelegram == 7) {
                if (mTransactionData_DW == null) {
                    mTransactionData_DW = new TransactionData_DW();
                }
                mTransactionData_DW.SetData(printData);
            } else if (mCheckTelegram == 13) {
                if (mTransactionData_OW == null) {
                    mTransactionData_OW = new TransactionData_OW();
                }
                mTransactionData_OW.SetData(printData);
            } else {
                if (mTransactionData == null) {
                    mTransactionData = new TransactionData();
                }
                mTransactionData.SetData(printData);

                // The general reply is topped up with the card, amount and tax fields from the
                // request, and then the card number is masked for IC, MS and HK.
                System.arraycopy(mSendTelex, 61, mTransactionData.cardNo, 0, 20); //카드번호
                System.arraycopy(mSendTelex, 192, mTransactionData.installment, 0, 2); //할부개월수 추가
                System.arraycopy(mSendTelex, 194, mTransactionData.totalAmt, 0, 12); //전체금액 추가
                System.arraycopy(mSendTelex, 206, mTransactionData.serviceAmt, 0, 12); //봉사료추가
                System.arraycopy(mSendTelex, 218, mTransactionData.VAT, 0, 12); //부가세 추가
                System.arraycopy(mSendTelex, 230, mTransactionData.supplyAmt, 0, 12); //공급가액추기
                System.arraycopy(mSendTelex, 242, mTransactionData.taxfreeAmt, 0, 12); //면세금액 추가

                if ((mTransactionData.transactionCode[0] == 'I' && mTransactionData.transactionCode[1] == 'C') || (mTransactionData.transactionCode[0] == 'M' && mTransactionData.transactionCode[1] == 'S')) {
                    String carnNo = Utils.getCardFullMask(new String(mTransactionData.cardNo).trim());
                    System.arraycopy(carnNo.getBytes(), 0, mTransactionData.cardNo, 0, carnNo.length());
                } else if (mTransactionData.transactionCode[0] == 'H' && mTransactionData.transactionCode[1] == 'K') {

                    System.arraycopy(mSendTelex, 154, mTransactionData.cashCustNo, 0, 37); //현금거래시 현금카드번호를 보낸다.
                    String carnNo2 = Utils.getCardFullMask(new String(mTransactionData.cardNo).trim());
                    System.arraycopy(carnNo2.getBytes(), 0, mTransactionData.cardNo, 0, carnNo2.length());
                }
            }
            // Both the parse buffer and the sent telegram are wiped once they have been parsed.
            // Callers that need the request again must copy it back from mSendTelegram.
            Utils.clearMemory(printData, readByteNum);
            Utils.clearMemory(mSendTelex, mSendTelex.length);

            System.arraycopy(data, 0, mRecvTelegram, 0, readByteNum);
        } else {
            Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "Telex Error Recv code : " + readByteNum);
            //수신 에러 분기
            if (readByteNum < -100) {
                if (readByteNum == -105 || readByteNum == -106) mRes = 3001;
                else mRes = 3003;
            } else if (readByteNum == -100) {
                mRes = 3001;
            } else if (readByteNum >= -9 && readByteNum <= -1) {
                mRes = 3001;
            } else {
                mRes = 3099;
            }
        }
        return readByteNum;
    }

    /**
     * Builds the result Intent for the caller and then finishes. The reply layout depends on
     * mCheckTelegram.
     */
    public void approvalOK() {

        mResIntent = new Intent();

        if ((mCheckTelegram == 4 || mCheckTelegram == 5 || mCheckTelegram == 7 || mCheckTelegram == 13)) {
            byte[] sendData = new byte[mRecvTelegram.length];

            System.arraycopy(mRecvTelegram, 0, sendData, 0, mRecvTelegram.length);
            Utils.clearMemory(mRecvTelegram, mRecvTelegram.length);

            // The last two bytes of the reply are overwritten with ETX and CR.
            sendData[mRecvTelegram.length - 2] = GarveLiaCode.ETX;
            sendData[mRecvTelegram.length - 1] = GarveLiaCode.CR;

            mResIntent.putExtra("responseTelegram", sendData);                // Intent Extra Data 로 응답전문 추가
            mResIntent.putExtra("result", mRes);
            Utils.LogWrapper.writeLog(mContext, "#ICCheck", "Intent response Data : \n" + Utils.HexDump.dumpHexString(sendData));
        } else if (mCheckTelegram == 82) {
            try {
                byte[] response = CreateBQRcvTelegram(mCheckTelegram, mRecvTelegram);

                mResIntent.putExtra("responseTelegram", response);             // Intent Extra Data 로 응답전문 추가
                mResIntent.putExtra("result", mRes);
                Utils.LogWrapper.writeLog(mContext, "#ICCheck", "Intent response Data : \n" + Utils.HexDump.dumpHexString(response));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (mCheckTelegram == 14) {
            try {
                byte[] source = CreateKNRcvTelegram(mKsNfcResBundle);

                mRes = GarveLiaCode.ERROR_SUCCESS;

                mResIntent.putExtra("responseTelegram", source);
                mResIntent.putExtra("result", mRes);
                Utils.LogWrapper.writeLog(mContext, "#ICCheck", "Intent response Data : \n" + Utils.HexDump.dumpHexString(source));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (mCheckTelegram == 84 || mCheckTelegram == 85 || mCheckTelegram == 86 || mCheckTelegram == 87) {
            try {
                byte[] response = CreateBQRcvTelegram(mCheckTelegram, mRecvTelegram);

                mResIntent.putExtra("responseTelegram", response);             // Intent Extra Data 로 응답전문 추가
                mResIntent.putExtra("result", mRes);
                Utils.LogWrapper.writeLog(mContext, "#ICCheck", "Intent response Data : \n" + Utils.HexDump.dumpHexString(response));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if(mCheckTelegram == 91 || mCheckTelegram == 92) {
            // These types return a fixed 458 bytes: the first 456 bytes of the reply followed by
            // ETX and CR. The reply must therefore hold at least 456 bytes.
            byte[] response = new byte[458];

            System.arraycopy(mRecvTelegram, 0, response, 0, 456);
            Utils.clearMemory(mRecvTelegram, mRecvTelegram.length);

            response[456] = GarveLiaCode.ETX;
            response[457] = GarveLiaCode.CR;

            mResIntent.putExtra("responseTelegram", response);                // Intent Extra Data 로 응답전문 추가
            mResIntent.putExtra("result", mRes);
            Utils.LogWrapper.writeLog(mContext, "#ICCheck", "Intent response Data : \n" + Utils.HexDump.dumpHexString(response));
        } else {
            if (mTradeType.equals("HK") || mTradeType.equals("MS") || mTradeType.equals("IC")) {
                String cardNo = new String(mTransactionData.cardNo).trim();
                int offset = cardNo.length();

                if (offset > 0) {
                    // The masked card number replaces the card field at reply offset 336. For HK
                    // with no card number, the masked PIN entry goes there instead, and the PIN
                    // buffer is then wiped.
                    System.arraycopy(mTransactionData.cardNo, 0, mRecvTelegram, 336, offset);
                } else if (mTradeType.equals("HK") && offset == 0) {

                    if( mPINData != null) {
                        String maskedPin = new String(mPINData).trim();

                        maskedPin = Utils.mask(maskedPin, 3, 7, '*');
                        System.arraycopy(maskedPin.getBytes(), 0, mRecvTelegram, 336, maskedPin.getBytes().length);
                        Utils.clearMemory(mPINData, mPINData.length);
                    }
                }
                // The transaction is stored before the reply buffer is wiped. The receipt below
                // reads the row at getRowIndex() - 1.
                DBProc();
            }

            byte[] sendData = new byte[458];
            System.arraycopy(mRecvTelegram, 0, sendData, 0, 456);
            Utils.clearMemory(mRecvTelegram, mRecvTelegram.length);

            // The length prefix is fixed at 454, which is 458 minus the 4-byte prefix.
            byte[] totLen = String.format("%04d", 454).getBytes();
            System.arraycopy(totLen, 0, sendData, 0, 4);

            sendData[456] = GarveLiaCode.ETX;
            sendData[457] = GarveLiaCode.CR;

            mResIntent.putExtra("responseTelegram", sendData);                // Intent Extra Data 로 응답전문 추가
            mResIntent.putExtra("result", mRes);
            Utils.LogWrapper.writeLog(mContext, "#ICCheck", "Intent response Data : \n" + Utils.HexDump.dumpHexString(sendData));

            if( mReader != null && mReader.IsConnection() && mApp.isPrintUse() && mPrintFg) {
                Print print = new Print(mReader, mApp);
                if (print.IsPrinting() ) {
                    print.ReceiptPrintData(mDBHelper.getTransactionDataForLast(mApp.getRowIndex() - 1));
                }
            }
        }

        finishApp();
    }


}
