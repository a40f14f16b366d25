package com.garvelia.kscat_a.addsettings.frimwareupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.garvelia.kscat_a.R;
import com.garvelia.kscat_a.StandInLink;
import com.garvelia.kscat_a.addsettings.ReaderSettingActivity;
import com.garvelia.kscat_a.common.StateSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FirmwareProcessActivityTest {

    /** Reader settings -> update -> pick the reader -> confirm: the firmware goes out block by block, then EOT. */
    @Test
    public void updateSendsTheFirmwareBlockByBlockUntilEot() throws Exception {
        try (StandInLink link = new StandInLink("KSP-S81010")) {
            link.save(0);
            StateSetting app = (StateSetting) RuntimeEnvironment.getApplication();
            // The model number is padded to 16 characters, and the started intent must carry
            // exactly this string.
            app.setReaderModelNo("KSP-S81010######");

            ReaderSettingActivity settings = Robolectric.buildActivity(ReaderSettingActivity.class).setup().get();
            settings.findViewById(R.id.updateBtn).performClick();
            FirmwareUpdateActivity update = Robolectric.buildActivity(FirmwareUpdateActivity.class,
                    shadowOf(settings).getNextStartedActivity()).setup().get();
            // Idling runs pending main-looper work, so the list has its first row laid out before
            // it is clicked.
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView list = update.findViewById(R.id.updateList);
            list.findViewHolderForAdapterPosition(0).itemView.performClick();
            // The positive button confirms the update, and the idle after it lets the click's work
            // run before the started intent is read.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(update).getNextStartedActivity();
            assertEquals("KSP-S81010######", started.getStringExtra("clickItem"));

            FirmwareProcessActivity process = Robolectric.buildActivity(FirmwareProcessActivity.class, started).setup().get();
            // The transfer runs while the looper is idled, until the process screen finishes or
            // the wait runs out.
            StandInLink.idleUntil(process::isFinishing);

            assertTrue(link.device.eotReceived);
            assertEquals(3, link.device.blocksReceived);  // 2600 bytes: 3 blocks of 1024
            byte[] fw;
            try (InputStream in = app.getResources().openRawResource(R.raw.ksp_s81010)) {
                fw = in.readAllBytes();
            }
            // Arrays.copyOf cuts the received bytes to the file's length, so anything past the
            // file's end in the last block is not compared.
            assertArrayEquals(fw, Arrays.copyOf(link.device.firmware.toByteArray(), fw.length));
        }
    }
}
