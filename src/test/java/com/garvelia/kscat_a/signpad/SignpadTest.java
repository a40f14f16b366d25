package com.garvelia.kscat_a.signpad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignpadTest {

    /** Live coordinates (02 B1 x y 03 LRC), an ACK frame in the same chunk, and a lost link (296). */
    @Test
    public void padPacketsAndLinkLossReachTheScreen() {
        List<Message> got = new ArrayList<>();
        Handler app = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Message copy = new Message();
                copy.copyFrom(msg);
                got.add(copy);
            }
        };
        Signpad pad = new Signpad(RuntimeEnvironment.getApplication(), app, "B");
        pad.resetBuff();
        byte[] chunk = {2, (byte) 0xB1, 40, 50, 3, (byte) (0xB1 ^ 40 ^ 50 ^ 3), 2, 0, 2, 6, 3, (byte) (0 ^ 2 ^ 6 ^ 3)};
        pad.mBLEClass.UARTStatusChangeReceiver.onReceive(RuntimeEnvironment.getApplication(),
                new Intent("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE").putExtra("com.nordicsemi.nrfUART.EXTRA_DATA", chunk));
        pad.mBLEClass.UARTStatusChangeReceiver.onReceive(RuntimeEnvironment.getApplication(),
                new Intent("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, got.size());
        assertEquals((byte) 0xB1, got.get(0).obj);
        assertArrayEquals(new byte[]{40, 50}, got.get(0).getData().getByteArray("resData"));
        assertEquals((byte) 0x06, got.get(1).obj);
        assertEquals(300, got.get(2).what);
        assertEquals(296, got.get(2).arg1);
    }
}
