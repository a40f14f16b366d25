/*
 * Exercises the main screen's flows under Robolectric: first-run permissions, card payment, cash
 * receipt, cancellation and the day's transaction report. Payments are checked where a screen
 * starts PaymentIntentActivity, by reading its Telegram byte extra as text, and the payment app's
 * reply is simulated with receiveResult. Helpers here register the shop and write transaction rows
 * straight through DBHelper, so the report can be tested without running a payment. Shared
 * navigation and dialog helpers come from ScreenNav.
 */
package com.garvelia.kscat_a;

import static com.garvelia.kscat_a.ScreenNav.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.garvelia.kscat_a.common.TransactionData;
import com.garvelia.kscat_a.common.Utils;
import com.garvelia.kscat_a.sqlite.DBHelper;
import com.gun0912.tedpermission.TedPermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Formats the current date as yyMMdd, the form the stored rows and the detail intent are
     * compared against below.
     */
    static String today() {
        return new SimpleDateFormat("yyMMdd", Locale.getDefault()).format(new Date());
    }

    /**
     * Writes the test TID and business number, which the payment buttons need before they open
     * anything.
     */
    static void registerShop() {
        new DBHelper(app()).setShopConfig(TID, BIZ);
    }

    /**
     * Left-justifies s in a field of n characters padded with spaces, so f("TESTCARD", 16) is
     * TESTCARD plus 8 spaces; a longer s is kept whole, not cut.
     */
    static byte[] f(String s, int n) {
        return String.format("%-" + n + "s", s).getBytes();
    }

    /** A stored reply row as the payment screen writes it. */
    static void storeRow(String code, String apprNo, String amount, String cashNo) throws Exception {
        // transactionCode IC or HK decides whether the row counts as card or cash in the report's
        // filters below.
        TransactionData d = new TransactionData();
        d.transactionCode = code.getBytes();
        d.transferCode = "0210".getBytes();
        d.deviceNumber = TID.getBytes();
        // Today's yyMMdd plus 101530 gives a 12-character transfer time that falls on the current
        // day.
        d.transferDate = f(today() + "101530", 12);
        d.approvalNumber = f(apprNo, 12);
        d.transactionUniqueNumber = f("VAN000000077", 12);
        d.cardCategoryName = f("TESTCARD", 16);
        d.purchaseCompanyName = f("PURCHASER", 16);
        d.cardNo = f("9410123456789012", 20);
        d.installment = "00".getBytes();
        d.totalAmt = Utils.stringToAmount(amount, 12).getBytes();
        d.serviceAmt = Utils.stringToAmount("0", 12).getBytes();
        // For the 1004 row, VAT 91 plus supply 913 adds up to the total.
        d.VAT = Utils.stringToAmount("91", 12).getBytes();
        d.supplyAmt = Utils.stringToAmount("913", 12).getBytes();
        d.cashCustNo = f(cashNo, 37);
        new DBHelper(app()).setTransactionData(d);
    }

    @Test
    public void startShowsModelsAndFirstRunAsksForPermissions() throws Exception {
        // The model number goes into the Variable preferences before MainActivity starts, so the
        // first screen shows it.
        app().getSharedPreferences("Variable", Context.MODE_PRIVATE).edit().putString("ReaderModelNo", READER).commit();
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(READER, text(m, R.id.readerNo));
        assertEquals(app().getSwModelNo(), text(m, R.id.swNo));
        assertEquals(app().getAppVersion(), text(m, R.id.appVersion));

        // On a first run the main screen starts PermissionActivity for a result with a non-empty
        // permission list.
        Intent perm = shadowOf(m).getNextStartedActivityForResult().intent;
        assertEquals(PermissionActivity.class.getName(), perm.getComponent().getClassName());
        assertTrue(perm.getStringArrayExtra("permission").length > 0);

        // [다음] asks through TedPermission
        createProviders();
        // The grant outcome is relayed as the permission screen's result code, and MainActivity
        // then records FIRST_VIEW as 1.
        shadowOf(m).receiveResult(perm, askPermissions(perm, true), null);
        assertEquals(1, m.getSharedPreferences("USERINFO", Context.MODE_PRIVATE).getInt("FIRST_VIEW", 0));

        // a later start asks MainActivity's own request: one refusal among grants closes the app
        shadowOf(app()).denyPermissions(Utils.PERMISSIONS);
        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A new int array is all 0, the value of PERMISSION_GRANTED, so setting the last slot to
        // PERMISSION_DENIED leaves a single refusal.
        int[] results = new int[Utils.PERMISSIONS.length];
        results[results.length - 1] = PackageManager.PERMISSION_DENIED;
        later.onRequestPermissionsResult(shadowOf(later).getLastRequestedPermission().requestCode, Utils.PERMISSIONS, results);
        assertEquals("필수권한 사용 거부로 인하여 앱이 종료됩니다.", dialogMessage());

        // back on the permission screen shows the exit dialog and keeps the screen
        PermissionActivity back = Robolectric.buildActivity(PermissionActivity.class, perm).setup().get();
        // Both the down and up events are sent because an activity acts on the back key when it
        // comes up.
        back.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        back.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(back.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        shadowOf(m).receiveResult(perm, askPermissions(perm, false), null);
        // getInt is given 1 as its default, so reading 0 proves the refusal wrote FIRST_VIEW
        // rather than leaving it unset.
        assertEquals(0, m.getSharedPreferences("USERINFO", Context.MODE_PRIVATE).getInt("FIRST_VIEW", 1));
        assertEquals("필수권한 사용 거부로 인하여 앱이 종료됩니다.", dialogMessage());
        // Confirming the exit dialog finishes the main screen.
        dialogOk();
        assertTrue(m.isFinishing());
    }

    /** PermissionActivity's [다음], then TedPermission's request answered; returns the screen's result. */
    static int askPermissions(Intent perm, boolean grant) {
        // All permissions are denied first so TedPermission finds them missing and asks for them.
        shadowOf(app()).denyPermissions(Utils.PERMISSIONS);
        PermissionActivity p = Robolectric.buildActivity(PermissionActivity.class, perm).setup().get();
        p.findViewById(R.id.pmsNext).performClick();
        // TedPermission's intent is taken from the application's started-activity queue, not from
        // the permission screen's.
        TedPermissionActivity ted = Robolectric.buildActivity(TedPermissionActivity.class,
                shadowOf(app()).getNextStartedActivity()).setup().get();
        // Idling lets TedPermission issue its request before the request is read.
        ShadowLooper.idleMainLooper();
        String[] asked = shadowOf(ted).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(Utils.PERMISSIONS, asked);
        // On a grant the shadow permissions are granted too, so later permission checks agree with
        // the results passed in.
        if (grant)
            shadowOf(app()).grantPermissions(asked);
        int[] results = new int[asked.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        ted.onRequestPermissionsResult(shadowOf(ted).getLastRequestedPermission().requestCode, asked, results);
        // A refusal leaves TedPermission's dialog up, and pressing its negative button lets the
        // permission screen finish.
        if (!grant)
            ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                    .getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // TedPermission's [close]
        ShadowLooper.idleMainLooper();
        assertTrue(p.isFinishing());
        // The result code the permission screen set is returned for the caller to relay to
        // MainActivity.
        return shadowOf(p).getResultCode();
    }

    @Test
    public void creditPayment() {
        MainActivity m = main();
        m.findViewById(R.id.CreditBtn).performClick(); // no TID yet
        // The message asks to register the shop TID in the settings first, and nothing is started.
        assertEquals("환경설정에서 가맹점 TID를 등록 후 다시 시도해주세요.", dialogMessage());
        assertNull(shadowOf(m).getNextStartedActivity());

        registerShop();
        m = main();
        CardActivity c = open(m, R.id.CreditBtn, CardActivity.class);
        // 99 is below the 100 won minimum the dialog names, so no payment starts.
        type(c, R.id.EdtApprAmt, "99");
        c.findViewById(R.id.ApprBtn).performClick();
        assertEquals("100원부터 결제가 가능합니다.", dialogMessage());
        assertNull(shadowOf(c).getNextStartedActivity());

        // add-info on: the text typed on AddInfoActivity goes into the telegram
        app().setAddInfoSetting(true);
        // With add-info on, the approve button opens AddInfoActivity first, and its result is
        // relayed by hand before the payment starts.
        type(c, R.id.EdtApprAmt, "1004");
        type(c, R.id.edtInst, "3");
        c.findViewById(R.id.ApprBtn).performClick();
        Intent addInfoIntent = shadowOf(c).getNextStartedActivity();
        AddInfoActivity ai = start(addInfoIntent, AddInfoActivity.class);
        type(ai, R.id.AddInfoEditText, "TABLE 7");
        ai.findViewById(R.id.AddInfoSaveBtn).performClick();
        shadowOf(c).receiveResult(addInfoIntent, shadowOf(ai).getResultCode(), shadowOf(ai).getResultIntent());

        Intent pay = shadowOf(c).getNextStartedActivity();
        assertEquals(PaymentIntentActivity.class.getName(), pay.getComponent().getClassName());
        byte[] t = pay.getByteArrayExtra("Telegram");
        // TelegramLength must equal the byte count of the Telegram extra itself.
        assertEquals(t.length, pay.getIntExtra("TelegramLength", 0));
        String s = new String(t);
        assertTrue(s.contains("IC010200N" + TID));
        // After the 0x1C separator come installment 3 written as 03 and 1004 written as the
        // 12-digit 000000001004.
        assertTrue(s.contains("\u001c03000000001004"));
        // The typed add-info text sits after two spaces in the telegram.
        assertTrue(s.contains("  TABLE 7"));

        // the app's answer: an error is shown, the screen stays
        shadowOf(c).receiveResult(pay, Activity.RESULT_CANCELED,
                new Intent().putExtra("message1", "3099").putExtra("message2", "통신 오류"));
        // The two messages are joined by newlines with two more at the end: 3099, newline, the
        // text, then two newlines.
        assertEquals("3099\n통신 오류\n\n", dialogMessage());
        assertFalse(c.isFinishing());

        // approved: the main screen opens the newest transaction
        shadowOf(c).receiveResult(pay, Activity.RESULT_OK, new Intent().putExtra("result", 0));
        // Result 0 with RESULT_OK finishes the card screen with RESULT_OK, which the main screen
        // turns into a detail view.
        assertTrue(c.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        Intent cardIntent = shadowOf(m).getNextStartedActivityForResult().intent;
        shadowOf(m).receiveResult(cardIntent, Activity.RESULT_OK, null);
        Intent detail = shadowOf(m).getNextStartedActivity();
        assertEquals(TRDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail opens the row just before getRowIndex, the newest stored one; -9 as the
        // default makes a missing extra fail.
        assertEquals(app().getRowIndex() - 1, detail.getIntExtra("trIndex", -9));
        assertEquals(today(), detail.getStringExtra("trDate"));
    }

    @Test
    public void cashReceipt() {
        registerShop();
        MainActivity m = main();
        CashActivity k = open(m, R.id.CashBtn, CashActivity.class);
        type(k, R.id.CashApprAmt, "5000");
        // 12345 is refused as a cash receipt number, so nothing starts.
        type(k, R.id.CashApprNo, "12345");
        k.findViewById(R.id.ApprBtn).performClick();
        assertEquals("현금영수증 번호를 확인해주세요.", dialogMessage());
        assertNull(shadowOf(k).getNextStartedActivity());

        // With the number left empty and rd2 chosen, the telegram carries 01000001234 as the
        // customer number.
        type(k, R.id.CashApprNo, "");
        k.findViewById(R.id.rd2).performClick();
        k.findViewById(R.id.ApprBtn).performClick();
        Intent pay = shadowOf(k).getNextStartedActivity();
        String s = new String(pay.getByteArrayExtra("Telegram"));
        assertTrue(s.contains("HK010200N" + TID));
        // The number fills a 37-character field, then after the separator come the two characters
        // " 1" and the 12-digit amount 000000005000.
        assertTrue(s.contains(String.format("%-37s", "01000001234") + "\u001c 1000000005000"));

        // a reply that is not approved is not passed on as a success
        shadowOf(k).receiveResult(pay, Activity.RESULT_OK, new Intent().putExtra("result", 1));
        // Result 1 with RESULT_OK keeps the cash screen open; result 0 is what finishes it.
        assertFalse(k.isFinishing());
        shadowOf(k).receiveResult(pay, Activity.RESULT_OK, new Intent().putExtra("result", 0));
        assertTrue(k.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(k).getResultCode());
    }

    @Test
    public void cancelByHand() {
        registerShop();
        MainActivity m = main();
        CancelActivity c = open(m, R.id.CancelBtn, CancelActivity.class);
        type(c, R.id.cardApprAmt, "1004");
        type(c, R.id.orgApprNo, "30001234");
        // A cancel needs the original approval number and date, and an original date the screen
        // refuses starts nothing.
        type(c, R.id.orgApprDate, "241340");
        c.findViewById(R.id.ApprCancelBtn).performClick();
        assertEquals("원거래 날짜를 확인해주세요.", dialogMessage());
        assertNull(shadowOf(c).getNextStartedActivity());

        type(c, R.id.orgApprDate, "240131");
        c.findViewById(R.id.ApprCancelBtn).performClick();
        Intent pay = shadowOf(c).getNextStartedActivity();
        String s = new String(pay.getByteArrayExtra("Telegram"));
        assertTrue(s.contains("IC010420N" + TID));
        // The approval number is padded to 12 characters and followed directly by the original
        // date, and code 0420 marks the cancel where an approval carried 0200.
        assertTrue(s.contains("30001234    240131"));

        // cash: the cash form replaces the card form
        c.findViewById(R.id.rd2).performClick();
        c.findViewById(R.id.ApprCancelBtn).getRootView().measure(0, 0); // runs the Groups
        c.findViewById(R.id.ApprCancelBtn).getRootView().layout(0, 0, 480, 800);
        // Visibility is checked after the layout pass, once the Groups have applied the cash
        // form's visibility.
        assertEquals(View.VISIBLE, c.findViewById(R.id.cashApprNo).getVisibility());
        assertEquals(View.INVISIBLE, c.findViewById(R.id.cardApprAmt).getVisibility());
        type(c, R.id.cashApprNo, "01012345678");
        type(c, R.id.cashApprAmt, "5000");
        type(c, R.id.cashOrgApprNo, "40001234");
        type(c, R.id.cashOrgApprDate, "240131");
        c.findViewById(R.id.cashCancelReasonRd2).performClick();
        c.findViewById(R.id.ApprCancelBtn).performClick();
        pay = shadowOf(c).getNextStartedActivity();
        s = new String(pay.getByteArrayExtra("Telegram"));
        assertTrue(s.contains("HK010420N" + TID));
        // For this cash cancel the two characters before the 12-digit amount are 20, where the
        // cash approval above had " 1".
        assertTrue(s.contains(String.format("%-37s", "01012345678") + "\u001c20000000005000"));

        shadowOf(c).receiveResult(pay, Activity.RESULT_OK, new Intent().putExtra("result", 0));
        assertTrue(c.isFinishing());
        // A cancel answered with result 0 finishes the screen and shows a cancel-success toast.
        assertEquals("취소성공", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reportListsTheDayAndOpensTheDetail() throws Exception {
        registerShop();
        // One card row and one cash row are stored for today, so the unfiltered list shows both.
        storeRow("IC", "30001234", "1004", "");
        storeRow("HK", "40001234", "5000", "01012345678");
        MainActivity m = main();
        ReportActivity r = open(m, R.id.ReportBtn, ReportActivity.class);
        ListView list = r.findViewById(R.id.TRList);
        assertEquals(2, list.getAdapter().getCount());
        // rd1 narrows the list to the card row, and the list is looked up again after the filter.
        r.findViewById(R.id.rd1).performClick();
        list = r.findViewById(R.id.TRList);
        assertEquals(1, list.getAdapter().getCount());

        // populateItems creates the row views so the click can be performed on position 0.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        TRDetailActivity d = start(shadowOf(r).getNextStartedActivity(), TRDetailActivity.class);
        assertEquals(View.VISIBLE, d.findViewById(R.id.creditReceipt).getVisibility());
        assertEquals("9410123456789012", text(d, R.id.cardNo));
        assertEquals("TESTCARD", text(d, R.id.cardName));
        assertEquals("PURCHASER", text(d, R.id.cardPurchaseCompanyName));
        assertEquals("VAN000000077", text(d, R.id.vanTrNo));
        // Installment 00 is shown as a lump-sum payment next to the 1,004 won total.
        assertEquals("1,004원 [할부개월 : 일시불]", text(d, R.id.totAmt));

        // reprint with no printing reader
        d.findViewById(R.id.printCardReceipt).performClick();
        // With no printing reader set up, the reprint only shows a toast.
        assertEquals("프린터 출력 미설정", ShadowToast.getTextOfLatestToast());

        // cancel from the detail: the card cancel of this approval
        d.findViewById(R.id.trCancelBtn).performClick();
        Intent pay = shadowOf(d).getNextStartedActivity();
        String s = new String(pay.getByteArrayExtra("Telegram"));
        assertTrue(s.contains("IC010420N" + TID));
        // Cancelling from the detail reuses the stored approval number and today's date from the
        // row's transfer time.
        assertTrue(s.contains("30001234    " + today()));

        // a cash row with a customer number goes to CancelActivity prefilled
        r.findViewById(R.id.rd2).performClick();
        // rd2 switches to the cash row, whose detail hands the customer number, amount, approval
        // number and date on to CancelActivity.
        list = r.findViewById(R.id.TRList);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        d = start(shadowOf(r).getNextStartedActivity(), TRDetailActivity.class);
        assertEquals("01012345678", text(d, R.id.cash_cardNo));
        CancelActivity c = open(d, R.id.cash_trCancelBtn, CancelActivity.class);
        // The stored 12-digit amount is shown back as plain 5000.
        assertEquals("5000", text(c, R.id.cashApprAmt));
        assertEquals("40001234", text(c, R.id.cashOrgApprNo));
        assertEquals(today(), text(c, R.id.cashOrgApprDate));
    }
}
