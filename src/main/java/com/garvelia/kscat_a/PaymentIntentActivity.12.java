package com.garvelia.kscat_a;

import android.os.Looper;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.garvelia.kscat_a.common.GarveLiaCode;
import com.garvelia.kscat_a.common.TransactionData;
import com.garvelia.kscat_a.common.Utils;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PaymentIntentActivity extends AppCompatActivity {

    int mRes;
    TextView mTvStatusMsg;

    public TransactionData mTransactionData;

    byte[] mSendTelegram;
    byte[] mPINData;
    byte[] mSendTelex;
    int mReqTelLen;
    int mResTelLen;
    boolean mInsertFlag;
    boolean mFallBackFlag;

    byte[] mInstalment;
    byte[] mTotalAmt;
    int mPosNegativeCancel;

    int mCheckTelegram;

    private class ByPassKAKAOThread implements Runnable {
        byte mResBuffer[] = new byte[4096];
        int  mResBuffLen = 0;

        @Override
        public void run() {
            // A Looper is prepared for this worker thread, and the loop at the end keeps it
            // running after the result is delivered.
            Looper.prepare();

            // A PIN is requested only when mPosNegativeCancel is -1. A value of 1 instead rewrites
            // the telex as a negative cancel.
            if(mPosNegativeCancel == -1)
                mPINData = getPinData(2, 0, getString(R.string.busenissnum_msg));

            mFallBackFlag = false;
            mInsertFlag = false;
            mRes = GarveLiaCode.ERROR_SUCCESS;

            // telex 통신(application layer)
            mRes = ByPassKAKAO();

            UIChange(mTvStatusMsg, getString(R.string.transaction_info_processing));

            if(mRes == GarveLiaCode.ERROR_SUCCESS && mTransactionData != null && mTransactionData.status[0] == 79) { //"O"
                approvalOK();
            } else {
                approvalFailed();
            }
            Looper.loop();
        }

        public synchronized int ByPassKAKAO() {

            // 할부 개월, 총 거래 금액을 구함
            // 단말 sign 생성 후 전문의 뒷부분에 추가하기 위함
            System.arraycopy(mSendTelegram, 192, mInstalment, 0, 2);
            System.arraycopy(mSendTelegram, 194, mTotalAmt, 0, 12);

            int iInstalment = Integer.parseInt(new String(mInstalment).trim());
            int iTotalAmt  = Integer.parseInt(new String(mTotalAmt).trim());

            if(mSendTelex == null)
                mSendTelex = new byte[mReqTelLen];
            System.arraycopy(mSendTelegram, 0, mSendTelex, 0, mReqTelLen);

            if(mPosNegativeCancel == 1)
                makePosNegativeCancelTelex(mSendTelex);

            // telex 통신(application layer)
            telextStart();
            if (mRes == GarveLiaCode.ERROR_SUCCESS && mTransactionData != null) {
                if (mTransactionData.status[0] == 79)  { //"O"
                    // Transfer codes 0450 and 0470 are treated as a distinct outcome (3002) even
                    // when status is "O", so callers must not read 3002 as a plain failure.
                    if (Arrays.equals(mTransactionData.transferCode, "0450".getBytes()) || Arrays.equals(mTransactionData.transferCode, "0470".getBytes())) {
                        mRes = 3002;
                    } else {
                        mRes = GarveLiaCode.ERROR_SUCCESS;
                    }
                } else { // failed
                    // On a non-"O" status the standard code becomes the result; this assumes it is
                    // purely numeric, otherwise parseInt throws and ends the thread.
                    String tmpStandardCode = new String(mTransactionData.standardCode);
                    mRes = Integer.parseInt(tmpStandardCode);
                }
            }

            // 카카오 fallback 처리의 경우 잔액 처리
            if (mTransactionData != null && (mRes == GarveLiaCode.ERROR_SUCCESS) &&
                    (new String(mTransactionData.transactionCode).equals("PC")) &&
                    (new String(mTransactionData.operationCode).equals("11"))) {
                // A positive balance stops here with 1099 and skips the second exchange, so the
                // telegram is left unchanged and nothing more is sent.
                if (Integer.parseInt(new String(mTransactionData.balance)) > 0) { // 잔액이 있는 경우
                    mRes = 1099;
                    return mRes;
                } else {
                    // With zero balance, the reserved field's prefix picks how the telegram is
                    // rewritten and resent: "MONEY" or "CARD". Any other prefix leaves it as sent
                    // the first time.
                    if(new String(mTransactionData.KSNETreserved, 0, 5).equals("MONEY")) { // MONEY 인 경우
                        System.arraycopy("02".getBytes(), 0, mSendTelegram, 7, 2);
                        if(new String(mSendTelegram, 9, 4).equals("0420")) { // 0420 인 경우
                            System.arraycopy("T".getBytes(), 0, mSendTelegram, 40, 1);
                        }
                    } else if (new String(mTransactionData.KSNETreserved, 0, 4).equals("CARD")) {// CARD 인 경우
                        System.arraycopy("MS".getBytes(), 0, mSendTelegram, 5, 2);
                        System.arraycopy("01".getBytes(), 0, mSendTelegram, 7, 2);

                        // notice2 fills 37 bytes from offset 154, so the reply field must hold at
                        // least 37 bytes.
                        System.arraycopy(mTransactionData.notice2, 0, mSendTelegram, 154, 37);

                        // 추가 정보(60byte): notice1(16) + "KKOM"(4) + "00000000"(8) + "00000000"(8) + 날짜(8) + 거래고유번호(12)
                        int arrenesize = 60;
                        byte[] arrene = new byte[arrenesize];
                        Date time = Calendar.getInstance().getTime();
                        String pattern = "yyyyMMdd";
                        // The default locale formats the date, so the 8 digits match the yyyyMMdd
                        // layout only where that locale uses ASCII digits.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
                        String datestr = simpleDateFormat.format(time);
                        int offset = 0;
                        arrene = Utils.insertBytes(arrene, offset, mTransactionData.notice1);
                        offset += 16;
                        arrene = Utils.insertBytes(arrene, offset, "KKOM".getBytes());
                        offset += 4;
                        arrene = Utils.insertBytes(arrene, offset, "00000000".getBytes());
                        offset += 8;
                        arrene = Utils.insertBytes(arrene, offset, "00000000".getBytes());
                        offset += 8;
                        arrene = Utils.insertBytes(arrene, offset, datestr.getBytes());
                        offset += 8;
                        arrene = Utils.insertBytes(arrene, offset, mTransactionData.transactionUniqueNumber, 0, 12);
                        // The extra-info block always fills bytes 393 to 452, right before the "S"
                        // sign marker at 453.
                        System.arraycopy(arrene, 0, mSendTelegram, 393, 60);

                        byte[] signData = getSignData(iTotalAmt, iInstalment);
                        if (signData != null) {
                            System.arraycopy("S".getBytes(), 0, mSendTelegram, 453, 1);
                            // The four inserts follow one another: key index at 454 (2 bytes), 16
                            // zero bytes at 456, 4-digit sign length at 472, sign data at 476.
                            // They lengthen the telegram, so mReqTelLen is then raised by sign
                            // length + 22.
                            mSendTelegram = Utils.insertBytes(mSendTelegram, 454, GarveLiaCode.KSD_PAD_WK_KEY_INDEX.getBytes());
                            mSendTelegram = Utils.insertBytes(mSendTelegram, 456, "0000000000000000".getBytes());
                            int signDataLen = signData.length;
                            String sign_length= String.format("%04d", signDataLen);
                            mSendTelegram = Utils.insertBytes(mSendTelegram, 472, sign_length.getBytes());
                            mSendTelegram = Utils.insertBytes(mSendTelegram, 476, signData);

                            // 22 = 2 (key index) + 16 (zeros) + 4 (length). For example, 300 bytes
                            // of sign data adds 322.
                            mReqTelLen += signData.length + 22;
                            // The first 4 bytes carry the length excluding themselves, so a
                            // 900-byte telegram is headed "0896".
                            String lenStr = String.format("%04d", mReqTelLen-4);
                            System.arraycopy(lenStr.getBytes(), 0, mSendTelegram, 0, 4);
                        }
                    }
                }
            }

            if(mRes == GarveLiaCode.ERROR_SUCCESS)
            {
                // mSendTelex grows only when the new request is longer. It keeps its size
                // otherwise, and bytes past mReqTelLen stay from the earlier copy.
                if ( mReqTelLen > mSendTelex.length ) {
                    int addsize = mReqTelLen - mSendTelex.length;
                    byte[] addnull = new byte[addsize];
                    Utils.clearMemory(addnull, addsize);
                    mSendTelex = Utils.insertBytes(mSendTelex, 0, addnull);
                }
                System.arraycopy(mSendTelegram, 0, mSendTelex, 0, mReqTelLen);

                // The negative-cancel change is made again because the telex was just overwritten
                // from mSendTelegram.
                if(mPosNegativeCancel == 1)
                    makePosNegativeCancelTelex(mSendTelex);

                // The response length is set to the full buffer size, which can be more than
                // mReqTelLen.
                mResTelLen = mSendTelex.length;

                // telex 통신(application layer)
                telextStart();
                // A transport failure returns at once and leaves the reply fields unread.
                if(mRes != GarveLiaCode.ERROR_SUCCESS)
                    return mRes;

                if(mTransactionData != null) {
                    if (mTransactionData.status[0] == 79)  { //"O"
                        if (Arrays.equals(mTransactionData.transferCode, "0450".getBytes()) || Arrays.equals(mTransactionData.transferCode, "0470".getBytes())) {
                            mRes = 3002;
                        } else {
                            mRes = GarveLiaCode.ERROR_SUCCESS;
                        }
                    } else { // failed
                        String tmpStandardCode = new String(mTransactionData.standardCode);
                        mRes = Integer.parseInt(tmpStandardCode);
                    }
                }
            }
            return mRes;
        }
    }
    
    private class ByPassThread implements Runnable {

        @Override
        public void run() {
            Looper.prepare();

            mRes = GarveLiaCode.ERROR_SUCCESS;

            switch (mCheckTelegram) {
                case 2:
                case 82:
                    // Only when mPosNegativeCancel is -1 is a PIN asked for first. If getPinData
                    // sets mRes to an error, no communication takes place.
                    if(mPosNegativeCancel == -1) {
                        mPINData = getPinData(2, 0, getString(R.string.busenissnum_msg));

                        if(mRes == GarveLiaCode.ERROR_SUCCESS) {
                            byPassComm();
                        }
                    } else {
                        byPassComm();
                    }
                    break;

                case 4:
                case 84:
                    byPassComm_AP();
                    break;
                case 7:
                    byPassComm_DW();
                    break;
                case 5:
                case 85:
                    byPassComm_CP();
                    break;

                case 13:
                    byPassComm_OW();
                    break;

                case 87:
                case 88:
                    // Only this case returns its result. The other handlers are expected to leave
                    // their outcome in mRes.
                    mRes = byPassComm_NP();
                    break;
            }

            UIChange(mTvStatusMsg, getString(R.string.transaction_info_processing));
            // The status text changes before the result is routed, and approvalOK or
            // approvalFailed then runs on this Looper thread.
            if(mRes == GarveLiaCode.ERROR_SUCCESS)
                approvalOK();
            else
                approvalFailed();
            Looper.loop();
        }

        public synchronized int byPassComm_NP()
        {
            System.arraycopy(mSendTelegram, 192, mInstalment, 0, 2);
            System.arraycopy(mSendTelegram, 194, mTotalAmt, 0, 12);

            int iInstalment = Integer.parseInt(new String(mInstalment).trim());
            int iTotalAmt  = Integer.parseInt(new String(mTotalAmt).trim());

            byte[] signData = getSignData(iTotalAmt, iInstalment);
            if(signData != null) {
                // Here the sign marker goes 3 bytes before the end of the request, and each insert
                // lands 2 bytes before the current end, so the last 2 bytes stay at the tail.
                System.arraycopy("S".getBytes(), 0, mSendTelegram, mReqTelLen-3, 1);
                mSendTelegram = Utils.insertBytes(mSendTelegram, mReqTelLen-2, GarveLiaCode.KSD_PAD_WK_KEY_INDEX.getBytes());
                // mReqTelLen moves up after each insert so the next insert position (mReqTelLen -
                // 2) tracks the grown telegram.
                mReqTelLen += 2;
                mSendTelegram = Utils.insertBytes(mSendTelegram, mReqTelLen-2, "0000000000000000".getBytes());
                mReqTelLen += 16;
                int signDataLen = signData.length;
                String sign_length= String.format("%04d", signDataLen);
                mSendTelegram = Utils.insertBytes(mSendTelegram, mReqTelLen-2, sign_length.getBytes());
                mReqTelLen += 4;
                mSendTelegram = Utils.insertBytes(mSendTelegram, mReqTelLen-2, signData);
                mReqTelLen += signData.length;

                // The length header leaves out its own 4 bytes, the same as in the KAKAO path.
                String lenStr = String.format("%04d", mReqTelLen-4);
                System.arraycopy(lenStr.getBytes(), 0, mSendTelegram, 0, 4);
            }

            if(mRes == GarveLiaCode.ERROR_SUCCESS)
            {
                // A telex buffer that already exists is reused as is. It must be at least
                // mReqTelLen long, or the copy below throws.
                if (mSendTelex == null)
                    mSendTelex = new byte[mReqTelLen];

                System.arraycopy(mSendTelegram, 0, mSendTelex, 0, mReqTelLen);

                // telex 통신(application layer)
                telextStart();
                if(mRes != GarveLiaCode.ERROR_SUCCESS)
                    return mRes;

                if(mTransactionData != null) {
                    if (mTransactionData.status[0] == 79)  { //"O"
                        if (Arrays.equals(mTransactionData.transferCode, "0450".getBytes()) || Arrays.equals(mTransactionData.transferCode, "0470".getBytes())) {
                            mRes = 3002;
                        } else {
                            mRes = GarveLiaCode.ERROR_SUCCESS;
                        }
                    } else { // failed
                        String tmpStandardCode = new String(mTransactionData.standardCode);
                        mRes = Integer.parseInt(tmpStandardCode);
                    }
                }
            }
            return mRes;
        }
    }

}
