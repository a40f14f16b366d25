package com.garvelia.kscat_a.usbserial.bootReciver;

import static com.garvelia.kscat_a.usbserial.USBConnectActivityTest.attachDevice;
import static com.garvelia.kscat_a.usbserial.USBConnectActivityTest.setDevice;
import static com.garvelia.kscat_a.usbserial.USBConnectActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.garvelia.kscat_a.common.StateSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    @Test
    public void bootStartsTheServiceWhichChecksDevicesAndStops() throws Exception {
        StateSetting app = (StateSetting) RuntimeEnvironment.getApplication();
        setDevice(app.mReaderState, app.mSignPadState, "U");
        attachDevice("/dev/bus/usb/001/005");

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BootStartService.class.getName(), started.getComponent().getClassName());

        BootStartService service = Robolectric.buildService(BootStartService.class, started).create().get();
        waitFor(shadowOf(service)::isStoppedBySelf);
        assertEquals("old", app.mReaderState.getDevicePath());
    }
}
