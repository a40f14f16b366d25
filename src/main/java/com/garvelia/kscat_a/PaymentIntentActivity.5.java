package com.garvelia.kscat_a;

import android.util.Log;
import androidx.appcompat.app.AppCompatActivity;
import com.garvelia.kscat_a.common.Utils;

import java.io.UnsupportedEncodingException;

public class PaymentIntentActivity extends AppCompatActivity {

    byte[] mSendTelegramBQ;

    // Rebuilds a BQ response telegram in approval format; messageL selects the layout by telegram length
    private byte[] CreateBQRcvTelegram(int messageL, byte[] telegram) throws UnsupportedEncodingException {
        // The output always begins with the two ASCII bytes "QB". Each insertBytes call passes
        // returnBytes.length as the position, so every field is appended in call order. The order
        // of the calls is the field order of the output; moving a call shifts every later field.
        byte[] returnBytes = "QB".getBytes();

        // Each messageL branch reads a different source layout. The same offset means a different
        // field in each branch, so an offset from one branch cannot be reused in another.
        if(messageL == 84) {
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram,  7, 2 ); // 응답코드
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram,  9, 4 ); // 단말기번호
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 13, 1 ); // 구분자
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 14, 10 ); // 전송번호
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 24, 4 ); // 응답시간
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 28, 12 );

            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram,  40, 1 ); // 구분자
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram,  41, 4 ); // 카드사코드
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram,  45, 4 ); // 매입사코드

            // These source offsets are not read in ascending order. 175..274 comes before 49..60,
            // and 93 comes before 63. The output order follows the target layout, not the layout
            // of the source.
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 175, 100);
            // These twelve bytes follow the 100-byte block. In the 86 and 87 branches, the same
            // output position holds 100 spaces.
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 49, 12);
            // The space string is longer than every length taken from it, up to 100 here. Asking
            // for more than its length would read past the end of the string.
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 1);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 143, 16);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 159, 16);
            // Both 30-byte fields are written in reverse source order: 93..122 comes first, then
            // 63..92.
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 93, 30);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 63, 30);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 123, 20);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 275, 20);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 295, 2); // CCI
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 297, 16); // ACI
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 313, 2); // SPECIAL ACI
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 315, 16); // SPECIAL TICKET NUMBER

            // These two fields have no source in this layout. They are padded with 2 and 16 spaces
            // so that the fields after them keep their positions.
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 2); // 주류 ACI
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 16); // 주류정보(ACI)

            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 370, 12); // 신용 VAT
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 382, 12); // 현금영수증 VAT
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 394, 12); // 신용 봉사 Tip
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 406, 12); // 현금영수증 봉사Tip
            // Offset 331 is read after 370..417, so the three-byte sign field follows the VAT and
            // tip amounts in the output.
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 331, 3); // 신용봉사 TIP부호
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 334, 16); // 할인쿠폰금액
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 350, 20); // 할인쿠폰 승인번호
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 450, 40); // 가맹점용 GARVELIA 서비스 영업사원 정보
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 490, 40); // 가맹점용 GARVELIA 서비스 고객 정보, 메시지
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 530, 2); // 은행 ID
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 532, 30); // 고객 ID
            // The response's five bytes at 562 are used only when they hold something other than
            // spaces. Otherwise the fixed five-byte value "ZP   " is written instead, so the
            // output length does not change.
            String searchData = new String(telegram, 562, 5);
            if(searchData.trim().length() > 0) {
                returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 562, 5); // 가맹점용 GARVELIA 서비스 립 메시지
            } else {
                returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, ("ZP   ").getBytes(), 0, 5); // 가맹점용 GARVELIA 서비스 립 메시지
            }
            // This branch reads the source up to offset 706 (607 + 100), so the incoming telegram
            // must be at least 707 bytes long.
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 567, 40);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 607, 100); // filler2-1
            // Trailing padding of 90 spaces closes the body before it is reformatted.
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 90);     // filler1-1
            // The finished body is rebuilt in approval format. Everything appended before this
            // line must already be complete and in order.
            returnBytes = Utils.recreatePacketByApprovalFormat(returnBytes);                                        //응답서비스 TELEGRAM 형태
            // Logs the length and a hex dump of the rebuilt telegram at error level.
            Log.e("PaymentIntentActivity", "CreateBQAPRcvTelegram Len : " + returnBytes.length);
            Log.e("PaymentIntentActivity", "CreateBQAPRcvTelegram : \n" + Utils.HexDump.dumpHexString(returnBytes));

        } else if(messageL == 85) {
            // The response code is left blank as two spaces in this layout. It is not copied from
            // the source.
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 2); // 응답코드

            // The two characters at offset 5 choose the four-byte transaction type: "BF" gives
            // "0210" and "BH" gives "0430".
            if(new String(telegram, 5, 2).equals("BF")) {
                returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "0210".getBytes(), 0, 4); // 거래구분자
            } else if(new String(telegram, 5, 2).equals("BH")) {
                returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "0430".getBytes(), 0, 4); // 거래구분자
            }

            // The entry mode is always the fixed letter "N" in this layout.
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "N".getBytes(), 0, 1); // CARD POS ENTRY MODE
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 7, 10); // 거래번호

            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 17, 4);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 21, 12);

            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 33, 1); // 구분자

            // The card and acquirer codes have no source here. Each is four spaces.
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 4); // 카드사코드
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 4); // 매입사코드

            // A 100-space block sits at the position the 84 layout fills from source offset 175.
            // This keeps the offsets of all later fields the same across layouts.
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 100); // ISP APP정보
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 34, 12);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 1);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 47, 16);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 63, 16);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 79, 12);
            // Three blank runs of 18, 30 and 20 bytes stand in for fields this source does not
            // carry.
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 18);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 30);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 20);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 91, 15);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 5);

            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 106, 2); // 포인트 구분 00: 발생포인트, 01: 누적포인트
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 108, 16); // 포인트 메시지1

            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 124, 2); // 포인트 구분 00: 발생포인트, 01: 누적포인트
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 126, 16); // 포인트 메시지2

            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 142, 2); // 포인트 구분 00: 발생포인트, 01: 누적포인트
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 144, 16); // 포인트 메시지3

            // Each nine-byte point total is preceded by a fixed three-byte sign of "000". This
            // pair repeats four times over consecutive nine-byte source fields: 160, 169, 178 and
            // 187.
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "000".getBytes(), 0, 3); // 총포인트 부호
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 160, 9); // 총포인트
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "000".getBytes(), 0, 3); // 총포인트 부호
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 169, 9); // 총포인트
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "000".getBytes(), 0, 3); // 총포인트 부호
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 178, 9); // 총포인트
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "000".getBytes(), 0, 3); // 총포인트 부호
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 187, 9); // 총포인트

            // These used-point fields are always spaces here, 3 + 16 + 20 = 39 bytes.
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 3); // 사용포인트 부호
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 16); // 사용포인트구분 사용포인트1  SPACE
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 20); // 사용포인트구분 사용포인트2  SPACE

            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 196, 20); // 전문번호
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 20); // 문의전화번호

            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 216, 40); // 가맹점용 광고문자

            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 2); // 출력제어
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 30); // 포인트 카드사업자번호

            // Checks whether the five-byte field at 257 holds anything other than whitespace.
            // trim() drops the spaces, so an all-space field gives length 0 and the fallback is
            // used.
            String searchData = new String(telegram, 257, 5);
            if(searchData.trim().length() > 0) {
                returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 257, 5); // 가맹점용 GARVELIA 서비스 립 메시지
            } else {
                // Reached only when the response leaves 257..261 blank. The fallback is picked
                // from the two characters at offset 475 of the request stored in mSendTelegramBQ,
                // so that request must be set before this method runs. Codes 10 to 15 and 25 to 30
                // each map to one five-byte value.
                if(new String(mSendTelegramBQ, 475, 2).equals("10")
                        || new String(mSendTelegramBQ, 475, 2).equals("11")
                        || new String(mSendTelegramBQ, 475, 2).equals("12")
                        || new String(mSendTelegramBQ, 475, 2).equals("13")
                        || new String(mSendTelegramBQ, 475, 2).equals("14")
                        || new String(mSendTelegramBQ, 475, 2).equals("15")) {
                    // Five bytes, the same width as the field copied from 257, so every field
                    // after it stays at the same position.
                    returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "WXKR ".getBytes());
                } else if(new String(mSendTelegramBQ, 475, 2).equals("25")
                        || new String(mSendTelegramBQ, 475, 2).equals("26")
                        || new String(mSendTelegramBQ, 475, 2).equals("27")
                        || new String(mSendTelegramBQ, 475, 2).equals("28")
                        || new String(mSendTelegramBQ, 475, 2).equals("29")
                        || new String(mSendTelegramBQ, 475, 2).equals("30")) {
                    // Also five bytes wide, for the same reason.
                    returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "AL   ".getBytes());
                }
            }

            // Forty bytes follow at 262. The fillers after this are spaces only, so this branch
            // reads the source no further than offset 301.
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 262, 40);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 100);     // filler2-1
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 90);     // filler1-1
            returnBytes = Utils.recreatePacketByApprovalFormat(returnBytes);                                        //응답서비스 TELEGRAM 형태
            Log.e("PaymentIntentActivity", "CreateBQCPRcvTelegram Len : " + returnBytes.length);
            Log.e("PaymentIntentActivity", "CreateBQCPRcvTelegram : \n" + Utils.HexDump.dumpHexString(returnBytes));

        } else if(messageL == 87) {

            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram,  7, 2 ); // 응답코드
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram,  9, 4 ); // 단말기번호
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 13, 1 ); // 구분자
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 14, 10 ); // 전송번호
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 24, 4 ); // 응답시간
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 28, 12 );

            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram,  40, 1 ); // 구분자
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram,  41, 4 ); // 카드사코드
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram,  45, 4 ); // 매입사코드

            // This 100-space block takes the position the 84 layout fills from source offset 175.
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 100);

            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 49, 12);
            // This layout carries the single separator byte at 61 itself, so nothing is padded
            // between the 12-byte and 16-byte fields.
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 61, 1);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 62, 16);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 78, 16);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 94, 12);

            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 18);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 30);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 106, 20);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 126, 15);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 5);

            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 141, 2); // 포인트 구분 00: 발생포인트, 01: 누적포인트
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 143, 16); // 포인트 메시지1

            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 159, 2); // 포인트 구분 00: 발생포인트, 01: 누적포인트
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 161, 16); // 포인트 메시지2

            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 177, 2); // 포인트 구분 00: 발생포인트, 01: 누적포인트
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 179, 16); // 포인트 메시지3

            // Same pattern of a "000" sign plus a nine-byte total, over source offsets 195, 204,
            // 213 and 222.
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "000".getBytes(), 0, 3); // 총포인트 부호
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 195, 9); // 총포인트
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "000".getBytes(), 0, 3); // 총포인트 부호
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 204, 9); // 총포인트
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "000".getBytes(), 0, 3); // 총포인트 부호
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 213, 9); // 총포인트
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "000".getBytes(), 0, 3); // 총포인트 부호
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 222, 9); // 총포인트

            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 3); // 사용포인트 부호
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 16); // 사용포인트구분 사용포인트1  SPACE
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 20); // 사용포인트구분 사용포인트2  SPACE

            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 231, 20); // 전문번호
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 20); // 문의전화번호
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 251, 40); // 가맹점용 광고문자

            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 2); // 출력제어
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 30); // 포인트 카드사업자번호

            // These five bytes at 291 are copied without the blank check used in the 84 and 85
            // layouts.
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 291, 5);

            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 296, 40);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 336, 30); // 메시지
            // Seventy spaces come before the last 90 bytes, which are copied from source offset
            // 366. Because of this, the source must be at least 456 bytes long.
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 70);     // filler2-1
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 366, 90);     // filler1-1
            returnBytes = Utils.recreatePacketByApprovalFormat(returnBytes);                                        //응답서비스 TELEGRAM 형태
            Log.e("PaymentIntentActivity", "CreateBQNPRcvTelegram Len : " + returnBytes.length);
            Log.e("PaymentIntentActivity", "CreateBQNPRcvTelegram : \n" + Utils.HexDump.dumpHexString(returnBytes));

        } else if(messageL == 86) {

            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram,  7, 2 ); // 응답코드
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram,  9, 4 ); // 단말기번호
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 13, 1 ); // 구분자
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 14, 10 ); // 전송번호
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 24, 4 ); // 응답시간
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 28, 12 );

            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram,  40, 1 ); // 구분자
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram,  41, 4 ); // 카드사코드
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram,  45, 4 ); // 매입사코드

            // This 100-space block takes the same position as in the 87 layout.
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 100);

            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 49, 12);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 61, 1);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 62, 16);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 78, 16);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 94, 12);

            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 18);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 30);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 106, 20);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 126, 15);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 5);

            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 141, 2); // 포인트 구분 00: 발생포인트, 01: 누적포인트
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 143, 16); // 포인트 메시지1

            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 159, 2); // 포인트 구분 00: 발생포인트, 01: 누적포인트
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 161, 16); // 포인트 메시지2

            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 177, 2); // 포인트 구분 00: 발생포인트, 01: 누적포인트
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 179, 16); // 포인트 메시지3

            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "000".getBytes(), 0, 3); // 총포인트 부호
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 195, 9); // 총포인트
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "000".getBytes(), 0, 3); // 총포인트 부호
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 204, 9); // 총포인트
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "000".getBytes(), 0, 3); // 총포인트 부호
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 213, 9); // 총포인트
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "000".getBytes(), 0, 3); // 총포인트 부호
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 222, 9); // 총포인트

            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 3); // 사용포인트 부호
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 16); // 사용포인트구분 사용포인트1  SPACE
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 20); // 사용포인트구분 사용포인트2  SPACE

            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 231, 20); // 전문번호
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 20); // 문의전화번호
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 251, 40); // 가맹점용 광고문자

            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 2); // 출력제어
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 30); // 포인트 카드사업자번호

            // The two characters at offset 5 choose how the next five bytes are built. For "MS"
            // and "PC", four bytes are copied and one fixed letter follows ("C" or "M"). Any other
            // value copies all five bytes. Every path writes five bytes.
            if(new String(telegram, 5, 2).equals("MS")) {
                returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 291, 4);
                returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "C".getBytes());
            } else if(new String(telegram, 5, 2).equals("PC")) {
                returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 291, 4);
                returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "M".getBytes());
            } else {
                // For any other type, the full five bytes are copied unchanged.
                returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 291, 5);
            }
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 296, 40);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 336, 30); // 메시지

            // Same closing shape as the 87 layout: 70 spaces followed by 90 source bytes from
            // offset 366.
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 70);     // filler2-1
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 366, 90);     // filler1-1
            returnBytes = Utils.recreatePacketByApprovalFormat(returnBytes);                                        //응답서비스 TELEGRAM 형태
            Log.e("PaymentIntentActivity", "CreateBQKAKAORcvTelegram Len : " + returnBytes.length);
            Log.e("PaymentIntentActivity", "CreateBQKAKAORcvTelegram : \n" + Utils.HexDump.dumpHexString(returnBytes));

        }
        // For a messageL other than 84, 85, 86 or 87, no branch runs and only the two bytes "QB"
        // are returned.
        return returnBytes;
    }

}
