/*
 * Writes the shop config and one parsed approval reply through DBHelper, then reads both back,
 * including a query of the stored transaction by date and code. The query uses today's date, not
 * the reply's 240102 date field, and still finds the row.
 */
package com.garvelia.kscat_a.sqlite;

import static org.junit.Assert.assertEquals;

import com.garvelia.kscat_a.common.TransactionData;
import com.garvelia.kscat_a.common.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

    @Test
    public void storesAndReadsBackATransactionAndTheShopConfig() throws Exception {
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());

        db.setShopConfig("DPT0TEST01", 10, 5, 1, "1234567890");
        ShopConfigContract.ShopConfigData shop = db.getShopConf();
        assertEquals("DPT0TEST01", shop.mTid);
        assertEquals(5, shop.mService);
        assertEquals(1, shop.mServiceChargeType);

        // The reply text is padded with spaces to 323 characters and then framed, the same way as
        // in UtilsTest.
        StringBuilder b = new StringBuilder("IC010210NDPT0TEST01    000000000001O00000100240102123000" + "1");
        b.append(String.format("%-32s", "APPROVED")).append("123456789012");
        while (b.length() < 323)
            b.append(' ');
        TransactionData data = new TransactionData();
        data.SetData(Utils.recreatePacketByApprovalFormat(b.toString().getBytes()));
        // totalAmt is overwritten in place with 12 digits after parsing, and the read-back must
        // return this value.
        System.arraycopy("000000011000".getBytes(), 0, data.totalAmt, 0, 12);
        db.setTransactionData(data);

        // getDate(0) gives 8 characters, and substring(2) drops the first two, leaving the
        // 6-character date the query takes.
        ArrayList<TransactionContract.TransactionData> day = db.getTransactionData(Utils.getDate(0).substring(2), "IC");
        assertEquals(1, day.size());
        assertEquals("123456789012", day.get(0).mTRApprovalNumber);
        assertEquals("000000011000", day.get(0).mTotalAmt);
        // The same day queried with code "HK" returns nothing, which shows the code filter is
        // applied.
        assertEquals(0, db.getTransactionData(Utils.getDate(0).substring(2), "HK").size());
    }
}
