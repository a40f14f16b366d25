package com.garvelia.kscat_a.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private static byte[] frame(int... b) {
        byte[] out = new byte[b.length];
        for (int i = 0; i < b.length; i++)
            out[i] = (byte) b[i];
        return out;
    }

    @Test
    public void insertBytesInsertsIntoANewLongerArray() {
        byte[] dst = "ABCD".getBytes();
        assertEquals("ABxyCD", new String(Utils.insertBytes(dst, 2, "xy".getBytes())));
        assertEquals("ABCDxy", new String(Utils.insertBytes(dst, "xy".getBytes())));
        assertEquals("yABCD", new String(Utils.insertBytes(dst, 0, "xyz".getBytes(), 1, 1)));
        assertEquals("ABCD", new String(dst));
    }

    @Test
    public void approvalAndSubFormats() {
        assertEquals("0005\2IC\3\r", new String(Utils.recreatePacketByApprovalFormat("IC".getBytes())));
        byte[] sub = Utils.recreatePacketBySubFormat("UCO   ".getBytes());
        assertEquals("\u00020008UCO   \3\r", new String(sub));
        assertEquals("UC", new String(sub, 5, 2));
    }

    @Test
    public void verifyTelegramCodes() {
        // STX 00 03 C0 '3' ETX LRC; the LRC covers the length, data and ETX
        byte[] ok = frame(2, 0, 3, 0xC0, '3', 3, 0 ^ 3 ^ 0xC0 ^ '3' ^ 3);
        assertEquals(ok[6], Utils.getLRC(new byte[]{0, 3, (byte) 0xC0, '3', 3}));
        assertEquals(GarveLiaCode.ERROR_SUCCESS, Utils.verifyTelegram(ok, ok.length));
        assertEquals(GarveLiaCode.ERROR_DATA_LACK, Utils.verifyTelegram(ok, 5));
        assertEquals(GarveLiaCode.ERROR_DATA_OVER, Utils.verifyTelegram(Utils.insertBytes(ok, ok), 14));
        assertEquals(GarveLiaCode.ERROR_STX, Utils.verifyTelegram(frame(6, 0, 3), 3));
        byte[] badEtx = ok.clone();
        badEtx[5] = 4;
        assertEquals(GarveLiaCode.ERROR_ETX, Utils.verifyTelegram(badEtx, 7));
        byte[] badLrc = ok.clone();
        badLrc[6] ^= 1;
        assertEquals(GarveLiaCode.ERROR_LRC, Utils.verifyTelegram(badLrc, 7));
        assertEquals((byte) 0xC0, Utils.GetCommandID(ok));
    }

    @Test
    public void calcTaxSplitsByChargeType() {
        CalcTax tax = new CalcTax();
        tax.setConfig(11000, 10, 0, 0);
        assertEquals(1000, tax.getVAT());
        assertEquals(10000, tax.getSupplyAmt());
        assertEquals(0, tax.getServiceAmt());

        // service charge included in the total
        tax.setConfig(11550, 10, 5, 0);
        assertEquals(550, tax.getServiceAmt());
        assertEquals(1000, tax.getVAT());
        assertEquals(10000, tax.getSupplyAmt());

        // service charge on top of the total
        tax.setConfig(11000, 10, 5, 1);
        assertEquals(550, tax.getServiceAmt());
        assertEquals(1000, tax.getVAT());
        assertEquals(10000, tax.getSupplyAmt());
    }

    @Test
    public void transactionDataParsesAReply() {
        StringBuilder b = new StringBuilder("IC010210N").append("DPT0TEST01").append("    ").append("000000000001")
                .append('O').append("0000").append("0100").append("240102123000").append('1')
                .append(String.format("%-16s%-16s", "APPROVED", "")).append("123456789012");
        while (b.length() < 323)
            b.append(' ');
        byte[] reply = Utils.recreatePacketByApprovalFormat(b.toString().getBytes());
        TransactionData data = new TransactionData();
        data.SetData(reply);
        assertEquals("IC", new String(data.transactionCode));
        assertEquals("0210", new String(data.transferCode));
        assertEquals('O', data.status[0]);
        assertEquals("0000", new String(data.standardCode));
        assertEquals("240102123000", new String(data.transferDate));
        assertEquals("123456789012", new String(data.approvalNumber));
        assertArrayEquals(new byte[0], data.emvData);
    }

    @Test
    public void dateAndAddressChecks() {
        assertEquals(true, Utils.checkDate2("240229"));
        assertEquals(false, Utils.checkDate2("230229"));
        assertEquals(false, Utils.checkDate2("2402"));
        assertEquals(true, Utils.checkIp("127.0.0.1"));
        assertEquals(false, Utils.checkIp("256.1.1.1"));
        assertEquals(false, Utils.checkPort(0));
        assertEquals(8, Utils.getDate(0).length());
    }
}
