package com.garvelia.kscat_a;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignPadControlActivityTest {

    /** Key share (code 14): A0 -> ACK -> F1 with the reader's key -> ACK: result 20. */
    @Test
    public void keyShareEndsWithTheAckFrame() throws Exception {
        try (StandInLink link = new StandInLink("KSP-S81010")) {
            link.save(1);
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignPadControlActivity.class)
                    .putExtra("reqSignPadCode", 14).putExtra("readerEncShareKey", "0123456789ABCDEF".getBytes());
            SignPadControlActivity control = Robolectric.buildActivity(SignPadControlActivity.class, intent).setup().get();
            // The result code is read only after the looper has been idled until the screen
            // finishes or the wait runs out.
            StandInLink.idleUntil(control::isFinishing);
            assertEquals(20, shadowOf(control).getResultCode());
        }
    }

    /** PIN (code 6): A0 -> ACK -> F2 -> E2: result 11 with the PIN block (PIN 1234, card 9410123456789012). */
    @Test
    public void pinRequestEndsWithThePinBlock() throws Exception {
        try (StandInLink link = new StandInLink("KSP-S81010")) {
            link.save(1);
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignPadControlActivity.class)
                    .putExtra("reqSignPadCode", 6).putExtra("encCardData", "0123456789ABCDEF".getBytes()).putExtra("encCardDataLen", 16);
            SignPadControlActivity control = Robolectric.buildActivity(SignPadControlActivity.class, intent).setup().get();
            StandInLink.idleUntil(control::isFinishing);
            assertEquals(11, shadowOf(control).getResultCode());
            // The result extra is a byte array, compared here as its ASCII text.
            assertEquals("041235DCBA9876FE", new String(shadowOf(control).getResultIntent().getByteArrayExtra("result")));
        }
    }
}
