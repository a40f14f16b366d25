/*
 * Robolectric tests for numPadActivity, each started by start() with the same extras except
 * PadType. Type 0 checks the typed number as shown, with backspace, and the result code and bytes
 * returned on save. Type 2 points the server setting at a loopback socket that never answers. It
 * checks that saving with nothing typed neither crashes a background thread nor finishes. It also
 * checks that a typed number ends in a failure dialog, and that a confirmed cancel finishes with
 * code 101 and result 10001.
 */
package com.garvelia.kscat_a;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class NumPadActivityTest {
    /**
     * Set by the default uncaught-exception handler. An exception on a worker thread does not fail
     * the test thread by itself, so the test asserts this stays null instead.
     */
    private Throwable uncaught;

    private numPadActivity start(int padType) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), numPadActivity.class)
                .putExtra("PadType", padType).putExtra("TitleMsg", "").putExtra("toAmt", 1004).putExtra("tid", "DPT0TEST01");
        return Robolectric.buildActivity(numPadActivity.class, i).setup().get();
    }

    private static void click(Activity a, int... ids) {
        for (int id : ids)
            a.findViewById(id).performClick();
    }

    @Test
    public void padType0ReturnsTheTypedNumber() {
        numPadActivity a = start(0);
        // Worked case: 0, 1, 0 gives "010", backspace drops the last 0, and 9 makes "019", which
        // the display shows as **9.
        click(a, R.id.num0, R.id.num1, R.id.num0, R.id.backspace, R.id.num9);
        assertEquals("**9", ((TextView) a.findViewById(R.id.tvNumber)).getText().toString());
        click(a, R.id.SaveBtn);
        assertTrue(a.isFinishing());
        assertEquals(100, Shadows.shadowOf(a).getResultCode());
        // The result holds the raw digits "019" as bytes, not the masked text.
        assertArrayEquals("019".getBytes(), Shadows.shadowOf(a).getResultIntent().getByteArrayExtra("result"));
    }

    @Test
    public void padType2SendsOnlyATypedBusinessNumberAndCancels() throws Exception {
        // Port 0 lets the system pick a free port. Nothing calls accept, so connections wait in
        // the backlog and no reply ever comes.
        try (ServerSocket server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"))) {
            ScreenNav.serverAt(server.getLocalPort());
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught = e);

            numPadActivity a = start(2);
            click(a, R.id.SaveBtn);
            // Gives any work started by the empty save time to throw before uncaught is checked.
            Thread.sleep(300);
            assertNull(uncaught);
            assertFalse(a.isFinishing());

            // the download of the POS serial number ends in 3099 (hidden keys): a failure dialog
            click(a, R.id.num1, R.id.num2, R.id.num3, R.id.SaveBtn);
            String msg = a.getString(R.string.download_fail_posnum);
            // Polls up to 500 times at 20 ms each, about 10 seconds. Each pass idles the main
            // looper so a dialog posted from the worker thread gets shown.
            for (int n = 0; n < 500 && ShadowAlertDialog.getLatestAlertDialog() == null; n++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            assertEquals(msg, Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertFalse(a.isFinishing());

            click(a, R.id.CancelBtn);
            // Cancel first opens a confirmation. Its positive button, followed by idling the
            // looper, is what finishes the activity.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(a.isFinishing());
            assertEquals(101, Shadows.shadowOf(a).getResultCode());
            assertEquals(10001, Shadows.shadowOf(a).getResultIntent().getIntExtra("result", 0));
        }
    }
}
