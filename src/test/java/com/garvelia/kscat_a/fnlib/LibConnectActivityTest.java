package com.garvelia.kscat_a.fnlib;

import static com.garvelia.kscat_a.usbserial.USBConnectActivityTest.assertReply;
import static com.garvelia.kscat_a.usbserial.USBConnectActivityTest.assertSaved;
import static com.garvelia.kscat_a.usbserial.USBConnectActivityTest.attachDevice;
import static com.garvelia.kscat_a.usbserial.USBConnectActivityTest.setDevice;
import static com.garvelia.kscat_a.usbserial.USBConnectActivityTest.waitFor;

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

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInUsbConnection.class)
public class LibConnectActivityTest {

    @Test
    public void lcSavesTheAnsweringDeviceForReaderAndPadThroughTheLibraryAndRepliesO() throws Exception {
        StateSetting app = (StateSetting) RuntimeEnvironment.getApplication();
        // Reader and pad state are both set to type "F" through the shared helper before any
        // device is attached.
        setDevice(app.mReaderState, app.mSignPadState, "F");
        try (StandInLink link = new StandInLink("KSP-S81010")) {
            attachDevice("/dev/bus/usb/001/002", link);

            LibConnectActivity a = Robolectric.buildActivity(LibConnectActivity.class,
                    new Intent(app, LibConnectActivity.class)).create().get();
            waitFor(a::isFinishing);

            assertReply(a, "O");
        }
        // The saved path is checked after the try block, once socat is destroyed, so it rests on
        // stored state and not on the live link.
        assertSaved("/dev/bus/usb/001/002");
    }

    @Test
    public void lcWithNothingSetUpRepliesX() throws Exception {
        // No device is attached and no intent is passed, which is the case that must end in "X".
        LibConnectActivity a = Robolectric.buildActivity(LibConnectActivity.class).create().get();
        waitFor(a::isFinishing);
        assertReply(a, "X");
    }
}
