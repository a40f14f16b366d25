package com.garvelia.kscat_a;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import com.garvelia.kscat_a.common.EncryptedCardData;
import com.garvelia.kscat_a.common.GarveLiaCode;
import com.garvelia.kscat_a.common.StateSetting;
import com.garvelia.kscat_a.common.TransactionData_AP;
import com.garvelia.kscat_a.common.Utils;
import com.garvelia.kscat_a.reader.Reader;
import com.garvelia.kscat_a.sqlite.DBHelper;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 거래 요청 된 Telegram을 분석 하여 적절한 Function로 진행한다.
 */
public class PaymentIntentActivity extends AppCompatActivity {


    public static Context mContext;
    private StateSetting mApp;
    private Reader mReader;
    private static Wait mWait;

    private DBHelper mDBHelper;

    public TransactionData_AP mTransactionData_AP;


    TextView mTvStatusMsg;   // 거래 상태 메시지를 표시하는 TextView


    int mRes;                //  에러 코드를 저장 하는 변수

    String mTradeCode;

    int mCheckTelegram;
    private EncryptedCardData mEncryptedCardData;
    byte[] mSendTelex;
    byte[] mSendTelegram;
    int mReqTelLen;
    boolean mblC2Flag;
    int mPosNegativeCancel;
    byte[] mTotalAmt;

    /*-----------------------------------
       Reader로 부터 받은 responseData를 분석 하는 동작
     In Parameter :
            signal : 응답 Command ID
            data   : 응답 Data

        Reader로 부터 리더 상태에 따른 response를 받을 경우,
      현재 거래 Flag에 맞는 응답이면 대기 중인 Wait로 전달한다
    ------------------------------------ */
    public void commandIDProc(byte signal, byte[] data)
    {
        switch (signal) {
            case (byte) 0xF0:
            // 0xF0, 0xD2, 0xD5, 0xD8, 0xD9, 'V', 'Y' and 0x60 share one rule: the response is
            // handed to the waiting Wait only when the transaction flag is 5, and otherwise it is
            // dropped.
            case (byte) 0xD2:
            case (byte) 0xD5:
            case (byte) 0xD8:
            case (byte) 0xD9:
            case 0x56:  // 'V'
            case 0x59:  // 'Y'
            case 0x60:
                Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "commandIDProc D2");
                // Each case accepts a response only when the current flag matches, so a late or
                // unrelated reader message cannot wake a wait that is expecting a different
                // command.
                if (mWait.getTranFlag() == 5) {
                    mWait.setNotifyResData(data);
                }
                break;
            case (byte) 0xF1:
                if (mWait.getTranFlag() == 10) {
                    mWait.setNotifyResData(data);
                }
                break;
            case 0x12: // 리더기 배터리 상태 요청 Command
                Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "commandIDProc 12 Reader Battery check");
                // 0x12 has no break, so it falls through into 0x20, 0x26 and 0xD0, and
                // setNotifyResData runs three times before the flag check in the 0xD0 branch.
                mWait.setNotifyResData(data);
                // fall through
            case 0x20:
                Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "commandIDProc 20 Reader Battery check");
                // 0x20 also falls through, into 0x26 and then 0xD0.
                mWait.setNotifyResData(data);
                // fall through
            case 0x26:   // 리더기 슬립모드
                Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "commandIDProc 26 Reader sleep Mode");
                mWait.setNotifyResData(data);
                // fall through
            case (byte) 0xD0:  //D0
                Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "commandIDProc D0");
                // Code that enters through the 0x12, 0x20 or 0x26 cases reaches this check as
                // well, so it can be notified once more here when the flag is 1.
                if (mWait.getTranFlag() == 1) {
                    mWait.setNotifyResData(data);
                }
                break;
            case (byte) 0xD3:  //D3
                Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "commandIDProc D3");
                if (mWait.getTranFlag() == 6) {
                    mWait.setNotifyResData(data);
                }
                break;
            case (byte) 0xD4:  //D4
                Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "commandIDProc D4");
                if (mWait.getTranFlag() == 3) {
                    mWait.setNotifyResData(data);
                }
                break;

            case (byte) 0xD6: //D6   ==> 리더기 카드 상태
                if (mWait.getTranFlag() == 4) {
                    Utils.LogWrapper.v("PaymentIntentActivity", "commandIDProc D6 READER_CARD_STATUS");
                    mWait.setNotifyResData(data);
                    // The UI is updated only after the data has been passed to Wait, so the
                    // waiting thread gets the card status first.
                    CardStatusUiChange(data);

                    // 모터/락 타입이 아닌 리더기에서 "DEL" 상태를 받으면 IC 카드 읽기를 요청한다.
                    byte[] type = new byte[3];
                    // This reads bytes 4 to 6 of the payload as the status text, so data must be
                    // at least 7 bytes long.
                    System.arraycopy(data, 4, type, 0, 3);
                    String ReceiveCode = new String(type);
                    if (!mApp.mMotorType && !mApp.mLockType && ReceiveCode.equals("DEL")) {
                        // The flag is switched to 5 before the IC read is sent, so the reader's
                        // reply (for example 0xD2) is accepted by the first case group.
                        mWait.setTranFlag(5);
                        byte[] msrTemp = new byte[9];
                        // This takes 9 bytes starting at offset 3 of mTotalAmt, so mTotalAmt must
                        // hold at least 12 bytes.
                        System.arraycopy(mTotalAmt, 3, msrTemp, 0, msrTemp.length);
                        // Setting mblC2Flag marks that the IC read was started here, from the
                        // "DEL" status, and not by the normal request path.
                        mblC2Flag = true;
                        mReader.SendDataDevice(mReader.ReaderCardData("IC", msrTemp, mApp.getReaderTimeOut().getBytes()));
                    }
                }else if (mWait.getTranFlag() == 14) {
                    Utils.LogWrapper.v("PaymentIntentActivity", "commandIDProc D6 READER_CARD_STATUS_SUB");
                        mWait.setNotifyResData(data);
                }else if (mWait.getTranFlag() == 5) {
                    Utils.LogWrapper.v("PaymentIntentActivity", "commandIDProc D6 : " + mWait.getTranFlag());
                    CardStatusUiChange(data);
                }
                break;

            case (byte) 0xD7: //D7
                if (mWait.getTranFlag() == 7) {
                    Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "commandIDProc D7 " + mWait.getTranFlag());
                    mWait.setNotifyResData(data);
                }
                break;
            case (byte)0xE2:
                Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "commandIDProc E2 : " + mWait.getTranFlag());
                if (mWait.getTranFlag() == 6) {
                    mWait.setNotifyResData(data);
                }
                break;
            case 0x06:  //06
                Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "commandIDProc Ack");
                // The same ACK (0x06) is delivered for two different flags, 25 and 14.
                if (mWait.getTranFlag() == 25 || mWait.getTranFlag() == 14) {
                    mWait.setNotifyResData(data);
                }
                break;
            case 0x0D:
                if (mWait.getTranFlag() == 9) {
                    mWait.setNotifyResData(data);
                }
                break;
            case 0x1B:  //1B
                Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "commandIDProc Esc");
                break;
            default:
                break;
        }
    }

    /**
     * This writes an integrity-log row stamped with the current date as yyMMdd and the time as
     * HHmmssSSS, using the default locale. The fourth argument is always "0".
     */
    void dbIntegrityCheckInsert(int Division, String Message) {
        Date currentTime = Calendar.getInstance().getTime();
        SimpleDateFormat Mon = new SimpleDateFormat("yyMMdd", java.util.Locale.getDefault());
        SimpleDateFormat Sec = new SimpleDateFormat("HHmmssSSS", java.util.Locale.getDefault());
        String now_Mon = Mon.format(currentTime);
        String now_Sec = Sec.format(currentTime);
        mDBHelper.setIntegrity(now_Mon, now_Sec, mApp.getReaderModelNo(), "0", Message, Integer.toString(Division));
    }


    /**
     * This validates a sub-command request. It returns 0 when the request is acceptable and 1
     * otherwise. The frame must start with STX at byte 0 and end with ETX followed by CR, and its
     * length must be at least 9 so that the 2-byte work flag at offset 5 can be read.
     */
    public int checkTran_Sub(byte[] data, int length) {
        if (length < 9)
            return 1;
        if (data[0] != GarveLiaCode.STX)
            return 1;
        if (data[length - 2] != GarveLiaCode.ETX)
            return 1;
        if (data[length - 1] != GarveLiaCode.CR)
            return 1;

        String fixNum = new String(data, 5, 2);         // Work Flag
        if (!(fixNum.equals("S3") || fixNum.equals("S4") || fixNum.equals("LT") || fixNum.equals("UC")) &&
                !(fixNum.equals("LC") || fixNum.equals("ST") || fixNum.equals("SL") || fixNum.equals("BC") || fixNum.equals("CT") || fixNum.equals("BQ")))
            return 1;
        return 0;

    }

    /**
     * This follows the same frame rules as checkTran_Sub, but only the sign-pad work flags P1 to
     * P5 are accepted.
     */
    public int checkTran_SignPad(byte[] data, int length) {
        if (length < 9)
            return 1;
        if (data[0] != GarveLiaCode.STX)
            return 1;
        if (data[length - 2] != GarveLiaCode.ETX)
            return 1;
        if (data[length - 1] != GarveLiaCode.CR)
            return 1;

        String fixNum = new String(data, 5, 2);         // Work Flag
        if (!(fixNum.equals("P1") || fixNum.equals("P2") || fixNum.equals("P3")
                || fixNum.equals("P4") || fixNum.equals("P5")))
            return 1;

        return 0;

    }

    /**
     * In this frame STX is at byte 4, after a 4-digit length prefix. The minimum length of 456
     * covers the 4-byte MID field at offset 335.
     */
    public int checkTran_SP(byte[] data, int length) {
        if (length < 456)
            return 1;
        if (data[4] != GarveLiaCode.STX)
            return 1;
        if (data[length - 2] != GarveLiaCode.ETX)
            return 1;
        if (data[length - 1] != GarveLiaCode.CR)
            return 1;

        String fixNum = new String(data, 5, 2);         // Work Flag
        String mid = new String(data, 335, 4);         // MID
        // Because && binds tighter than ||, this rejects the frame when the work flag is not SP,
        // MS or IC, or when the MID matches none of the seven listed values.
        if (!(fixNum.equals("SP") || fixNum.equals("MS") || fixNum.equals("IC")) ||
                !(mid.equals("KSV "))&& !(mid.equals("KSA ")) && !(mid.equals("KSI ")) && !(mid.equals("KSOR")) && !(mid.equals("KSOD")) && !(mid.equals("KSRT")) && !(mid.equals("KSOT")))
            return 1;
        return 0;

    }

    /**
     * This accepts only the QB work flag, in a frame of at least 1124 bytes.
     */
    public int checkTran_QB(byte[] data, int length) {

        if (length < 1124)
            return 1;
        if (data[4] != GarveLiaCode.STX)
            return 1;
        if (data[length - 2] != GarveLiaCode.ETX)
            return 1;
        if (data[length - 1] != GarveLiaCode.CR)
            return 1;

        String fixNum = new String(data, 5, 2);         // Work Flag
        if (!(fixNum.equals("QB")))
            return 1;
        return 0;

    }

    /**
     * This requires work flag AP, a kind code at offset 7 of 01, 10 or 02, and the type ZP at
     * offset 198. The minimum length of 414 covers all three fields.
     */
    public int checkTran_AP(byte[] data, int length) {
        if (length < 414)
            return 1;
        if (data[4] != GarveLiaCode.STX)
            return 1;
        if (data[length - 2] != GarveLiaCode.ETX)
            return 1;
        if (data[length - 1] != GarveLiaCode.CR)
            return 1;

        String fixNum = new String(data, 5, 2);         // Work Flag
        String apCertKind = new String(data, 7, 2);
        String ApType = new String(data, 198, 2);
        // Because && binds tighter than ||, the three kind-code tests together form a single "not
        // 01, 10 or 02" term.
        if (!(fixNum.equals("AP")) || !(apCertKind.equals("01")) && !(apCertKind.equals("10"))&& !(apCertKind.equals("02"))|| !(ApType.equals("ZP")))
            return 1;
        return 0;

    }


    /**
     * Unlike the other checkers, this one requires the length to be exactly 423.
     */
    public int checkTran_CP(byte[] data, int length) {
        if (length != 423)
            return 1;
        if (data[4] != GarveLiaCode.STX)
            return 1;
        if (data[length - 2] != GarveLiaCode.ETX)
            return 1;
        if (data[length - 1] != GarveLiaCode.CR)
            return 1;

        String fixNum = new String(data, 5, 2);         // Work Flag
        if (!(fixNum.equals("BE")) && !(fixNum.equals("BG")) && !(fixNum.equals("BI")))
            return 1;
        return 0;

    }


    /**
     * NFC(KN) 거래 전문 Checker
     */
    public int checkTran_KSNFC(Bundle bundle, byte[] data, int length) {
        // When a Bundle is supplied, the raw bytes are not checked and the request is accepted at
        // once.
        if (bundle != null) {
            return 0;
        }

        // The length > data.length guard keeps the index length - 1 inside the array.
        if (length < 455 || length > data.length)
            return 1;
        if (data[4] != GarveLiaCode.STX)
            return 1;
        // Byte 191 must be an FS separator. That places it right after the 37-byte field at offset
        // 154, since 154 + 37 = 191.
        if (data[191] != GarveLiaCode.FS)
            return 1;
        if (data[length - 2] != GarveLiaCode.ETX)
            return 1;
        if (data[length - 1] != GarveLiaCode.CR)
            return 1;

        String fixNum = new String(data, 5, 2);         // Work Flag
        String serviceCode = new String(data, 40, 1);         // 결제코드

        if (fixNum.equals("KN") && (serviceCode.equals("N") || serviceCode.equals("O") || serviceCode.equals("K"))) {
            return 0;
        }
        return 1;
    }

    /*---------------------------
        결제앱 요청 전문을 검사하여 거래 진행 구분 값을 반환한다.
            0 : 일반 결제 진행, 1 : 전문 오류, 2 : 바이패스 거래
---------------------------*/
    public int checkTran(byte[] data, int length) {
        // Print requests are recognised from mTradeCode alone, before any check on data or length.
        if (mTradeCode != null && (mTradeCode.equals("PR")||mTradeCode.equals("PRIMAGE")||mTradeCode.equals("PRTXTIMAGE")) )
            return 3;

        // DW and OW are decided here, before the 455-byte frame checks, so these shorter frames
        // are never rejected by them.
        if (length < 9 || length > data.length)
            return 1;

        String fixNum = new String(data, 5, 2);         // Work Flag
        String tradeKind = new String(data, 7, 2);
        if (fixNum.equals("DW") && length == 70) {
            return 7;
        }

        if (fixNum.equals("OW")) {
            return 13;
        }


        if (length < 455)
            return 1;
        if (data[4] != GarveLiaCode.STX)
            return 1;
        if (data[191] != GarveLiaCode.FS)
            return 1;
        if (data[length - 2] != GarveLiaCode.ETX)
            return 1;
        if (data[length - 1] != GarveLiaCode.CR)
            return 1;

        // This reads mSendTelegram and not data. A request whose byte 453 is "S" must be longer
        // than 472 bytes to carry its extra block.
        String msg = new String(mSendTelegram, 453, 1);
        if (msg.equals("S") && mReqTelLen <= 472)
            return 1;

        // The negative-cancel flag is recorded before any bypass return, so makeTelex can later
        // use it.
        mPosNegativeCancel = setDSCANflag(data, length);
        if (fixNum.equals("PC")  && new String(data, 13,1).equals("T")) {
            return 2;
        } else if (fixNum.equals("MP") && tradeKind.equals("25") && new String(data,335, 3).equals("SSG")) {
            return 2;
        } else if (!new String(data,335, 4).equals("KKOM") && !new String(data, 393, 60).trim().contains("KKOM")) {
            if(new String(data, 335, 4).equals("LPAY"))
                return 2;
            if (new String(data,335,4).equals("E   "))
                return 11;

            // A PC request whose 37-byte track field at offset 154 is already filled carries its
            // card data, so it is bypassed.
            if (fixNum.equals("PC")  && new String(data, 154, 37).trim().length() > 0) {
                return 2;
            }


            if ((fixNum.equals("MS") && (new String(data, 40, 1).equals("K") || new String(data, 40, 1).equals("S"))
                    && new String(data, 81, 1).equals("9")) && new String(data, 154, 37).trim().length() > 0) {
                return 2;
            }


            // A KSVTR request is rewritten in place as a keyed entry (K/9) with the model numbers
            // filled in before it is bypassed. Its IC work flag is changed to MS.
            if (new String(data, 41, 12).trim().length() > 0 && new String(data, 154, 5).equals("KSVTR")) {


                if (fixNum.equals("IC")) {
                    System.arraycopy("MS".getBytes(), 0, data, 5, 2);
                }

                System.arraycopy("K".getBytes(), 0, data, 40, 1);           //   PosEntry Data
                System.arraycopy("9".getBytes(), 0, data, 81, 1);
                // The software and reader model numbers are copied as exactly 16 bytes, so each
                // getBytes() result must be at least 16 bytes long.
                System.arraycopy(mApp.getSwModelNo().getBytes(), 0, data, 82, 16); //   S/W Model No
                if (mApp.getReaderModelNo().length() <= 0) {
                    // When the reader model number is empty, sixteen '#' characters are used in
                    // its place.
                    System.arraycopy("################".getBytes(), 0, data, 98, 16);         //   R/W Model No
                } else {
                    System.arraycopy(mApp.getReaderModelNo().getBytes(), 0, data, 98, 16);
                }
                return 2;
            }

            if (fixNum.equals("HK") || fixNum.equals("CH")) {
                if (fixNum.equals("HK")) {

                    return 10;
                } else if (new String(data, 154, 37).trim().length() > 0 && fixNum.equals("CH")) {
                    return 2;
                }
            }
        } // KKOM
        else {
            return 2;
        }

        if (fixNum.equals("MS") || fixNum.equals("IC") || fixNum.equals("HK")
                || fixNum.equals("PC") || fixNum.equals("CH") || fixNum.equals("MP") || fixNum.equals("IP")|| fixNum.equals("TO")) {
            return 0;
        } else
            return 1;
    }


    /**
     * 암호화된 카드 정보로 전송 전문을 만든다.
     *
     * @param size
     */
    public void makeCashCardTelex(int size) {

        // This fills the card fields from mEncryptedCardData into their fixed offsets. size is the
        // full telegram length including the trailing byte.
        System.arraycopy("1".getBytes(), 0, mSendTelegram, 81, 1);
        System.arraycopy(mEncryptedCardData.posEntryNo, 0, mSendTelegram, 40, 1);
        System.arraycopy(mEncryptedCardData.noEncCardNo, 0, mSendTelegram, 61, 20);
        System.arraycopy(mApp.getSwModelNo().getBytes(), 0, mSendTelegram, 82, 16);
        System.arraycopy(mApp.getReaderModelNo().getBytes(), 0, mSendTelegram, 98, 16);
        System.arraycopy(mEncryptedCardData.encInfo, 0, mSendTelegram, 114, 40);
        System.arraycopy(mEncryptedCardData.track2, 0, mSendTelegram, 154, 37);

        // TELEX_END is written at size-3 and the length field is set to size-5, so the 4-digit
        // prefix leaves out the prefix itself and the last byte. For example, size 460 gives
        // "0455".
        System.arraycopy(GarveLiaCode.TELEX_END, 0, mSendTelegram, size - 3, 2);
        System.arraycopy(String.format("%04d", size - 5).getBytes(), 0, mSendTelegram, 0, 4);

        mSendTelex = new byte[size - 1];
        System.arraycopy(mSendTelegram, 0, mSendTelex, 0, mSendTelex.length);
        // mSendTelegram is wiped after the copy, so any later use must work from mSendTelex.
        Utils.clearMemory(mSendTelegram, mSendTelegram.length);
    }

    /**
     * POS 부정취소 전문 생성
     * @param sendTelex
     */
    public void makePosNegativeCancelTelex(byte[] sendTelex) {
        // The result is 100 bytes longer: 15 for the serial number, 4 spaces, 65 spaces, and 16
        // left for the SSAID. The SSAID length is not checked against those 16 bytes.
        int data_size = 100 + sendTelex.length;
        byte[] posNegativeCancelTelex = new byte[data_size];
        byte[] posSerialNo = new byte[15];
        // The first 453 bytes are kept as they are, and everything from offset 453 on is moved
        // after the inserted block.
        System.arraycopy(sendTelex, 0, posNegativeCancelTelex, 0, 453);

        String ssid = Utils.getDeciveSSAID(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        getPosSerialNum(posSerialNo);

        System.arraycopy(posSerialNo, 0, posNegativeCancelTelex, 453, posSerialNo.length);
        System.arraycopy(ssid.getBytes(), 0, posNegativeCancelTelex, 453 + posSerialNo.length, ssid.getBytes().length);
        System.arraycopy("    ".getBytes(), 0, posNegativeCancelTelex, 453 + posSerialNo.length + ssid.getBytes().length, "    ".getBytes().length);
        System.arraycopy("                                                                 ".getBytes(), 0, posNegativeCancelTelex, 453 + posSerialNo.length + ssid.getBytes().length + "    ".getBytes().length, "                                                                 ".getBytes().length);

        System.arraycopy(sendTelex, 453, posNegativeCancelTelex, 453 + posSerialNo.length + ssid.getBytes().length + "    ".getBytes().length + "                                                                 ".getBytes().length, sendTelex.length - 453);

        int dataSize = 453 + posSerialNo.length + ssid.getBytes().length + "    ".getBytes().length + "                                                                 ".getBytes().length + (sendTelex.length - 453);
        // The length prefix excludes its own 4 bytes.
        System.arraycopy(String.format("%04d", dataSize - 4).getBytes(), 0, posNegativeCancelTelex, 0, 4);

        Utils.clearMemory(mSendTelex, mSendTelex.length);
        mSendTelex = new byte[dataSize + 4];
        System.arraycopy(posNegativeCancelTelex, 0, mSendTelex, 0, posNegativeCancelTelex.length);
    }


    /**
     * 암호화된 카드 정보와 EMV 데이터로 전송 전문을 만든다.
     *
     * @param sendTelex
     * @param size
     */
    public void makeTelex(byte[] sendTelex, int size) {
        // The separator at byte 453 is read first, because the EMV block written below overwrites
        // that offset.
        String Seperator = new String(mSendTelegram, 453, 1);
        int totalSize;
        byte[] networkData = null;
        int networkData_len = 0;

        totalSize = size - 3;
        if (mEncryptedCardData.cardType.equals("MS"))
            System.arraycopy("MS".getBytes(), 0, mSendTelegram, 5, 2);
        else
            System.arraycopy("IC".getBytes(), 0, mSendTelegram, 5, 2);
        // For telegram type 92, the kind code is set to 01 for MID "KSI ", left unchanged for "KSA
        // ", and set to 80 otherwise.
        if (mCheckTelegram == 92) {
            if (new String(mSendTelegram, 335, 4).equals("KSI ")) {
                System.arraycopy("01".getBytes(), 0, mSendTelegram, 7, 2);
            } else if (!new String(mSendTelegram, 335, 4).equals("KSA ")) {
                System.arraycopy("80".getBytes(), 0, mSendTelegram, 7, 2);
            }
        }
        System.arraycopy("1".getBytes(), 0, mSendTelegram, 81, 1);
        System.arraycopy(mEncryptedCardData.posEntryNo, 0, mSendTelegram, 40, 1);
        // The last two bytes of noEncCardNoLen are not copied.
        System.arraycopy(mEncryptedCardData.noEncCardNo, 0, mSendTelegram, 61, mEncryptedCardData.noEncCardNoLen - 2);
        System.arraycopy(mApp.getSwModelNo().getBytes(), 0, mSendTelegram, 82, 16);	//  S/W Model No
        System.arraycopy(mApp.getReaderModelNo().getBytes(), 0, mSendTelegram, 98, 16);//  R/W Model No
        System.arraycopy(mEncryptedCardData.encInfo, 0, mSendTelegram, 114, 40);
        System.arraycopy(mEncryptedCardData.track2, 0, mSendTelegram, 154, 37);

        // 453 위치 이후의 추가 데이터를 보관
        if (Seperator.equals("S") && size > 456) {
            networkData = new byte[size - 455];
            System.arraycopy(mSendTelegram, 453, networkData, 0, networkData.length);
            networkData_len = networkData.length;
            totalSize = totalSize - (size - 456);
        }

        if (mEncryptedCardData.emvDataLen > 0) {
            // The EMV block is a 4-digit length at offset 453 followed by the data at offset 457,
            // which assumes totalSize is 453 at this point.
            System.arraycopy(String.format("%04d", mEncryptedCardData.emvDataLen).getBytes(), 0, mSendTelegram, 453, 4);
            totalSize = totalSize + 4;
            System.arraycopy(mEncryptedCardData.emvData, 0, mSendTelegram, 457, mEncryptedCardData.emvDataLen);
            totalSize = totalSize + mEncryptedCardData.emvDataLen;
        }


        if (Seperator.equals("S") && networkData != null) {
            System.arraycopy(networkData, 0, mSendTelegram, totalSize, networkData_len);
            totalSize = totalSize + networkData.length;
        }
        else if (sendTelex != null && !new String(sendTelex).equals("")) {
            System.arraycopy("S".getBytes(), 0, mSendTelegram, totalSize, 1);
            System.arraycopy("83".getBytes(), 0, mSendTelegram, totalSize + 1, 2);
            System.arraycopy("0000000000000000".getBytes(), 0, mSendTelegram, totalSize + 3, 16);
            System.arraycopy(String.format("%04d", sendTelex.length).getBytes(), 0, mSendTelegram, totalSize + 19, 4);
            totalSize = totalSize + 23;
            System.arraycopy(sendTelex, 0, mSendTelegram, totalSize, sendTelex.length);
            totalSize = totalSize + sendTelex.length;
        }
        else {
            System.arraycopy("N".getBytes(), 0, mSendTelegram, totalSize, 1);
            totalSize = totalSize + 1;
        }

        // 전문 끝(TELEX_END)과 길이 필드 설정
        System.arraycopy(GarveLiaCode.TELEX_END, 0, mSendTelegram, totalSize, 2);
        // The length prefix is totalSize - 2, which counts TELEX_END but not the 4-byte prefix
        // itself.
        System.arraycopy(String.format("%04d", totalSize - 2).getBytes(), 0, mSendTelegram, 0, 4);
        mSendTelex = new byte[totalSize + 2];
        System.arraycopy(mSendTelegram, 0, mSendTelex, 0, mSendTelex.length);
        Utils.clearMemory(mSendTelegram, mSendTelegram.length);
        // The card type is written again after the copy, for MS cards.
        if (Arrays.equals(mEncryptedCardData.cardType, "MS".getBytes())) {
            System.arraycopy(mEncryptedCardData.cardType, 0, mSendTelex, 5, 2);
        }
        if (mPosNegativeCancel == 1) {
            makePosNegativeCancelTelex(mSendTelex);
        }
    }



    /*-----------------------------------------
       AP bypass 전문 전송 함수
    ------------------------------------------*/
    public void byPassComm_AP() {
        int cnt = 0;
        byte[] bsAuth;
        int length;

        length= mReqTelLen;
        bsAuth = new byte[length];
        mSendTelex = bsAuth;
        System.arraycopy(mSendTelegram, 0, bsAuth, 0, length);

        /*
          거래작업 시작
         */
        while (true) {
            // 전문 전송 및 수신
            telextStart();

            /*
             * Res code
             */
            if (mRes == 3099 || mRes == 3001 || mRes == 3003) {
                return;
            }

            if (mTransactionData_AP.status[0] == 'O') {
                // Even with a successful status, transfer codes 0450 and 0470 are reported as
                // 3002.
                if(Arrays.equals(mTransactionData_AP.transferCode, "0450".getBytes()) || Arrays.equals(mTransactionData_AP.transferCode, "0470".getBytes())) {
                    mRes = 3002;
                    return;

                } else {
                    mRes = GarveLiaCode.ERROR_SUCCESS;
                    return;
                }
            } else {
                // This assumes standardCode holds only digits, because parseInt throws otherwise.
                mRes = Integer.parseInt(new String(mTransactionData_AP.standardCode));
            }


            if (Arrays.equals(mTransactionData_AP.cardCompanyCode, "0100".getBytes()) || Arrays.equals(mTransactionData_AP.cardCompanyCode, "0800".getBytes())) {
                if (!Arrays.equals(mTransactionData_AP.APType, "ZP".getBytes())) {
                    return;
                }
            } else {
                return;
            }


            /*
             * 전문 재 셋팅
             */
            System.arraycopy(mSendTelegram, 0, mSendTelex, 0, mReqTelLen);
            System.arraycopy("10".getBytes(), 0, mSendTelex, 7, 2);
            System.arraycopy("0200".getBytes(), 0, mSendTelex, 9, 4);
            cnt++;
            /*
             * 재시도 횟수 상태 메시지 표시
             */
            {
                String status_msg = getString(R.string.bypass_ap_msg_1, cnt);
                UIChange(mTvStatusMsg, status_msg);
            }
            /*
             * 재시도 횟수 초과시.. 거래 종료.
             */
            if ((cnt % 3) == 0) {
                break;
            }
            mWait.execute(1000L);	/// 1 seconds
        }
    }

}
