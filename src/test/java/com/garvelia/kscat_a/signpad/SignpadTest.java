/*
 * Feeds Signpad raw pad bytes and serial replies, then checks which Messages reach an application
 * Handler on the main looper. Each Handler copies every message into got in arrival order, because
 * the Looper recycles the original after dispatch. The first test calls the BLE receiver directly
 * with one data chunk and then a disconnect. The second opens a Reader and Signpads on separate
 * serial lines and sends one request at a time, waiting for each reply so the list keeps a fixed
 * order.
 */
package com.garvelia.kscat_a.signpad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.garvelia.kscat_a.StandInLink;
import com.garvelia.kscat_a.reader.Reader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignpadTest {

    /** Live coordinates (02 B1 x y 03 LRC), two ACK frames in the same chunk, and a lost link (296). */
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
        // Three frames in one chunk, each 02, bytes, 03, then an LRC equal to the XOR of every
        // byte after 02 up to and including 03; for example 0xB1^40^50^3 gives 0xA8, and 0^2^6^3
        // gives 0x07 for the two identical frames after it.
        byte[] chunk = {2, (byte) 0xB1, 40, 50, 3, (byte) (0xB1 ^ 40 ^ 50 ^ 3), 2, 0, 2, 6, 3, (byte) (0 ^ 2 ^ 6 ^ 3),
                2, 0, 2, 6, 3, (byte) (0 ^ 2 ^ 6 ^ 3)};
        // The data-available action carries the chunk as its extra, so parsing runs without any
        // radio link.
        pad.mBLEClass.UARTStatusChangeReceiver.onReceive(RuntimeEnvironment.getApplication(),
                new Intent("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE").putExtra("com.nordicsemi.nrfUART.EXTRA_DATA", chunk));
        // A disconnect after the data should add a fourth message to the three frames.
        pad.mBLEClass.UARTStatusChangeReceiver.onReceive(RuntimeEnvironment.getApplication(),
                new Intent("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED"));
        // Runs the queued messages so the handler has recorded all of them before the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(4, got.size());
        assertEquals((byte) 0xB1, got.get(0).obj);
        assertArrayEquals(new byte[]{40, 50}, got.get(0).getData().getByteArray("resData"));
        assertEquals((byte) 0x06, got.get(1).obj);
        assertEquals((byte) 0x06, got.get(2).obj);   // the second frame of the chunk at once
        // Link loss arrives as what 300 with arg1 296, while the data frames carry their command
        // byte in obj.
        assertEquals(300, got.get(3).what);
        assertEquals(296, got.get(3).arg1);
    }

    /** Reader and pad both on serial lines: each reply reaches its own screen handler, also from a pad made with the handler alone. */
    @Test
    public void readerAndPadOnSerialLinesKeepTheirOwnReplies() throws Exception {
        List<Message> got = new ArrayList<>();
        Handler app = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Message copy = new Message();
                copy.copyFrom(msg);
                got.add(copy);
            }
        };
        // Reader and pad each get their own link, so a crossed reply could only come from the app
        // code, not from a shared line.
        try (StandInLink readerLine = new StandInLink("KSP-S81010"); StandInLink padLine = new StandInLink("KSP-S81010")) {
            // Both send to the one handler, and the asserts tell their replies apart by what, 200
            // for the reader and 300 for the pad.
            Reader reader = new Reader(RuntimeEnvironment.getApplication(), app, "S");
            Signpad pad = new Signpad(RuntimeEnvironment.getApplication(), app, "S");
            reader.ConnectDevice(readerLine.appPath, "reader");
            pad.ConnectDevice(padLine.appPath, "pad");
            reader.SendDataDevice(reader.requestReaderState("3"));
            // Waiting for each reply before the next send keeps got in the order reader, pad, then
            // serial pad, which the index-based asserts rely on.
            StandInLink.idleUntil(() -> got.size() == 1);
            pad.SendDataDevice(pad.PadInitialization());
            StandInLink.idleUntil(() -> got.size() == 2);
            // Both are closed before serialPad connects, because serialPad opens padLine again.
            reader.CloseDevice();
            pad.CloseDevice();
            // the handler-only constructor opens the pad's serial line too
            Signpad serialPad = new Signpad(app);
            serialPad.ConnectDevice(padLine.appPath, "pad");
            serialPad.SendDataDevice(serialPad.PadInitialization());
            StandInLink.idleUntil(() -> got.size() == 3);
            serialPad.CloseDevice();
        }
        // The state request to the reader answers 0xD0 under what 200, and pad initialization
        // answers 0x06, once from pad and once from serialPad.
        assertEquals(200, got.get(0).what);
        assertEquals((byte) 0xD0, got.get(0).obj);
        assertEquals(300, got.get(1).what);
        assertEquals((byte) 0x06, got.get(1).obj);
        assertEquals((byte) 0x06, got.get(2).obj);
    }
}
