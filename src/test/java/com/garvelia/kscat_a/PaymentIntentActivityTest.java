package com.garvelia.kscat_a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.garvelia.kscat_a.common.StateSetting;
import com.garvelia.kscat_a.common.TransactionData;
import com.garvelia.kscat_a.common.Utils;
import com.garvelia.kscat_a.sqlite.DBHelper;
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
import java.util.HashMap;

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
        HashMap<String, String> map = new HashMap<>();
        map.put("IP", "127.0.0.1");
        map.put("port", String.valueOf(server.getLocalPort()));
        map.put("devCheck", "0");
        new DBHelper(app).setAppSettings("addSetting", "server", map);
        app.getServerSettingDB();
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
        Shadows.shadowOf(activity).receiveResult(pad, 100, new Intent().putExtra("result", "01012345678".getBytes()));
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
        Shadows.shadowOf(activity).receiveResult(nfc, Activity.RESULT_OK, out);
        ShadowActivity a = finished();
        assertEquals(Activity.RESULT_OK, a.getResultCode());
        TransactionData d = parsed(a.getResultIntent());
        assertEquals("KN", new String(d.transactionCode));
        assertEquals("0210", new String(d.transferCode));
        assertEquals("DPT0TEST01", new String(d.deviceNumber));
        assertEquals("123456789012", new String(d.approvalNumber));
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

        // UC starts the USB connect screen and hands its "resultByte" back
        start(Utils.recreatePacketBySubFormat("UC".getBytes()), null);
        Intent uc = startedForResult();
        assertEquals(USBConnectActivity.class.getName(), uc.getComponent().getClassName());
        byte[] ucReply = Utils.recreatePacketBySubFormat("UCO   ".getBytes());
        Shadows.shadowOf(activity).receiveResult(uc, 30, new Intent().putExtra("resultByte", ucReply));
        a = finished();
        assertEquals(Activity.RESULT_OK, a.getResultCode());
        assertTrue(Arrays.equals(ucReply, a.getResultIntent().getByteArrayExtra("responseTelegram")));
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
}
