/*
 * Takes a stored card transaction from the database through the print button of TRDetailActivity,
 * then through Print directly, and checks what link.device records. The test saves the link and
 * sets the reader model and print use on the StateSetting application. It then inserts a
 * TransactionData at the current row index and opens the detail screen by that index and today's
 * date. It waits until the approval number shows in the printed bytes, decoded as EUC-KR. A loop
 * then reprints twice with one Print object, waiting each time for new output and a closed reader.
 */
package com.garvelia.kscat_a.print;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.garvelia.kscat_a.R;
import com.garvelia.kscat_a.StandInLink;
import com.garvelia.kscat_a.TRDetailActivity;
import com.garvelia.kscat_a.common.StateSetting;
import com.garvelia.kscat_a.common.TransactionData;
import com.garvelia.kscat_a.sqlite.DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class PrintTest {

    /**
     * Copies the bytes of value into the start of a fixed-length field and leaves the rest of the
     * field untouched; the count is value.length(), which matches the byte count because every
     * value here is ASCII.
     */
    private static void put(byte[] field, String value) {
        System.arraycopy(value.getBytes(), 0, field, 0, value.length());
    }

    /** TRDetailActivity -> Print on a printer reader (KSR-04): print mode 0x10, then the receipt text. */
    @Test
    public void storedTransactionIsReprintedThroughPrinterMode() throws Exception {
        // Try-with-resources closes the link even when an assertion or the wait throws.
        try (StandInLink link = new StandInLink("######KSR-04V100")) {
            link.save(0);
            StateSetting app = (StateSetting) RuntimeEnvironment.getApplication();
            app.setReaderModelNo("######KSR-04V100");
            app.setPrintUse(true);

            TransactionData tr = new TransactionData();
            put(tr.transactionCode, "IC");
            put(tr.transferCode, "0210");
            put(tr.transferDate, "250102103000");
            put(tr.approvalNumber, "30012345");
            put(tr.cardNo, "941012**********");
            put(tr.installment, "00");
            put(tr.totalAmt, "000000015000");
            put(tr.serviceAmt, "000000000000");
            put(tr.VAT, "000000001364");
            put(tr.supplyAmt, "000000013636");
            put(tr.balance, "000000000");
            // The index is read before the insert because the detail screen and the reprint look
            // the row up by this index.
            int index = app.getRowIndex();
            new DBHelper(app).setTransactionData(tr);

            // The lookup date is today's yyMMdd, not the transferDate field stored in the row.
            Intent intent = new Intent(app, TRDetailActivity.class).putExtra("trIndex", index)
                    .putExtra("trDate", new SimpleDateFormat("yyMMdd").format(new Date()));
            TRDetailActivity detail = Robolectric.buildActivity(TRDetailActivity.class, intent).setup().get();
            detail.findViewById(R.id.printCardReceipt).performClick();
            // Printing does not finish within the click, so this polls with idleUntil until the
            // approval number appears.
            StandInLink.idleUntil(() -> new String(link.device.printed.toByteArray(), Charset.forName("EUC-KR")).contains("30012345"));

            // The device must have seen the print-mode request, not only receipt text.
            assertTrue(link.device.printModeRequested);
            assertTrue(new String(link.device.printed.toByteArray(), Charset.forName("EUC-KR")).contains("30012345"));

            // one Print prints a second receipt after the first has closed the reader
            Print print = new Print(detail);
            for (int receipt = 1; receipt <= 2; receipt++) {
                int before = link.device.printed.size();
                // Each pass reloads the row by the same date and index, so both receipts print the
                // transaction just saved.
                print.ReceiptPrint(new DBHelper(app).getTransactionDataByIndex(intent.getStringExtra("trDate"), index));
                // A pass ends only when new bytes have arrived and the reader is null or
                // disconnected, so the second pass starts from a closed reader.
                StandInLink.idleUntil(() -> link.device.printed.size() > before
                        && (print.mReader == null || !print.mReader.IsConnection()));
                assertTrue(link.device.printed.size() > before);
            }
        }
    }
}
