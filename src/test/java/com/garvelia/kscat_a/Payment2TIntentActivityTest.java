package com.garvelia.kscat_a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.garvelia.kscat_a.common.StateSetting;
import com.garvelia.kscat_a.common.TransactionData;
import com.garvelia.kscat_a.common.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class Payment2TIntentActivityTest {
    private StateSetting app;

    /**
     * MediaStore as a device has it: Robolectric's fake, which deletes only single items and takes
     * no wildcard mime type, plus deletes by selection and the mime type from the file name.
     */
    public static class Media extends ContentProvider {
        final FakeMediaProvider fake = new FakeMediaProvider();

        @Override
        public boolean onCreate() {
            ProviderInfo pi = new ProviderInfo();
            pi.authority = "media";
            fake.attachInfo(getContext(), pi);
            return true;
        }

        @Override
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return fake.query(u, p, s, a, o); }

        @Override
        public String getType(Uri u) { return fake.getType(u); }

        @Override
        public Uri insert(Uri u, ContentValues v) {
            v.remove("mime_type");    // taken from the file name, as a device accepts "Image/*"
            return fake.insert(u, v);
        }

        @Override
        public int update(Uri u, ContentValues v, String s, String[] a) { return fake.update(u, v, s, a); }

        @Override
        public ParcelFileDescriptor openFile(Uri u, String m) throws FileNotFoundException { return fake.openFile(u, m); }

        @Override
        public int delete(Uri u, String s, String[] a) {
            int n = 0;
            try (Cursor c = fake.query(u, new String[]{"_id"}, s, a, null)) {
                while (c.moveToNext())
                    n += fake.delete(ContentUris.withAppendedId(u, c.getLong(0)), null, null);
            }
            return n;
        }
    }

    @Before
    public void setUp() {
        app = (StateSetting) RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Utils.PERMISSIONS);
        Payment2TIntentActivity.mRunningFlag = false;
    }

    /** The file MediaStore holds under that name and folder. */
    private byte[] read(String name, String path) throws Exception {
        try (Cursor c = app.getContentResolver().query(MediaStore.Files.getContentUri("external"), new String[]{"_data"},
                "_display_name=? AND relative_path=?", new String[]{name, path}, null)) {
            assertEquals(name, 1, c.getCount());
            c.moveToFirst();
            return Files.readAllBytes(Paths.get(c.getString(0)));
        }
    }

    @Test
    public void receiptImgRendersBothReceiptsIntoImagesAndTextFiles() throws Exception {
        Robolectric.setupContentProvider(Media.class, "media");
        byte[] r1 = "\u001ba\u0001RECEIPT\n\u001b!\u0008Total 1,004\nThank you".getBytes();
        byte[] r2 = "Second\n".getBytes();
        Intent i = new Intent(app, Payment2TIntentActivity.class).putExtra("TradeCode", "RECEIPTIMG")
                .putExtra("Telegram", r1).putExtra("TelegramLength", r1.length)
                .putExtra("Telegram2", r2).putExtra("TelegramLength2", r2.length);
        Activity p = Robolectric.buildActivity(Payment2TIntentActivity.class, i).setup().get();
        ShadowActivity.IntentForResult started = Shadows.shadowOf(p).getNextStartedActivityForResult();
        assertEquals(ReceiptActivity.class.getName(), started.intent.getComponent().getClassName());

        Activity r = Robolectric.buildActivity(ReceiptActivity.class, started.intent).setup().get();
        assertTrue(r.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(r).getResultCode());
        Intent res = Shadows.shadowOf(r).getResultIntent();
        assertTrue(BitmapFactory.decodeByteArray(res.getByteArrayExtra("ReceiptBitmap"), 0, res.getByteArrayExtra("ReceiptBitmap").length) != null);
        assertEquals("RECEIPT\nTotal 1,004\nThank you\n", new String(read("Receipt1.txt", "Documents/GARVELIA_RECEIPT_TXT")));
        assertEquals("Second\n", new String(read("Receipt2.txt", "Documents/GARVELIA_RECEIPT_TXT")));
        assertTrue(read("Receipt2.png", "Pictures/GARVELIA_RECEIPT").length > 0);

        Shadows.shadowOf(p).receiveResult(started.intent, Activity.RESULT_OK, res);
        assertTrue(p.isFinishing());
    }

    private Activity finish2T(byte[] t1, byte[] t2) throws Exception {
        Intent i = new Intent(app, Payment2TIntentActivity.class).putExtra("Telegram", t1).putExtra("TelegramLength", t1.length)
                .putExtra("Telegram2", t2).putExtra("TelegramLength2", t2.length);
        Activity p = Robolectric.buildActivity(Payment2TIntentActivity.class, i).setup().get();
        for (int n = 0; n < 3 && !p.isFinishing(); n++)
            StandInLink.idleUntil(p::isFinishing);
        assertTrue(p.isFinishing());
        return p;
    }

    @Test
    public void cashReceiptAndCardRequestsWithASecondTelegramEndIn3099() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
             StandInLink link = new StandInLink("KSR-04STANDIN")) {
            ScreenNav.serverAt(server.getLocalPort());
            link.save(0);

            byte[] hk = PaymentIntentActivityTest.request("HK", "0200", "K", "01012345678");
            Activity p = finish2T(hk, hk);
            assertEquals(3099, Shadows.shadowOf(p).getResultIntent().getIntExtra("result", 0));
            TransactionData d = new TransactionData();
            d.SetData(Shadows.shadowOf(p).getResultIntent().getByteArrayExtra("responseTelegram"));
            assertEquals("HK010210F3099", new String(d.transactionCode) + new String(d.operationCode)
                    + new String(d.transferCode) + new String(d.status) + new String(d.standardCode));

            // the card is read through the reader stand-in; the approval stops at the first telegram
            byte[] ic = PaymentIntentActivityTest.request("IC", "0200", "S", "");
            p = finish2T(ic, hk);
            assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(p).getResultCode());
            assertEquals(3099, Shadows.shadowOf(p).getResultIntent().getIntExtra("result", 0));
        }
    }
}
