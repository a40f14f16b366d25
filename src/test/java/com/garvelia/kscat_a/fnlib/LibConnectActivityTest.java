package com.garvelia.kscat_a.fnlib;

import static com.garvelia.kscat_a.usbserial.USBConnectActivityTest.assertReply;
import static com.garvelia.kscat_a.usbserial.USBConnectActivityTest.attachDevice;
import static com.garvelia.kscat_a.usbserial.USBConnectActivityTest.setDevice;
import static com.garvelia.kscat_a.usbserial.USBConnectActivityTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.garvelia.kscat_a.common.StateSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibConnectActivityTest {

    @Test
    public void lcWithOnlyThePadSetListsLibDevicesAndRepliesX() throws Exception {
        StateSetting app = (StateSetting) RuntimeEnvironment.getApplication();
        setDevice(null, app.mSignPadState, "F");
        attachDevice("/dev/bus/usb/001/002");

        LibConnectActivity a = Robolectric.buildActivity(LibConnectActivity.class,
                new Intent(app, LibConnectActivity.class)).create().get();
        waitFor(a::isFinishing);

        assertReply(a, "X");
        assertEquals("old", app.mSignPadState.getDevicePath());
    }

    @Test
    public void lcWithNothingSetUpRepliesX() throws Exception {
        LibConnectActivity a = Robolectric.buildActivity(LibConnectActivity.class).create().get();
        com.garvelia.kscat_a.StandInLink.idleUntil(a::isFinishing);
        assertEquals(30, org.robolectric.Shadows.shadowOf(a).getResultCode());
        assertEquals("\u00020008UCX   \3\r", new String(org.robolectric.Shadows.shadowOf(a).getResultIntent().getByteArrayExtra("resultByte")));
    }
}
