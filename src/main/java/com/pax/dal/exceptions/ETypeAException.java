package com.pax.dal.exceptions;

import com.pax.dal.utils.Utils;

/**
 * Maps each error code to a Chinese and an English message. Codes -1 to -13 sit beside positive
 * codes from 0x01 to 0xFF, and every code is distinct. Look an entry up by matching its code,
 * never by ordinal() or list position, because the entries are not in numeric order.
 */
public enum ETypeAException {
    /**
     * Receive Command Error
     * 接收应答命令字错误
     */
    RECEIVE_CMD_ERROR(-1, "接收应答命令字错误", "receive cmd error"),

    /**
     * Receive length error
     * 接收数据长度错误
     */
    RECEIVE_LEN_ERROR(-2, "接收数据长度错误", "receive length error"),

    /**
     * Receive response data error
     * 接收响应数据错误
     */
    RECEIVE_DATA_ERROR(-3, "接收响应数据错误", "receive response data error"),

    /**
     * Receive lrc error
     * 接收校验值错误
     */
    RECEIVE_LRC_ERROR(-4, "接收校验值错误", "receive check value error"),

    /**
     * cmd not equal error
     * 应答命令字和请求命令字不一致错误
     */
    CMD_NOT_EQUAL_ERROR(-5, "应答命令字和请求命令字不一致错误", "cmd not equal error"),

    /**
     * lrc not equal error
     * 数据校验值不一致错误
     */
    LRC_NOT_EQUAL_ERROR(-6, "数据校验值不一致错误", "check value not equal error"),

    /**
     * ins cmd not equal error
     * 扩展指令码不一致错误
     */
    INS_NOT_EQUAL_ERROR(-7, "扩展指令码不一致错误", "extend cmd not equal error"),
    /**
     * typea connect error;
     */
    TYPEA_CONNECT_ERROR(-8, "连接错误", "connect error"),

    /**
     * typea disconnect error;
     */
    TYPEA_DISCONNECT_ERROR(-9, "断开连接错误", "disconnect equal error"),

    /**
     * typea cancel data receive error;
     */
    TYPEA_CANCEL_RECV_ERROR(-10, "取消接收错误", "cancel receive error"),

    /**
     * typea receive data error;
     */
    TYPEA_RECV_ERROR(-11, "接收数据包错误", "receive error"),

    /**
     * typea incomplete data error;
     */
    TYPEA_INCOMPLETE_DATA_ERROR(-12, "数据不完整异常", "incomplete data error"),

    /**
     * typea sub cmd not equal error
     */
    SUB_CMD_NOT_EQUAL_ERROR(-13, "子命令不一致错误", "sub cmd not equal error"),

    /**
     * message packet length error
     * 数据包长度错误
     */
    PACKET_LENGTH_ERROR(0x01, "数据包长度错误", "packet length error"),

    /**
     * key index error
     * 密钥索引错误
     */
    KEY_INDEX_ERROR(0x02, "密钥索引错误", "key index error"),

    /**
     * mode error
     * Mode错误
     */
    MODE_ERROR(0x03, "Mode错误", "mode error"),

    /**
     * coordinate value error
     * 显示坐标值错误
     */
    COORDINATE_VALUE_ERROR(0x04, "显示坐标值错误", "coordinate value error"),

    /**
     * input length error
     * 允许输入长度错误
     */
    INPUT_LENGTH_ERROR(0x05, "允许输入长度错误", "input length error"),

    /**
     * cancel input
     * 用户取消输入
     */
    CANCEL_INPUT(0x06, "用户取消输入", "cancel input"),

    /**
     * input timeout error
     * 输入超时错误
     */
    INPUT_TIMEOUT_ERROR(0x07, "输入超时错误", "input timeout error"),

    /**
     * cancel dukpt input
     */
    CANCEL_DUKPT_INPUT(0x08, "取消输入（PINPAD 上按 CANCEL 键）", "Cancel input (press CANCEL on PINPAD)"),

    /**
     * pin not equal error
     * 两次输入的密码不一致错误
     */
    PIN_NOT_EQUAL_ERROR(0x09, "两次输入的密码不一致错误", "pin not equal error"),

    /**
     * entered empty error
     */
    ENTERED_EMPTY_ERROR(0x0a, "输入了空串（仅按 ENTER 键）", "Empty string entered (press ENTER key only)"),

    /**
     * key not exist error
     * 指定的密钥不存在
     */
    KEY_NOT_EXIST_ERROR(0x0b, "指定的密钥不存在", "key not exist error"),


    /**
     * memory error
     * 内存错误
     */
    MEMORY_ERROR(0x0c, "内存错误", "memory error"),

    /**
     * send lrc error
     * 发送校验值错误
     */
    SEND_LRC_ERROR(0x0d, "发送校验值错误", "send lrc error"),

    /**
     * tmk error
     * TMK错误
     */
    TMK_ERROR(0x0e, "TMK错误", "tmk error"),

    /**
     * mac2 not equal error
     * MAC2不相等错误
     */
    MAC2_NOT_EQUAL_ERROR(0x0f, "MAC2不相等错误", "mac2 not equal error"),

    /**
     * sequence no or line no error
     * 开始序号或结束序号或行数错误
     */
    SEQUENCE_NO_OR_LINE_NO_ERROR(0x10, "开始序号或结束序号或行数错误", "The starting sequence number or ending sequence number or the number of rows is wrong"),

    /**
     * short interval error
     * 连续两次输入的间隔时间未达到指定时长
     */
    SHORT_INTERVAL_ERROR(0x1A, "连续两次输入的间隔时间未达到指定时长", "short interval error"),

    /**
     * invalid key error
     * 指定的密钥无效
     */
    INVALID_KEY_ERROR(0x50, "指定的密钥无效", "invalid key error"),

    /**
     * ksn overflow error
     * KSN溢出错误
     */
    KSN_OVERFLOW_ERROR(0x51, "KSN溢出错误", "ksn overflow error"),
    /**
     * Codes 0x50 to 0x5F cover DUKPT and key-check-value results. Gaps such as 0x54, 0x55 and 0x5A
     * to 0x5E have no entry here, so a lookup on those values finds nothing.
     */
    NO_DUKPT_KEY_SPACE_ERROR(0x52, "无空闲的 DUKPT 密钥存储空间", "no dukpt key space error"),

    /**
     * invalid app no error
     * 无效的应用标志号
     */
    INVALID_APP_NO_ERROR(0x53, "无效的应用标志号", "invalid app no error"),

    /**
     * key check value not exist error
     * 指定密钥的校验字不存在
     */
    KEY_CHECK_VALUE_NOT_EXIST_ERROR(0x56, "指定密钥的校验字不存在", "key check value not exist error"),

    /**
     * bdk length error
     * 无效的密钥(BDK)长度
     */
    BDK_LENGTH_ERROR(0x57, "无效的密钥(BDK)长度", "bdk length error"),

    /**
     * ksn length error
     * 无效的密钥序号(KSN)长度
     */
    KSN_LENGTH_ERROR(0x58, "无效的密钥序号(KSN)长度", "ksn length error"),

    /**
     * key check value not equal error
     */
    KEY_CHECK_VALUE_NOT_EQUAL_ERROR(0x59, "指定密钥的校验字不符", "key check value not equal error"),

    /**
     * error: The key to be cleared does not exist
     */
    KEY_TO_BE_CLEARED_NOT_EXIST_ERROR(0x5F, "欲清除的密钥已不存在", "key to be cleared not exist error"),

    /**
     * pinpad cancel error
     */
    PINPAD_CANCEL_ERROR(0xC6, "PINPAD端取消", "pinpad cancel error"),
    /**
     * pinpad locked error
     */
    PINPAD_LOCKED_ERROR(0xCE, "PINPAD被锁", "pinpad locked error"),
    /**
     * unlock error
     */
    UNLOCK_ERRO(0xCF, "解锁失败", "unlock error"),

    /**
     * 0xEE is listed ahead of 0xD1 to 0xD4, so the codes do not rise in declaration order.
     */
    INVALID_CMD_ERROR(0xEE, "无效的命令请求字", "invalid cmd error"),

    /**
     * Codes above 0x7F do not fit a signed Java byte. Widen a received status byte with "b & 0xFF"
     * before comparing it. Without the mask, 0xFF read as a byte becomes -1 and matches
     * RECEIVE_CMD_ERROR instead of OTHER_ERROR, and 0xD1 becomes -47 and matches nothing.
     */
    TXK_ACCESS_ERROR(0xD1, "TXK 存取失败", "TXK access error"),
    WORKING_KEY_LENGTH_ERROR(0xD2, "工作密钥长度错", "working key length error"),
    CIPHER_FLAG_ERROR(0xD3, "扩展 MAC CihperFlag 错误或者 INPUTMODE 错误", "cipherflag or inputmode error"),
    CLEAR_BUTTON_ERROR(0xD4, "按clear键取消", "clear button error"),

    /**
     * Others error.
     * 其他错误
     */
    OTHER_ERROR(0xFF, "其他错误", "other error");

    /**
     * This value is the raw code the other methods compare against. Changing an existing number
     * changes how that code is reported.
     */
    private final int errCodeFromBasement;
    private final String errMsgEn;
    private final String errMsgCn;

    /**
     * The Chinese message comes before the English one here, which is the reverse of the field
     * order above. Keep that order when adding entries, or the two languages swap.
     */
    ETypeAException(int errCodeFromBasement, String errMsgCn, String errMsgEn) {
        this.errCodeFromBasement = errCodeFromBasement;
        this.errMsgEn = errMsgEn;
        this.errMsgCn = errMsgCn;
    }

    /**
     * The language is checked on every call and nothing is cached. The same constant can therefore
     * return different text if the Utils.isZh() result changes between calls.
     */
    public String getErrMsg() {
        if (Utils.isZh()) {
            return errMsgCn;
        } else {
            return errMsgEn;
        }
    }

    public int getErrCodeFromBasement() {
        return errCodeFromBasement;
    }
}
