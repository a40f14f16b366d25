/*
 * Connects a reader and a sign pad through DeviceConnectActivity under Robolectric and checks
 * where the choice is stored and shown. Each test gets its own StandInLink, built with a reader
 * model name in setUp and closed in tearDown, and the serial tests pick its appPath out of the
 * search list. connect builds DeviceActivity, captures the intent it starts for a result, builds
 * the connect screen from that intent and hands the screen's result back by hand. The Bluetooth
 * test instead shapes the shadow adapter's bonded devices and starts the connect screen directly.
 */
package com.garvelia.kscat_a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import com.garvelia.kscat_a.common.StateSetting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DeviceConnectActivityTest {
    /**
     * Opened fresh for each test and closed after it, so no test sees another test's link.
     */
    private StandInLink link;

    @Before
    public void setUp() throws Exception {
        link = new StandInLink("KSP-S81010");
    }

    @After
    public void tearDown() {
        link.close();
    }

    /** Device -> button -> DeviceConnectActivity, type S, search, pick the stand-in's path; result back to DeviceActivity. */
    private DeviceActivity connect(int button) throws Exception {
        DeviceActivity device = Robolectric.buildActivity(DeviceActivity.class).setup().get();
        device.findViewById(button).performClick();
        Intent started = shadowOf(device).getNextStartedActivityForResult().intent;
        DeviceConnectActivity connect = Robolectric.buildActivity(DeviceConnectActivity.class, started).setup().get();
        connect.findViewById(R.id.rd1).performClick();
        connect.findViewById(R.id.searchDevice).performClick();
        ListView list = connect.findViewById(R.id.deviceList);
        // pos starts at -1 and takes the index of the last entry whose path equals the link's
        // appPath.
        int pos = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if (((DeviceConnectActivity.DeviceInfo) list.getItemAtPosition(i)).mDevicePath.equals(link.appPath)) pos = i;
        }
        list.performItemClick(null, pos, pos);
        // idleUntil is given connect::isFinishing, so the result code is read only after the
        // screen has finished.
        StandInLink.idleUntil(connect::isFinishing);
        // Result code 30 marks a completed connection here, and the parent is handed the same code
        // and result intent.
        assertEquals(30, shadowOf(connect).getResultCode());
        shadowOf(device).receiveResult(started, 30, shadowOf(connect).getResultIntent());
        return device;
    }

    @Test
    public void readerConnectsOverSerialAndIsSaved() throws Exception {
        DeviceActivity device = connect(R.id.midButton1);
        // The choice is saved in the Reader preferences as connection type S with the chosen path,
        // and the menu shows S as Serial.
        SharedPreferences reader = RuntimeEnvironment.getApplication().getSharedPreferences("Reader", 0);
        assertEquals("S", reader.getString("ConnType", ""));
        assertEquals(link.appPath, reader.getString("DevicePath", ""));
        assertEquals("Serial", ((TextView) device.findViewById(R.id.readerConnType)).getText().toString());
        // The stored model number only has to begin with the name the link was built with.
        assertTrue(((StateSetting) RuntimeEnvironment.getApplication()).getReaderModelNo().startsWith("KSP-S81010"));
    }

    @Test
    public void signPadConnectsOverSerialAndIsSaved() throws Exception {
        DeviceActivity device = connect(R.id.midButton2);
        // The sign pad uses its own SignPad preferences, and its menu line shows the path rather
        // than a connection type.
        SharedPreferences pad = RuntimeEnvironment.getApplication().getSharedPreferences("SignPad", 0);
        assertEquals("S", pad.getString("ConnType", ""));
        assertEquals(link.appPath, pad.getString("DevicePath", ""));
        assertEquals(link.appPath, ((TextView) device.findViewById(R.id.sText2)).getText().toString());
    }

    /** Bluetooth search: bonded readers come from BLEComm through the Reader's relay (199) into the list. */
    @Test
    public void bluetoothSearchListsBondedReaders() throws Exception {
        // Both Bluetooth permissions are granted before the screen is built and the search runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The shadow device gets a name and BOND_BONDED, and the adapter reports it as its single
        // bonded device.
        BluetoothDevice reader = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(reader).setName("KSP-S81010");
        shadowOf(reader).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(reader));

        // DeviceKind 0 and DeviceType B start the connect screen for a reader over Bluetooth with
        // no DeviceActivity in between.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceConnectActivity.class)
                .putExtra("DeviceKind", "0").putExtra("DeviceType", "B");
        DeviceConnectActivity connect = Robolectric.buildActivity(DeviceConnectActivity.class, intent).setup().get();
        connect.findViewById(R.id.searchDevice).performClick();
        // The list fills after the search returns, so idleUntil waits for a non-empty list before
        // item 0 is read.
        StandInLink.idleUntil(() -> ((ListView) connect.findViewById(R.id.deviceList)).getCount() > 0);

        DeviceConnectActivity.DeviceInfo found = (DeviceConnectActivity.DeviceInfo) ((ListView) connect.findViewById(R.id.deviceList)).getItemAtPosition(0);
        assertEquals("00:11:22:33:44:55", found.mDevicePath);
        assertEquals("KSP-S81010", found.mDeviceName);
        assertEquals(BluetoothDevice.BOND_BONDED, found.mBLEDeviceState);
    }
}
