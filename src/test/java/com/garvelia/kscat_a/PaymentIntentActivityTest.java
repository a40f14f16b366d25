package com.garvelia.kscat_a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.garvelia.kscat_a.common.StateSetting;
import com.garvelia.kscat_a.common.TransactionData;
import com.garvelia.kscat_a.common.Utils;
import com.garvelia.kscat_a.sqlite.DBHelper;
import com.garvelia.kscat_a.fnlib.LibConnectActivity;
import com.garvelia.kscat_a.usbserial.USBConnectActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PaymentIntentActivityTest {
    private StateSetting app;
    private ServerSocket server;
    private PaymentIntentActivity activity;

    @Before
    public void setUp() throws Exception {
        app = (StateSetting) RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Utils.PERMISSIONS);
        // test mode: the server setting points at a local socket, so requests connect and end in 3099
        server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        ScreenNav.serverAt(server.getLocalPort());
        PaymentIntentActivity.mRunningFlag = false;
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    static void put(byte[] t, int off, String s) {
        System.arraycopy(s.getBytes(), 0, t, off, s.length());
    }

    /** An approval request laid out as the app's screens build it (456 bytes, FS at 191). */
    static byte[] request(String work, String msgType, String entry, String track) {
        byte[] t = new byte[456];
        Arrays.fill(t, (byte) ' ');
        put(t, 0, "0452");
        t[4] = 2;
        put(t, 5, work + "01" + msgType + "NDPT0TEST01");
        put(t, 40, entry);
        put(t, 154, track);
        t[191] = 28;
        put(t, 192, "00000000001004000000000000000000000091000000000913000000000000");
        put(t, 453, "N");
        t[454] = 3;
        t[455] = 13;
        return t;
    }

    private PaymentIntentActivity start(byte[] t, String tradeCode) {
        Intent i = new Intent(app, PaymentIntentActivity.class).putExtra("Telegram", t).putExtra("TelegramLength", t.length);
        if (tradeCode != null)
            i.putExtra("TradeCode", tradeCode);
        activity = Robolectric.buildActivity(PaymentIntentActivity.class, i).setup().get();
        return activity;
    }

    /** Runs the main looper until the worker thread has finished the activity. */
    private ShadowActivity finished() throws Exception {
        for (int n = 0; n < 1500 && !activity.isFinishing(); n++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(activity.isFinishing());
        return Shadows.shadowOf(activity);
    }

    /** Waits for the activity the worker thread starts for a result. */
    private Intent startedForResult() throws Exception {
        ShadowActivity s = Shadows.shadowOf(activity);
        for (int n = 0; n < 1500; n++) {
            ShadowLooper.idleMainLooper();
            ShadowActivity.IntentForResult r = s.getNextStartedActivityForResult();
            if (r != null)
                return r.intent;
            Thread.sleep(20);
        }
        throw new AssertionError("nothing started");
    }

    /** Hands a started screen's result back once the worker thread waits for it, as a person answers later. */
    private void answer(Intent started, int code, Intent data) throws Exception {
        for (int n = 0; n < 500 && !waitingForResult(); n++)
            Thread.sleep(10);
        Shadows.shadowOf(activity).receiveResult(started, code, data);
    }

    private static boolean waitingForResult() {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
            for (StackTraceElement f : e.getValue())
                if (f.getClassName().endsWith("PaymentIntentActivity$Wait") && e.getKey().getState() == Thread.State.WAITING)
                    return true;
        return false;
    }

    private static TransactionData parsed(Intent r) {
        TransactionData d = new TransactionData();
        d.SetData(r.getByteArrayExtra("responseTelegram"));
        return d;
    }

    @Test
    public void tidCheckAndNegativeCancelPreventionEndIn3099WithTheirErrorTelegrams() throws Exception {
        start(Utils.requestPOSTIDCheck("DPT0TEST01", "    ", "            ", "1234567890", "                         "), null);
        ShadowActivity a = finished();
        assertEquals(Activity.RESULT_CANCELED, a.getResultCode());
        assertEquals(3099, a.getResultIntent().getIntExtra("result", 0));
        assertEquals("\u00020008DW3099\3\r", new String(a.getResultIntent().getByteArrayExtra("responseTelegram")));

        start(Utils.requestPOSNegativeCancelPrevention("DPT0TEST01", "1234567890", "################", "################", "        "), null);
        a = finished();
        assertEquals(3099, a.getResultIntent().getIntExtra("result", 0));
        assertEquals("\u00020008OW3099\3\r", new String(a.getResultIntent().getByteArrayExtra("responseTelegram")));
    }

    @Test
    public void cashReceiptAsksTheNumberPadForABlankNumberAndEndsIn3099() throws Exception {
        start(request("HK", "0200", "K", ""), null);
        Intent pad = startedForResult();
        assertEquals(numPadActivity.class.getName(), pad.getComponent().getClassName());
        assertEquals(0, pad.getIntExtra("PadType", -1));
        answer(pad, 100, new Intent().putExtra("result", "01012345678".getBytes()));
        ShadowActivity a = finished();
        assertEquals("01012345678", new String(activity.mPINData));
        assertEquals(Activity.RESULT_CANCELED, a.getResultCode());
        Intent r = a.getResultIntent();
        assertEquals(3099, r.getIntExtra("result", 0));
        TransactionData d = parsed(r);
        assertEquals("HK", new String(d.transactionCode));
        assertEquals("0210", new String(d.transferCode));
        assertEquals("F3099", new String(d.status) + new String(d.standardCode));
        assertNotNull(r.getStringExtra("message1"));
    }

    @Test
    public void cashCancelWithItsNumberEndsIn3099With0430() throws Exception {
        start(request("HK", "0420", "K", "01012345678"), null);
        ShadowActivity a = finished();
        assertEquals(3099, a.getResultIntent().getIntExtra("result", 0));
        TransactionData d = parsed(a.getResultIntent());
        assertEquals("HK010430", new String(d.transactionCode) + new String(d.operationCode) + new String(d.transferCode));
        assertEquals("F3099", new String(d.status) + new String(d.standardCode));
    }

    @Test
    public void ksNfcPaymentTurnsTheNfcAppsAnswerIntoTheKnReply() throws Exception {
        start(request("KN", "0200", "N", ""), null);
        Intent nfc = startedForResult();
        assertEquals("cellfieksnetisp://nfc_pay", nfc.getDataString());
        assertEquals(1004, nfc.getIntExtra("inAmount", 0));
        assertEquals(6, nfc.getIntExtra("inEntryMode", 0));
        Intent out = new Intent().putExtra("outResponseCode", 200).putExtra("outTranType", 1)
                .putExtra("outMaskedPan", "9410-12**-****-9012").putExtra("outMerchantNo", "123456789012345")
                .putExtra("outPurchaseComp", "01").putExtra("outPurchaseName", "Purchase        ")
                .putExtra("outBalance", 0).putExtra("outApprovalNo", "123456789012")
                .putExtra("outIssuerComp", "01").putExtra("outIssuerName", "Issuer          ")
                .putExtra("outTranNo", "000000000001").putExtra("outApprovalDate", "261213120000");
        answer(nfc, Activity.RESULT_OK, out);
        ShadowActivity a = finished();
        assertEquals(Activity.RESULT_OK, a.getResultCode());
        TransactionData d = parsed(a.getResultIntent());
        assertEquals("KN", new String(d.transactionCode));
        assertEquals("0210", new String(d.transferCode));
        assertEquals("DPT0TEST01", new String(d.deviceNumber));
        assertEquals("123456789012", new String(d.approvalNumber));

        // a refusal from the NFC app comes back as the KN error telegram
        start(request("KN", "0200", "N", ""), null);
        answer(startedForResult(), Activity.RESULT_OK, new Intent().putExtra("outResponseCode", 300)
                .putExtra("outErrorMessage", "거래 거절                 한도초과"));
        a = finished();
        assertEquals(Activity.RESULT_CANCELED, a.getResultCode());
        assertEquals(300, a.getResultIntent().getIntExtra("result", 0));
        d = parsed(a.getResultIntent());
        assertEquals("KN010210NDPT0TEST01", new String(d.transactionCode) + new String(d.operationCode)
                + new String(d.transferCode) + new String(d.transferType) + new String(d.deviceNumber));
    }

    @Test
    public void subActionsStLtAndUsbConnect() throws Exception {
        start(Utils.recreatePacketBySubFormat("ST".getBytes()), null);
        ShadowActivity a = finished();
        assertEquals(9999, a.getResultIntent().getIntExtra("result", 0));
        assertEquals("\u00020008ST9999\3\r", new String(a.getResultIntent().getByteArrayExtra("responseTelegram")));

        // LT answers the last transaction stored in the DB
        byte[] reply = request("IC", "0210", " ", "");
        put(reply, 40, "O0000");
        put(reply, 94, "123456789012");
        TransactionData td = new TransactionData();
        td.SetData(reply);
        DBHelper db = new DBHelper(app);
        db.setTransactionSeq();
        db.setTransactionData(td);
        start(Utils.recreatePacketBySubFormat("LT".getBytes()), null);
        a = finished();
        assertEquals(Activity.RESULT_OK, a.getResultCode());
        byte[] lt = a.getResultIntent().getByteArrayExtra("responseTelegram");
        assertEquals("IC010210", new String(lt, 5, 8));
        assertTrue(new String(lt).contains("123456789012"));

        // UC and LC start the connect screens and hand their "resultByte" back
        for (Class<?> c : new Class<?>[]{USBConnectActivity.class, LibConnectActivity.class}) {
            String cmd = c == USBConnectActivity.class ? "UC" : "LC";
            start(Utils.recreatePacketBySubFormat(cmd.getBytes()), null);
            Intent conn = startedForResult();
            assertEquals(c.getName(), conn.getComponent().getClassName());
            byte[] connReply = Utils.recreatePacketBySubFormat("UCO   ".getBytes());
            answer(conn, 30, new Intent().putExtra("resultByte", connReply));
            a = finished();
            assertEquals(Activity.RESULT_OK, a.getResultCode());
            assertTrue(Arrays.equals(connReply, a.getResultIntent().getByteArrayExtra("responseTelegram")));
        }
    }

    @Test
    public void readerSubActionsAndPrintRequest() throws Exception {
        try (StandInLink link = new StandInLink("######KSR-04STND")) {
            link.save(0);
            app.setReaderModelNo("######KSR-04STND");
            // PR prints the text on the reader's printer
            start("영수증 출력 시험\n".getBytes(), "PR");
            ShadowActivity a = finished();
            assertEquals(Activity.RESULT_OK, a.getResultCode());
            assertTrue(link.device.printModeRequested);
            assertEquals("영수증 출력 시험\n", link.device.printed.toString("EUC-KR"));

            // the reader the print leaves open takes none of the next requests' replies
            start(Utils.recreatePacketBySubFormat("S31".getBytes()), null);
            assertEquals("\u00020009S300001\3\r", new String(finished().getResultIntent().getByteArrayExtra("responseTelegram")));
            start(Utils.recreatePacketBySubFormat("S4".getBytes()), null);
            assertEquals("\u00020011S40000INS\3\r", new String(finished().getResultIntent().getByteArrayExtra("responseTelegram")));
            start(Utils.recreatePacketBySubFormat("CT030".getBytes()), null);
            assertEquals("\u00020008CT0000\3\r", new String(finished().getResultIntent().getByteArrayExtra("responseTelegram")));
        }
    }

    @Test
    public void wrongRequestsAnswer1001() throws Exception {
        start("0005\2ZZ\3\r".getBytes(), null);
        ShadowActivity a = finished();
        assertEquals(1001, a.getResultIntent().getIntExtra("result", 0));
        assertEquals("F1001", new String(parsed(a.getResultIntent()).status) + new String(parsed(a.getResultIntent()).standardCode));

        // a QB request with unknown payment data gets the QB error telegram
        byte[] qb = new byte[1130];
        Arrays.fill(qb, (byte) ' ');
        System.arraycopy(request("QB", "0200", "K", ""), 0, qb, 0, 453);
        put(qb, 0, "1126");
        put(qb, 471, "0005XXXXX");
        qb[1128] = 3;
        qb[1129] = 13;
        start(qb, null);
        a = finished();
        TransactionData d = parsed(a.getResultIntent());
        assertEquals(1001, a.getResultIntent().getIntExtra("result", 0));
        assertEquals("QB", new String(d.transactionCode));
        assertEquals("F1001", new String(d.status) + new String(d.standardCode));
    }

    @Test
    public void icCardPaymentReadsTheCardTakesTheSignatureAndEndsIn3099() throws Exception {
        try (StandInLink link = new StandInLink("KSR-04STANDIN")) {
            link.save(0);
            byte[] t = request("IC", "0200", "S", "");
            put(t, 194, "000000051000");
            put(t, 453, " ");
            start(t, null);
            Intent sign = startedForResult();
            assertEquals(SignPadActivity.class.getName(), sign.getComponent().getClassName());
            assertEquals(51000, sign.getIntExtra("totAmt", 0));
            answer(sign, 40, new Intent().putExtra("encSignData", new byte[64]));
            ShadowActivity a = finished();
            assertEquals(Activity.RESULT_CANCELED, a.getResultCode());
            Intent r = a.getResultIntent();
            assertEquals(3099, r.getIntExtra("result", 0));
            // the request was wiped once the telegram was built, so the error telegram has no header
            TransactionData d = parsed(r);
            assertEquals("F3099", new String(d.status) + new String(d.standardCode));
        }
    }

    @Test
    public void requestClassifiers() throws Exception {
        PaymentIntentActivity p = start("0005\2ZZ\3\r".getBytes(), null);
        finished();
        byte[] sub = Utils.recreatePacketBySubFormat("S3".getBytes());
        assertEquals(0, p.checkTran_Sub(sub, sub.length));
        assertEquals(1, p.checkTran_Sub(sub, sub.length - 1));
        assertEquals(1, p.checkTran_Sub(Utils.recreatePacketBySubFormat("P1".getBytes()), 9));

        byte[] t = request("IC", "0200", "S", "");
        assertEquals(0, p.checkTran(t, t.length));
        assertEquals(1, p.checkTran(t, t.length - 1));
        assertEquals(1, p.checkTran_SP(t, t.length));
        put(t, 335, "KSV ");
        assertEquals(0, p.checkTran_SP(t, t.length));
        assertEquals(92, p.SPMethodCheck(t));
        put(t, 154, "1234567890");
        put(t, 5, "MS");
        assertEquals(91, p.SPMethodCheck(t));
        put(t, 335, "E   ");
        put(t, 154, "          ");
        assertEquals(11, p.checkTran(t, t.length));
        put(t, 335, "KKOM");
        assertEquals(2, p.checkTran(t, t.length));
        put(t, 335, "    ");
        put(t, 5, "HK");
        assertEquals(10, p.checkTran(t, t.length));
        put(t, 5, "PC010200T");
        assertEquals(2, p.checkTran(t, t.length));
        // a KSVTR card request goes as keyed MS
        t = request("IC", "0200", "S", "KSVTR");
        put(t, 41, "123456789012");
        assertEquals(2, p.checkTran(t, t.length));
        assertEquals("MS", new String(t, 5, 2));
        assertEquals("K9", new String(t, 40, 1) + new String(t, 81, 1));
        byte[] dw = Utils.requestPOSTIDCheck("DPT0TEST01", "    ", "            ", "1234567890", "                         ");
        assertEquals(7, p.checkTran(dw, dw.length));
        p.mTradeCode = "PRIMAGE";
        assertEquals(3, p.checkTran(dw, 0));
        p.mTradeCode = null;

        // POS negative-cancel prevention: a registered TID without a POS serial asks for the
        // business number, with one it adds the serial
        t = request("IC", "0200", "S", "");
        DBHelper db = new DBHelper(app);
        db.setShopConfig("DPT0TEST01", "1234567890");
        p.checkTran(t, t.length);
        assertEquals(-1, p.mPosNegativeCancel);
        db.setShopPosSerialNo("DPT0TEST01", "1234567890", Base64.encodeToString("POSSERIAL000001".getBytes(), 0));
        p.checkTran(t, t.length);
        assertEquals(1, p.mPosNegativeCancel);
        byte[] serial = new byte[15];
        p.getPosSerialNum(serial);
        assertEquals("POSSERIAL000001", new String(serial));

        t = request("KN", "0200", "N", "");
        assertEquals(0, p.checkTran_KSNFC(null, t, t.length));
        put(t, 40, "X");
        assertEquals(1, p.checkTran_KSNFC(null, t, t.length));
        assertEquals(0, p.checkTran_KSNFC(new android.os.Bundle(), t, t.length));
        put(t, 5, "AP01");
        put(t, 198, "ZP");
        assertEquals(0, p.checkTran_AP(t, t.length));
        put(t, 7, "03");
        assertEquals(1, p.checkTran_AP(t, t.length));

        byte[] qb = new byte[1130];
        String[][] pay = {{"hQVDUFY", "87"}, {"281006", "86"}, {"7055000", "89"}, {"3-", "84"}, {"800088", "84"}, {"12", "85"}, {"29", "85"}, {"XX", "99"}};
        for (String[] c : pay) {
            put(qb, 471, "0010" + c[0] + "       ");
            assertEquals(c[0], Integer.parseInt(c[1]), p.PayMethodCheck(qb));
        }
        put(qb, 471, "0021XX");
        assertEquals(88, p.PayMethodCheck(qb));
    }

    @Test
    public void errorTelegrams() throws Exception {
        PaymentIntentActivity p = start("0005\2ZZ\3\r".getBytes(), null);
        finished();
        byte[] req = request("IC", "0420", "S", "");
        byte[] res = new byte[4096];
        int n = p.getErrTelegram(3001, req, req.length, res);
        TransactionData d = new TransactionData();
        d.SetData(res);
        assertEquals(n, p.mResTelLen);
        assertEquals(String.format("%04d", n - 4), new String(d.dataLength));
        assertEquals("IC010430NDPT0TEST01F3001", new String(res, 5, 9) + new String(d.deviceNumber) + new String(d.status) + new String(d.standardCode));
        // 1001 (a request that could not be read) copies nothing from it
        p.getErrTelegram(1001, req, req.length, res);
        assertEquals("    ", new String(res, 5, 4));

        p.getErrTelegram_Sub(2013, Utils.recreatePacketBySubFormat("BC".getBytes()), 9, res);
        assertEquals("\u00020008BC2013\3\r", new String(res, 0, p.mResTelLen));
        p.getErrTelegram_Sub(1001, Utils.recreatePacketBySubFormat("BC".getBytes()), 9, res);
        assertEquals("\u00020008  1001\3\r", new String(res, 0, p.mResTelLen));
    }
}
