/*
 * Runs the integrity check from its screen under Robolectric and checks what it records for the
 * current day. A StandInLink is opened with a reader model name and saved before the screen is
 * built, and that same name must show up in the first listed row.
 */
package com.garvelia.kscat_a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.garvelia.kscat_a.sqlite.DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ConfigIntegrityActivityTest {

    /** Integrity check: C0 -> D0, K check, S check; both rows are stored and listed for the day. */
    @Test
    public void keyAndSoftwareChecksAreStoredAndListed() throws Exception {
        try (StandInLink link = new StandInLink("KSP-S81010")) {
            link.save(0);
            ConfigIntegrityActivity integrity = Robolectric.buildActivity(ConfigIntegrityActivity.class).setup().get();
            integrity.findViewById(R.id.IntegrityBtn).performClick();
            // Rows are looked up by the yyMMdd form of today's date, the key the screen's rows are
            // expected under.
            String today = new SimpleDateFormat("yyMMdd").format(new Date());
            DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
            // idleUntil is given the button's enabled state as its stop condition, so the counts
            // below are read only after the check has given the button back.
            StandInLink.idleUntil(() -> integrity.findViewById(R.id.IntegrityBtn).isEnabled());

            // The database and the ListView must agree on the count, so a row stored but not
            // listed, or listed but not stored, fails.
            assertEquals(2, db.getIntegrityData(today).size());
            ListView list = integrity.findViewById(R.id.integrityCheckList);
            assertEquals(2, list.getCount());
            assertTrue(list.getItemAtPosition(0).toString().contains("KSP-S81010"));
        }
    }
}
