/*
 * Holds the program's shared numeric codes, status and error message texts and protocol bytes, all
 * as static members, plus one lookup that turns an error code into two display strings.
 * GetErrMessage takes a code and a String array owned by the caller. It writes a category label
 * into slot 0 and a detail text into slot 1, using two switches that do not depend on each other.
 * The only state kept between calls is in the non-final static fields, which any class can
 * reassign for every later reader. The int codes fall into numeric bands per device or layer, and
 * several bands reuse the same numbers, so a value only has meaning together with the context that
 * produced it.
 */
package com.garvelia.kscat_a.common;

/**
 * Every member is static, so the class is used through its name. The static final int and String
 * members are compile-time constants that javac copies into each class that uses them, so those
 * classes must be recompiled before they see a changed value.
 */
public class GarveLiaCode {
    /**
     * These two fields are not final, like the byte, ERROR_, DEF_PRINT_ and DEF_SIGNPAD_ fields
     * further down. They are read at run time, and any code can assign a new value that all later
     * readers then get.
     */
    public static String KSD_PAD_WK_KEY = "0000000000000000";
    public static String KSD_PAD_WK_KEY_INDEX = "83";

    /**
     * Sound identifiers run from 1 to 14 with no gaps and no repeats, and 0 is not used by any of
     * them.
     */
    public static final int DEF_SOUND_APPR_START                        = 1;                    // 시작
    public static final int DEF_SOUND_APPR_COMPLETE                     = 2;                    // 완료
    public static final int DEF_SOUND_APPR_REJECT                       = 3;                    // 거절
    public static final int DEF_SOUND_CARD_FALLBACK                     = 4;                    // 카드 인식전 fallback 멘트
    public static final int DEF_SOUND_CARD_ICFIRST                      = 5;                    // IC카드 우선 삽입 안내 멘트
    public static final int DEF_SOUND_DEVICE_CONNECT                    = 6;                    // Device 연결 성공시
    public static final int DEF_SOUND_DEVICE_CONNECT_FAIL               = 7;                    // Device 연결 실패시
    public static final int DEF_SOUND_REQUEST_SIGN                      = 8;                    // 카드 인식후 서명요청시
    public static final int DEF_SOUND_BEEP                              = 9;                    // 비프음
    public static final int DEF_SOUND_ERR                               = 10;                   // 에러 기본 멘트
    public static final int DEF_SOUND_INSDEL                            = 11;                   // 거래 고객이 카드를 뺏을때 호출 멘트
    public static final int DEF_SOUND_READY                             = 12;                   // 카드 삽입  요청 멘트
    public static final int DEF_SOUND_RETRY                             = 13;                   // 거래 재시도 멘트
    public static final int DEF_SOUND_SHOP                              = 14;                   // 고객에게 보낼 멘트 사용할 때

    /**
     * DEF_DATA_SUCCESS and DEF_POS_SERIALNUM_EXIST are both 1, so an int holding 1 does not tell
     * which of the two was meant. The serial-number pair is split by sign, 1 versus -1.
     */
    public static final int DEF_DATA                                    = 0;
    public static final int DEF_DATA_SUCCESS                            = 1;
    /**
     * Pad status codes sit just under DEF_PAD (300): 299 for search, 298 for connect error, 297
     * for data error and 296 for disconnect. This mirrors the reader codes from 199 down to 196,
     * just under DEF_READER (200).
     */
    public static final int DEF_PAD_DATA_ERROR                          = 297;                  //signpad data error
    public static final int DEF_PAD_DISCONNECT                          = 296;                  //signpad 연결 끊김
    public static final int DEF_POS_SERIALNUM_EXIST                     = 1;
    public static final int DEF_POS_SERIALNUM_NOT_EXIST                 = -1;
    public static final int DEF_DO_NOT_POS_NEGATIVE_CANCEL              = 0;                    //망취소 필요없는 단말기

    /**
     * The three receive timeouts are separate literals, so changing the base value of 15 does not
     * move the 30 or the 35.
     */
    public static final int DEF_VAN_RECV_TIMEOUT                        = 15;                   //US VAN 수신 타임아웃 값
    public static final int DEF_VAN_RECV_TIMEOUT2                       = 30;                   //US VAN 수신 타임아웃 값 CP카드 거래시 30초
    public static final int DEF_VAN_CP_TIMEOUT                          = 35;                   //US VAN 수신 타임아웃 값 CP카드 거래시 35초

    //KS-NFC상태 코드
    public static final int KSNFC_SUCCESS                               = 200;                  //app to app 결제 성공

    //KS-NFC오류코드
    public static final int KSNFC_ERR_REQUEST_INFO_ERROR                = 100;                  //정보 누락(결제단말기오류)
    /**
     * KSNFC error codes share values with other groups. 100 equals DEF_RESULT_PIN_OK and
     * DEF_TELEGRAM_SP_ERR, 102 equals DEF_RESULT_OW_OK, 600 and 700 equal DEF_REQUEST_TRDETAIL and
     * DEF_REQUEST_CARD, and KSNFC_SUCCESS equals DEF_READER. A switch that mixes these groups
     * would not compile, and a bare int from them cannot be told apart by value alone.
     */
    public static final int KSNFC_ERR_CANCEL_APPRO_NO_ERROR             = 102;
    public static final int KSNFC_ERR_USER_CANCEL                       = 103;
    public static final int KSNFC_ERR_SIGN_SAVE_FAILED                  = 107;
    public static final int KSNFC_ERR_REQUEST_ROOTING_DEVICE            = 111;                  //RootingDevice또는 Tampering Detect됨
    public static final int KSNFC_ERR_DIFFERENT_KEY                     = 112;                  //keyAlgoType가 요청된 값과 다름(KSNFC Native에게)
    public static final int KSNFC_ERR_NOT_APPLY_HW_TEE                  = 113;
    public static final int KSNFC_ERR_APP_VALIDATION                    = 114;                  //무결성검사 오류
    public static final int KSNFC_ERR_APP_TIMEOUT                       = 115;
    public static final int KSNFC_ERR_NETWORK                           = 118;                  //NFC_APP서버로 접속 불가
    public static final int KSNFC_ERR_OTHER_CARD                        = 120;
    /**
     * After 120 the values jump to 600, 700 and 801, so the KSNFC errors do not form one
     * contiguous range.
     */
    public static final int KSNFC_ERR_KEY_DOWNLOAD_FAILED               = 600;
    public static final int KSNFC_ERR_PAYMENT_FAILED                    = 700;                  //KSNFC_APP를 통한 결제 결과 오류가 발생하였을때
    public static final int KSNFC_ERR_DETECTING_MALICIOUS_APP           = 801;

    //시스템 및 통신 오류코드
    public static final int    ERRCODE_SYSTEM_ERROR                 = 9906;
    /**
     * None of the 99xx codes is a case in GetErrMessage, so for them it returns the default texts:
     * ERRMSG_COM as the category and ERRMSG_COM_OTHER as the detail.
     */
    public static final int    ERRCODE_SYSTEMDB_ERROR               = 9912;
    public static final int    ERRCODE_COMM_CON_ERROR               = 9921;
    public static final int    ERRCODE_COMM_SEND_ERROR              = 9922;
    public static final int    ERRCODE_COMM_READER_COMMAND_ERR      = 9998;
    public static final int    ERRCODE_COMM_NOT_EXISTENCE_TR        = 9999;

    /**
     * Request identifiers step by 100 from 300 to 1000, and then 1001 and 10 break the pattern.
     * 300 also equals DEF_PAD and DEF_PAD_DATA, and 1000 and 1001 equal ERR_COM_CANCEL and
     * ERR_COM_TELEGRAM, so an int holding one of these cannot be told from those codes by value.
     */
    public static final int    DEF_REQUEST_DEVICE                   = 300;
    public static final int    DEF_REQUEST_SIGN                     = 400;
    public static final int    DEF_REQUEST_CANCEL                   = 500;
    public static final int    DEF_REQUEST_TRDETAIL                 = 600;
    public static final int    DEF_REQUEST_CARD                     = 700;
    public static final int    DEF_REQUEST_CASH                     = 800;
    public static final int    DEF_REQUEST_CONNECT_DEVICE           = 900;
    public static final int    DEF_REQUEST_PIN                      = 1000;
    public static final int    DEF_REQUEST_CASHCARD                 = 1001;
    public static final int    DEF_REQUEST_ENC_PIN2                 = 10;

    /**
     * Reader codes 195 and 190 have no counterpart in the pad band. DEF_READER_CONN_ERROR (198) is
     * a different value from ERR_READER_CONN_ERR (2018), and only the latter is known to
     * GetErrMessage.
     */
    public static final int    DEF_READER_DATA_ERROR                = 197;                  //reader data error
    public static final int    DEF_READER_DISCONNECT                = 196;                  //reader 연결 끊김
    public static final int    DEF_READER_CONNECT_ERR               = 195;                  //reader 연결 에러
    public static final int    DEF_READER_UPDATE_ERR                = 190;
    public static final int    DEF_PAD_CONN_ERROR                   = 298;
    public static final int	   DEF_READER_CONN_ERROR                = 198;                  // 마이크로연결 실패

    /**
     * These three result codes lie outside every band GetErrMessage handles, so it maps each of
     * them to the default category and the default detail.
     */
    public static final int    DEF_RES_SIGN_ENC_FAIL                = 4001;                 // enc_sign fail
    public static final int    DEF_RES_SIGN_USER_CANCEL             = 4002;                 // 서명창 cancel
    public static final int    DEF_RES_PIN_USER_CANCEL              = 10001;                // PIN창 cancel

    /**
     * Result codes come in OK and FAIL pairs in which the failure is the success value plus one:
     * 20/21 share key, 11/12 encrypted PIN, 30/31 device, 40/41 sign and 100/101 PIN.
     * DEF_RESULT_SPAD_REQ_USER_CANCEL (13) and DEF_RESULT_OW_OK (102) have no partner.
     */
    public static final int    DEF_RESULT_SHAREKEY_FAIL             = 21;
    public static final int    DEF_RESULT_ENC_PIN2_FAIL             = 12;
    public static final int    DEF_RESULT_ENC_PIN2_OK               = 11;
    public static final int    DEF_RESULT_DEVICE_FAIL               = 31;
    public static final int    DEF_RESULT_SIGN_FAIL                 = 41;
    public static final int    DEF_RESULT_SHAREKEY_OK               = 20;
    public static final int    DEF_RESULT_DEVICE_OK                 = 30;
    public static final int    DEF_RESULT_SIGN_OK                   = 40;
    public static final int    DEF_RESULT_SPAD_REQ_USER_CANCEL      = 13;
    public static final int    DEF_RESULT_PIN_OK                    = 100;
    public static final int    DEF_RESULT_PIN_FAIL                  = 101;
    public static final int    DEF_RESULT_OW_OK                     = 102;

    /**
     * Telegram kinds 0 to 14 are consecutive. The rest sit at 82 to 89 (83 is unused), 91, 92, 99
     * and 100, and 100 is also DEF_RESULT_PIN_OK and KSNFC_ERR_REQUEST_INFO_ERROR.
     */
    public static final int    DEF_TELEGRAM_SUCCESS                 = 0;
    public static final int    DEF_TELEGRAM_FAIL                    = 1;
    public static final int    DEF_TELEGRAM_BYPASS                  = 2;
    public static final int    DEF_TELEGRAM_PRINT                   = 3;
    public static final int    DEF_TELEGRAM_BYPASS_AP               = 4;
    public static final int    DEF_TELEGRAM_BYPASS_CP               = 5;
    public static final int    DEF_TELEGRAM_SUB                     = 6;
    public static final int    DEF_TELEGRAM_BYPASS_DW               = 7;
    public static final int    DEF_TELEGRAM_BQ                      = 8;
    public static final int    DEF_TELEGRAM_SP                      = 9;
    public static final int    DEF_TELEGRAM_HK                      = 10;
    public static final int    DEF_TELEGRAM_CUP                     = 11;
    public static final int    DEF_TELEGRAM_RECEIPT_CAPTURE         = 12;
    public static final int    DEF_TELEGRAM_BYPASS_OW               = 13;
    public static final int    DEF_TELEGRAM_KSNFC                   = 14;   //app to app전문
    /**
     * These variants are declared out of numeric order (87, 86, 82, 84, 85, 88, 89), so a free
     * value can only be found by reading the whole block.
     */
    public static final int    DEF_TELEGRAM_BQ_NP                   = 87;
    public static final int    DEF_TELEGRAM_BQ_KAKAO                = 86;
    public static final int    DEF_TELEGRAM_BQ_BYPASS               = 82;
    public static final int    DEF_TELEGRAM_BQ_BYPASS_AP            = 84;
    public static final int    DEF_TELEGRAM_BQ_BYPASS_CP            = 85;
    public static final int    DEF_TELEGRAM_BQ_APPCARD              = 88;
    public static final int    DEF_TELEGRAM_BQ_TOSS                 = 89;
    public static final int    DEF_TELEGRAM_BQ_ERR                  = 99;                   //BQ단말기 단방향 통신오류 시 업무처리용
    public static final int    DEF_TELEGRAM_SP_ERR                  = 100;                  //SP단말기 양방향통신 시  업무처리용(서명, PIN 제외)
    public static final int    DEF_TELEGRAM_SP_BYPASS               = 91;
    public static final int    DEF_TELEGRAM_SP_INSERT               = 92;

    //READER CMD_GUBUN
    public static final int    DEF_KIND_READER                      = 0;
    public static final int    DEF_KIND_PAD                         = 1;
    public static final int    DEF_KIND_CAT                         = 2;

    /**
     * DEF_PAD and DEF_PAD_DATA are both 300, so they are interchangeable by value and cannot both
     * be case labels in one switch. The search code sits one below, at 299.
     */
    public static final int    DEF_PAD                      = 300;
    public static final int    DEF_PAD_DATA                 = 300;
    public static final int    DEF_PAD_SEARCH               = 299;

    /**
     * As with the pad pair, DEF_READER and DEF_READER_DATA are both 200, and the search code sits
     * one below, at 199.
     */
    public static final int    DEF_READER                   = 200;
    public static final int    DEF_READER_DATA              = 200;                          //reader data
    public static final int    DEF_READER_SEARCH            = 199;                          //reader 연결 상태 확인 
 
    /**
     * Zero here is the same value as DEF_DATA, DEF_TELEGRAM_SUCCESS, DEF_KIND_READER, PAD_ERROR,
     * READER_ERROR and SUC_CAT_PRINT_CODE.
     */
    public static final int    DEF_KSNFC_REQUEST           = 0;

    // Define Recompose Error
    public static final int    MODULE_RECV_ERROR_NONE           =  0;
    /**
     * Every error here is negative and MODULE_RECV_ERROR_NONE is 0, so a sign check separates
     * success from failure. The values are listed out of order (-3 before -2, -6 before -5), and
     * -100 stands apart from the run from -1 to -9.
     */
    public static final int    MODULE_RECV_ERROR_PARAMETER      = -1;
    public static final int    MODULE_RECV_ERROR_CONNECTION     = -3;
    public static final int    MODULE_RECV_ERROR_ENCRYPT        = -2;
    public static final int    MODULE_RECV_ERROR_SENDING        = -4;
    public static final int    MODULE_RECV_ERROR_DECRYPT        = -6;
    public static final int    MODULE_RECV_ERROR_RECEPTION      = -5;
    public static final int    MODULE_RECV_ERROR_ACK_SENDING    = -7;
    public static final int    MODULE_RECV_ERROR_EOT_RECEPTION  = -8;
    public static final int    MODULE_RECV_ERROR_NC_TARGET      = -9;
    public static final int    MODULE_RECV_ERROR_NT_CANCEL      = -100;

    /**
     * Pad message ids run from 0 to 7, skip 8 to 13, then continue from 14 to 25, with PAD_ERROR
     * at 0 and PAD_SUCCESS at 1.
     */
    public static final int    PAD_ERROR                        = 0;
    public static final int    PAD_SUCCESS                      = 1;
    public static final int    PAD_REALTIME_XY                  = 2;
    public static final int    PAD_SIGN_DATA                    = 3;
    public static final int    PAD_SIGN_CANCEL                  = 4;
    public static final int    PAD_PIN                          = 5;
    public static final int    PAD_ENCRYPTED_PIN                = 6;
    public static final int    PAD_MESSAGE                      = 7;
    public static final int    PAD_SHARE_KEY                    = 14;
    public static final int    PAD_LINE_TOUCH                   = 15;
    public static final int    PAD_RAIL_PLUS                    = 16;
    public static final int    PAD_DCC_SELECT                   = 17;
    public static final int    PAD_HI_PLUS                      = 18;
    public static final int    PAD_PREPAY                       = 19;
    public static final int    PAD_CASHBEE                      = 20;
    public static final int    PAD_READER_INITIALIZATION        = 21;
    public static final int    PAD_READER_INTEGRITY             = 22;
    public static final int    PAD_READER_STATUS                = 23;
    public static final int    PAD_NUMBER_OF_MESSAGE            = 24;
    public static final int    PAD_INITIALIZATION               = 25;

    /**
     * Reader message ids run from 0 to 19 with no gaps. They reuse the same small numbers as the
     * PAD_ ids (READER_STATUS 2 equals PAD_REALTIME_XY), so the value alone does not say which set
     * it belongs to.
     */
    public static final int    READER_ERROR                     = 0;
    public static final int    READER_INITIALIZATION            = 1;
    public static final int    READER_STATUS                    = 2;
    public static final int    READER_INTEGRITY                 = 3;
    public static final int    READER_CARD_STATUS               = 4;
    public static final int    READER_CARD_DATA                 = 5;
    public static final int    READER_2ND_GENERATION            = 6;
    public static final int    READER_SHARE_KEY                 = 7;
    public static final int    READER_POINT_CARD                = 8;
    public static final int    READER_LOCK_MESSAGE              = 9;
    public static final int    READER_CARD_KIND                 = 10;
    public static final int    READER_POINT_ONE_CARD            = 11;
    public static final int    READER_POINT_ONE_CARD_FB         = 12;
    public static final int    READER_POINT_CARD_TOTAL          = 13;
    public static final int    READER_CARD_STATUS_SUB           = 14;
    public static final int    READER_PRINT_STATUS_SUB          = 15;
    public static final int    READER_REQ_SLEEPMOD              = 16;
    public static final int    READER_REQ_BATTETY_CHECK         = 17;  // 배터리상태 충전상태
    public static final int    READER_REQ_CONNECT_TIME          = 18;
    public static final int    READER_REQ_UPDATE_MODE          = 19;


    // Define Result Code
    public static final int    ERR_SPAD_PORT                         = 2101;
    /**
     * Pad errors use 2101 to 2199, with ERR_SPAD_OTHER at the top. GetErrMessage gives 2101 to
     * 2108 and 2199 the pad category. 2109 falls to the default category, though it still gets its
     * own detail text.
     */
    public static final int    ERR_SPAD_INIT                         = 2102;
    public static final int    ERR_SPAD_REQ_SIGN                     = 2103;
    public static final int    ERR_SPAD_REQ_SIGN_DATA                = 2104;
    public static final int    ERR_SPAD_RCV_SIGN_DATA                = 2105;
    public static final int    ERR_SPAD_REQ_PIN                      = 2106;
    public static final int    ERR_SPAD_RCV_PIN_DATA                 = 2107;
    public static final int    ERR_SPAD_SHARE_KEY					= 2108;
    public static final int    ERR_SPAD_REQ_ENC_PIN					= 2109;

    public static final int    ERR_SPAD_OTHER                        = 2199;

    /**
     * Reader errors use 2001 to 2099 and are declared out of numeric order. In GetErrMessage,
     * 2015, 2016 and 2018 are not among the reader-category labels. Their category is therefore
     * the default ERRMSG_COM text, while each still has its own detail.
     */
    public static final int ERR_READER_2NDGEN                        = 2007;
    public static final int ERR_READER_2NDGEN_FAIL                   = 2008;
    public static final int    ERR_READER_PORT                       = 2001;		// 포트 열기 실패
    public static final int    ERR_READER_INIT                       = 2002;		// 연결/초기화 실패
    public static final int    ERR_READER_INTEGRITY                  = 2003;		// 무결성 점검 실패
    public static final int    ERR_READER_REQ_CARD                   = 2004;		// 카드정보 요청
    public static final int    ERR_READER_FALLBACK 			        = 2005;		// fallback 발생
    public static final int    ERR_READER_RCV_DATA 			        = 2006;		// 카드정보 수신 데이터 오류
    public static final int    ERR_READER_CASHIC_NOT 			    = 2009;		// 현금IC카드 아님
    public static final int    ERR_READER_CASHIC_ACC 			    = 2010;		// 계좌정보 없음
    public static final int    ERR_READER_CASHIC_INFO			    = 2011;		// 카드정보 오류
    public static final int    ERR_READER_CASHIC_ACC2			    = 2012;		// 복수계좌
    public static final int    ERR_READER_VERSION  			        = 2013;		// 미지원 기능
    public static final int    ERR_READER_SHAREKEY 			        = 2014;		// 키공유 실패
    public static final int    ERR_READER_IC_INSERT_ERR               = 2015;
    public static final int    ERR_READER_MS_READ_ERR                 = 2016;
    public static final int    ERR_READER_FALLBACK_ERR                = 2017;
    public static final int    ERR_READER_CONN_ERR                    = 2018;      // 리더기 연결 오류
    public static final int    ERR_READER_OTHER                       = 2099;		// 기타 오류

    /**
     * CAT errors 2201 to 2206 and 2299 are labelled in both switches, so each one gets ERRMSG_CAT
     * as its category and its own detail.
     */
    public static final int    ERR_CAT_PORT 			 = 2201;	// 포트열기 실패
    public static final int    ERR_CAT_INIT 			 = 2202;	// 연결/초기화 실패
    public static final int    ERR_CAT_ENQ				 = 2203;	// 통신확인 실패
    public static final int    ERR_CAT_WRITE_DATA		 = 2204;	// 데이터전송 실패
    public static final int    ERR_CAT_PRINT_LENGTH 	 = 2205;	// 출력 길이 오류
    public static final int    ERR_CAT_PRINT		 	 = 2206;	// 전표 출력 오류
    public static final int    ERR_CAT_OTHER         = 2299;	// 기타 오류

    /**
     * The 2301 to 2399 band mixes ERR_RF_ and ERR_RC_ names, with the RC values declared from 2314
     * down to 2307. Every code defined in this band is a case in both switches and gets ERRMSG_RF
     * as its category.
     */
    public static final int    ERR_RF_PORT                  			= 2301;		// 포트열기 실패
    public static final int    ERR_RF_INIT                  			= 2302;		// 연결/초기화 실패
    public static final int    ERR_RF_REQUEST               			= 2303;		// 요청 실패
    public static final int    ERR_RF_RCV_FAIL             				= 2304;		// 데이터 수신 실패
    public static final int    ERR_RF_RCV_DATA              			= 2305;		// 수신 데이터 오류
    public static final int    ERR_RC_TMONY_NOT_SUPPORT     			= 2306;		// 지원하지 않는 카드식별자
    public static final int    ERR_RC_CARDBAL_ERROR         			= 2314;	// 거래시 카드잔액이 이전보다 감소
    public static final int    ERR_RC_DIFFERENCE			    		= 2313;	// 첫번째거래와 다른 카드
    public static final int    ERR_RC_INVALID_CARD		    		= 2312;	// 지원가능한 카드아님
    public static final int    ERR_RC_INVALID_PARAM		    		= 2311;	// 잘못된 명령
    public static final int    ERR_RC_INVALID_ISSUER_ID		    	= 2310;	// 카드확인시, 잘못된 발행사코드
    public static final int    ERR_RC_REQ_RECOVERY		    		= 2309;	// 결제시도 실패한 트랜젝션
    public static final int    ERR_RC_REQ_REPURCHASE		    		= 2308;	// 결제 실패, 재시도 가능
    public static final int    ERR_RC_INVALID_CONDITION		    	= 2307;	// 거래 조건 상이
    public static final int    ERR_RC_SAMBAL_ERROR		    		= 2315;	// SAM 잔액 부족
    public static final int    ERR_RC_BAL_ERROR				    	= 2316;	// 카드 잔액 부족
    public static final int    ERR_RC_CARD_ERROR				    = 2317;	//카드 인식 오류
    public static final int    ERR_RC_NOEXIST_LOG				    = 2318;	// 마지막 거래내역이 없음
    public static final int    ERR_RC_SAM_ERROR1				    = 2319;	// SAM 응답 오류
    public static final int    ERR_RC_SAM_ERROR2				    = 2320;	// 내역/개수 오류
    public static final int    ERR_RC_SAM_ERROR3				    = 2321;	// 미정의 거래
    public static final int    ERR_RC_BC_NOT_SELECT			    	= 2322;	// 거래가능 복수카드
    public static final int    ERR_RC_BC_NOT_CHOICE			    	= 2323;	// 사용 카드 선택
    public static final int    ERR_RC_CANCEL                     		= 2324;	// 결제 Cancel
    public static final int    ERR_RC_NO_SIGNATURE					= 2325;	// 서명값 존재하지 않음
    public static final int    ERR_RC_OTHER_CARD					    = 2326;	// 다른 APP.의 카드
    public static final int    ERR_RC_NO_CARD						= 2327;	// 카드 미 존재
    public static final int    ERR_RC_MORE_CARDS						= 2328;	// 여러 카드
    public static final int    ERR_RC_NOT_ACCEPT						= 2329;	// 카드 리더기에 미 등록된 카드
    public static final int    ERR_RC_NO_SAM						    = 2330;	// SAM 존재하지 않음
    public static final int    ERR_RC_INVALID_DATA                    = 2331;	// 요청 데이터 오류
    public static final int    ERR_RC_FAILURE							= 2332;	// 처리실패
    public static final int    ERR_RF_NOT_SUPPORT                     = 2333;	// 미지원 기능
    public static final int    ERR_RC_APDU_ERROR						= 2334;	// APDU 응답오류
    public static final int    ERR_RF_COM_ERROR				= 2398;			// 전문응답오류
    public static final int    ERR_RF_OTHER					= 2399;		// 기타 오류

    /**
     * QR errors 2401 to 2404 and 2499 get ERRMSG_QR as their category, and ERR_QR_TIME_OUT maps to
     * the ERRMSG_QR_TIME_OUT text.
     */
    public static final int    ERR_QR_PORT 		= 2401;		// 포트열기 실패
    public static final int    ERR_QR_RCV_FAIL 	= 2402;		// 데이터 수신 실패
    public static final int    ERR_QR_RCV_DATA 	= 2403;		// 수신 데이터 오류
    public static final int    ERR_QR_TIME_OUT	= 2404;
    public static final int    ERR_QR_OTHER         = 2499;		// 기타 오류

    /**
     * VAN errors 3001 to 3003, 3010 and 3099 get ERRMSG_VAN as their category, and 3010 maps to
     * the ERRMSG_VAN_NT_INVALID detail.
     */
    public static final int    ERR_VAN_COMM 		 = 3001;	// 통신 실패
    public static final int    ERR_VAN_NT_CANCEL 	 = 3002;	// 망취소 발생
    public static final int    ERR_VAN_NT_CANCEL_FAIL = 3003;	// 망취소 실패
    public static final int    ERR_VAN_NT_INVALID	= 3010;
    public static final int    ERR_VAN_OTHER        = 3099;	// 기타 오류

    /**
     * Common errors 1000 to 1099 have no category label in GetErrMessage, so their category is the
     * default ERRMSG_COM text. Each one except ERR_COM_OTHER has its own detail, and ERR_COM_OTHER
     * reaches the default detail, which has the same text as ERRMSG_COM_OTHER.
     */
    public static final int    ERR_COM_CANCEL 	= 1000;			// 거래 취소됨
    public static final int    ERR_COM_TELEGRAM = 1001;		// 전문 오류
    public static final int    ERR_COM_LOG 		= 1002;		// 로그생성 실패
    public static final int    ERR_COM_ALREADY 	= 1003;		// 이전거래 미완료
    public static final int    ERR_COM_TIMEOUT 	= 1004;		// 시간 초과
    public static final int    ERR_COM_CASHIC 	= 1005;		// 현금IC 결제필요
    public static final int    ERR_COM_CARDBIN 	= 1006;		// 카드BIN확인 오류
    public static final int    ERR_COM_PERMISSION 	= 1007;		// 권한 확인 필요
    public static final int    ERR_COM_ANR 	= 1008;		//  캣연결 앱 비정상 종료
    public static final int    ERR_COM_OTHER 	= 1099;

    /**
     * 3080 and 3081 lie inside the 3001 to 3099 span used by VAN errors. GetErrMessage lists the
     * VAN codes one by one, so these two get the default category rather than ERRMSG_VAN.
     */
    public static final int ERR_KSNFC_PAYMENT_INFO_ERR                = 3080;	    // 결제 정보 오류
    public static final int ERR_KSNFC_APPROVAL_INFO_ERR               = 3081;       // 승인 정보 오류

    /**
     * Zero is the one success code GetErrMessage knows: its case 0 yields the SUCMSG_CAT and
     * SUCMSG_CAT_PRINT texts.
     */
    public static final int SUC_CAT_PRINT_CODE                          = 0;

    /**
     * GetErrMessage does not read these constants; it writes string literals with the same text.
     * Editing a constant here therefore leaves the method's output unchanged unless the matching
     * literal is edited too.
     */
    public static final String ERRMSG_RC_INVALID_PARAM              = "명령 오류";
    public static final String ERRMSG_RC_REQ_REPURCHASE             = "재거래 요청";
    public static final String ERRMSG_RC_INVALID_CONDITION          = "거래 조건 상이";
    public static final String ERRMSG_RC_TMONY_NOT_SUPPORT          = "사용불가 카드";
    public static final String ERRMSG_RC_CARDBAL_ERROR              = "카드 잔액 이상";
    public static final String ERRMSG_RC_SAMBAL_ERROR               = "SAM 잔액 부족";
    public static final String ERRMSG_RC_BAL_ERROR                  = "카드 잔액 부족";
    public static final String ERRMSG_RC_CARD_ERROR                 = "카드 인식 오류";
    public static final String ERRMSG_RC_NOEXIST_LOG                = "마지막 거래 없음";
    public static final String ERRMSG_RC_SAM_ERROR1                 = "SAM 응답 오류";
    public static final String ERRMSG_RC_SAM_ERROR2                 = "내역 / 개수 오류";
    public static final String ERRMSG_RC_BC_NOT_SELECT              = "거래 가능 카드 X";
    public static final String ERRMSG_RC_BC_NOT_CHOICE              = "사용 카드 선택 X";
    public static final String ERRMSG_RC_INVALID_ISSUER_ID          = "거래불가 발행사";
    public static final String ERRMSG_RC_REQ_RECOVERY               = "취소 (복구)요청";
    public static final String ERRMSG_RC_MORE_CARDS                 = "여러장 카드 입력";
    public static final String ERRMSG_RC_FAILURE                    = "처리 실패";
    public static final String ERRMSG_RC_NO_SIGNATURE               = "서명값 미 존재";
    public static final String ERRMSG_RC_NO_SAM                     = "SAM 없음";
    public static final String ERRMSG_RC_NOT_ACCEPT                 = "미 지원 카드";
    public static final String ERRMSG_RC_SAM_ERROR3                 = "미정의 거래";
    public static final String ERRMSG_RC_CANCEL                     = "Terminal Cancel";
    public static final String ERRMSG_RC_DIFFERENCE                 = "동일한 카드 아님";
    public static final String ERRMSG_RC_INVALID_CARD               = "지원 불가 카드";
    public static final String ERRMSG_RC_NO_CARD                    = "카드 미 존재";
    public static final String ERRMSG_RC_OTHER_CARD                 = "다른 APP 카드";
    public static final String ERRMSG_RC_INVALID_DATA               = "요청 데이터 오류";
    public static final String ERRMSG_RC_APDU_ERROR                 = "카드APDU응답오류";

    public static final String ERRMSG_READER_CASHIC_NOT             = "현금IC카드 아님";
    public static final String ERRMSG_READER_CASHIC_ACC             = "계좌정보 없음";
    public static final String ERRMSG_READER_CASHIC_INFO            = "카드정보 오류";
    public static final String ERRMSG_READER_CASHIC_ACC2            = "복수계좌 카드";
    public static final String ERRMSG_READER_VERSION                = "미지원 기능";
    public static final String ERRMSG_READER_IC_INSERT              = "IC카드 미삽입";
    public static final String ERRMSG_READER_MS_READ                = "MS리딩 실패";
    public static final String ERRMSG_READER_2NDGEN_FAIL            = "2nd Gen 실패 - 2";
    /**
     * This is the only text here with an embedded newline, so it takes two lines wherever it is
     * shown as is.
     */
    public static final String ERRMSG_READER_FALLBACK_ERR           = "인식할 수 없는 카드입니다. \n카드를 확인해 주세요.";
    public static final String SUCMSG_CAT_PRINT                     = "출력 정상";
    public static final String ERRMSG_VAN_NT_INVALID                = "유효하지 않은 IP, Port 정보";
    public static final String ERRMSG_KSNFC_APPROVAL_INFO_ERR           = "승인 정보 오류";
    public static final String ERRMSG_KSNFC_PAYMENT_INFO_ERR               = "결제 정보 오류";

    /**
     * SUCMSG_CAT is the category GetErrMessage returns for code 0, and ERRMSG_CAT is the one it
     * returns for the CAT error band.
     */
    public static final String SUCMSG_CAT                         	= "CAT단말기";
    public static final String ERRMSG_CAT                   		= "CAT단말기 오류";
    public static final String ERRMSG_CAT_PRINT_LENGTH         		= "출력 길이 오류";
    public static final String ERRMSG_CAT_PRINT               		= "전표 출력 오류";
    public static final String ERRMSG_CAT_OTHER                   	= "기타 오류";
    public static final String ERRMSG_CAT_ENQ         		    	= "통신확인 실패";
    public static final String ERRMSG_CAT_INIT                	 	= "연결/초기화 실패";
    public static final String ERRMSG_CAT_PORT                		= "포트열기 실패";
    public static final String ERRMSG_CAT_WRITE_DATA         		= "데이터전송 실패";

    /**
     * ERRMSG_COM has the same text GetErrMessage uses as the category for any code it has no label
     * for.
     */
    public static final String ERRMSG_COM                   		= "오류";
    public static final String ERRMSG_COM_LOG                      	= "로그생성 실패";
    public static final String ERRMSG_COM_TIMEOUT                 	= "시간 초과";
    public static final String ERRMSG_COM_CASHIC                 	= "현금IC 결제필요";
    public static final String ERRMSG_COM_ALREADY                  	= "이전거래 미완료";
    public static final String ERRMSG_COM_CANCEL					= "거래 취소됨";
    public static final String ERRMSG_COM_TELEGRAM               	= "전문 오류";
    public static final String ERRMSG_COM_CARDBIN					= "카드BIN확인 오류";
    public static final String ERRMSG_COM_ANR						= "비정상 종료";
    /**
     * The CAT, COM, RF, READER, QR, VAN and SPAD groups all use this same catch-all text, so the
     * detail alone does not identify the group; the category string does.
     */
    public static final String ERRMSG_COM_OTHER                   	= "기타 오류";
    public static final String ERRMSG_COM_PERMISSION 	= "권한 확인 필요";

    public static final String ERRMSG_RF_OTHER					= "기타 오류";
    public static final String ERRMSG_RF_PORT					= "포트열기 실패";
    public static final String ERRMSG_RF_INIT					= "연결/초기화 실패";
    public static final String ERRMSG_RF_REQUEST					= "요청 실패";
    public static final String ERRMSG_RF_RCV_DATA                       	= "수신 데이터 오류";
    public static final String ERRMSG_RF_RCV_FAIL                      = "데이터 수신 실패";
    public static final String ERRMSG_RF							= "RF장비 오류";
    public static final String ERRMSG_RF_NOT_SUPPORT					= "미지원 기능";
    public static final String ERRMSG_RF_COM_ERROR					= "전문응답오류";

    public static final String ERRMSG_READER						= "리더기 오류";
    public static final String ERRMSG_READER_OTHER               	= "기타 오류";
    public static final String ERRMSG_READER_PORT               	= "포트열기 실패";
    public static final String ERRMSG_READER_INIT                	= "연결/초기화 실패";
    public static final String ERRMSG_READER_INTEGRITY          	= "무결성 점검 실패";
    public static final String ERRMSG_READER_REQ_CARD             	= "카드 요청 실패";
    public static final String ERRMSG_READER_FALLBACK               = "fall-back 발생";
    public static final String ERRMSG_READER_RCV_DATA             	= "수신 데이터 오류";
    public static final String ERRMSG_READER_2NDGEN             	= "2nd Gen 실패";
    /**
     * This text differs from ERRMSG_SPAD_SHARE_KEY only by a space, so an exact string comparison
     * between the two fails.
     */
    public static final String ERRMSG_READER_SHAREKEY              	= "키공유 실패";
    public static final String ERRMSG_RADER_CONN_ERR            = "리더기 연결 오류";

    public static final String ERRMSG_QR                   		    = "QR장비 오류";
    public static final String ERRMSG_QR_OTHER                   	= "기타 오류";
    public static final String ERRMSG_QR_PORT                	 	= "포트열기 실패";
    public static final String ERRMSG_QR_RCV_FAIL                	= "데이터 수신 실패";
    public static final String ERRMSG_QR_RCV_DATA                	= "수신 데이터 오류";
    public static final String ERRMSG_QR_TIME_OUT                  = "시간 초과";

    public static final String ERRMSG_VAN                   		= "VAN 승인 오류";
    public static final String ERRMSG_VAN_OTHER                   	= "기타 오류";
    public static final String ERRMSG_VAN_COMM                		= "통신 실패";
    public static final String ERRMSG_VAN_NT_CANCEL         		= "망취소 발생";
    public static final String ERRMSG_VAN_NT_CANCEL_FAIL           	= "망취소 실패";

    public static final String ERRMSG_SPAD                  		= "사인패드 오류";
    public static final String ERRMSG_SPAD_OTHER                  	= "기타 오류";
    public static final String ERRMSG_SPAD_PORT              	  	= "포트열기 실패";
    public static final String ERRMSG_SPAD_INIT               		= "연결/초기화 실패";
    public static final String ERRMSG_SPAD_REQ_SIGN                	= "서명 요청 실패";
    public static final String ERRMSG_SPAD_REQ_SIGN_DATA         	= "서명 완료 실패";
    public static final String ERRMSG_SPAD_RCV_SIGN_DATA           	= "서명 데이터 오류";
    public static final String ERRMSG_SPAD_REQ_PIN                	= "PIN 요청 실패";
    public static final String ERRMSG_SPAD_RCV_PIN_DATA           	= "PIN 데이터 오류";
    public static final String ERRMSG_SPAD_SHARE_KEY              	= "키 공유 실패";
    public static final String ERRMSG_SPAD_REQ_ENC_PIN            	= "ENC PIN 요청실패";

    /**
     * These bytes hold the ASCII control values their names refer to. Because they are non-final,
     * they cannot be case labels in a switch.
     */
    public static byte STX = 2;
    public static byte ETX = 3;
    public static byte EOT = 4;
    public static byte ENQ = 5;
    public static byte ACK = 6;
    public static byte NAK = 21;
    public static byte CR = 13;
    public static byte SOH = 1;
    public static byte DLE = 16;
    /**
     * These two status bytes are also non-final, so a reassignment anywhere changes them for every
     * reader.
     */
    public  static byte SUC_STATUS = 79;
    public  static byte ERR_STATUS = 70;
    /**
     * Print selections are the Strings "0" to "3", not ints, so they are compared with equals.
     * Because the fields are non-final, they cannot be labels in a String switch.
     */
    public static String DEF_PRINT_NONE		                = "0";
    public static String DEF_PRINT_CUSTOMER		            = "1";
    public static String DEF_PRINT_MERCHANT		            = "2";
    public static String DEF_PRINT_TOTAL		            = "3";

    /**
     * Each field holds the digit of its own name as a String, so an int setting must be converted,
     * for example with String.valueOf, before it is compared with equals.
     */
    public static String DEF_SIGNPAD_AUTO_TIME1		            = "1";
    public static String DEF_SIGNPAD_AUTO_TIME2		            = "2";
    public static String DEF_SIGNPAD_AUTO_TIME3		            = "3";
    public static String DEF_SIGNPAD_AUTO_TIME4		            = "4";
    public static String DEF_SIGNPAD_AUTO_TIME5		            = "5";

    /**
     * 28 is the ASCII file separator control value.
     */
    public static byte FS = 28;        //구분자

    /**
     * These results start at ERROR_SUCCESS = 0 and count up to 6 for the failure kinds. Unlike the
     * MODULE_RECV_ERROR_ values they are positive, so a sign test does not separate them.
     */
    public static int ERROR_SUCCESS = 0;
    public static int ERROR_STX = 1;
    public static int ERROR_DATA_LACK = 2;
    public static int ERROR_DATA_OVER = 3;
    public static int ERROR_ETX = 4;
    public static int ERROR_LRC = 5;
    public static int ERROR_UNKNOWN_DATA = 6;

    /**
     * TELEX_END holds the same two values as ETX followed by CR, but as literals, so reassigning
     * ETX or CR does not update it. It is one shared array, so writing to an element changes it
     * for every user.
     */
    public static byte[] TELEX_END = {3, 13};

    /**
     * 27 is the ASCII escape value.
     */
    public static byte ESC = 27;

    /**
     * Fills MSG[0] with a category label and MSG[1] with a detail text for ERR_CODE and returns
     * nothing, so the caller reads the result from its own array. MSG must be non-null with at
     * least two slots. A null array throws NullPointerException, and a one-slot array gets MSG[0]
     * written before MSG[1] throws ArrayIndexOutOfBoundsException. Slots past 1 are left
     * untouched. Example: 2005 yields ERRMSG_READER and ERRMSG_READER_FALLBACK texts, 1004 yields
     * ERRMSG_COM and ERRMSG_COM_TIMEOUT, and an unknown 42 yields ERRMSG_COM and ERRMSG_COM_OTHER.
     */
    public static void GetErrMessage(int ERR_CODE, String[] MSG)
    {
        // The first pass picks the category from the code's band. Each branch ends in break and
        // the default covers every unlisted code, so MSG[0] is written on every call.
        switch(ERR_CODE)
        {
            // Only an exact 0 matches here, so negative values such as the MODULE_RECV_ERROR_
            // codes reach the default.
            case 0:
                MSG[0] = "CAT단말기";
                break;
            // Case labels must stay distinct within a switch: adding a constant whose value
            // already appears as a label here is a compile error.
            case ERR_VAN_COMM:
            case ERR_VAN_NT_CANCEL:
            case ERR_VAN_NT_CANCEL_FAIL:
            case ERR_VAN_NT_INVALID:
            case ERR_VAN_OTHER:
                MSG[0] = "VAN 승인 오류";
                break;
            // All RF and RC codes share one category, so MSG[0] does not tell them apart; the
            // second switch does.
            case ERR_RF_PORT:
            case ERR_RF_INIT:
            case ERR_RF_REQUEST:
            case ERR_RF_RCV_FAIL:
            case ERR_RF_RCV_DATA:
            case ERR_RC_TMONY_NOT_SUPPORT:
            case ERR_RC_INVALID_CONDITION:
            case ERR_RC_REQ_REPURCHASE:
            case ERR_RC_REQ_RECOVERY:
            case ERR_RC_INVALID_ISSUER_ID:
            case ERR_RC_INVALID_PARAM:
            case ERR_RC_INVALID_CARD:
            case ERR_RC_DIFFERENCE:
            case ERR_RC_CARDBAL_ERROR:
            case ERR_RC_SAMBAL_ERROR:
            case ERR_RC_BAL_ERROR:
            case ERR_RC_CARD_ERROR:
            case ERR_RC_NOEXIST_LOG:
            case ERR_RC_SAM_ERROR1:
            case ERR_RC_SAM_ERROR2:
            case ERR_RC_SAM_ERROR3:
            case ERR_RC_BC_NOT_SELECT:
            case ERR_RC_BC_NOT_CHOICE:
            case ERR_RC_CANCEL:
            case ERR_RC_NO_SIGNATURE:
            case ERR_RC_OTHER_CARD:
            case ERR_RC_NO_CARD:
            case ERR_RC_MORE_CARDS:
            case ERR_RC_NOT_ACCEPT:
            case ERR_RC_NO_SAM:
            case ERR_RC_INVALID_DATA:
            case ERR_RC_FAILURE:
            case ERR_RF_NOT_SUPPORT:
            case ERR_RC_APDU_ERROR:
            case ERR_RF_COM_ERROR:
            case ERR_RF_OTHER:
                MSG[0] = "RF장비 오류";
                break;
            // Reader codes that have a detail text in the second switch but are missing from this
            // list fall to the default category below.
            case ERR_READER_PORT:
            case ERR_READER_INIT:
            case ERR_READER_INTEGRITY:
            case ERR_READER_REQ_CARD:
            case ERR_READER_FALLBACK:
            case ERR_READER_RCV_DATA:
            case ERR_READER_2NDGEN:
            case ERR_READER_2NDGEN_FAIL:
            case ERR_READER_CASHIC_NOT:
            case ERR_READER_CASHIC_ACC:
            case ERR_READER_CASHIC_INFO:
            case ERR_READER_CASHIC_ACC2:
            case ERR_READER_VERSION:
            case ERR_READER_SHAREKEY:
            case ERR_READER_FALLBACK_ERR:
            case ERR_READER_OTHER: //2099
                MSG[0] = "리더기 오류";
                break;
            case ERR_CAT_PORT:
            case ERR_CAT_INIT:
            case ERR_CAT_ENQ:
            case ERR_CAT_WRITE_DATA:
            case ERR_CAT_PRINT_LENGTH:
            case ERR_CAT_PRINT:
            case ERR_CAT_OTHER:
                MSG[0] = "CAT단말기 오류";
                break;
            case ERR_SPAD_PORT:
            case ERR_SPAD_INIT:
            case ERR_SPAD_REQ_SIGN:
            case ERR_SPAD_REQ_SIGN_DATA:
            case ERR_SPAD_RCV_SIGN_DATA:
            case ERR_SPAD_REQ_PIN:
            case ERR_SPAD_RCV_PIN_DATA:
            case ERR_SPAD_SHARE_KEY:
            case ERR_SPAD_OTHER:
                MSG[0] = "사인패드 오류";
                break;
            case ERR_QR_PORT:
            case ERR_QR_RCV_FAIL:
            case ERR_QR_RCV_DATA:
            case ERR_QR_TIME_OUT:
            case ERR_QR_OTHER:
                MSG[0] = "QR장비 오류";
                break;
            // Unlisted codes reach this label. They include every ERR_COM_ value, the KSNFC codes,
            // the 99xx codes, 2109, and reader codes 2015, 2016 and 2018.
            default:
                MSG[0] = "오류";
                break;
        }

        // The second pass does not depend on the first. It picks the detail by exact code, so a
        // code can get a specific detail under the general category, as 1004 does.
        switch(ERR_CODE)
        {
            // Code 0 is reported as a print success, matching SUC_CAT_PRINT_CODE.
            case 0:
                MSG[1] = "출력 정상";
                break;
            case ERR_CAT_WRITE_DATA:
                MSG[1] = "데이터전송 실패";
                break;
            case ERR_CAT_PRINT_LENGTH:
                MSG[1] = "출력 길이 오류";
                break;
            case ERR_CAT_PRINT:
                MSG[1] = "전표 출력 오류";
                break;
            case ERR_CAT_OTHER:
                MSG[1] = "기타 오류";
                break;
            case ERR_CAT_ENQ:
                MSG[1] = "통신확인 실패";
                break;
            case ERR_CAT_INIT:
                MSG[1] = "연결/초기화 실패";
                break;
            case ERR_CAT_PORT:
                MSG[1] = "포트열기 실패";
                break;
            // The common codes appear only in this switch; the first pass has no case for them and
            // gives them the default category.
            case ERR_COM_LOG:
                MSG[1] = "로그생성 실패";
                break;
            case ERR_COM_TIMEOUT:
                MSG[1] = "시간 초과";
                break;
            case ERR_COM_CASHIC:
                MSG[1] = "현금IC 결제필요";
                break;
            case ERR_COM_ALREADY:
                MSG[1] = "이전거래 미완료";
                break;
            case ERR_COM_CANCEL:
                MSG[1] = "거래 취소됨";
                break;
            case ERR_COM_TELEGRAM:
                MSG[1] = "전문 오류";
                break;
            case ERR_COM_CARDBIN:
                MSG[1] = "카드BIN확인 오류";
                break;
            case ERR_COM_ANR:
                MSG[1] = "비정상 종료";
                break;
            case ERR_RF_PORT:
                MSG[1] = "포트열기 실패";
                break;
            case ERR_RF_INIT:
                MSG[1] = "연결/초기화 실패";
                break;
            case ERR_RF_REQUEST:
                MSG[1] = "요청 실패";
                break;
            case ERR_RF_OTHER:
                MSG[1] = "기타 오류";
                break;
            case ERR_RF_RCV_FAIL:
                MSG[1] = "데이터 수신 실패";
                break;
            case ERR_RF_RCV_DATA:
                MSG[1] = "수신 데이터 오류";
                break;
            case ERR_RC_TMONY_NOT_SUPPORT:
                MSG[1] = "사용불가 카드";
                break;
            case ERR_RC_BAL_ERROR:
                MSG[1] = "카드 잔액 부족";
                break;
            case ERR_RC_CARDBAL_ERROR:
                MSG[1] = "카드 잔액 이상";
                break;
            case ERR_RC_SAMBAL_ERROR:
                MSG[1] = "SAM 잔액 부족";
                break;
            case ERR_RC_NOEXIST_LOG:
                MSG[1] = "마지막 거래 없음";
                break;
            case ERR_RC_SAM_ERROR1:
                MSG[1] = "SAM 응답 오류";
                break;
            case ERR_RC_SAM_ERROR2:
                MSG[1] = "내역 / 개수 오류";
                break;
            case ERR_RC_SAM_ERROR3:
                MSG[1] = "미정의 거래";
                break;
            case ERR_RC_BC_NOT_SELECT:
                MSG[1] = "거래 가능 카드 X";
                break;
            case ERR_RC_BC_NOT_CHOICE:
                MSG[1] = "사용 카드 선택 X";
                break;
            case ERR_RC_INVALID_ISSUER_ID:
                MSG[1] = "거래불가 발행사";
                break;
            case ERR_RC_REQ_RECOVERY:
                MSG[1] = "취소 (복구)요청";
                break;
            case ERR_RC_NO_SIGNATURE:
                MSG[1] = "서명값 미 존재";
                break;
            case ERR_RC_OTHER_CARD:
                MSG[1] = "다른 APP 카드";
                break;
            case ERR_RC_NO_CARD:
                MSG[1] = "카드 미 존재";
                break;
            case ERR_RC_MORE_CARDS:
                MSG[1] = "여러장 카드 입력";
                break;
            case ERR_RC_NO_SAM:
                MSG[1] = "SAM 없음";
                break;
            case ERR_RC_INVALID_DATA:
                MSG[1] = "요청 데이터 오류";
                break;
            case ERR_RC_FAILURE:
                MSG[1] = "처리 실패";
                break;
            case ERR_VAN_COMM:
                MSG[1] = "통신 실패";
                break;
            case ERR_VAN_NT_CANCEL:
                MSG[1] = "망취소 발생";
                break;
            case ERR_VAN_NT_CANCEL_FAIL:
                MSG[1] = "망취소 실패";
                break;
            case ERR_VAN_NT_INVALID:
                MSG[1] = "유효하지 않은 IP, Port 정보";
                break;
            case ERR_VAN_OTHER:
                MSG[1] = "기타 오류";
                break;
            // The pad port text is the same one used for CAT, RF, reader and QR ports, and the
            // init text is shared with CAT, RF and reader, so only MSG[0] says which device
            // failed.
            case ERR_SPAD_PORT:
                MSG[1] = "포트열기 실패";
                break;
            case ERR_SPAD_INIT:
                MSG[1] = "연결/초기화 실패";
                break;
            case ERR_SPAD_REQ_SIGN:
                MSG[1] = "서명 요청 실패";
                break;
            case ERR_SPAD_REQ_SIGN_DATA:
                MSG[1] = "서명 완료 실패";
                break;
            case ERR_SPAD_RCV_SIGN_DATA:
                MSG[1] = "서명 데이터 오류";
                break;
            case ERR_SPAD_REQ_PIN:
                MSG[1] = "PIN 요청 실패";
                break;
            case ERR_SPAD_SHARE_KEY:
                MSG[1] = "키 공유 실패";
                break;
            case ERR_SPAD_OTHER:
                MSG[1] = "기타 오류";
                break;
            case ERR_SPAD_RCV_PIN_DATA:
                MSG[1] = "PIN 데이터 오류";
                break;
            case ERR_SPAD_REQ_ENC_PIN:
                MSG[1] = "ENC PIN 요청실패";
                break;
            case ERR_RC_INVALID_CARD:
                MSG[1] = "지원 불가 카드";
                break;
            case ERR_RC_INVALID_PARAM:
                MSG[1] = "명령 오류";
                break;
            case ERR_RC_INVALID_CONDITION:
                MSG[1] = "거래 조건 상이";
                break;
            case ERR_RC_CANCEL:
                MSG[1] = "Terminal Cancel";
                break;
            case ERR_RC_REQ_REPURCHASE:
                MSG[1] = "재거래 요청";
                break;
            case ERR_RC_DIFFERENCE:
                MSG[1] = "동일한 카드 아님";
                break;
            case ERR_RF_NOT_SUPPORT:
                MSG[1] = "미지원 기능";
                break;
            case ERR_RC_CARD_ERROR:
                MSG[1] = "카드 인식 오류";
                break;
            case ERR_RC_NOT_ACCEPT:
                MSG[1] = "미 지원 카드";
                break;
            case ERR_READER_PORT:
                MSG[1] = "포트열기 실패";
                break;
            case ERR_READER_INIT:
                MSG[1] = "연결/초기화 실패";
                break;
            case ERR_READER_INTEGRITY:
                MSG[1] = "무결성 점검 실패";
                break;
            case ERR_READER_REQ_CARD:
                MSG[1] = "카드 요청 실패";
                break;
            case ERR_READER_FALLBACK:
                MSG[1] = "fall-back 발생";
                break;
            case ERR_READER_RCV_DATA:
                MSG[1] = "수신 데이터 오류";
                break;
            case ERR_READER_2NDGEN:
                MSG[1] = "2nd Gen 실패";
                break;
            case ERR_READER_2NDGEN_FAIL:
                MSG[1] = "2nd Gen 실패 - 2";
                break;
            case ERR_READER_CASHIC_NOT:
                MSG[1] = "현금IC카드 아님";
                break;
            case ERR_READER_CASHIC_ACC:
                MSG[1] = "계좌정보 없음";
                break;
            case ERR_READER_CASHIC_INFO:
                MSG[1] = "카드정보 오류";
                break;
            case ERR_READER_CASHIC_ACC2:
                MSG[1] = "복수계좌 카드";
                break;
            case ERR_READER_VERSION:
                MSG[1] = "미지원 기능";
                break;
            case ERR_READER_SHAREKEY:
                MSG[1] = "키공유 실패";
                break;
            case ERR_READER_IC_INSERT_ERR:
                MSG[1] = "IC카드 미삽입";
                break;
            case ERR_READER_MS_READ_ERR:
                MSG[1] = "MS리딩 실패";
                break;
            case ERR_READER_FALLBACK_ERR:
                MSG[1] = "인식할 수 없는 카드입니다. \n카드를 확인해 주세요.";
                break;
            case ERR_READER_OTHER:
                MSG[1] = "기타 오류";
                break;
            case ERR_READER_CONN_ERR:
                MSG[1] = "리더기 연결 오류";
                break;
            case ERR_QR_PORT:
                MSG[1] = "포트열기 실패";
                break;
            case ERR_QR_RCV_FAIL:
                MSG[1] = "데이터 수신 실패";
                break;
            case ERR_QR_RCV_DATA:
                MSG[1] = "수신 데이터 오류";
                break;
            case ERR_QR_OTHER:
                MSG[1] = "기타 오류";
                break;
            case ERR_QR_TIME_OUT:
                MSG[1] = "시간 초과";
                break;
            case ERR_RF_COM_ERROR:
                MSG[1] = "전문응답오류";
                break;
            case ERR_RC_APDU_ERROR:
                MSG[1] = "카드APDU응답오류";
                break;
            // These three codes come last, but order does not matter among case labels. All three
            // still get the default category from the first pass.
            case ERR_COM_PERMISSION:
                MSG[1] = "권한 확인 필요";
                break;
            case ERR_KSNFC_APPROVAL_INFO_ERR:
                MSG[1] = "승인 정보 오류";
                break;
            case ERR_KSNFC_PAYMENT_INFO_ERR:
                MSG[1] = "결제 정보 오류";
                break;
            // Anything not listed gets the shared catch-all text, including ERR_COM_OTHER, the
            // 99xx codes, 4001, 4002 and 10001. Any int is accepted, and none raises an error
            // here.
            default:
                MSG[1] = "기타 오류";
                break;
        }
    }
}
