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
public class SignPadActivityTest {

    /** A0 -> ACK -> A1 -> the pad's stroke and B2; encrypting the signature fails on the hidden DES keys: 41 / 4001. */
    @Test
    public void padSignatureEndsInTheEncryptionErrorCode() throws Exception {
        try (StandInLink link = new StandInLink("KSP-S81010")) {
            link.save(1);
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignPadActivity.class)
                    .putExtra("totAmt", 15000).putExtra("installment", 0).putExtra("signFlag", "N");
            SignPadActivity sign = Robolectric.buildActivity(SignPadActivity.class, intent).setup().get();
            // The exchange runs through the main looper, so the test idles it until the screen
            // finishes or about 10 s pass; the asserts then read whatever result was set.
            StandInLink.idleUntil(sign::isFinishing);
            assertEquals(41, shadowOf(sign).getResultCode());
            assertEquals(4001, shadowOf(sign).getResultIntent().getIntExtra("result", 0));
        }
    }
}
