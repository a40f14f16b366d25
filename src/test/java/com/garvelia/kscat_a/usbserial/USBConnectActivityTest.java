package com.garvelia.kscat_a.usbserial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.garvelia.kscat_a.StandInLink;
import com.garvelia.kscat_a.common.StateSetting;
import com.garvelia.kscat_a.common.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInUsbConnection.class)
public class USBConnectActivityTest {

    /**
     * Attaches a permitted USB CDC device (one interface, bulk in and out) whose transfers reach
     * link's stand-in; with no link nothing answers on it.
     */
    public static UsbDevice attachDevice(String name, StandInLink link) {
        // The path is static, so it applies to every connection the shadow opens until it is set
        // again. With null, claimInterface opens nothing, writes are swallowed and reads give 0
        // once their timeout passes, which is how "does not answer" is produced.
        StandInUsbConnection.path = link == null ? null : link.appPath;
        UsbInterface intf = new UsbInterface(0, 0, "if", UsbConstants.USB_CLASS_COMM, 0, 0);
        // Address 0x81 has the direction bit 0x80 set, so it is the bulk IN endpoint and 0x01 is
        // the bulk OUT endpoint. The shadow routes each transfer by this direction, and both
        // endpoints have a 64-byte maximum packet size.
        intf.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "cfg", 0, 0);
        config.setInterfaces(new UsbInterface[] {intf});
        // The only configuration holds the single COMM-class interface, which is the class the
        // stub's default prober looks for when it picks the CDC-ACM driver.
        UsbDevice device = new UsbDevice.Builder(name, 0x0483, 0x5740, 0, 0, 0, "maker", "KSP", "1.0",
                new UsbConfiguration[] {config}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    // A null serial means the device reports no serial number to any caller.
                    @Override public String getSerial(String packageName) { return null; }
                });
        Context app = RuntimeEnvironment.getApplication();
        // The second argument grants permission for the device, so the code under test can open it
        // without a permission request.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** Sets a device up as PaymentIntentActivity finds it after DeviceActivity saved it. */
    public static void setDevice(StateSetting.ReaderState reader, StateSetting.SignPadState pad, String connType) {
        // The path "old" matches no attached device, so a test can tell afterwards whether the
        // path was overwritten.
        if (reader != null) { reader.setSetFlag(true); reader.setConnType(connType); reader.setDevicePath("old"); }
        if (pad != null) { pad.setSetFlag(true); pad.setConnType(connType); pad.setDevicePath("old"); }
    }

    /** Waits until done holds, running the main looper, where the reader's and pad's handlers run. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The condition is checked again after idling, so a wait that ends without it fails with
        // "timed out" rather than passing silently.
        StandInLink.idleUntil(done);
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Result 30 with the "UC" sub-format reply, as PaymentIntentActivity reads it. */
    public static void assertReply(Activity a, String ok) {
        assertEquals(30, shadowOf(a).getResultCode());
        // For ok "O", the bytes "UCO   " (six characters, three trailing spaces) are rebuilt in
        // the sub-format and compared with the "resultByte" extra of the activity's result intent.
        assertArrayEquals(Utils.recreatePacketBySubFormat(("UC" + ok + "   ").getBytes()),
                shadowOf(a).getResultIntent().getByteArrayExtra("resultByte"));
    }

    /** The reader's and the pad's device path, in the app's state and in their preferences. */
    public static void assertSaved(String path) {
        StateSetting app = (StateSetting) RuntimeEnvironment.getApplication();
        assertEquals(path, app.mReaderState.getDevicePath());
        assertEquals(path, app.mSignPadState.getDevicePath());
        // Besides the in-memory states, the path must also be in the "Reader" and "SignPad"
        // preference files under "DevicePath", so it outlives the process.
        assertEquals(path, app.getSharedPreferences("Reader", Context.MODE_PRIVATE).getString("DevicePath", null));
        assertEquals(path, app.getSharedPreferences("SignPad", Context.MODE_PRIVATE).getString("DevicePath", null));
    }

    private static USBConnectActivity uc(StandInLink link) throws Exception {
        StateSetting app = (StateSetting) RuntimeEnvironment.getApplication();
        // The states are set and the device attached before the activity is built, so both are in
        // place when create() runs.
        setDevice(app.mReaderState, app.mSignPadState, "U");
        attachDevice("/dev/bus/usb/001/002", link);
        USBConnectActivity a = Robolectric.buildActivity(USBConnectActivity.class,
                new Intent(app, USBConnectActivity.class)).create().get();
        // The activity finishes itself once it has replied, so isFinishing marks the end of the
        // search.
        waitFor(a::isFinishing);
        return a;
    }

    @Test
    public void ucSavesTheAnsweringDeviceForReaderAndPadAndRepliesO() throws Exception {
        // The link is closed at the end of the try block, before assertSaved runs, so the check
        // reads only saved values and not the live connection.
        try (StandInLink link = new StandInLink("KSP-S81010")) {
            assertReply(uc(link), "O");
        }
        assertSaved("/dev/bus/usb/001/002");
    }

    @Test
    public void ucRepliesXWhenTheDeviceDoesNotAnswer() throws Exception {
        // With no link, the device takes what is sent and never replies, so the activity must
        // reply "X".
        assertReply(uc(null), "X");
        StateSetting app = (StateSetting) RuntimeEnvironment.getApplication();
        // The paths keep setDevice's "old" value, which shows a failed search saves nothing.
        assertEquals("old", app.mReaderState.getDevicePath());
        assertEquals("old", app.mSignPadState.getDevicePath());
    }
}
