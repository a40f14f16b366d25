package com.garvelia.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the card reader and the sign pad (the devices cannot be had here): one program
 * that speaks their frame protocol over a serial line, e.g. a pseudo-terminal made with
 *   socat -d -d pty,raw,echo=0,link=/tmp/kscat-app pty,raw,echo=0,link=/tmp/kscat-dev
 * and started as
 *   java -cp target/classes com.garvelia.standin.DeviceStandIn /tmp/kscat-dev 9410123456789012 [model] [PIN]
 * (the model defaults to KSP-S81010, the PIN entered on the pad to 1234). The app is pointed at
 * the other end (connection type "S", device path /tmp/kscat-app).
 *
 * Frames: STX | length (2, big-endian, data + ETX) | command | data | ETX | LRC (XOR of bytes
 * 1..n-2). Answers: reader C0 info (D0), C4 integrity (D4), C6 card status (D6 "INS"), C2/C5 card
 * read (D2/D5 in EncryptedCardData's layout), C3 second generate (D3), 10 print mode (print data
 * then arrives unframed), CC update mode (DD, then 'C' and an XMODEM-1K receive: ACK per block,
 * NAK on a bad block, ACK after EOT); pad A0 init and F1 share key (ACK frame), A1 sign (a stroke
 * of B1 coordinates, then B2), A2 sign data (B2), F2 PIN entry (E2: "00", the PIN length in two
 * digits, then at frame offset 8 the 16 characters that SignPadControlActivity takes and the
 * payment puts into the approval telegram's PIN field: an ISO 9564 format 0 PIN block of the PIN
 * and the card number in hex, left clear as the pad's keys can't be had here).
 */
public class DeviceStandIn extends Thread {
    private static final byte STX = 0x02, ETX = 0x03, EOT = 0x04, ACK = 0x06, NAK = 0x15;
    private static final int BLOCK = 1029;

    private final String devicePath;
    private final String cardNumber;
    private final String model;
    private final String pin;
    private RandomAccessFile port;
    private final ByteArrayOutputStream in = new ByteArrayOutputStream();
    private boolean updateMode;

    /** What the stand-in has seen, for whoever runs it. */
    public volatile int blocksReceived;
    public volatile boolean eotReceived;
    public volatile boolean printModeRequested;
    public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    public final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    public DeviceStandIn(String devicePath, String cardNumber, String model, String pin) {
        super("DeviceStandIn");
        setDaemon(true);
        this.devicePath = devicePath;
        this.cardNumber = cardNumber;
        this.model = model;
        this.pin = pin;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: DeviceStandIn <device path> <card number> [model] [PIN]");
            System.exit(2);
        }
        new DeviceStandIn(args[0], args[1], args.length > 2 ? args[2] : "KSP-S81010", args.length > 3 ? args[3] : "1234").run();
    }

    @Override
    public void run() {
        try {
            port = new RandomAccessFile(devicePath, "rw");
            byte[] buf = new byte[4096];
            int n;
            while ((n = port.read(buf)) > 0) {
                in.write(buf, 0, n);
                process();
            }
        } catch (IOException e) {
            log("closed: " + e.getMessage());
        }
    }

    /** Handles every whole frame (or XMODEM block) at the head of the input. */
    private void process() throws IOException {
        while (true) {
            byte[] b = in.toByteArray();
            if (b.length == 0) return;
            int used;
            if (updateMode) {
                used = b[0] == EOT ? 1 : b[0] == STX ? (b.length >= BLOCK ? BLOCK : 0) : 1;
                if (used == 0) return;
                if (b[0] == EOT) {
                    eotReceived = true;
                    updateMode = false;
                    send(new byte[]{ACK});
                } else if (used == BLOCK) {
                    block(b);
                }
            } else if (b[0] == STX) {
                if (b.length < 3) return;
                int len = ((b[1] & 0xFF) << 8) | (b[2] & 0xFF);
                used = len == 0 ? 6 : len + 4;   // 00 00 is the fixed length of the 04A print mode frame
                if (b.length < used) return;
                if (b[used - 2] != ETX || b[used - 1] != lrc(b, used)) {
                    log("bad frame dropped");
                } else {
                    byte[] data = new byte[used - 5];
                    System.arraycopy(b, 4, data, 0, data.length);
                    command(b[3], data);
                }
            } else {
                used = b.length;
                printed.write(b, 0, used);
                log("print data: " + new String(b, Charset.forName("EUC-KR")));
            }
            byte[] rest = new byte[b.length - used];
            System.arraycopy(b, used, rest, 0, rest.length);
            in.reset();
            in.write(rest);
        }
    }

    private void command(byte cmd, byte[] data) throws IOException {
        log(String.format("command %02X", cmd));
        switch (cmd & 0xFF) {
            case 0xC0:
                send(frame((byte) 0xD0, field(model, 16, '#'), field("STANDIN000001", 13, ' '),
                        "100".getBytes(), "1".getBytes(), "KSN".getBytes(), today(), today()));
                break;
            case 0xC4:
                send(frame((byte) 0xD4, "00".getBytes()));
                break;
            case 0xC6:
                send(frame((byte) 0xD6, "INS".getBytes()));
                break;
            case 0xC2:
            case 0xC5:
                send(frame((byte) (cmd + 0x10), cardData()));
                break;
            case 0xC3:
                send(frame((byte) 0xD3, "00".getBytes()));
                break;
            case 0x10:
                printModeRequested = true;
                break;
            case 0xCC:
                send(frame((byte) 0xDD, "00".getBytes()));
                updateMode = true;
                // the app reconnects at 115200 before it can take the receiver's 'C'
                sleep(500);
                send(new byte[]{'C'});
                break;
            case 0xA0:
            case 0xF1:
                send(frame(ACK));
                break;
            case 0xA1:
                for (int i = 0; i < 8; i++) {
                    byte[] xy = {STX, (byte) 0xB1, (byte) (10 + i * 10), (byte) (20 + i * 5), ETX, 0};
                    xy[5] = lrc(xy, 6);
                    send(xy);
                }
                // fall through: the signer confirms on the pad
            case 0xA2:
                byte[] sign = new byte[64];
                for (int i = 0; i < sign.length; i++) sign[i] = (byte) (i * 3);
                send(frame((byte) 0xB2, new byte[16], new byte[]{0, (byte) sign.length}, sign));
                break;
            case 0xF2:
                send(frame((byte) 0xE2, "00".getBytes(), String.format("%02d", pin.length()).getBytes(), pinBlock()));
                break;
            default:
                log("no answer");
        }
    }

    /** One XMODEM-1K block: STX, block number, its complement, 1024 data bytes, CRC-16 (big-endian). */
    private void block(byte[] b) throws IOException {
        int crc = 0;
        for (int i = 3; i < 3 + 1024; i++) {
            crc ^= (b[i] & 0xFF) << 8;
            for (int k = 0; k < 8; k++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        crc &= 0xFFFF;
        boolean ok = (byte) ~b[1] == b[2] && crc == (((b[BLOCK - 2] & 0xFF) << 8) | (b[BLOCK - 1] & 0xFF));
        if (ok) {
            blocksReceived++;
            firmware.write(b, 3, 1024);
        }
        send(new byte[]{ok ? ACK : NAK});
    }

    /** The card-read reply data in EncryptedCardData's layout. */
    private byte[] cardData() {
        String expiry = "2912";
        byte[] emv = {(byte) 0x9F, 0x27, 0x01, (byte) 0x80, (byte) 0x9F, 0x36, 0x02, 0x00, 0x01};
        StringBuilder hex = new StringBuilder();
        for (byte c : cardNumber.getBytes()) hex.append(String.format("%02X", c));
        return concat("IC2".getBytes(), "5".getBytes(), String.format("%02d", cardNumber.length()).getBytes(),
                field(cardNumber, 20, ' '), field("", 40, '0'), field(cardNumber + "=" + expiry + "201", 37, '0'),
                "0001".getBytes(), String.format("%02d", Math.min(hex.length(), 48)).getBytes(), field(hex.toString(), 48, ' '),
                String.format("%04d", emv.length).getBytes(), emv);
    }

    /** ISO 9564 format 0: 0, PIN length, PIN, F padding, XOR 0000 + the 12 card digits before the check digit. */
    private byte[] pinBlock() {
        String pinField = ("0" + Integer.toHexString(pin.length()) + pin + "FFFFFFFFFFFFFF").substring(0, 16);
        String panField = "0000" + cardNumber.substring(cardNumber.length() - 13, cardNumber.length() - 1);
        return String.format("%016X", Long.parseUnsignedLong(pinField, 16) ^ Long.parseUnsignedLong(panField, 16)).getBytes();
    }

    private static byte[] frame(byte cmd, byte[]... parts) {
        byte[] data = concat(parts);
        byte[] f = new byte[data.length + 6];
        int len = data.length + 2;
        f[0] = STX;
        f[1] = (byte) (len >> 8);
        f[2] = (byte) len;
        f[3] = cmd;
        System.arraycopy(data, 0, f, 4, data.length);
        f[f.length - 2] = ETX;
        f[f.length - 1] = lrc(f, f.length);
        return f;
    }

    private static byte lrc(byte[] f, int n) {
        byte x = 0;
        for (int i = 1; i < n - 1; i++) x ^= f[i];
        return x;
    }

    private static byte[] field(String s, int width, char pad) {
        StringBuilder sb = new StringBuilder(s.length() > width ? s.substring(0, width) : s);
        while (sb.length() < width) sb.append(pad);
        return sb.toString().getBytes();
    }

    private static byte[] today() {
        return new SimpleDateFormat("yyMMdd").format(new Date()).getBytes();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    private void send(byte[] b) throws IOException {
        port.write(b);
    }

    private static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }
    }

    private static void log(String s) {
        System.out.println("[stand-in] " + s);
    }
}
