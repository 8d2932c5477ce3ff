/*
 * Tests the scan screen: switching Bluetooth on and listing the three devices the Phone rule
 * placed. It also checks pull-to-refresh, which is enabled only after a scan ends, and connecting
 * by tapping a row. The end of a scan comes from advancing the main looper by
 * StandInBluetoothAdapter.SCAN_MS through idleFor. Connection state is read from
 * ActivityBase.bt_talker.
 */
package eu.lorvanix.windwisertools;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.support.v4.widget.SwipeRefreshLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import standin.StandInBluetoothAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    @Rule
    public Phone phone = new Phone();

    @Test
    public void scanSwitchesTheAdapterOnListsDevicesAndRefreshesOnceEnded() {
        // The adapter starts off, and opening the scan screen must switch it on.
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        ScanActivity scan = phone.start();
        assertEquals("Devices", scan.getTitle());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals("Scanning…", phone.text(R.id.tag_bt_info));
        // Each row shows the name and address on two lines; a device with no name shows "-".
        assertEquals(Arrays.asList("WindW2-3A5F\n00:06:66:71:3A:5F", "WindSensor\nC4:7C:8D:6A:11:02",
                "-\n5C:F3:70:8B:42:19"), phone.rows(R.id.list_bt_devices));
        SwipeRefreshLayout swipe = phone.view(R.id.swipe_refresh);
        // Refresh stays disabled while a scan runs, so a pull cannot start a second scan.
        assertFalse(swipe.isEnabled());

        phone.idleFor(StandInBluetoothAdapter.SCAN_MS);
        assertEquals("Select a device", phone.text(R.id.tag_bt_info));
        assertTrue(swipe.isEnabled());

        // Simulates the pull by calling the listener stored in SwipeRefreshLayout's private
        // mListener field.
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(swipe, "mListener");
        pull.onRefresh();
        phone.settle();
        assertEquals("Scanning…", phone.text(R.id.tag_bt_info));
        // The rescan lists the same three devices without adding duplicate rows.
        assertEquals(3, phone.rows(R.id.list_bt_devices).size());
        assertFalse(swipe.isEnabled());
    }

    @Test
    public void aTapDuringTheScanConnectsOnceItEnds() {
        phone.start();
        // Taps before the scan ends. The connect must still succeed, with discovery stopped
        // afterwards.
        phone.tapRow(R.id.list_bt_devices, Phone.INSTRUMENT);
        phone.waitFor(() -> phone.top() instanceof ConnectedActivity);
        assertEquals(Phone.INSTRUMENT_NAME, phone.top().getTitle());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }

    @Test
    public void connectOpensTheScreenBackDisconnectsAndConnectingAgainWorks() {
        phone.connect(Phone.INSTRUMENT);
        assertEquals(Phone.INSTRUMENT_NAME, phone.top().getTitle());
        assertTrue(ActivityBase.bt_talker.isConnected());

        // Back disconnects and shows "Select a device" again; a tap on the same row then
        // reconnects.
        phone.back();
        assertTrue(phone.top() instanceof ScanActivity);
        assertFalse(ActivityBase.bt_talker.isConnected());
        assertEquals("Select a device", phone.text(R.id.tag_bt_info));

        phone.tapRow(R.id.list_bt_devices, Phone.INSTRUMENT);
        phone.waitFor(() -> phone.top() instanceof ConnectedActivity);
        assertTrue(ActivityBase.bt_talker.isConnected());
    }

    @Test
    public void aDualModeDeviceConnectsOverItsSerialPort() {
        // Placed at the instrument's address; it becomes the fourth row, index 3.
        StandInBluetoothAdapter.place("Dual", "00:06:66:71:3A:5F", BluetoothDevice.DEVICE_TYPE_DUAL);
        phone.connect(3);
        assertEquals("Dual", phone.top().getTitle());
        assertTrue(ActivityBase.bt_talker.isConnected());
    }

    @Test
    public void aRefusedConnectToastsAndLeavesTheListUsable() {
        phone.start();
        phone.idleFor(StandInBluetoothAdapter.SCAN_MS);
        // The STRANGER row is the nameless classic device. Connecting to it fails with an "IO
        // error" toast, and the list stays usable.
        phone.tapRow(R.id.list_bt_devices, Phone.STRANGER);
        phone.waitFor(() -> "IO error".equals(Phone.toast()));
        assertTrue(phone.top() instanceof ScanActivity);
        assertTrue(phone.view(R.id.list_bt_devices).isEnabled());
        assertEquals("Select a device", phone.text(R.id.tag_bt_info));
    }
}
