/*
 * Holds the app-wide settings and device connection state for a card terminal app, as an
 * Application subclass that lives as long as the process. onCreate first creates the reader, sign
 * pad and CAT state holders, the reader data parser and the sound player. It then loads server,
 * daemon, sign pad, reader and log settings from the DBHelper settings tables. Last, it restores
 * saved connection details from three SharedPreferences files. ReaderDeviceData parses a reader
 * info response and passes the model number to setReaderModelNo, which sets firmware feature flags
 * and the reader's print flag. The server address fields and isBackground are static, so every
 * holder of this object sees the same values.
 */
package com.garvelia.kscat_a.common;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;
import android.widget.Toast;

import com.garvelia.kscat_a.R;
import com.garvelia.kscat_a.sqlite.DBHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * The inner classes are non-static so they can reach this Application's context, its
 * SharedPreferences and setReaderModelNo directly.
 */
public class StateSetting extends Application {

    /**
     * Only onTrimMemory writes this flag, and it only ever sets it to true; no code in this class
     * sets it back to false.
     */
    public static boolean isBackground = false; // 백그라운드 상태 여부
    public static boolean DEBUG         = false;

    //------------------------------------------------------------------------
    // 접속설정
    private String    mSendIP     = "";
    private int       mSendPort   = 0;
    private String    mDEVCheck   = "1";          // TEST 여부
    private String    mPrintType  = GarveLiaCode.DEF_PRINT_NONE; // default : none
    private boolean   mPrintUse   = false;
    private boolean   mCashNoMaskCheck = false;
    private boolean   mSignAutoCheck   = false;  // 자동 서명
    private boolean   mSignSaveCheck   = false;  // 서명 저장
    private boolean   mFallbackProcess = true;   // 폴백 처리
    private String    mLanguage        = "ko";   // 통신 언어
    private boolean   mReceiptHeadFootFlag = false; // 영수증 헤드 풋터 사용여부
    private String    mReceiptHeader       = ""; // 영수증 헤더
    private String    mReceiptFooter       = ""; // 영수증 푸터
    private String    mSignAutoTime      = "1"; // 자동 서명 시간
    private String    mReaderTimeOut     = "99"; // 리더기 IC 인식 대기시간

    private String    mBizNo             = "";   // 사업자 번호
    private String    mBizInfo           = "";   // 사업자 정보
    private String    mUserInfo          = "";   // 사용자 정보
    private String    mTRstatus          = "";
    private String    mDptId             = "";

    private String    mSwModelNo        = "#####KSCAT-A2030";    // 소프트웨어 모델번호
    private String    mReaderModelNo    = "";   // 리더기 모델번호

    /**
     * Starts at 1 and only moves through setRowIndex or rowIndexIncrease, so callers own any reset
     * between print jobs.
     */
    private int       mRowIndex          = 1;    // 프린터 data index
    public int        mVATRate           = 10;   // 부가세율
    public int        mServiceRate       = 0;    // 봉사료율
    public int        mServiceChargeType = 0;    // 봉사료 서비스
    public int        mPaymentTitleFontSize = 25; // 결제창 타이틀 글씨 크기
    public int        mPaymentSubMsgFontSize = 14; // 결제창 부가문구 글씨 크기

    // 펌웨어별 기능 관리
    public boolean mLockType  = false;      // LOCK 기능 여부
    public boolean mMotorType = false;      // MOTOR 기능 여부
    /**
     * These three flags are set only by setReaderModelNo, and only when the model number is
     * exactly 16 characters long; otherwise they keep their previous values.
     */
    public boolean mDongleType = false;     // 동글방식

    private int     mLogType    = 0;     // App. 로그 타입

    private boolean mAddInfoSetting = false;
    private boolean mRun        = false; // Cat 작동 중 체크 여부



    //------------------------------------------------------------------------
    public CATState       mCATState;
    /**
     * Built in onCreate before the DB settings are read; its own constructor loads the sound
     * settings, so it is usable as soon as onCreate has passed this point.
     */
    public SoundPlay      soundPlay;
    public ReaderState    mReaderState;
    public SignPadState   mSignPadState;
    public ReaderDeviceData mReaderDeviceData;

    public static  String callPackageName = "";

    // 실사용 서버(real) / 개발서버(test) 주소
    private static String REAL_IP = "203.0.113.10";
    /**
     * Static, so setTestIP and setRealIP overwrite them for the whole process and not just for
     * this instance.
     */
    private static String TEST_IP = "203.0.113.20";
    private static int PORT = 9563;


    /**
     * TRIM_MEMORY_UI_HIDDEN is the level Android reports when all of the app's UI has gone out of
     * view; other trim levels leave isBackground unchanged.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (level == TRIM_MEMORY_UI_HIDDEN) { // 백그라운드 상태일 때
            isBackground = true; // 백그라운드 상태임을 표시
        }
    }

    /**
     * 애플리케이션 프로세스가 시작될 때 호출되는 메소드입니다.
     * 장치 상태 객체와 사운드를 초기화하고, DB 및 SharedPreferences 에 저장된 설정값을 읽어옵니다.
     */

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("StateSetting", "call onCreate");

        //------------------------------------------------------
        // 리더기 연결 정보 초기화
        mReaderDeviceData = new ReaderDeviceData();

        // The state holders must exist before the preference blocks below fill them, and before
        // any ReaderDeviceData.SetData call, because setReaderModelNo writes the print flag into
        // mReaderState.
        mReaderState  = new ReaderState();
        mSignPadState = new SignPadState();
        mCATState     = new CATState();

        // The application context is passed so the sound pool and its DBHelper are not tied to any
        // one activity.
        soundPlay = new SoundPlay(getApplicationContext());

        // DB 설정값 읽기
        loadDBSettings();

        // 리더기 연결정보 설정이 존재할 경우 처리
        SharedPreferences reader_settings = getSharedPreferences("Reader", 0);
        // A saved connection counts only when both ConnType and DevicePath are non-empty; mode 0
        // is MODE_PRIVATE. If either value is missing, the else branch marks the reader as not set
        // and its fields keep their empty defaults.
        if(!reader_settings.getString("ConnType", "").equals("") && !reader_settings.getString("DevicePath", "").equals("")) {
            mReaderState.setConnType(reader_settings.getString("ConnType", ""));
            mReaderState.setDevicePath(reader_settings.getString("DevicePath", ""));
            mReaderState.setDeviceName(reader_settings.getString("DeviceName", ""));
            mReaderState.setDeviceSerialNo(reader_settings.getString("DeviceSerialNo", ""));
            // 38400 is used when no baudRate key was ever saved, which matches the field default
            // in ReaderState.
            mReaderState.setDeviceBaudRate(reader_settings.getInt("baudRate", 38400));
            mReaderState.setSetFlag(true);
        }
        // 리더기 연결정보 설정이 없음
        else {
            mReaderState.setSetFlag(false);
        }

        // 서명패드 연결정보 설정이 존재할 경우 처리
        SharedPreferences signpad_settings = getSharedPreferences("SignPad", 0);
        // Same rule as the reader: both ConnType and DevicePath must be present for the sign pad
        // to be marked as set.
        if(!signpad_settings.getString("ConnType", "").equals("") && !signpad_settings.getString("DevicePath", "").equals("")) {
            mSignPadState.setConnType(signpad_settings.getString("ConnType", ""));
            mSignPadState.setDevicePath(signpad_settings.getString("DevicePath", ""));
            mSignPadState.setDeviceName(signpad_settings.getString("DeviceName", ""));
            mSignPadState.setDeviceSerialNo(signpad_settings.getString("DeviceSerialNo", ""));
            mSignPadState.setDeviceBaudRate(signpad_settings.getInt("baudRate", 38400));
            mSignPadState.setSetFlag(true);
        }
        // 서명패드 연결정보 설정이 없음
        else {
            mSignPadState.setSetFlag(false);
        }

        // CAT 연결정보 설정이 존재할 경우 처리
        SharedPreferences cat_settings = getSharedPreferences("CAT", 0);
        // The CAT connection is restored like the others but has no baud rate, because CATState
        // keeps none.
        if(!cat_settings.getString("ConnType", "").equals("") && !cat_settings.getString("DevicePath", "").equals("")) {
            mCATState.setConnType(cat_settings.getString("ConnType", ""));
            mCATState.setDevicePath(cat_settings.getString("DevicePath", ""));
            mCATState.setDeviceName(cat_settings.getString("DeviceName", ""));
            mCATState.setDeviceSerialNo(cat_settings.getString("DeviceSerialNo", ""));
            mCATState.setSetFlag(true);
        }
        // CAT 연결정보 설정이 없음
        else {
            mCATState.setSetFlag(false);
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.e("StateSetting", "call onTerminate");
    }

    /**
     * Each loader reads one settings group on its own, so a missing group leaves only its own
     * fields at their defaults. Server settings come first so mSendIP and mSendPort are set even
     * when every other group is empty.
     */
    private void loadDBSettings() {
        getServerSettingDB(); // 서버정보 DB에서 설정값 확인
        getDaemonSettingDB(); // back daemon 관련 설정값 확인
        getSignPadSettingDB(); // signpad 설정값 확인
        getReaderSettingDB(); // reader 설정값 확인
        getLogSettingDB();
    }

    // Log 설정값 DB에서 가져오기
    public void getLogSettingDB() {
        HashMap<String,String> map = new HashMap<String,String>();
        DBHelper dbHelper = new DBHelper(getApplicationContext());
        // When the Log group exists but LogType is absent or not numeric, Integer.parseInt throws
        // a NumberFormatException and onCreate does not finish.
        map = dbHelper.getAppSettings("Setting","Log");
        if(map.size() > 0) {
            setLogType(Integer.parseInt(map.get("LogType")));
        }
    }

    // Reader 설정값 DB에서 가져오기
    public void getReaderSettingDB() {
        HashMap<String,String> map = new HashMap<String,String>();
        DBHelper dbHelper = new DBHelper(getApplicationContext());
        // The reader timeout is kept as a string; a missing cardTimeOut key replaces the default
        // "99" with null.
        map = dbHelper.getAppSettings("addSetting","reader");
        if(map.size() > 0) {
            setReaderTimeOut(map.get("cardTimeOut"));
        }
    }

    // signpad 설정값 DB에서 가져오기
    public void getSignPadSettingDB() {
        HashMap<String,String> map = new HashMap<String,String>();
        DBHelper dbHelper = new DBHelper(getApplicationContext());
        // Boolean.parseBoolean yields true only for "true", ignoring case, so a missing signAuto
        // key turns auto-sign off.
        map = dbHelper.getAppSettings("addSetting","SignPad");
        if(map.size() > 0) {
            setSignAutoCheck(Boolean.parseBoolean(map.get("signAuto")));
            setSignAutoTime(map.get("signAutoTime"));
        }
    }

    // daemon 설정값 DB에서 가져오기
    public void getDaemonSettingDB() {
        HashMap<String,String> map = new HashMap<String,String>();
        DBHelper dbHelper = new DBHelper(getApplicationContext());
        map = dbHelper.getAppSettings("addSetting","daemon");
        if(map.size() > 0) {
            // Strings are copied as they are, so any missing key here (printType, language,
            // receipt header or footer) stores null over the field default.
            setPrintType(map.get("printType"));
            setPrintUse(Boolean.parseBoolean(map.get("printUse")));
            setCashNoMaskCheck(Boolean.parseBoolean(map.get("cashNoMaskCheck")));
            setAddInfoSetting(Boolean.parseBoolean(map.get("addInfo")));
            setSignSaveCheck(Boolean.parseBoolean(map.get("signSaveCheck")));
            setReceiptHeadFootFlag(Boolean.parseBoolean(map.get("receiptHeadFootFlag")));
            setLanguage(map.get("language"));
            setReceiptHeader(map.get("receiptHeader"));
            setReceiptFooter(map.get("receiptFooter"));
            // The font size setters skip null, so a missing size key keeps the default of 25 or
            // 14, but a non-numeric value throws.
            setPaymentTitleFontSize(map.get("titleFontSize"));
            setPaymentSubMsgFontSize(map.get("SubMsgFontSize"));

            // A missing FallbackProcess key parses to false, which overrides the field default of
            // true.
            setFallbackProcess(Boolean.parseBoolean(map.get("FallbackProcess")));
        }
    }

    // DB에 있는 server 설정값 읽기 및 체크
    public void getServerSettingDB() {
        // Picks the destination server. A stored devCheck of "0" uses the stored IP and port. Any
        // other stored value uses REAL_IP with the fixed PORT. No stored group at all falls back
        // to the fixed real address and PORT. Each branch ends with mSendIP, mSendPort and
        // mDEVCheck all set.
        HashMap<String,String> map = new HashMap<String,String>();
        DBHelper dbHelper = new DBHelper(getApplicationContext());
        map = dbHelper.getAppSettings("addSetting","server");
        if(map.size() > 0) {
            // The group must include devCheck; if it is absent, map.get returns null and the
            // equals call throws.
            if(map.get("devCheck").equals("0")) {
                setTestIP(map.get("IP"));
                setSendPort(map.get("port"));
                setDEVCheck("0");
            }
            else {
                // REAL_IP is passed back into its own setter, which keeps its value and copies it
                // into mSendIP.
                setRealIP(getRealIp());
                setSendPort(String.valueOf(PORT));
                setDEVCheck("1");
            }
        }
        else {
            // With no server group stored, the real address literal is written into the static
            // REAL_IP and mSendIP, and the port becomes PORT (9563).
            setDEVCheck("1");
            setRealIP("203.0.113.10");
            setSendPort(String.valueOf(PORT));
        }
    }

    //------------------------------------------------------------------------
    // Macro
    public String getAppVersion()               { return "V2.0.30(20250903-01)"; } // App. 버전
    /**
     * Both IP setters also overwrite mSendIP, so the last one called decides where getSendIP
     * points.
     */
    public void setTestIP(String ip)           { TEST_IP=ip;  mSendIP=ip; }
    public String getTestIp()                   { return TEST_IP; }
    public void setRealIP(String ip)           { REAL_IP=ip;  mSendIP=ip; }
    public String getRealIp()                   { return REAL_IP; }
    public String getSendIP()                   { return mSendIP; }

    /**
     * The port arrives as text from the DB; for example "9563" becomes 9563, while null or
     * non-numeric text throws NumberFormatException.
     */
    public void setSendPort(String SendPort)   { mSendPort = Integer.parseInt(SendPort); }
    public int getSendPort()                    { return mSendPort; }
    public void setDEVCheck(String devCheck)   { mDEVCheck = devCheck; }
    public String getDEVCheck()                 { return mDEVCheck; }

    public void setPrintType(String type)       { this.mPrintType = type; }
    public String getPrintType()                { return this.mPrintType; }
    public void setPrintUse(boolean use) { this.mPrintUse=use; }
    public boolean isPrintUse()         { return this.mPrintUse; }
    public void setCashNoMaskCheck(boolean check) { this.mCashNoMaskCheck = check; }
    public boolean isCashNoMaskCheck()  { return this.mCashNoMaskCheck; }
    public void setSignAutoCheck(boolean check) { this.mSignAutoCheck=check; }
    public boolean isSignAutoCheck()    { return this.mSignAutoCheck; }
    public void setSignSaveCheck(boolean check) { this.mSignSaveCheck=check; }
    public boolean isSignSaveCheck() { return this.mSignSaveCheck; }
    public void setFallbackProcess(boolean use) { this.mFallbackProcess=use; }
    public boolean isFallbackProcess()  { return this.mFallbackProcess; }
    public void setReceiptHeadFootFlag(boolean flag) { this.mReceiptHeadFootFlag = flag; }
    public boolean isReceiptHeadFootFlag()  { return this.mReceiptHeadFootFlag; }
    public void setLanguage(String lang) { this.mLanguage=lang; }
    public String getLanguage()         { return this.mLanguage; }

    public void setReceiptHeader(String header) { this.mReceiptHeader=header; }
    public String getReceiptHeader()     { return this.mReceiptHeader; }
    public void setReceiptFooter(String footer) { this.mReceiptFooter=footer; }
    public String getReceiptFooter()     { return this.mReceiptFooter; }
    public void setSignAutoTime(String time) { this.mSignAutoTime=time; }
    public String getSignAutoTime()     { return this.mSignAutoTime; }
    public void setReaderTimeOut(String time) { this.mReaderTimeOut=time; }
    public String getReaderTimeOut()     { return this.mReaderTimeOut; }

    public void setBizNo(String bizNo) { this.mBizNo=bizNo; }
    public String getBizNo()            { return this.mBizNo; }
    public void setBizInfo(String bizInfo) { this.mBizInfo=bizInfo; }
    public String getBizInfo()          { return this.mBizInfo; }
    public void setUserInfo(String userInfo) { this.mUserInfo=userInfo; }
    public String getUserInfo()         { return this.mUserInfo; }
    public void setTRstatus(String trStatus) { this.mTRstatus=trStatus; }
    public String getTRstatus()         { return this.mTRstatus; }
    public void setDptId(String dptId) { this.mDptId=dptId; }
    public String getDptId()            { return this.mDptId; }

    public void setSwModelNo(String modelNo) {this.mSwModelNo = modelNo; }
    public String getSwModelNo()        { return this.mSwModelNo; }
    public void setReaderModelNo(String modelNo) {
        // Model numbers shorter or longer than 16 characters are stored, but the checks below are
        // skipped, so the feature flags and print flag keep their previous values. Every substring
        // below ends at index 12 or less, so the length check also keeps substring in range.
        this.mReaderModelNo = modelNo;

        // 모델명에 따른 장치별 기능 처리
        if(mReaderModelNo.length() == 16) {
            // The prefix checks are tried in order and the first match wins. All three flags are
            // cleared first, so only the matching branch's own flag ends up set.
            mLockType = mMotorType = mDongleType = false;
            // Example: a 16-character model starting with "#KSR-TTM210" fails the four lock
            // prefixes, matches here with its first 11 characters, and ends with only mMotorType
            // true. It matches none of the printer prefixes, so the print flag becomes false.
            if(mReaderModelNo.substring(0, 11).equals("#KSR-TDR210")) {
                mLockType = true;
            }
            else if(mReaderModelNo.substring(0, 11).equals("#KSR-TCP210")) {
                mLockType = true;
            }
            else if(mReaderModelNo.substring(0, 12).equals("###KSR-TCP21")) {
                mLockType = true;
            }
            else if(mReaderModelNo.substring(0, 7).equals("#DCR200")) {
                mLockType = true;
            }
            else if(mReaderModelNo.substring(0, 11).equals("#KSR-TTM210")) {
                mMotorType = true;
            }
            else if(mReaderModelNo.substring(0, 11).equals("###KSP-6000")) {
                mDongleType = true;
            }
            else if(mReaderModelNo.substring(0, 12).equals("#SPAY-9000KS")) {
                mDongleType = true;
            }
            else if(mReaderModelNo.substring(0, 10).equals("######KS10")) {
                mDongleType = true;
            }
            else if(mReaderModelNo.substring(0, 12).equals("######KSP-S5")) {
                mDongleType = true;
            }
            else if(mReaderModelNo.substring(0, 12).equals("######KSP-S6")) {
                mDongleType = true;
            }

            // 프린터 사용 모델인지 체크
            if(mReaderModelNo.substring(0, 12).equals("######KSR-04") || mReaderModelNo.substring(0, 12).equals("#####KSR-04A") || mReaderModelNo.substring(0, 12).equals("#####E600MKS")) {
                // The printer check is independent of the feature chain above, so a model can get
                // both a feature flag and a print flag; the result is stored on mReaderState, not
                // in a field here.
                mReaderState.setPrintFlag(true);
            }
            else if(mReaderModelNo.substring(0, 12).equals("###SPP-R215K")) {
                mReaderState.setPrintFlag(true);
            }
            else {
                mReaderState.setPrintFlag(false);
            }
        }
    }

    public String getReaderModelNo()    { return this.mReaderModelNo;}

    public void setRowIndex(int rowIndex) { mRowIndex = rowIndex; }  // 프린터 data index
    /**
     * The value is not bounded here; callers decide when to reset it with setRowIndex.
     */
    public void rowIndexIncrease()      { mRowIndex++; }             // 프린터 data index +1
    public int getRowIndex()            { return mRowIndex; }        // 프린터 data index

    public void setVatRate(int rate)    { mVATRate = rate; }
    public int getVatRate()             { return mVATRate; }
    public void setServiceRate(int rate) { mServiceRate = rate; }
    public int getServiceRate()         { return mServiceRate; }
    public void setPaymentTitleFontSize(String size) {
        // A null size leaves the current value in place; for example "30" becomes 30, while "abc"
        // throws NumberFormatException.
        if (size != null) {
            mPaymentTitleFontSize = Integer.parseInt(size);
        }
    }
    public int getPaymentTitleFontSize() { return mPaymentTitleFontSize; }

    public void setPaymentSubMsgFontSize(String size) {
        if (size != null) {
            mPaymentSubMsgFontSize = Integer.parseInt(size);
        }
    }
    public int getPaymentSubMsgFontSize() { return mPaymentSubMsgFontSize; }

    public void setServiceChargeType(int type) { mServiceChargeType = type; }
    public int getServiceChargeType()   { return mServiceChargeType; }

    public void setLogType(int type) {
        mLogType = type;
        // Utils.LOG_TYPE is static, so this also changes the log type for code that reads Utils
        // directly.
        Utils.LOG_TYPE = type;
    }
    public int getLogType() { return mLogType; }

    public void setAddInfoSetting(boolean set) { this.mAddInfoSetting=set;  }
    public boolean isAddInfoSetting() { return this.mAddInfoSetting; }


    /**
     * Wraps a SoundPool of 14 bundled clips, each with its own on/off switch and one shared
     * volume. Settings load from DBHelper in the constructor and are saved back by
     * saveSoundSettings. PlaySound reads the per-clip switches but not mTotalSwitch.
     */
    public class SoundPlay {

        SoundPool soundPool;
        /**
         * Volume on a 0 to 10 scale; PlaySound divides it by 10 to get the 0.0 to 1.0 range
         * SoundPool expects.
         */
        private float mVolume = 5;
        private boolean mTotalSwitch = false;
        /**
         * Maps SoundPool sound IDs to whether that clip may play; PlaySound uses the same integer
         * both as the key here and as the ID passed to play.
         */
        public HashMap<Integer,Boolean> soundMap = new HashMap<>();

        Context mContext;

        DBHelper dbHelper;

        public SoundPlay(Context context) {
            this.mContext = context;
            dbHelper = new DBHelper(mContext);

            initSound();
        }

        public void initSound() {
            // Up to 5 streams can play at once on the music stream; the final 0 is the sample-rate
            // quality argument.
            soundPool = new SoundPool( 5, AudioManager.STREAM_MUSIC, 0);

            loadSoundSettings();
        }

        // 사운드 ID 는 load 순서대로 1 부터 부여됨
        public void loadSoundSettings() {
            HashMap<String, String> map;
            map = dbHelper.getAppSettings("addSetting", "sound");
            // The stored group keeps one flag per clip under the keys "1" to "14", in the same
            // order as these load calls. A missing key becomes Boolean.valueOf(null), which is
            // false.
            if(map.size() > 0) {
                setVolume(Float.parseFloat(map.get("volume")));
                setTotalSwitch(Boolean.parseBoolean(map.get("total")));

                // The load order matters: PlaySound and saveSoundSettings rely on these fourteen
                // calls returning the IDs 1 to 14 in exactly this order.
                soundMap.put(soundPool.load(mContext, R.raw.approval, 1), Boolean.valueOf(map.get(String.valueOf(1))));
                soundMap.put(soundPool.load(mContext, R.raw.complete, 1), Boolean.valueOf(map.get(String.valueOf(2))));
                soundMap.put(soundPool.load(mContext, R.raw.reject, 1), Boolean.valueOf(map.get(String.valueOf(3))));
                soundMap.put(soundPool.load(mContext, R.raw.fall_back, 1), Boolean.valueOf(map.get(String.valueOf(4))));
                soundMap.put(soundPool.load(mContext, R.raw.ic_first, 1), Boolean.valueOf(map.get(String.valueOf(5))));
                soundMap.put(soundPool.load(mContext, R.raw.connect, 1), Boolean.valueOf(map.get(String.valueOf(6))));
                soundMap.put(soundPool.load(mContext, R.raw.connect_fail, 1), Boolean.valueOf(map.get(String.valueOf(7))));
                soundMap.put(soundPool.load(mContext, R.raw.sign, 1), Boolean.valueOf(map.get(String.valueOf(8))));
                soundMap.put(soundPool.load(mContext, R.raw.beep, 1), Boolean.valueOf(map.get(String.valueOf(9))));
                soundMap.put(soundPool.load(mContext, R.raw.error, 1), Boolean.valueOf(map.get(String.valueOf(10))));
                soundMap.put(soundPool.load(mContext, R.raw.insdel, 1), Boolean.valueOf(map.get(String.valueOf(11))));
                soundMap.put(soundPool.load(mContext, R.raw.ready, 1), Boolean.valueOf(map.get(String.valueOf(12))));
                soundMap.put(soundPool.load(mContext, R.raw.request, 1), Boolean.valueOf(map.get(String.valueOf(13))));
                soundMap.put(soundPool.load(mContext, R.raw.smartphone, 1), Boolean.valueOf(map.get(String.valueOf(14))));
            } else {
                // With no stored sound group, the volume becomes 5, the master switch is off, and
                // every clip is loaded but disabled.
                setVolume(5);
                setTotalSwitch(false);

                soundMap.put(soundPool.load(mContext, R.raw.approval, 1), false);
                soundMap.put(soundPool.load(mContext, R.raw.complete, 1), false);
                soundMap.put(soundPool.load(mContext, R.raw.reject, 1), false);
                soundMap.put(soundPool.load(mContext, R.raw.fall_back, 1), false);
                soundMap.put(soundPool.load(mContext, R.raw.ic_first, 1), false);
                soundMap.put(soundPool.load(mContext, R.raw.connect, 1), false);
                soundMap.put(soundPool.load(mContext, R.raw.connect_fail, 1), false);
                soundMap.put(soundPool.load(mContext, R.raw.sign, 1), false);
                soundMap.put(soundPool.load(mContext, R.raw.beep, 1), false);
                soundMap.put(soundPool.load(mContext, R.raw.error, 1), false);
                soundMap.put(soundPool.load(mContext, R.raw.insdel, 1), false);
                soundMap.put(soundPool.load(mContext, R.raw.ready, 1), false);
                soundMap.put(soundPool.load(mContext, R.raw.request, 1), false);
                soundMap.put(soundPool.load(mContext, R.raw.smartphone, 1), false);
            }
        }

        public void saveSoundSettings() {
            HashMap<String, String> map;

            map = new HashMap<String,String>();
            // Each key is written as the sound ID in decimal, which is the same "1" to "14" scheme
            // that loadSoundSettings reads back.
            for (Map.Entry<Integer, Boolean> entry : soundMap.entrySet()) {
                map.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
            map.put("volume", String.valueOf(getVolume()));
            map.put("total", String.valueOf(getTotalSwitch()));

            // The toast appears only when DBHelper reports that the write succeeded; a failed save
            // is silent.
            if(dbHelper.setAppSettings("addSetting", "sound", map)) {
                Toast toast = Toast.makeText(mContext, "설정이 저장되었습니다.",Toast.LENGTH_SHORT);
                toast.show();
            }
        }

        public void PlaySound(int idx) {
            // Example: the default volume 5 gives 0.5 for both the left and right channels.
            float volume = mVolume / 10;

            switch (idx) {
                case 1:
                    // Play arguments are priority 0, loop 0 (play once) and rate 1.0 (normal
                    // speed). Any idx outside 1 to 14 matches no case and plays nothing.
                    if(soundMap.get(1))
                        soundPool.play(1, volume, volume, 0, 0, 1.0f);
                    break;
                case 2:
                    if(soundMap.get(2))
                        soundPool.play(2, volume, volume, 0, 0, 1.0f);
                    break;
                case 3:
                    if(soundMap.get(3))
                        soundPool.play(3, volume, volume, 0, 0, 1.0f);
                    break;
                case 4:
                    if(soundMap.get(4))
                        soundPool.play(4, volume, volume, 0, 0, 1.0f);
                    break;
                case 5:
                    if(soundMap.get(5))
                        soundPool.play(5, volume, volume, 0, 0, 1.0f);
                    break;
                case 6:
                    if(soundMap.get(6))
                        soundPool.play(6, volume, volume, 0, 0, 1.0f);
                    break;
                case 7:
                    if(soundMap.get(7))
                        soundPool.play(7, volume, volume, 0, 0, 1.0f);
                    break;
                case 8:
                    if(soundMap.get(8))
                        soundPool.play(8, volume, volume, 0, 0, 1.0f);
                    break;
                case 9:
                    if(soundMap.get(9))
                        soundPool.play(9, volume, volume, 0, 0, 1.0f);
                    break;
                case 10:
                    if(soundMap.get(10))
                        soundPool.play(10, volume, volume, 0, 0, 1.0f);
                    break;
                case 11:
                    if(soundMap.get(11))
                        soundPool.play(11, volume, volume, 0, 0, 1.0f);
                    break;
                case 12:
                    if(soundMap.get(12))
                        soundPool.play(12, volume, volume, 0, 0, 1.0f);
                    break;
                case 13:
                    if(soundMap.get(13))
                        soundPool.play(13, volume, volume, 0, 0, 1.0f);
                    break;
                case 14:
                    if(soundMap.get(14))
                        soundPool.play(14, volume, volume, 0, 0, 1.0f);
                    break;
            }
        }

        public boolean getTotalSwitch() { return this.mTotalSwitch; }
        public float getVolume() {   return this.mVolume; }

        public void setTotalSwitch(boolean switchOn) {   this.mTotalSwitch=switchOn; }
        /**
         * Stored as given, without clamping to the 0 to 10 scale that PlaySound assumes.
         */
        public void setVolume(float volume) {
            mVolume=volume;
        };
    }


    //------------------------------------------------------------------------
    /**
     *  Reader 연결 상태 정보
     * */
    public class ReaderState {
        /**
         * True only when onCreate found a saved ConnType and DevicePath; the other fields are
         * meaningful only then.
         */
        private boolean setFlag = false;
        /**
         * Set by setReaderModelNo from the reader's model number, not by the saved connection
         * settings.
         */
        private boolean printFlag = false;
        private String connType = "";
        private String devicePath = "";
        private String deviceName = "";
        private String deviceSerialNo = "";
        private int baudRate = 38400;

        public void  setSetFlag(boolean flag) { this.setFlag=flag; }
        public boolean isSetFlag() {   return this.setFlag; }

        public void  setPrintFlag(boolean flag) { this.printFlag=flag; }
        public boolean isPrintFlag() {   return this.printFlag; }

        public void  setConnType(String type) { this.connType=type; }
        public String getConnType() { return this.connType; }

        public void  setDevicePath(String path) { this.devicePath=path; }
        public String getDevicePath() { return this.devicePath; }

        public void  setDeviceName(String name) { this.deviceName=name; }
        public String getDeviceName() { return this.deviceName; }
        
        public void setDeviceSerialNo(String serialNo) { this.deviceSerialNo=serialNo; }
        public String getDeviceSerialNo() { return this.deviceSerialNo; }
        
        public void setDeviceBaudRate(int baudRate) { this.baudRate = baudRate; }
        public int getDeviceBaudRate() { return this.baudRate; }
    }


    /**
     * SignPad 접속 정보
     */

    public class SignPadState {

        /**
         * Same layout as ReaderState but without a print flag; onCreate fills it from the
         * "SignPad" preferences.
         */
        private boolean setFlag = false;
        private String connType = "";
        private String devicePath = "";
        private String deviceName = "";
        private String deviceSerialNo = "";
        private int baudRate = 38400;

        public void  setSetFlag(boolean flag) { this.setFlag=flag; }
        public boolean isSetFlag() {   return this.setFlag; }

        public void  setConnType(String type) { this.connType=type; }
        public String getConnType() { return this.connType; }

        public void  setDevicePath(String path) { this.devicePath=path; }
        public String getDevicePath() { return this.devicePath; }

        public void  setDeviceName(String name) { this.deviceName=name; }
        public String getDeviceName() { return this.deviceName; }

        public void setDeviceSerialNo(String serialNo) { this.deviceSerialNo=serialNo; }
        public String getDeviceSerialNo() { return this.deviceSerialNo; }

        public void setDeviceBaudRate(int baudRate) { this.baudRate = baudRate; }
        public int getDeviceBaudRate() { return this.baudRate; }
    }


    /**
     * CAT 접속 정보
     */

    public class CATState {

        private boolean setFlag = false;
        /**
         * onCreate restores the connection fields but never touches this flag, so it stays false
         * unless some caller sets it.
         */
        private boolean printFalg = false;
        private String connType = "";
        private String devicePath = "";
        private String deviceName = "";
        private String deviceSerialNo = "";

        public void  setSetFlag(boolean flag) { this.setFlag=flag; }
        public boolean isSetFlag() {   return this.setFlag; }

        public void  setPrintFlag(boolean flag) { this.printFalg=flag; }
        public boolean isPrintFlag() {   return this.printFalg; }

        public void  setConnType(String type) { this.connType=type; }
        public String getConnType() { return this.connType; }

        public void  setDevicePath(String path) { this.devicePath=path; }
        public String getDevicePath() { return this.devicePath; }

        public void  setDeviceName(String name) { this.deviceName=name; }
        public String getDeviceName() { return this.deviceName; }
        
        public void setDeviceSerialNo(String serialNo) { this.deviceSerialNo=serialNo; }
        public String getDeviceSerialNo() { return this.deviceSerialNo; }
    }


    /**
     * Splits a reader info response into fixed-width byte fields. It also pushes the model number
     * into the outer settings and saves it to the "Variable" preferences.
     */
    public class ReaderDeviceData {
        public static final String TAG = "ReaderDeviceData";
        public byte[] modelNumber   = new byte[16];           // 펌웨어 모델명
        public byte[] serialNumber  = new byte[13];           // 펌웨어 시리얼 넘버
        public byte[] swVersion = new byte[3];                // 펌웨어 버전
        public byte[] keyVaridation = new byte[1];            // 키 유효성
        public byte[] useFormat = new byte[3];                // 사용 포맷
        public byte[] keyDate   = new byte[6];                // 키 다운로드 일자
        public byte[] emvDate   = new byte[6];                // EMV 설치 일자
        String mLog;

        public void SetData(byte[] data) {

            // Clear allocates fresh arrays, so any array a caller took from an earlier SetData
            // keeps its old bytes.
            Clear();

            // The response must hold at least 52 bytes (offset 46 plus 6). A shorter array makes a
            // later arraycopy throw after the model number has already been applied and saved.
            System.arraycopy(data, 4, modelNumber, 0, 16);                 // 펌웨어 모델명 4
            // Setting the model number here updates the lock, motor and dongle flags and the
            // reader print flag as a side effect.
            setReaderModelNo(Utils.byteToString(modelNumber,0, 16));

            SharedPreferences settings = getSharedPreferences("Variable", 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("ReaderModelNo", getReaderModelNo());
            // commit writes synchronously, so the saved ReaderModelNo is on disk before the
            // remaining fields are copied.
            editor.commit();

            // The fields follow each other with no gaps: 13 serial bytes from offset 20, then 3
            // version bytes at 33, 1 key-validity byte at 36, 3 format bytes at 37, and 6 bytes
            // each at 40 and 46.
            System.arraycopy(data, 20, serialNumber, 0, 13);               // 펌웨어 시리얼 넘버 20
            System.arraycopy(data, 33, swVersion, 0, 3);                   // 펌웨어 버전  33
            System.arraycopy(data, 36, keyVaridation, 0, 1);                // 키 유효성 36
            System.arraycopy(data, 37, useFormat, 0, 3);                   // 사용 포맷  37
            System.arraycopy(data, 40, keyDate, 0, 6);                // 키 다운로드 일자 40
            System.arraycopy(data, 46, emvDate, 0, 6);                // EMV 설치 일자 46
        }

        public void Clear() {
            // The array sizes here must match the lengths that SetData copies, or its arraycopy
            // calls would overrun.
            modelNumber   = new byte[16];         // 펌웨어 모델명              4
            serialNumber  = new byte[13];         // 펌웨어 시리얼 넘버        20
            swVersion     = new byte[3];           // 펌웨어 버전                33
            keyVaridation = new byte[1];            // 키 유효성              36
            useFormat     = new byte[3];          // 사용 포맷                  37
            keyDate       = new byte[6];           // 키 다운로드 일자         40
            emvDate       = new byte[6];           // EMV 설치 일자            46
        }
    }
}
