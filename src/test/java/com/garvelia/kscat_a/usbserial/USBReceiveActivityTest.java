/*
 * Checks that the manifest sends USB_DEVICE_ATTACHED to USBReceiveActivity alone. It then starts
 * that activity with the attach intent, carrying a device that answers through a StandInLink,
 * waits until it finishes, and checks that the device's path was saved for the reader and the pad.
 * It reuses the helpers of USBConnectActivityTest.
 */
package com.garvelia.kscat_a.usbserial;

import static com.garvelia.kscat_a.usbserial.USBConnectActivityTest.assertSaved;
import static com.garvelia.kscat_a.usbserial.USBConnectActivityTest.attachDevice;
import static com.garvelia.kscat_a.usbserial.USBConnectActivityTest.setDevice;
import static com.garvelia.kscat_a.usbserial.USBConnectActivityTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.usb.UsbManager;

import com.garvelia.kscat_a.StandInLink;
import com.garvelia.kscat_a.common.StateSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInUsbConnection.class)
public class USBReceiveActivityTest {

    @Test
    public void attachIntentOpensItAndSavesTheAnsweringDevice() throws Exception {
        StateSetting app = (StateSetting) RuntimeEnvironment.getApplication();
        Intent attach = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        // The query runs while the intent names only the action, so it tests resolution through
        // the manifest's filters, and exactly one activity must match.
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(attach, 0);
        assertEquals(1, found.size());
        assertEquals(USBReceiveActivity.class.getName(), found.get(0).activityInfo.name);

        setDevice(app.mReaderState, app.mSignPadState, "U");
        // finishApp ends the process unless the calling package is this app
        StateSetting.callPackageName = app.getPackageName();
        // The process-wide default handler is saved here and put back in finally, so a handler set
        // while the activity runs does not stay in place for later tests.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // From here on the intent is explicit, so buildActivity starts USBReceiveActivity
        // directly.
        attach.setClassName(app, USBReceiveActivity.class.getName());
        try (StandInLink link = new StandInLink("KSP-S81010")) {
            // attachDevice both registers the device and routes its transfers to the link, and
            // EXTRA_DEVICE hands the device to the activity the way an attach broadcast does.
            attach.putExtra(UsbManager.EXTRA_DEVICE, attachDevice("/dev/bus/usb/001/004", link));
            // setup() takes the activity through create, start and resume, so work started in any
            // of those runs before the wait.
            USBReceiveActivity a = Robolectric.buildActivity(USBReceiveActivity.class, attach).setup().get();
            waitFor(a::isFinishing);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertSaved("/dev/bus/usb/001/004");
    }
}
