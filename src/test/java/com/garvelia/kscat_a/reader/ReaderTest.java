/*
 * Feeds byte chunks straight to Reader and collects what it posts to a main-looper Handler. The
 * tests check how frames split across reads are reassembled, how bad frames are reported, and how
 * BLE broadcasts reach the same handler. Each message is copied on arrival because Android
 * recycles a Message after dispatch, so the list keeps what, arg1, obj and data as they were
 * delivered.
 */
package com.garvelia.kscat_a.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    private final List<Message> got = new ArrayList<>();
    private Reader reader;
    // STX 00 04 D4 '0' '0' ETX LRC: the integrity reply
    private final byte[] d4 = {2, 0, 4, (byte) 0xD4, '0', '0', 3, (byte) (0 ^ 4 ^ 0xD4 ^ '0' ^ '0' ^ 3)};

    @Before
    public void setUp() {
        Handler app = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Message copy = new Message();
                copy.copyFrom(msg);
                got.add(copy);
            }
        };
        reader = new Reader(RuntimeEnvironment.getApplication(), app, "B");
        // resetBuff starts each test with an empty reassembly buffer.
        reader.resetBuff();
    }

    private void feed(byte[] chunk) {
        // A clone is passed so the test's arrays stay intact whatever Reader does with the chunk.
        reader.ReaderReadData(chunk.clone());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void framesAreReassembledFromChunks() {
        feed(Arrays.copyOfRange(d4, 0, 3));                       // DATA_LACK: waits
        assertEquals(0, got.size());
        // The 18 bytes hold d4[3..7], which ends the first frame, then a whole d4 at 5..12, then
        // d4[0..4] at 13..17, which starts a third frame; its last 3 bytes come in the next feed.
        byte[] twoAndABit = new byte[8 + 8 + 2];
        System.arraycopy(d4, 3, twoAndABit, 0, 5);
        System.arraycopy(d4, 0, twoAndABit, 5, 8);
        System.arraycopy(d4, 0, twoAndABit, 13, 5);
        feed(twoAndABit);                                         // DATA_OVER: both whole frames out, the bit kept
        assertEquals(2, got.size());
        feed(Arrays.copyOfRange(d4, 5, 8));
        assertEquals(3, got.size());
        for (Message m : got) {
            // Every frame, whichever chunk completed it, arrives with arg1 200, the command byte
            // as obj and the full frame as resData.
            assertEquals(200, m.arg1);
            assertEquals((byte) 0xD4, m.obj);
            assertArrayEquals(d4, m.getData().getByteArray("resData"));
        }
    }

    @Test
    public void badLrcOrEtxIsAParseErrorAndClearsTheBuffer() {
        byte[] badLrc = d4.clone();
        badLrc[7] ^= 1;
        feed(badLrc);
        byte[] badEtx = d4.clone();
        badEtx[6] = 4;
        feed(badEtx);
        // The good frame after two bad ones still parses, which shows each error emptied the
        // buffer rather than leaving bad bytes in front of it.
        feed(d4);
        assertEquals(197, got.get(0).arg1);
        assertEquals(197, got.get(1).arg1);
        assertEquals(200, got.get(2).arg1);
    }

    /** BLE data and link loss arrive as the transport's broadcasts: a frame (200) and the lost link (196). */
    @Test
    public void bleTransportMessagesReachTheScreen() {
        Intent data = new Intent("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE").putExtra("com.nordicsemi.nrfUART.EXTRA_DATA", d4.clone());
        // The receiver is called directly with the transport's intents, and no broadcast is sent;
        // both messages are posted to the handler, so one idle delivers them in order.
        reader.mBLEClass.UARTStatusChangeReceiver.onReceive(RuntimeEnvironment.getApplication(), data);
        reader.mBLEClass.UARTStatusChangeReceiver.onReceive(RuntimeEnvironment.getApplication(),
                new Intent("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, got.size());
        assertEquals(200, got.get(0).what);
        assertArrayEquals(d4, got.get(0).getData().getByteArray("resData"));
        // The lost link arrives with the same what as a frame and is told apart by arg1 196.
        assertEquals(200, got.get(1).what);
        assertEquals(196, got.get(1).arg1);
    }
}
