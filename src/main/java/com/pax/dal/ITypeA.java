package com.pax.dal;

import com.pax.dal.entity.ApduRespInfo;
import com.pax.dal.entity.ApduSendInfo;
import com.pax.dal.entity.DUKPTResult;
import com.pax.dal.entity.EBeepMode;
import com.pax.dal.entity.EKeyCode;
import com.pax.dal.entity.EM1KeyType;
import com.pax.dal.entity.EM1OperateType;
import com.pax.dal.entity.PiccCardInfo;
import com.pax.dal.entity.PiccPara;
import com.pax.dal.entity.SM2KeyPair;
import com.pax.dal.entity.UartParam;
import com.pax.dal.exceptions.TypeAException;

/**
 * TypeA使用说明
 * <ol>
 * <li>调用 {@link #setComm(IComm)} 设置串口，调用 {@link #connect()} 来连接</li>
 * </ol>
 */
public interface ITypeA {

    ////////////////////////////////////////////////////////////////
    // 通讯控制 COMMUNICATION CONTROL

    /**
     * 设置串口，实现 {@link IComm} 接口
     *
     * @param comm 实现了 {@link IComm}接口的类的实例
     * @see IComm
     */
    void setComm(IComm comm)throws TypeAException;

    /**
     * 连接到TypeA
     */
    void connect()throws TypeAException;

    /**
     * 断开连接
     *
     * @see #connect()
     */
    void disconnect()throws TypeAException;

    /**
     * 取消接收指令(主要是协议解析涉及到一些超时时间，调用它马上强制中断接收线程)
     */
    void recovery()throws TypeAException;

    /**
     * 改变波特率
     *
     * @param baudrate {@link com.pax.dal.entity.EBaudrateSource#PINPAD} 对应的所有波特率
     *                 type:byte
     */
    void changeBaudRate(byte baudrate)throws TypeAException;

    /**
     * 打开键盘和打卡
     *
     * @param mode mode1：发送指令 0x58 控制 LCD 输出。 mode2：低七位控制要打开的设备（1 字节）： 0x01：键盘 0x02：读卡器 0x04：IC 卡
     *             type:byte
     * @param input   bit-7为 0 禁止 ICC，为 1 允许 ICC。
     *                type:byte
     */
    void setup(byte mode, byte input)throws TypeAException;

    /**
     * 打开键盘和打卡 带测试
     *
     * @param mode mode1：发送指令 0x58 控制 LCD 输出。 mode2：低七位控制要打开的设备（1 字节）： 0x01：键盘 0x02：读卡器 0x04：IC 卡
     *             type:byte
     * @param input   bit-7为 0 禁止 ICC，为 1 允许 ICC。<br>
     *                type:byte
     */
    void setupAndTest(byte mode, byte input)throws TypeAException;

    /**
     * 关闭键盘和打卡
     *
     * @param mode mode1：发送指令 0x58 控制 LCD 输出。 mode2：低七位控制要打开的设备（1 字节）： 0x01：键盘 0x02：读卡器 0x04：IC 卡
     *             type:byte
     */
    void remove(byte mode, byte input)throws TypeAException;

    ////////////////////////////////////////////////////////////////
    // 蜂鸣和 LED Beep and LEDs

    /**
     * 打开指定个数的led
     *
     * @param mode Mode1: 发送指令 0x56 且 Mode1 为 0x01，设置 PINPAD 触摸屏的系统蜂鸣音量。 Mode2: 范围:1-15, 0 为静音 type:byte
     */
    void ledControl(byte mode, byte input)throws TypeAException;

    /**
     * 控制 LED，状态：  开启（input=1）/ 关闭（input=0）/ 闪烁（input=3）
     *
     * @param mode  led number (from 0x01 to 0x04)
     *              type:byte
     * @param input 0x03：开闪烁 0x01：开灯 0x00：关灯
     *              type:byte
     */
    void setLed(byte mode, byte input)throws TypeAException;

    /**
     * Beep
     *
     * @param mode      beep mode
     * @param msDelayed beep time
     */
    void beep(EBeepMode mode, int msDelayed)throws TypeAException;

    ////////////////////////////////////////////////////////////////
    // 秘钥管理系统 KEY MANAGEMENT

    /**
     * 写入主秘钥
     *
     * @param mode       0x01 为写入 MPK，0x00 为写入 TEK。其余 RFU.
     *                   type:byte
     * @param number     密钥索引:mode为0x01 时, Number 范围 0-20;mode为0x00 时,Number 范围 0-99
     *                   type:byte
     * @param cipherData Initial vector - 写密钥时的解密 iv,已同步 POS 端它可以使用指定 MK，或者使用默认 MK  网上银行密钥：24 字节 Key 内容以 HEX 方式送入
     *                   type:byte[]
     */
    void writePlainKey(byte mode, byte number, byte[] cipherData)throws TypeAException;

    /**
     * 服务端下发秘钥，机器存储
     */
    void writeCipherKey(byte[] data)throws TypeAException;

    /**
     * 清空密钥区
     *
     * @see #writePlainKey
     */
    void eraseKey()throws TypeAException;

    /**
     * 擦除DUKPT秘钥
     *
     * @param mode         00 标准 DUKPT 密钥
     *                     type:byte
     * @param keySrc       MasterKey 密钥索引，取值范围[0x00,0x2F] 组号固定为 0x00
     *                     type:byte
     * @param encryptType0 0x00 系统消息密钥（SM）  0x01 交换密钥（KEK）
     */
    void eraseDUKPTKey(byte mode, byte keySrc, byte encryptType0)throws TypeAException;

    /**
     * 写入 TIK
     *
     * @param keyRole             组索引（GroupIndex）
     *                            type:byte
     * @param tpkIndex            密钥索引（KeyIndex）
     *                            type:byte
     */
    void writeTIK(byte keyRole, byte tpkIndex, byte[] tpkType, byte[] updateTpkCheckVaule) throws TypeAException;

    /**
     * 加密 PIN
     *
     * @param groupIndex        GroupIndex 取值范围[0x00,0x0F] 组索引（GroupIndex[0x00:0x0F]）
     * @param keyIndex          KeyIndex 取值范围[0x00,0x0F] 密钥索引（KeyIndex[0x00:0x0F]）
     * @param entryModeAndPinKB 输入 PIN 模式 0：输入 16 位 PIN，第 17 位自动补 0； 1：输入 16 位 PIN，第 17 位自动补 F；
     *                          2：输入超过 16 个数字且仅接收第 17 位补 0；
     *                          3：输入 PIN 没有输入长度限制，最大 12 位，第 13 位自动填充 F
     *                          4~9：保留
     *                          A：网银密码键盘输入流水
     * @param blockFormat       PIN Block 格式
     * @param cardNo            对于 ANSX9.8 格式来说，卡号左起 3~14 共 12 位参与组合块加密，不足 12 位不补零。(ANSX9.8(format 0) )
     * @param pinEnterTimeout   pin 输入超时时间。如果不需要 PIN，返回空串。
     */
    byte[] getPinBlock(boolean isPinByPass, byte groupIndex, byte keyIndex, byte entryModeAndPinKB, byte blockFormat, byte[] cardNo, int pinEnterTimeout)throws TypeAException;

    /**
     * 加密 PIN
     *
     * @param cardNo          for ansi9^8
     * @param pinEnterTimeout maxium time to input pin,ms, 0~60s
     * @return the pin cipher data. null if no pin input.
     */
    byte[] getPinBlock(byte[] cardNo, int pinEnterTimeout)throws TypeAException;

    /**
     * 交易密钥 PINBLOCK
     *
     * @param nKeyIndex         密钥索引 网上银行密钥索引：0x12 转账密钥索引：0x13
     * @param aucCardNo         卡号
     * @param nFirstScreenFlag  GetPinBlock 第一屏处理标志 0：显示上一屏提示（EnterPin:或CheckPin：）； 1：不显示上一屏内容；
     */
    byte[] getSM4PinBlock(byte nKeyIndex, byte[] aucCardNo, int nFirstScreenFlag)throws TypeAException;

    /**
     * from one master key to derived a working key
     *
     * @param number    密钥索引:mode为0x01 时, Number 范围 0-20;mode为0x00 时,Number 范围 0-99
     *                  type:byte
     * @param sourceKey type:byte
     * @param type      0x01：derive TAK(parameter4-7 fixed 00 00 00 00) 0x02：derive TEK
     *                  type:byte
     * @param group     // 计算的源密钥组索引表 type:byte
     */
    void derivedTWK(byte number, byte sourceKey, byte type, byte group)throws TypeAException;

    ////////////////////////////////////////////////////////////////
    // 计算摘要信息 CRYPT CALCULATION

    /**
     * create DES cipher or plain data
     *
     * @param mode   00 解密, 01 加密
     *               type:byte
     * @param number 密钥索引:mode为0x01 时, Number 范围 0-20;mode为0x00 时,Number 范围 0-99
     *               type:byte
     * @param data   次长度必须为 8 的整倍数.
     *               type:byte[]
     *               定长 8Byte, 不足 8Byte 补 00
     */
    byte[] calcDes(byte mode, byte number, byte[] data)throws TypeAException;

    /**
     * create DES cipher or plain data
     *
     * @param keyInfo Key Struct  <p>密钥配置信息
     *                0x00	保留
     *                0x01	Master Key
     *                0x02	TIK
     *                0x03	Interface Key
     *                0x04	UDK
     *                0x10000	Master Key
     *                0x100001	TEK
     *                0x100002	TAK
     *
     *                <p>算法类型
     *                0x00	SM4
     *                0x01	AES
     * @param data    次长度必须为 8 的整倍数.
     *                type:byte[]
     *                定长 8Byte, 不足 8Byte 补 00
     */
    byte[] calcExtDes(byte keyInfo, byte[] data)throws TypeAException;

    /**
     * SM4算法
     *
     * @param data flag==00时：KeyInfo(1byte)+Mode(1byte)+ICV(16bytes)+数据(n*16byte )
     *             flag==01时：KeyInfo+Mode+数据+ParityData
     *             type:byte[]
     */
    byte[] calcSM4Data(byte flag, byte[] data)throws TypeAException;

    /**
     * SM2算法
     * <p>
     * 1.	Sign(rand)：生成数据签名
     * 2.	EncryptData：数据加密
     * 3.	DecryptData：数据解密
     *
     * @param mode mode 操作方式： 00 数据签名 01 数据加密 02 数据解密
     *             type:byte
     * @param data Key struct Mode=00 时为 ICV+数据，其中 ICV 为 16byte 且必须有完成长度，否则默认填充；填充方式为：后面补 8000„ MAC 的数据长度是 16 的整数倍。 Mode=01/10 时为数据
     *             Mode=00 固定为 0x00， Mode=0 时为 SM2 公钥， 64byte， Mode=1 时为 SM2 私钥， 32byte
     *             type:byte[]
     */
    byte[] calcSM2Data(byte mode, byte[] data)throws TypeAException;

    /**
     * MAC 计算
     * msg 的最大长度为 8*128 byte = 8k - 64byte
     *
     * @param mode   00 固定为 0
     *               type:byte
     * @param number 密钥索引:mode为0x01 时, Number 范围 0-20;mode为0x00 时,Number 范围 0-99
     *               type:byte
     * @param msg    数据
     *               type:byte[]
     */
    byte[] getMac(byte number, byte mode, byte tid, byte[] msg)throws TypeAException;

    /**
     * MAC 计算
     *
     * @param mode mode == 0 时，使用 ANSI X9.9 算法，(MAC 密钥使用 mk/sk0 mode == 1 使用 国密标准 MAC 算法（MAC 密钥使用 TAK）
     *             type:byte
     * @param msg  MAC 的数据长度须与 16 整数倍对齐，不足 16 倍数部分须填 0x00
     *             type:byte[]
     */
    byte[] getExtMac(byte mode, byte[] msg)throws TypeAException;

    /**
     * 该 Msg 的最大长度为 8*128byte = 8K - 80byte
     * mode == 0 时，使用 ANSI X9.9 算法，(MAC 密钥使用 mk/sk0 mode == 1 使用 国密标准 MAC 算法（MAC 密钥使用 TAK）
     */
    DUKPTResult getDUKPTMac(byte nGroupIndex, byte cIndex, byte mode, byte[] content)throws TypeAException;

    /**
     * 获取DUKPT-PIN
     *
     * @param nGroupIndex       取值范围[0x00,0x2F]
     * @param cIndex            Key 索引 取值范围[0x00,0x0F]
     * @param entryModeAndPinKB 输入 PIN 模式 0：输入16 位PIN，第17 位自动补0； 1：输入16 位PIN，第17 位自动补F；
     *                          2：输入超过16 个数字且仅接收第17 位补0
     *                          3：输入PIN 没有输入长度限制，最大12 位，第13 位自动填充F
     *                          4~9：保留
     *                          A：网银密码键盘输入流水
     * @param cModeAndTimerType 00	采用 ISO9564-1-format 0
     * @param nTimerOut         PIN 输入等待超时时间
     */
    DUKPTResult getDUKPTPin(byte nGroupIndex, byte cIndex, byte entryModeAndPinKB, byte cPinLen, byte[] aucCardNo, byte cModeAndTimerType, int nTimerOut)throws TypeAException;

    /**
     * 计算HASH-SM3
     *
     * @param type hash算法规则 类型如下： 0x00表示32byte，
     *             0x01表示20byte，
     *             0x02表示16byte type:byte
     * @param data 数据
     *             type:byte[]
     */
    byte[] getSM3Hash(byte type, byte[] data)throws TypeAException;

    /**
     * MAC 计算
     *
     * @param index 密钥索引:mode为0x01 时, Number 范围 0-20;mode为0x00 时,Number 范围 0-99
     *              type:byte
     * @param data  定长 8 Byte，不足 8 Byte 补 00
     *              type:byte[]
     */
    byte[] getSM4Mac(byte index, byte[] data)throws TypeAException;

    /**
     * 校验密钥
     *
     * @param tunnelCipherKey 密钥密文
     *                        type:byte[]
     * @param keyCheckValue   密钥校验值
     *                        type:byte[]
     */
    byte[] getTXK(byte[] tunnelCipherKey, byte[] keyCheckValue)throws TypeAException;

    /**
     * Returns the check value as a byte array. Every method on this interface reports failure by
     * throwing TypeAException rather than through its return value.
     */
    byte[] getTXKCheckValue()throws TypeAException;

    ////////////////////////////////////////////////////////////////
    // 显示/屏幕 Display/Screen

    /**
     * 清屏
     */
    void clearScreen()throws TypeAException;

    /**
     * 清除指定行的显示内容
     *
     * @param startLine type:byte
     *                  Uint line, [0..3]
     */
    void clearScreenByLine(byte startLine)throws TypeAException;

    /**
     * Show char/Image at the coordinate
     *
     * @param row     显示文字行 0x00~0x13
     *                type:byte
     * @param col     显示文字的列位置 0x00~0x13
     *                type:byte
     * @param content 内容
     *                type:byte[]
     */
    void showChar(byte row, byte col, byte[] content)throws TypeAException;

    /**
     * Show QRCode
     *
     * @param data          the bitmap to be drawn. (raw bitmap data, not *.bmp file)
     * @param nWidth        category of  qr-code :V1(21*21 matrix) ,V2(25*25 matrix), V3(29*29 matrix),V4(33*33 matrix),V5(37*37 matrix).('1<= nWidth <=5')
     * @param errorCorrect  0x4C:level L ,7%.
     * @param moduleSize    the number of pixels per module
     * @param xOffsetOnLcd  for position
     * @param yOffsetOnLcd  for position
     */
    void showQRCode(byte[] data, short nWidth, byte errorCorrect, byte moduleSize, short xOffsetOnLcd, short yOffsetOnLcd)throws TypeAException;

    /**
     * Show bitmap at LCD
     *
     * @param lcdXStart lcd x offset
     * @param bitmap    orignal bitmap to be displayed.
     */
    void setLCDBitmap(byte lcdXStart, byte[] bitmap)throws TypeAException;

    /**
     * Show dot-matrix at the special area of screen
     */
    void showDotMatrix(byte x, byte y, byte[] bitmap)throws TypeAException;

    /**
     * 显示主菜单/显示数值/显示时间
     *
     * @param ctrlOption 0x00：显示主菜单 0x01：显示数值 0x02：显示时间
     *                   type:byte
     * @param amount_opt 第1 字节金额最大长度，（以 byte 为单位） 金额，为16进制数字类型，并且最后一个字节以BYTE为单位的整数（不要加入小数点）（第1byte+2 到最后byte）
     *                   type:byte[]
     */
    byte showMenuOrAmount(byte ctrlOption, byte ctrlMode, byte amount_opt, byte[] amount_data)throws TypeAException;

    /**
     * 固件相关
     */
    byte[] cmdExchange(byte[] dataBytes)throws TypeAException;

    ////////////////////////////////////////////////////////////////
    // 键盘 Keyboard

    /**
     * get key function key
     */
    EKeyCode getKey()throws TypeAException;

    /**
     * to test the keyboard function(press any key to check).
     */
    byte testKeyboard()throws TypeAException;

    /**
     * 清除按键缓冲区
     * @param mode mode bit31-bit8 RFU(reserved for future use) bit0-bit7
     *             00 57:Buzzer:58 maxLength 2
     *             01 58:Display:56 maxLength 1
     *             type:byte
     */
    void clearKeyBuffer(byte mode)throws TypeAException;

    /**
     * 获取用户输入字符串
     *
     * @param minLen  type:byte,最小16进制数据长度，不足补0x00
     * @param maxLen  type:byte,最大16进制数据长度，不足补0x00
     * @param timeout type:byte,超时时间s
     * @return type:String, Hex
     */
    String getInputString(byte minLen, byte maxLen, byte timeout)throws TypeAException;

    /**
     * 获取用户输入字符串
     */
    String getInputCipherString(byte keyIndex, byte minLen, byte maxLen)throws TypeAException;

    /**
     * 取消PIN输入
     */
    void cancelInputPin()throws TypeAException;

    /**
     * 用户输入金额
     *
     * @param mode bit[0-3]:   有效0xFF 无效 0x00 bit[4-7]: Set cursor to the home position 有效0xFF 无效 0x00 bit[8-11]: 显示金额 有效0xFF 无效 0x00
     *             type:byte
     * @param line 金额行数 0x00~0x13
     *             type:byte
     * @param len  最小金额长度
     *             type:byte
     * @param maxLen  最大金额长度
     *             type:byte
     */
    String getInputAmount(byte mode, byte line, byte len, byte maxLen)throws TypeAException;

    ////////////////////////////////////////////////////////////////
    // 扫描器 SCANNER

    /**
     * 打开扫描模块
     */
    void scanOpen()throws TypeAException;

    /**
     * 关闭扫描模块
     */
    void scanClose()throws TypeAException;

    /**
     * 扫描读取
     *
     * @return 条码数据
     */
    String scanRead()throws TypeAException;

    ////////////////////////////////////////////////////////////////
    // M1卡 M1 CARD

    /**
     * 探测卡
     *
     * @param mode 取值： 0x00 寻非休眠卡 0x01 寻所有卡 type:byte
     */
    PiccCardInfo detect(byte mode)throws TypeAException;

    /**
     * PSAM
     * 模块打电
     */
    void piccOpen()throws TypeAException;

    /**
     * PSAM
     * 模块关电
     */
    void piccClose()throws TypeAException;

    /**
     * 发送 APDU 指令
     */
    ApduRespInfo isoCommand(byte cardType, ApduSendInfo apduSendInfo)throws TypeAException;

    /**
     * MIFARE ONE 卡
     * 读块
     */
    byte[] m1Read(byte block)throws TypeAException;

    /**
     * MIFARE ONE 卡
     * 写块
     *
     * @param index 块索引
     *              type:byte
     * @param data  块数据
     *              type:byte[]
     */
    void m1Write(byte index, byte[] data)throws TypeAException;

    /**
     * MIFARE ONE 卡
     * 钱包操作
     *
     * @param mode       操作模式， 0x00 增值 0x01 减值 0x02 复制值
     *                   type:byte
     * @param index      操作的块索引
     *                   type:byte
     * @param data       操作的值 （四字节长且为低位在前的HEX编码）
     *                   type:byte[]
     * @param targetAddr 目标块索引
     *                   type:byte
     */
    void m1Operate(EM1OperateType mode, byte index, byte[] data, byte targetAddr)throws TypeAException;

    /**
     * MIFARE ONE 卡
     * 认证
     *
     * @param mode  密钥类型，A 类型为：0x0A B 类型为：0x0B
     *              type:EM1KeyType
     * @param index 要验证的块索引
     *              type:byte
     * @param key   要验证的密码
     *              type:byte[]
     * @param uid   UID
     *              type:byte[]
     */
    void m1Auth(EM1KeyType mode, byte index, byte[] key, byte[] uid)throws TypeAException;

    ////////////////////////////////////////////////////////////////
    // 辅助模块  PICC ACCESSORY

    /**
     * pic参数写入
     *
     * @param param 参数
     */
    void setParam(PiccPara param)throws TypeAException;

    /**
     * read pic parameter
     *
     * @return the pic parameter
     */
    PiccPara readParam()throws TypeAException;

    /**
     * 更改波特率
     *
     * @param param param
     *              type:UartParam
     */
    void setUartParam(UartParam param)throws TypeAException;

    /**
     * 设置 Pin 输入超时时间
     *
     * @param timeoutType 获取 Pin 输入超时标志 0x00:TIMEOUT_FIRST_INPUT //第一次输入超时时间(Unit:1s) 0x01:TIMEOUT_INTER_INPUT //后续输入超时时间(Unit:1s) 0x02:TIMEOUT_CANCEL_INTERLACE//连续输入间隔时间(Unit:100ms) 默认 100ms 0x03:TIMEOUT_PINTIME_INTERLACE//PIN 输入超时回调间隔时间(Unit:1s) 默认 500ms，0:表示不回调可用于取消 PIN 输入  type:byte
     * @param timeout     range:[0~255] type:byte
     */
    void setPinTimeout(byte timeoutType, byte timeout)throws TypeAException;

    /**
     * 设置设备 SN
     *
     * @param pSNBuffer   SN 号
     */
    void setExtSN(String pSNBuffer) throws TypeAException;

    /**
     * 读取 sn 号
     */
    String getSN() throws TypeAException;

    /**
     * Returns the version as a String. Errors come through TypeAException, so callers should not
     * treat a null or empty result as the failure signal.
     */
    String getVersion() throws TypeAException;

    /**
     * The level is a single byte, so Java limits it to -128 to 127 before any device-side range
     * applies.
     */
    void setVolumeLevel(byte nLevel) throws TypeAException;

    /**
     * 播放语音
     */
    void playVoice(byte nVoiceId) throws TypeAException;


    ////////////////////////////////////////////////////////////////

    void initFelica(byte nSlotNo, byte nCmd) throws TypeAException;

    /**
     * Takes a key index and a byte-array password and returns both halves of the generated SM2 key
     * as an SM2KeyPair.
     */
    SM2KeyPair genSM2Key(byte nKeyIndex, byte[] pSM2KeyPwd) throws TypeAException;

    /**
     * Stores the given SM2 key bytes at the given index. The method returns nothing, so the only
     * way to learn of a failed write is the thrown TypeAException.
     */
    void writeSM2Key(byte nKeyIndex, byte[] pSM2Key) throws TypeAException;

    /**
     * Signs the data with the key at nPKIndex and returns the signature bytes.
     */
    byte[] SM2Sign(byte nPKIndex, byte[] pSM2SignData) throws TypeAException;

    /**
     * Returns nothing. A verification result can only be reported by returning normally or by
     * throwing TypeAException, so callers must catch that exception to detect a failed check.
     */
    void SM2Verify(byte nPKIndex, byte[] pSM2SignData) throws TypeAException;

    /**
     * Writes an SM4 key at nKeyIndex. Failure is reported only by the thrown exception.
     */
    void writeSM4Key(byte nKeyIndex, byte[] pKey) throws TypeAException;

    /**
     * nInfoID picks which piece of terminal information comes back as a String.
     */
    String getTerminalInfo(byte nInfoID) throws TypeAException;

    /**
     * Takes a TMK index, a TPK index, a key type and the key bytes, in that order. All three
     * leading arguments are bytes, so swapping them still compiles.
     */
    void writeTWK(byte nTMKIndex, byte nTPKIndex, byte nKeyType, byte[] pKey) throws TypeAException;

    /**
     * Takes a type byte and the data, and returns the response bytes.
     */
    byte[] EPS(byte nEPSType, byte[] pEPSData) throws TypeAException;

    /**
     * Like EPS, but adds a key index and a mode ahead of the data. Both are bytes, so argument
     * order is not checked by the compiler.
     */
    byte[] extEPS(byte key_index, byte nMode, byte[] pEPSData) throws TypeAException;

}
