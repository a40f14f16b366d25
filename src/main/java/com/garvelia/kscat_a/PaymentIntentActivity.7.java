package com.garvelia.kscat_a;
import android.util.Log;
import androidx.appcompat.app.AppCompatActivity;
import com.garvelia.kscat_a.common.GarveLiaCode;
import com.garvelia.kscat_a.common.Utils;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PaymentIntentActivity extends AppCompatActivity{
    int mResTelLen;// Respond Telegram Length
    // =============================================================================================

    /*****************************************
     * @brief 에러전문 생성
     * @param 1. errCode : 에러코드
     * @param 2. reqBuf : 요청전문내용
     * @param 3. reqLen : 요청전문길이
     * @param 4. resBuf : 응답전문내용
     * @return 응답전문길이
     *****************************************/
    public int getErrTelegram_CP(int errCode, byte[] reqBuf, int reqLen, byte[] resBuf) throws UnsupportedEncodingException {

        // GetErrMessage fills both slots. They start empty so that a code with no message still
        // pads to two 16-byte blank name fields below.
        String[] errMsg = {"", ""};
        GarveLiaCode.GetErrMessage(errCode, errMsg);

        // 전송일자
        Date currentTime = Calendar.getInstance().getTime();
        // The date and time are taken from one Date so they cannot straddle midnight. "yyMMdd" +
        // "HHmmss" gives 6 + 6 = 12 characters, matching the 12-byte 거래일시 field.
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyMMdd", Locale.getDefault());
        SimpleDateFormat sdfTime = new SimpleDateFormat("HHmmss", Locale.getDefault());
        String strDate = sdfDate.format(currentTime);
        String strTime = sdfTime.format(currentTime);
        String strDateTime = strDate + strTime;

        // Zero-padded to four digits, so 7 becomes "0007" and 3002 stays "3002". A code above 9999
        // gives five characters and shifts every later field by one byte.
        String strErrCd = String.format("%04d", errCode);

        // The layout is built by appending fixed-width blank or constant fields in wire order.
        // Each insert must keep its exact byte width, because later offsets and the copies below
        // depend on the running length.
        byte AprvLen[] = "  ".getBytes();                                    // 전문길이            2
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "          ".getBytes());  // 단말기번호         10
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "    ".getBytes());        // Reserved            4
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "            ".getBytes());// SerialNumber       12
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, GarveLiaCode.ERR_STATUS);     // 전문구분            2
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, strDateTime.getBytes());   // 거래일시           12
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, " ".getBytes());           // Reserved            1
        String errMsg0 = errMsg[0];
        // This pads the message to 16 EUC-KR bytes, not 16 characters, since a Korean character
        // takes two bytes. The loop bound uses the unchanged errMsg[0], so it pads exactly the
        // missing count. A message already 16 bytes or longer is left as is, and a longer one
        // widens the field.
        if (errMsg[0].getBytes ("EUC-KR").length < 16) {
            for (int i=0; i<(16-errMsg[0].getBytes ("EUC-KR").length); i++)
            {
                errMsg0 += " ";
            }
        }
        // This is encoded with EUC-KR to match the byte count used for padding. The default
        // charset could give a different width.
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, errMsg0.getBytes ("EUC-KR"));  // 발급사코드명       16
        // This is the same 16-byte EUC-KR padding rule as the 발급사 name above.
        String errMsg1 = errMsg[1];
        if (errMsg[1].getBytes ("EUC-KR").length < 16) {
            for (int i=0; i<(16-errMsg[1].getBytes ("EUC-KR").length); i++)
            {
                errMsg1 += " ";
            }

        }
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, errMsg1.getBytes ("EUC-KR"));  // 매입사코드명       16

        // For 3002 and 3003 with an existing response buffer, the 12 bytes at offset 79 of the
        // earlier response are carried over in place of blank validity plus error code. This has
        // to run before resBuf is overwritten at the end of the method.
        if (errCode == 3002 || errCode == 3003) {
            if (resBuf != null) {
                AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "            ".getBytes());  // 유효기간            12
                // The field is first appended as 12 blanks so the copy lands in the last 12 bytes,
                // AprvLen.length - 12.
                System.arraycopy(resBuf, 79, AprvLen, AprvLen.length-12, 12);                             // Response 에서 유효기간 추출
            } else {
                // The 8 + 4 bytes here equal the 12 copied in the other branch, so the total
                // length is the same on every path.
                AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "        ".getBytes());         // 유효기간(YYMM)      8
                AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, strErrCd.getBytes());           // 응답코드            4
            }
        } else {
            AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "        ".getBytes());             // 유효기간(YYMM)      8
            AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, strErrCd.getBytes());               // 응답코드            4
        }

        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "               ".getBytes());     // 거래고유번호       15
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "  ".getBytes());                   // 승인번호            2
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "                ".getBytes());     // Reserved           16
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "  ".getBytes());                   // KSNET처리번호       2
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "                ".getBytes());     // Reserved           16
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "AA".getBytes());                   // 처리구분            2
        // This is a 16-byte all-zero block: the card response code, "0000" for 연체일수, and the card
        // number hash.
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "0000000000000000".getBytes());     // 카드응답코드(8바이트) +0000 연체일수(4바이트) +카드번호 Hash(4바이트) = 16바이트
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "000000000".getBytes());            // 국내매출부가세      9
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "000000000".getBytes());            // 국내면세금액        9
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "000000000".getBytes());            // 국내봉사료          9
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "000000000".getBytes());            // 국외매출부가세      9
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "                    ".getBytes()); // Reserved           20
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "                                        ".getBytes()); // Reserved 40
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "N".getBytes());                    // 망취소구분          1
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "     ".getBytes());                // Reserved            5
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "                                        ".getBytes()); // Reserved 40

        // The error layout is rebuilt into the approval-format packet. Offsets 5 and 9 used below
        // refer to Buf2, not to AprvLen.
        byte[] Buf2 = Utils.recreatePacketByApprovalFormat(AprvLen);

        // For error 1001 the request bytes are never read, so reqBuf is left untouched on that
        // path.
        if (errCode != 1001) {
            // This copies 35 bytes starting at offset 5 of the request into the same position of
            // the reply. reqBuf must therefore hold at least 40 bytes.
            System.arraycopy(reqBuf, 5, Buf2, 5, 35); // Merchant no, Terminal No복사
            // 응답구분
            byte[] cmd = new byte[4];
            // The 4-byte message type at request offset 9 lies inside the 35 bytes just copied.
            // The reply overwrites it with the matching response type.
            System.arraycopy(reqBuf, 9, cmd, 0, 4);// 응답구분값

            // Each request type maps to the value 10 above it: 0200→0210, 0420→0430, 0440→0450,
            // 0460→0470. Any other type keeps the request's value copied above.
            if (Arrays.equals(cmd, "0200".getBytes())) {
                System.arraycopy("0210".getBytes(), 0, Buf2, 9, 4);
            } else if (Arrays.equals(cmd, "0420".getBytes())) {
                System.arraycopy("0430".getBytes(), 0, Buf2, 9, 4);
            } else if (Arrays.equals(cmd, "0440".getBytes())) {
                System.arraycopy("0450".getBytes(), 0, Buf2, 9, 4);
            } else if (Arrays.equals(cmd, "0460".getBytes())) {
                System.arraycopy("0470".getBytes(), 0, Buf2, 9, 4);
            }

        }
        /**---------------------------------------------------------------
         *응답전문생성
         *---------------------------------------------------------------*/
        System.arraycopy(Buf2, 0, resBuf, 0, Buf2.length);
        // The length of the reply is also stored in mResTelLen for the caller, besides being
        // returned.
        mResTelLen = Buf2.length;
        // This logs the whole reply as hex at error level on every call.
        Log.e("PaymentIntentActivity", "getErrTelegram_CP : \n" + Utils.HexDump.dumpHexString(Buf2));
        return Buf2.length;
    }

    // =============================================================================================

    /*****************************************
     * @brief 에러전문 생성(외부표준)
     * @param 1. errCode : 에러코드
     * @param 2. reqBuf : 요청전문내용
     * @param 3. reqLen : 요청전문길이
     * @param 4. resBuf : 응답전문내용
     * @return 응답전문길이
     *****************************************/
    public int getErrTelegram_Sub(int errCode, byte[] reqBuf, int reqLen, byte[] resBuf) throws UnsupportedEncodingException {

        String errMsg[] = {"", ""};
        GarveLiaCode.GetErrMessage(errCode, errMsg);
        // This is the same four-digit rule as in getErrTelegram_CP. errMsg is fetched but not
        // placed in this short format.
        String strErrCd = String.format("%04d", errCode); // 응답코드 4바이트

        // The sub-format error reply carries only the 2-byte length placeholder and the 4-byte
        // code before recreatePacketBySubFormat builds the packet.
        byte[] AprvLen = "  ".getBytes();                                  // 전문길이  2
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, strErrCd.getBytes());    // 응답코드값 4

        byte[] Buf2 = Utils.recreatePacketBySubFormat(AprvLen);

        if (errCode != 1001) {
            // This copies only 2 bytes at offset 5 from the request, so reqBuf needs at least 7
            // bytes unless the code is 1001.
            System.arraycopy(reqBuf, 5, Buf2, 5, 2);                   // 응답구분값
        }

        /**---------------------------------------------------------------
         *응답전문생성
         *---------------------------------------------------------------*/
        System.arraycopy(Buf2, 0, resBuf, 0, Buf2.length);
        mResTelLen = Buf2.length;
        Log.e("PaymentIntentActivity", "getErrTelegram_Sub : \n" + Utils.HexDump.dumpHexString(Buf2));

        return Buf2.length;
    }

    /*****************************************
     * @brief 에러전문 생성(DW표준)
     * @param 1. errCode : 에러코드
     * @param 2. reqBuf : 요청전문내용
     * @param 3. reqLen : 요청전문길이
     * @param 4. resBuf : 응답전문내용
     * @return 응답전문길이
     *****************************************/
    public int getErrTelegram_DW(int errCode, byte[] reqBuf, int reqLen, byte[] resBuf) throws UnsupportedEncodingException {
        String errMsg[] = {"", ""};
        GarveLiaCode.GetErrMessage(errCode, errMsg);
        String strErrCd = String.format("%04d", errCode); // 응답코드 4바이트

        byte[] AprvLen = "  ".getBytes();                                  // 전문길이  2
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, strErrCd.getBytes());    // 응답코드값 4

        // The DW layout is built exactly like getErrTelegram_Sub, with the same two fields and the
        // same 2-byte copy from offset 5.
        byte[] Buf2 = Utils.recreatePacketBySubFormat(AprvLen);

        if (errCode != 1001) {
            System.arraycopy(reqBuf, 5, Buf2, 5, 2);                   // 응답구분값
        }

        /**---------------------------------------------------------------
         *응답전문생성
         *---------------------------------------------------------------*/
        System.arraycopy(Buf2, 0, resBuf, 0, Buf2.length);
        mResTelLen = Buf2.length;
        Log.e("PaymentIntentActivity", "getErrTelegram_DW : \n" + Utils.HexDump.dumpHexString(Buf2));

        return Buf2.length;
    }

    /*****************************************
     * @brief 에러전문 생성(OW표준)
     * @param 1. errCode : 에러코드
     * @param 2. reqBuf : 요청전문내용
     * @param 3. reqLen : 요청전문길이
     * @param 4. resBuf : 응답전문내용
     * @return 응답전문길이
     *****************************************/
    public int getErrTelegram_OW(int errCode, byte[] reqBuf, int reqLen, byte[] resBuf) throws UnsupportedEncodingException {
        String errMsg[] = {"", ""};
        GarveLiaCode.GetErrMessage(errCode, errMsg);
        String strErrCd = String.format("%04d", errCode); // 응답코드 4바이트

        byte[] AprvLen = "  ".getBytes();                                  // 전문길이  2
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, strErrCd.getBytes());    // 응답코드값 4

        // The OW layout is also identical to getErrTelegram_Sub. The log tag below reads
        // getErrTelegram_DW.
        byte[] Buf2 = Utils.recreatePacketBySubFormat(AprvLen);

        if (errCode != 1001) {
            System.arraycopy(reqBuf, 5, Buf2, 5, 2);                   // 응답구분값
        }

        /**---------------------------------------------------------------
         *응답전문생성
         *---------------------------------------------------------------*/
        System.arraycopy(Buf2, 0, resBuf, 0, Buf2.length);
        mResTelLen = Buf2.length;
        Log.e("PaymentIntentActivity", "getErrTelegram_DW : \n" + Utils.HexDump.dumpHexString(Buf2));
        return Buf2.length;
    }

    // =============================================================================================
    public int getErrTelegram_AP(int errCode, byte reqBuf[], int ReqLen, byte resBuf[]) throws UnsupportedEncodingException {

        String[] errMsg = {"", ""};
        GarveLiaCode.GetErrMessage(errCode, errMsg);

        // 전송일자
        Date currentTime = Calendar.getInstance().getTime();
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyMMdd", Locale.getDefault());
        SimpleDateFormat sdfTime = new SimpleDateFormat("HHmmss", Locale.getDefault());
        String strDate = sdfDate.format(currentTime);
        String strTime = sdfTime.format(currentTime);
        String strDateTime = strDate + strTime;

        // This gives the same four-digit code as the other builders. Here it goes in the 응답코드
        // field near the front rather than after the validity field.
        String strErrCd = String.format("%04d", errCode);

        // The AP layout begins with the literal "AP" instead of a blank length placeholder.
        byte AprvLen[] = "AP".getBytes();                                                       // 전문길이                            2     AP:가맹점간거래
        // The 2 bytes at request offset 7 are echoed only when they are "01" or "10". Any other
        // value becomes two blanks, so this field is always 2 bytes.
        if (new String(reqBuf, 7, 2).equals("01"))
            AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "01".getBytes());              // 거래고유번호                        2     01
        else if (new String(reqBuf, 7, 2).equals("10"))
            AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "10".getBytes());
        else
            AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "  ".getBytes());
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "    ".getBytes());               // 이전거래고유번호               4    N
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "N".getBytes());                   // Flag1                          1    "N"고정
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "          ".getBytes());          // 단말기번호                    10
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "    ".getBytes());                 // Reserved Field 1               4
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "            ".getBytes());         // SerialNumber                  12
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, GarveLiaCode.ERR_STATUS);                     // 응답구분                       2
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, strErrCd.getBytes());            // 응답코드                       4
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "    ".getBytes());                // 거래변호금액                   4
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, strDateTime.getBytes());           // 거래일시                      12     (YYMMDDHHmmss)
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "ZP".getBytes());                  //Sender Information            2

        // For 3002 and 3003 with an existing response, two 30-byte blocks at offsets 63 and 93 of
        // the earlier response are reused. Otherwise 60 blanks are written, so the length does not
        // change.
        if (errCode == 3002 || errCode == 3003) {
            if (resBuf != null) {
                AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "                              ".getBytes());      // 유효기간                     30
                // The copy fills the 30 blanks just appended. It must run before the second block
                // is appended, or the length - 30 offset would point at the wrong field.
                System.arraycopy(resBuf, 63, AprvLen, AprvLen.length - 30, 30);                                             // Response 에서 유효기간 추출
                AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "                              ".getBytes());      // 30
                System.arraycopy(resBuf, 93, AprvLen, AprvLen.length - 30, 30);                                             // Response 에서 복사
            } else {
                AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "                              ".getBytes());   // 발급사가맹점번호              30     사용하지 않음
                AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "                              ".getBytes());   // 매입사가맹점번호              30     사용하지 않음
            }

        }
        else
        {
            AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "                              ".getBytes());      // 유효기간                     30
            AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "                              ".getBytes());        //매입사가맹점번호                        30     사용하지 않음
        }

        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "                    ".getBytes());      // 사용언어구분                 20     사용하지 않음

        // This applies the same 16-byte EUC-KR padding as in the CP builder.
        String errMsg0 = errMsg[0];
        if (errMsg[0].getBytes ("EUC-KR").length < 16) {
            for (int i=0; i<(16-errMsg[0].getBytes ("EUC-KR").length); i++)
            {
                errMsg0 += " ";
            }

        }
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, errMsg0.getBytes ("EUC-KR"));  // 16    발급사코드명
        String errMsg1 = errMsg[1];
        if (errMsg[1].getBytes ("EUC-KR").length < 16) {
            for (int i=0; i<(16-errMsg[1].getBytes ("EUC-KR").length); i++)
            {
                errMsg1 += " ";
            }

        }
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, errMsg1.getBytes ("EUC-KR"));  // 16  매입사코드명

        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "                                                                                                    ".getBytes());      // 발급사이용메세지               100

        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "                    ".getBytes());        // 매입사코드                    20     사용하지 않음

        // The three result and approval pairs are 2+16, 2+16 and 3+16 bytes. The third result code
        // is one byte wider.
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "  ".getBytes());                        // 결과코드                       2
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "                ".getBytes());            // 승인번호                      16     사용하지 않음

        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "  ".getBytes());                        // 결과코드                       2
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "                ".getBytes());            // 승인번호                      16     사용하지 않음

        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "   ".getBytes());                         // 결과코드                       3
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "                ".getBytes());            // 승인번호                      16     사용하지 않음

        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "                    ".getBytes());        // 매입사코드                    20     사용하지 않음

        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "            ".getBytes());                         // 국내매출금액                  12     사용하지 않음
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "            ".getBytes());                         // 국내매출부가세                12     사용하지 않음
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "            ".getBytes());                         // 국외매출금액                  12     사용하지 않음
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "            ".getBytes());                         // 국외매출부가세                12     사용하지 않음
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "            ".getBytes());                         // 봉사료금액                    12     사용하지 않음
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "                    ".getBytes());        // 봉사료코드                    20     사용하지 않음

        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "                                        ".getBytes());      //결과1                         40
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "                                        ".getBytes());      // 결과2                        40

        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "  ".getBytes());                        // 카드BIN수                     2
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "                              ".getBytes());      // 결과3                        30

        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "     ".getBytes());                         // Reserved Field                5     사용하지 않음

        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "                                        ".getBytes());      // 변환가맹번호                 40

        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "                                                                                                    ".getBytes());      // Reserved Field              100

        // This is the same approval-format rebuild used by getErrTelegram_CP.
        byte[] Buf2 = Utils.recreatePacketByApprovalFormat(AprvLen);

        if (errCode != 1001) {
            // Unlike the other approval builders, the 35 copied bytes start at request offset 7,
            // so reqBuf must hold at least 42 bytes. They still land at offset 5 of the reply.
            System.arraycopy(reqBuf, 7, Buf2, 5, 35); // Merchant no, Terminal No복사

            // 응답구분
            byte[] cmd = new byte[4];
            // The message type is still read from request offset 9, not shifted by 2 like the copy
            // above.
            System.arraycopy(reqBuf, 9, cmd, 0, 4);// 응답구분값

            if (Arrays.equals(cmd, "0200".getBytes())) {
                System.arraycopy("0210".getBytes(), 0, Buf2, 9, 4);
            } else if (Arrays.equals(cmd, "0420".getBytes())) {
                System.arraycopy("0430".getBytes(), 0, Buf2, 9, 4);
            } else if (Arrays.equals(cmd, "0440".getBytes())) {
                System.arraycopy("0450".getBytes(), 0, Buf2, 9, 4);
            } else if (Arrays.equals(cmd, "0460".getBytes())) {
                System.arraycopy("0470".getBytes(), 0, Buf2, 9, 4);
            }
        }

        /**---------------------------------------------------------------
         *응답전문생성
         *---------------------------------------------------------------*/
        System.arraycopy(Buf2, 0, resBuf, 0, Buf2.length);
        mResTelLen = Buf2.length;
        Log.e("PaymentIntentActivity", "getErrTelegram_AP : \n" + Utils.HexDump.dumpHexString(Buf2));
        return Buf2.length;
    }

    // =============================================================================================
    public int getErrTelegram(int errCode, byte reqBuf[], int ReqLen, byte resBuf[]) throws UnsupportedEncodingException {

        String[] errMsg = {"", ""};
        GarveLiaCode.GetErrMessage(errCode, errMsg);

        // 전송일자
        Date currentTime = Calendar.getInstance().getTime();
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyMMdd", Locale.getDefault());
        SimpleDateFormat sdfTime = new SimpleDateFormat("HHmmss", Locale.getDefault());
        String strDate = sdfDate.format(currentTime);
        String strTime = sdfTime.format(currentTime);
        String strDateTime = strDate + strTime;

        String strErrCd = String.format("%04d", errCode);

        // The generic layout differs from CP in the two 2-byte fields before Merchant NO and in
        // the 응답코드 placed before the amount.
        byte AprvLen[] = "  ".getBytes();                              // 전문길이   2
        // This second 2-byte blank field follows the 2-byte length placeholder.
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "  ".getBytes());
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "    ".getBytes());            //Merchant NO
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, " ".getBytes());               //Track II Field Separator
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "          ".getBytes());      //Terminal NO
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "    ".getBytes());            //Reserved Field
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "            ".getBytes());     //SerialNumber
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, GarveLiaCode.ERR_STATUS);                 //전문구분값 2
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, strErrCd.getBytes());        //응답코드값 4
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "    ".getBytes());            //거래금액   4
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, strDateTime.getBytes());       //거래일시   12
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, " ".getBytes());               //Reserved Field

        // This applies the same 16-byte EUC-KR padding as in the other builders.
        String errMsg0 = errMsg[0];
        if (errMsg[0].getBytes ("EUC-KR").length < 16) {
            for (int i=0; i<(16-errMsg[0].getBytes ("EUC-KR").length); i++)
            {
                errMsg0 += " ";
            }

        }
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, errMsg0.getBytes ("EUC-KR"));  // 1장 발급사
        String errMsg1 = errMsg[1];
        if (errMsg[1].getBytes ("EUC-KR").length < 16) {
            for (int i=0; i<(16-errMsg[1].getBytes ("EUC-KR").length); i++)
            {
                errMsg1 += " ";
            }

        }
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, errMsg1.getBytes ("EUC-KR"));  // 1장 매입사

        // This is the same validity carry-over as in CP, but the 12 bytes come from offset 94 of
        // the earlier response.
        if (errCode == 3002 || errCode == 3003) {
            if (resBuf != null) {
                AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "            ".getBytes());      // 유효기간(YYMM) 12
                System.arraycopy(resBuf, 94, AprvLen, AprvLen.length - 12, 12);                       // Response 에서 유효기간 추출
            } else {
                // Blank validity plus error code gives 12 bytes, keeping this branch the same
                // length as the copy branch.
                AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "        ".getBytes());          // 유효기간(YYMM)      8
                AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, strErrCd.getBytes());            // 응답코드값          4
            }

        }
        else
        {
            AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "        ".getBytes());             // 유효기간(YYMM)      8
            AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, strErrCd.getBytes());               // 응답코드값          4
        }
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "                    ".getBytes());     // SerialNo            20
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "               ".getBytes());        // 거래고유번호        15
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "  ".getBytes());                      // 승인번호             2
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "                ".getBytes());        // Reserved Field      16
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "  ".getBytes());                      // GARVELIA 거래고유번호   2
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "                ".getBytes());        // Reserved Field      16
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "AA".getBytes());                      // 처리구분             2
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "0000000000000000".getBytes());        // 16 (카드응답코드(8바이트) +0000 연체일수(4바이트) +카드번호 Hash(4바이트) = 16바이트)
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "000000000".getBytes());               // 국내매출부가세       9
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "000000000".getBytes());               // 국내면세금액         9
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "000000000".getBytes());               // 국내봉사료           9
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "000000000".getBytes());               // 국외매출부가세       9
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "                    ".getBytes());   // Reserved Field      20
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "                                        ".getBytes());  // Reserved Field 40
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "     ".getBytes());                  // Reserved Field       5
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "                                        ".getBytes()); // Reserved Field 40
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "                              ".getBytes()); // Reserved Field 30
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "                                                                                          ".getBytes()); // Reserved Field 90

        byte[] Buf2 = Utils.recreatePacketByApprovalFormat(AprvLen);

        // This copies 35 bytes from request offset 5, the same as in CP.
        if (errCode != 1001) {
            System.arraycopy(reqBuf, 5, Buf2, 5, 35); // Merchant no, Terminal No복사
            // 응답구분
            byte[] cmd = new byte[4];
            System.arraycopy(reqBuf, 9, cmd, 0, 4);// 응답구분값

            // Only 0200 and 0420 are remapped here. 0440 and 0460 keep the request's message type.
            if (Arrays.equals(cmd, "0200".getBytes())) {
                System.arraycopy("0210".getBytes(), 0, Buf2, 9, 4);
            } else if (Arrays.equals(cmd, "0420".getBytes())) {
                System.arraycopy("0430".getBytes(), 0, Buf2, 9, 4);
            }
        }

        /**---------------------------------------------------------------
         *응답전문생성
         *---------------------------------------------------------------*/
        System.arraycopy(Buf2, 0, resBuf, 0, Buf2.length);
        mResTelLen = Buf2.length;
        Log.e("PaymentIntentActivity", "getErrTelegram : \n" + Utils.HexDump.dumpHexString(Buf2));
        return Buf2.length;
    }
}
