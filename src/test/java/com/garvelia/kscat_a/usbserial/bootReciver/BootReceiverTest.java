/*
 * Sends a boot-completed broadcast and checks that the app starts BootStartService. The test then
 * builds that service from the recorded intent, waits until it stops itself, and checks that it
 * saved the attached, answering device's path for the reader and the pad.
 */
package com.garvelia.kscat_a.usbserial.bootReciver;

import static com.garvelia.kscat_a.usbserial.USBConnectActivityTest.assertSaved;
import static com.garvelia.kscat_a.usbserial.USBConnectActivityTest.attachDevice;
import static com.garvelia.kscat_a.usbserial.USBConnectActivityTest.setDevice;
import static com.garvelia.kscat_a.usbserial.USBConnectActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.garvelia.kscat_a.StandInLink;
import com.garvelia.kscat_a.common.StateSetting;
import com.garvelia.kscat_a.usbserial.StandInUsbConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInUsbConnection.class)
public class BootReceiverTest {

    @Test
    public void bootStartsTheServiceWhichSavesTheAnsweringDeviceAndStops() throws Exception {
        StateSetting app = (StateSetting) RuntimeEnvironment.getApplication();
        setDevice(app.mReaderState, app.mSignPadState, "U");
        try (StandInLink link = new StandInLink("KSP-S81010")) {
            attachDevice("/dev/bus/usb/001/005", link);

            // Idling the main looper delivers the broadcast to the app's receiver.
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            ShadowLooper.idleMainLooper();
            // Robolectric only records started services and does not run them, so the test takes
            // the recorded intent and builds the service itself.
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(BootStartService.class.getName(), started.getComponent().getClassName());

            // create() runs only onCreate, and onStartCommand is never called by this test.
            BootStartService service = Robolectric.buildService(BootStartService.class, started).create().get();
            // isStoppedBySelf becomes true once the service calls stopSelf, which marks the end of
            // its work.
            waitFor(shadowOf(service)::isStoppedBySelf);
        }
        assertSaved("/dev/bus/usb/001/005");
    }
}
