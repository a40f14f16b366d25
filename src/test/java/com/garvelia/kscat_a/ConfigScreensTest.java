/*
 * Walks the settings screens under Robolectric, from the main screen through ConfigActivity and
 * AddSettingsActivity. It checks both what each screen writes through DBHelper and what the
 * StateSetting application object reads back. Navigation, typing and dialog helpers come from
 * ScreenNav. Where one activity starts another for a result, the test builds the child itself and
 * hands its result code and intent back to the parent with receiveResult, since Robolectric does
 * not pass results between separately built activities. Several checks go past the settings screen
 * to a consumer of the setting, such as the payment telegram or the number pad's language.
 */
package com.garvelia.kscat_a;

import static com.garvelia.kscat_a.ScreenNav.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;

import com.garvelia.kscat_a.addsettings.DaemonSettingActivity;
import com.garvelia.kscat_a.addsettings.ReaderSettingActivity;
import com.garvelia.kscat_a.addsettings.ServerSettingActivity;
import com.garvelia.kscat_a.addsettings.SignPadSettingActivity;
import com.garvelia.kscat_a.addsettings.SoundSettingActivity;
import com.garvelia.kscat_a.addsettings.fontsettings.FontSizeSettingDialog;
import com.garvelia.kscat_a.addsettings.fontsettings.PreViewActivity;
import com.garvelia.kscat_a.common.StateSetting;
import com.garvelia.kscat_a.common.Utils;
import com.garvelia.kscat_a.customdialog.ReceiptSettingDialog;
import com.garvelia.kscat_a.fragment.PrivacyFragment;
import com.garvelia.kscat_a.sqlite.DBHelper;
import com.garvelia.kscat_a.sqlite.ShopConfigContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ConfigScreensTest {

    /**
     * A new DBHelper on the application context per call; the tests read rows through it right
     * after the screens write them.
     */
    static DBHelper db() {
        return new DBHelper(app());
    }

    /**
     * Each call goes through main() again and presses the settings button, so a menu reopened
     * after a save shows state loaded anew.
     */
    static ConfigActivity config() {
        return open(main(), R.id.SettingBtn, ConfigActivity.class);
    }

    /**
     * Reaches the additional-settings menu through the fourth middle button of the settings menu.
     */
    static AddSettingsActivity addSettings() {
        return open(config(), R.id.midButton4, AddSettingsActivity.class);
    }

    @Test
    public void registerTid() {
        ConfigActivity cfg = config();
        cfg.findViewById(R.id.midButton2).performClick(); // no TID yet
        // Without a stored TID the second menu button is refused with a dialog and starts nothing.
        assertEquals("가맹점 TID를 등록 후 다시 시도해주세요.", dialogMessage());
        assertNull(shadowOf(cfg).getNextStartedActivity());

        // An empty shop form is rejected before any call to the payment app, so no activity is
        // started.
        ConfigShopActivity shop = open(cfg, R.id.midButton1, ConfigShopActivity.class);
        shop.findViewById(R.id.tidSaveBtn).performClick();
        assertEquals("입력 정보를 다시 확인해주세요.", dialogMessage());
        assertNull(shadowOf(shop).getNextStartedActivity());

        // a test TID in test mode: stored at once, then the POS serial is asked for
        app().setDEVCheck("0");
        type(shop, R.id.tidEditText, TID);
        type(shop, R.id.businessEditText, BIZ);
        // Saving shows the registered dialog and starts PaymentIntentActivity with a telegram that
        // carries the TID.
        shop.findViewById(R.id.tidSaveBtn).performClick();
        assertEquals("TID가 등록되었습니다.", dialogMessage());
        Intent pay = shadowOf(shop).getNextStartedActivity();
        assertEquals(PaymentIntentActivity.class.getName(), pay.getComponent().getClassName());
        assertTrue(new String(pay.getByteArrayExtra("Telegram")).contains(TID));
        dialogOk();
        assertEquals(TID, app().getDptId());
        // The reply is 110 space-filled bytes with the 15-character serial at offset 88, so bytes
        // 88 to 102; the database keeps it Base64-encoded, which the decode below reverses.
        byte[] reply = new byte[110];
        java.util.Arrays.fill(reply, (byte) ' ');
        System.arraycopy("SERIAL000000015".getBytes(), 0, reply, 88, 15);
        shadowOf(shop).receiveResult(pay, Activity.RESULT_OK, new Intent().putExtra("responseTelegram", reply));
        ShopConfigContract.ShopConfigData conf = db().getShopConf();
        assertEquals(TID, conf.mTid);
        assertEquals(BIZ, conf.mBizNo);
        assertEquals("SERIAL000000015", new String(android.util.Base64.decode(conf.mPosSerialNo, 0)));

        // Reopening the settings menu shows the stored TID on its first line.
        cfg = config();
        assertEquals("TID : " + TID, text(cfg, R.id.sText1));

        // another TID goes through the server's check first
        shop = open(cfg, R.id.midButton1, ConfigShopActivity.class);
        // A TID other than the test one is checked by the payment app first: it is stored once the
        // reply carries result 0, and a second PaymentIntentActivity call follows.
        type(shop, R.id.tidEditText, "ABCD123456");
        shop.findViewById(R.id.tidSaveBtn).performClick();
        pay = shadowOf(shop).getNextStartedActivity();
        shadowOf(shop).receiveResult(pay, Activity.RESULT_OK, new Intent().putExtra("result", 0));
        assertEquals("ABCD123456", db().getShopConf().mTid);
        assertEquals(PaymentIntentActivity.class.getName(), shadowOf(shop).getNextStartedActivity().getComponent().getClassName());

        // the integrity screen's answer reaches the settings menu
        cfg.findViewById(R.id.midButton3).performClick();
        Intent integrity = shadowOf(cfg).getNextStartedActivityForResult().intent;
        assertEquals(ConfigIntegrityActivity.class.getName(), integrity.getComponent().getClassName());
        // Result code 31 with no data intent is the integrity screen's failure answer, and the
        // menu turns it into the exit dialog.
        shadowOf(cfg).receiveResult(integrity, 31, null);
        assertEquals("무결성 점검 실패로 앱이 종료됩니다.", dialogMessage());
    }

    @Test
    public void vatAndServiceChargeUsedByThePaymentScreen() {
        // The shop is registered first, since the menu refuses its second button without a TID.
        db().setShopConfig(TID, BIZ);
        ConfigVATActivity vat = open(config(), R.id.midButton2, ConfigVATActivity.class);
        type(vat, R.id.VATEditText, "10");
        type(vat, R.id.serviceEditText, "10");
        // The second radio button is saved as service charge type 1.
        vat.findViewById(R.id.rd2).performClick();
        vat.findViewById(R.id.VATSaveBtn).performClick();
        assertEquals("부가세, 봉사료가 등록되었습니다.", dialogMessage());
        dialogOk();
        assertEquals(10, app().getServiceRate());
        assertEquals(1, db().getShopConf().mServiceChargeType);

        // 11000 with a 10% service charge added: service 1100, VAT 1000, supply 10000
        CardActivity c = open(main(), R.id.CreditBtn, CardActivity.class);
        type(c, R.id.EdtApprAmt, "11000");
        c.findViewById(R.id.ApprBtn).performClick();
        String s = new String(shadowOf(c).getNextStartedActivity().getByteArrayExtra("Telegram"));
        // The amounts appear as five 12-digit zero-padded fields: total 000000011000, service
        // 000000001100, VAT 000000001000, supply 000000010000, then a field of zeros.
        assertTrue(s.contains("000000011000000000001100000000001000000000010000000000000000"));
    }

    @Test
    public void daemonSettingsWithReceiptTextAndFontSizes() {
        DaemonSettingActivity d = open(addSettings(), R.id.midButton1, DaemonSettingActivity.class);
        d.findViewById(R.id.switch1).performClick(); // print on
        d.findViewById(R.id.switch3).performClick(); // add-info on
        d.findViewById(R.id.check1).performClick();
        d.findViewById(R.id.receiptBtn).performClick();
        // The receipt dialog is taken as ShadowDialog's latest dialog, so no other dialog may open
        // between the click and this cast.
        ReceiptSettingDialog dlg = (ReceiptSettingDialog) ShadowDialog.getLatestDialog();
        typeIn(dlg.findViewById(R.id.header_text), "HEAD");
        typeIn(dlg.findViewById(R.id.footer_text), "FOOT");
        dlg.findViewById(R.id.preViewbtn).performClick();

        d.findViewById(R.id.fontSizeSetBtn).performClick();
        Intent fontIntent = shadowOf(d).getNextStartedActivityForResult().intent;
        FontSizeSettingDialog font = start(fontIntent, FontSizeSettingDialog.class);
        ((Spinner) font.findViewById(R.id.titleSize)).setSelection(4); // 35
        // A Spinner reports its selection through a posted callback, so the main looper is idled
        // before the preview reads the chosen size.
        ShadowLooper.idleMainLooper();
        PreViewActivity pre = open(font, R.id.preViewbtn, PreViewActivity.class);
        // The title size is in sp, so the preview's pixel size is 35 times scaledDensity, for
        // example 52.5 px at a scaledDensity of 1.5, compared within 0.1.
        assertEquals(35f * pre.getResources().getDisplayMetrics().scaledDensity,
                ((android.widget.TextView) pre.findViewById(R.id.waitText)).getTextSize(), 0.1);
        font.findViewById(R.id.saveBtn).performClick();
        // The font result is passed back by hand with the code and intent the font screen set when
        // its save button was pressed.
        shadowOf(d).receiveResult(fontIntent, shadowOf(font).getResultCode(), shadowOf(font).getResultIntent());
        ((Spinner) d.findViewById(R.id.language)).setSelection(1); // English

        // Closing the daemon screen writes the addSetting/daemon row and updates StateSetting,
        // both checked below.
        d.findViewById(R.id.closeBtn).performClick();
        HashMap<String, String> row = db().getAppSettings("addSetting", "daemon");
        assertEquals("true", row.get("printUse"));
        assertEquals("HEAD", row.get("receiptHeader"));
        StateSetting a = app();
        assertTrue(a.isPrintUse() && a.isAddInfoSetting() && a.isReceiptHeadFootFlag());
        assertEquals("FOOT", a.getReceiptFooter());
        assertEquals(35, a.getPaymentTitleFontSize());

        // the number pad, started as PaymentIntentActivity starts it for a cash receipt number, is in English
        numPadActivity pad = start(new Intent(a, numPadActivity.class).putExtra("PadType", 0)
                .putExtra("TitleMsg", a.getString(R.string.hk_payment_hkinfo_req_msg)).putExtra("toAmt", 1004), numPadActivity.class);
        // The toAmt extra 1004 comes back grouped as 1,004 in the English title, showing both the
        // language choice and the amount formatting.
        assertEquals("Payment amount 1,004 won", text(pad, R.id.numPadMsg));
        // The five button labels are joined with single spaces so one comparison covers them all.
        assertEquals("Clear Switch input Reader Cancel OK", text(pad, R.id.clear) + " " + text(pad, R.id.activityCtrl) + " "
                + text(pad, R.id.connectreader) + " " + text(pad, R.id.CancelBtn) + " " + text(pad, R.id.SaveBtn));
    }

    /**
     * Sets text on a dialog field directly; the view must be a TextView or the cast throws
     * ClassCastException.
     */
    static void typeIn(android.view.View v, String s) {
        ((android.widget.TextView) v).setText(s);
    }

    @Test
    public void readerSignPadAndSoundSettings() {
        AddSettingsActivity add = addSettings();
        ReaderSettingActivity reader = open(add, R.id.midButton2, ReaderSettingActivity.class);
        // A card timeout of 30 is saved on close as cardTimeOut under addSetting/reader and served
        // by getReaderTimeOut, both as the text "30".
        type(reader, R.id.et1, "30");
        reader.findViewById(R.id.closeBtn).performClick();
        assertEquals("30", db().getAppSettings("addSetting", "reader").get("cardTimeOut"));
        assertEquals("30", app().getReaderTimeOut());

        SignPadSettingActivity pad = open(add, R.id.midButton3, SignPadSettingActivity.class);
        ((Switch) pad.findViewById(R.id.signAutoSwitch)).setChecked(true);
        ((Spinner) pad.findViewById(R.id.signAutoTime)).setSelection(2);
        pad.findViewById(R.id.closeBtn).performClick();
        assertEquals("true", db().getAppSettings("addSetting", "SignPad").get("signAuto"));
        // The flag is cleared in memory and reloaded with getSignPadSettingDB, so the true seen
        // next comes from the stored row.
        app().setSignAutoCheck(false);
        app().getSignPadSettingDB();
        assertTrue(app().isSignAutoCheck());
        // Spinner position 2 is stored as a sign time of "3", and reopening the screen maps it
        // back to position 2.
        assertEquals("3", app().getSignAutoTime());
        pad = open(add, R.id.midButton3, SignPadSettingActivity.class);
        assertEquals(2, ((Spinner) pad.findViewById(R.id.signAutoTime)).getSelectedItemPosition());

        SoundSettingActivity snd = open(add, R.id.midButton5, SoundSettingActivity.class);
        LinearLayout list = snd.findViewById(R.id.soundList);
        // The sound screen builds 14 child views; child 2 is a Switch whose state is saved on
        // close.
        assertEquals(14, list.getChildCount());
        snd.findViewById(R.id.soundTotal).performClick(); // on: every sound on
        ((Switch) list.getChildAt(2)).setChecked(false);
        ((SeekBar) snd.findViewById(R.id.soundVolume)).setProgress(7);
        snd.findViewById(R.id.closeBtn).performClick();
        // A SeekBar progress of 7 is stored as the float text 7.0 and read back by initSound as
        // volume 7.
        assertEquals("7.0", db().getAppSettings("addSetting", "sound").get("volume"));
        StateSetting.SoundPlay sp = app().soundPlay;
        sp.initSound(); // reads the row back
        assertEquals(7f, sp.getVolume(), 0);
        assertTrue(sp.getTotalSwitch());
        // Child index 2 turned off lands in soundMap under key 3 while key 2 stays on, so the map
        // keys run one above the list's child indexes.
        assertEquals(Boolean.TRUE, sp.soundMap.get(2));
        assertEquals(Boolean.FALSE, sp.soundMap.get(3));
    }

    @Test
    public void serverSettingTestModeAndPing() throws Exception {
        AddSettingsActivity add = addSettings();
        // A ServerSocket on port 0 gets a free local port, so the ping test has a real listener to
        // reach; the socket closes when the block ends.
        try (ServerSocket server = new ServerSocket(0)) {
            add.findViewById(R.id.midButton6).performClick();
            Intent it = shadowOf(add).getNextStartedActivityForResult().intent;
            ServerSettingActivity a = start(it, ServerSettingActivity.class);
            // rd2 picks the development server, which the menu label below tags as [개발서버] and the
            // row stores as devCheck 0.
            a.findViewById(R.id.rd2).performClick();
            type(a, R.id.IPEditText, "127.0.0.1");
            type(a, R.id.portEditText, String.valueOf(server.getLocalPort()));
            a.findViewById(R.id.PingTestBtn).performClick();
            assertEquals("네트워크 연결 가능!", ShadowToast.getTextOfLatestToast());

            // An address with three parts is refused with a toast.
            type(a, R.id.IPEditText, "127.0.0");
            a.findViewById(R.id.SaveBtn).performClick();
            assertEquals("IP 정보를 다시 확인해주세요", ShadowToast.getTextOfLatestToast());

            type(a, R.id.IPEditText, "127.0.0.1");
            a.findViewById(R.id.SaveBtn).performClick();
            assertTrue(a.isFinishing());
            // The menu label is asserted after a RESULT_CANCELED reply, so its refresh does not
            // depend on RESULT_OK.
            shadowOf(add).receiveResult(it, Activity.RESULT_CANCELED, null);
            assertEquals("[개발서버] IP : 127.0.0.1 / Port : " + server.getLocalPort(), text(add, R.id.sText6));
        }
        assertEquals("0", db().getAppSettings("addSetting", "server").get("devCheck"));
        // getServerSettingDB reloads from the stored row after the socket has closed, and the
        // saved address is the corrected one.
        app().getServerSettingDB();
        assertEquals("127.0.0.1", app().getSendIP());
    }

    @Test
    public void logSettingStoredAndExported() throws Exception {
        LogSettingActivity a = open(config(), R.id.midButton5, LogSettingActivity.class);
        a.findViewById(R.id.rd2).performClick();
        a.findViewById(R.id.confirmBtn).performClick();
        assertEquals("1", db().getAppSettings("Setting", "Log").get("LogType"));
        assertEquals(1, app().getLogType());

        // with logging on, the day's folder is written and listed
        Utils.LogWrapper.writeLog(app(), "ConfigScreensTest", "export me");
        // The screen is reopened so its radio state and file list are built after the log line was
        // written.
        a = open(config(), R.id.midButton5, LogSettingActivity.class);
        assertTrue(((RadioButton) a.findViewById(R.id.rd2)).isChecked());
        ListView list = a.findViewById(R.id.updateList);
        // The list names the day by Utils.getDate(0) without its first two characters, and the
        // export title reuses that same text.
        String day = Utils.getDate(0).substring(2);
        assertEquals(day, list.getAdapter().getItem(0));

        // Clicking the day asks for confirmation; the looper is idled after the confirm button so
        // the document request is started before it is read.
        shadowOf(list).performItemClick(0);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "예"
        ShadowLooper.idleMainLooper();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
        assertEquals("KSCAT-A_LOG_" + day + ".txt", pick.getStringExtra(Intent.EXTRA_TITLE));

        // The temp file's Uri is returned as the picker's answer, so the export writes into it and
        // its text can be read back.
        File target = File.createTempFile("export", ".txt");
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        assertTrue(new String(Files.readAllBytes(target.toPath()), "UTF-8").contains("export me"));
        assertEquals("로그파일이 저장되었습니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appUpdateAndPrivacyStatement() {
        ConfigActivity cfg = config();
        // The sixth button opens the app's store listing with ACTION_VIEW, tied to the store app's
        // package.
        cfg.findViewById(R.id.midButton6).performClick();
        Intent store = shadowOf(cfg).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.garvelia.kscat_a", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());

        PrivacyStateMentActivity p = open(cfg, R.id.midButton7, PrivacyStateMentActivity.class);
        // Idling the main looper first lets pending fragment work finish before the lookup.
        ShadowLooper.idleMainLooper();
        assertTrue(p.getSupportFragmentManager().findFragmentById(R.id.privacyFragment) instanceof PrivacyFragment);
    }
}
