/*
 * Turns card-reader result codes into Korean messages and fallback decisions. getErrorCode reads a
 * two-digit ASCII code out of a reader reply, or returns 98 when those two characters fail
 * Utils.CheckNumber. ResponseError maps a code to a message and logs a label for it. checkFallback
 * and checkFallbackTransaction each sort EMV failure codes into one of two groups. The methods
 * share no state beyond the constants, so they can be called in any order with the same int.
 */
package com.garvelia.kscat_a.common;

import android.content.Context;

/**
 * Holds only static constants and static methods; no instance state is used.
 */
public class ErrorData {

    /**
     * Log tag passed to Utils.LogWrapper.writeLog by ResponseError.
     */
    public static final String TAG = "ErrorData";

    /////////////////////////////////////////////////////////////////
    ///                      에러모음
    /////////////////////////////////////////////////////////////////
    public static final int RTN_SUCCESS                     = 0;

    // Reader Error Code
    public static final int EMVUSR_ECONNECT                 = 1;
    /**
     * Codes 1 to 7 are the EMV read failures that checkFallback answers true for, and
     * ResponseError logs them as "Fallback 0n".
     */
    public static final int EMVUSR_EAPP                     = 2;
    public static final int EMVUSR_EDATA                    = 3;
    public static final int EMVUSR_EMANDATORY               = 4;
    public static final int EMVUSR_ECVM                     = 5;
    public static final int EMVUSR_EEMV                     = 6;
    public static final int EMVUSR_EREADER                  = 7;

    /**
     * Block codes 30 to 32 are the only ones for which checkFallbackTransaction returns false; 39
     * is logged as a fallback but is not in that set.
     */
    public static final int EMVUSR_CHIPBLOCK                = 30;
    public static final int EMVUSR_APPBLOCK                 = 31;
    public static final int EMVUSR_CARDBLOCK                = 32;
    public static final int EMVUSR_ETC                      = 39;

    /**
     * Reader and transaction-level failures. These and the codes below are not in either fallback
     * set, so both fallback checks treat them like any code outside their lists.
     */
    public static final int RTN_E_TIMEOUT                   = 40;
    public static final int RTN_E_NOTCARD                   = 50;
    public static final int RTN_E_2ND                       = 60;
    public static final int RTN_E_READER_STATE              = 90;
    public static final int RTN_E_READER_CODE               = 91;

    /**
     * Declared out of numeric order, but every value in this class must stay distinct because
     * ResponseError switches on them, and a duplicate case label would not compile.
     */
    public static final int RTN_E_SECURITY                  = 20;
    public static final int RTN_E_SW                        = 21;

    public static final int KEY_FIRED                       = 11;       // 키유효기간 지남
    public static final int KEY_FAILEDCREATE                = 12;       // 암호화 키 생성 실패
    public static final int KEY_ALREADY                     = 13;       // 암호화 키가 이미 있음
    public static final int KEY_INVALIDATION                = 14;       // KEY유효성 검증 오류
    public static final int KEY_EIPEK                       = 15;       // IPEK 키값 없음
    public static final int KEY_EIPEKDATA                   = 16;       // 사용될 IPEK의 년도 데이터 없음

    // nErrCode가 98일 때는 정의되지 않은 에러코드이다.
    public static int getErrorCode(byte[] arrReturnCode){
        // Holds exactly the two code characters taken from the reply.
        byte[] reqData = new byte[2];

        // Takes the bytes at offsets 4 and 5, so arrReturnCode must have at least 6 bytes or
        // arraycopy throws IndexOutOfBoundsException.
        System.arraycopy(arrReturnCode, 4, reqData, 0 , reqData.length);
        // Decoded with the platform default charset. For example, reply bytes '0','7' at offsets 4
        // and 5 give "07", which parses to 7 (EMVUSR_EREADER).
        String strCode = new String(reqData);

        if(Utils.CheckNumber(strCode)){
            return Integer.parseInt(strCode);
        } else {
            // 98 matches no case in ResponseError, so it falls into the default branch there and
            // yields an empty message.
            return 98;
        }
    }

    // 에러 코드 반환
    public static String ResponseError(int nErrCode, Context context) {
        // Stays empty for unknown codes; callers can test for "" to detect an unmapped code.
        String result = "";

        // Each case first writes a log label and then sets the message, so every call leaves one
        // log line, including calls with unknown codes.
        switch (nErrCode){
            case RTN_SUCCESS:
                Utils.LogWrapper.writeLog(context, TAG , "RTN_SUCCESS");
                result = "정상";
                break;
            case EMVUSR_ECONNECT:
                Utils.LogWrapper.writeLog(context, TAG , "Fallback 01");
                result = "칩 미응답";
                break;
            case EMVUSR_EAPP:
                Utils.LogWrapper.writeLog(context, TAG , "Fallback 02");
                result = "앱 미존재";
                break;
            case EMVUSR_EDATA:
                Utils.LogWrapper.writeLog(context, TAG , "Fallback 03");
                result = "칩 데이터 읽기 실패";
                break;
            case EMVUSR_EMANDATORY:
                Utils.LogWrapper.writeLog(context, TAG , "Fallback 04");
                result = "Mandatory 데이터 미포함";
                break;
            case EMVUSR_ECVM:
                Utils.LogWrapper.writeLog(context, TAG , "Fallback 05");
                result = "cvm 커맨드 응답 실패";
                break;
            case EMVUSR_EEMV:
                Utils.LogWrapper.writeLog(context, TAG , "Fallback 06");
                result = "emv 커맨드 오설정";
                break;
            case EMVUSR_EREADER:
                Utils.LogWrapper.writeLog(context, TAG , "Fallback 07");
                result = "리더기 오동작";
                break;
            case RTN_E_TIMEOUT:
                Utils.LogWrapper.writeLog(context, TAG , "RTN_E_TIMEOUT");
                result = "타임 아웃";
                break;
            case RTN_E_NOTCARD:
                Utils.LogWrapper.writeLog(context, TAG , "RTN_E_NOTCARD");
                result = "카드 미 입력 (IC 미 삽입)";
                break;
            case RTN_E_2ND:
                Utils.LogWrapper.writeLog(context, TAG , "RTN_E_2ND");
                result = "2nd Genertion 에러 - 카드거절";
                break;
            case RTN_E_READER_STATE:
                Utils.LogWrapper.writeLog(context, TAG , "RTN_E_READER_STATE");
                result = "리더기 상태 변경 실패";
                break;
            case RTN_E_READER_CODE:
                Utils.LogWrapper.writeLog(context, TAG , "RTN_E_READER_CODE");
                result = "리더기 인증코드 불 일치";
                break;
            case RTN_E_SECURITY:
                Utils.LogWrapper.writeLog(context, TAG , "RTN_E_SECURITY");
                result = "암호화 오류";
                break;
            case RTN_E_SW:
                Utils.LogWrapper.writeLog(context, TAG , "RTN_E_SW");
                result = "S/W 유효성 오류";
                break;
            case KEY_FIRED:
                Utils.LogWrapper.writeLog(context, TAG , "KEY_FIRED");
                result = "키 유효기간 지남";
                break;
            case KEY_FAILEDCREATE:
                Utils.LogWrapper.writeLog(context, TAG , "KEY_FAILEDCREATE");
                result = "암호화 키 생성 실패";
                break;
            case KEY_ALREADY:
                Utils.LogWrapper.writeLog(context, TAG , "KEY_ALREADY");
                result = "이미 암호화 키 있음";
                break;
            case KEY_INVALIDATION:
                Utils.LogWrapper.writeLog(context, TAG , "KEY_INVALIDATION");
                result = "KEY 유효성 검증 오류";
                break;
            case KEY_EIPEK:
                Utils.LogWrapper.writeLog(context, TAG , "KEY_EIPEK");
                result = "IPEK 키 없음";
                break;
            case KEY_EIPEKDATA:
                Utils.LogWrapper.writeLog(context, TAG , "KEY_EIPEKDATA");
                result = "사용될 IPEK의 년도 Data 없음";
                break;
            case EMVUSR_CHIPBLOCK:
                Utils.LogWrapper.writeLog(context, TAG , "Fallback 30");
                result = "Chip Block";
                break;
            case EMVUSR_APPBLOCK:
                Utils.LogWrapper.writeLog(context, TAG , "Fallback 31");
                result = "Application Block";
                break;
            case EMVUSR_CARDBLOCK:
                Utils.LogWrapper.writeLog(context, TAG , "Fallback 32");
                result = "카드 자체 Block";
                break;
            case EMVUSR_ETC:
                Utils.LogWrapper.writeLog(context, TAG , "Fallback 39");
                result = "정의되지 않은 카드 거절";
                break;
            // Any other value, including 98 from getErrorCode, logs "ERROR NOT FOUND" and returns
            // "".
            default:
                Utils.LogWrapper.writeLog(context, TAG , "ERROR NOT FOUND");
                result = "";
                break;
        }

        return result;

    }


    // HC Fallback 요청시 거래종료 여부 처리
    public static boolean checkFallbackTransaction(int nErrCode) {
        // Only a chip, application or whole-card block gives false; every other code, including
        // success and unknown ones, gives true.
        if (nErrCode == EMVUSR_CHIPBLOCK ||
                nErrCode == EMVUSR_APPBLOCK ||
                nErrCode == EMVUSR_CARDBLOCK) {
            return false;
        } else {
            return true;
        }
    }

    // HC Fallback 거래 요청
    // EMV Tag 데이터를 만들수 있으면 모두 Fallback 거래로 요청
    // 그외 에러는 거래에러(거래실패)
    public static boolean checkFallback(int nErrCode) {
        // True only for the seven EMV read failures 1 to 7; block codes, timeouts, key errors and
        // 0 all give false.
        if(nErrCode == EMVUSR_EREADER ||
                nErrCode == EMVUSR_EEMV ||
                nErrCode == EMVUSR_EMANDATORY ||
                nErrCode == EMVUSR_EAPP ||
                nErrCode == EMVUSR_ECONNECT ||
                nErrCode == EMVUSR_EDATA ||
                nErrCode == EMVUSR_ECVM){
            return true;
        }
        else {
            return false;
        }
    }
}
