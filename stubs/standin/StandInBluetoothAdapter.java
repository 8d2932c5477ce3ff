/*
 * Stand-in for the phone's Bluetooth stack (Robolectric's adapter sends no broadcasts). enable()
 * announces STATE_ON; startDiscovery() announces DISCOVERY_STARTED and one FOUND for each device in
 * range, and DISCOVERY_FINISHED when the scan's time is up, or at once when it is cancelled. Which
 * devices are in range, and what answers on each, is set with place().
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(BluetoothAdapter.class)
public class StandInBluetoothAdapter extends ShadowBluetoothAdapter {
    /** How long a scan lasts when nobody cancels it, as on a phone. */
    public static final long SCAN_MS = 12000;

    private static final List<BluetoothDevice> in_range = new ArrayList<>();
    private static final Map<String, Instrument> instruments = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable scan_over = this::cancelDiscovery;

    /** Puts a device in range; name may be null. */
    public static BluetoothDevice place(String name, String address, int type) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        shadow.setType(type);
        in_range.add(device);
        return device;
    }

    /** Puts a classic device in range whose serial port the instrument answers. */
    public static Instrument place(String name, String address, Instrument instrument) {
        place(name, address, BluetoothDevice.DEVICE_TYPE_CLASSIC);
        instruments.put(address, instrument);
        return instrument;
    }

    static Instrument instrumentAt(String address) {
        return instruments.get(address);
    }

    /** A fresh adapter, switched off, with nothing in range; every instrument's connections end. */
    public static void clear() {
        for (Instrument i : instruments.values())
            i.stop();
        instruments.clear();
        in_range.clear();
        ShadowBluetoothAdapter.reset();
    }

    @Implementation
    protected boolean enable() {
        super.enable();
        announce(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        return true;
    }

    @Implementation
    protected boolean startDiscovery() {
        if (!isEnabled() || isDiscovering())
            return false;
        super.startDiscovery();
        announce(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        for (BluetoothDevice d : in_range)
            announce(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
        main.postDelayed(scan_over, SCAN_MS);
        return true;
    }

    @Implementation
    protected boolean cancelDiscovery() {
        if (isDiscovering()) {
            main.removeCallbacks(scan_over);
            super.cancelDiscovery();
            announce(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        }
        return true;
    }

    private static void announce(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }
}
