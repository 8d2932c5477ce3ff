/*
 * Stand-in for the BLE wind sensor. A scan finds it; connecting to its GATT succeeds, and its
 * service offers one readable characteristic: six bytes, little-endian, of its current wind speed
 * (1/100 m/s), wind angle (degrees) and battery voltage (mV), as set with set(). drop() loses the
 * link: the sensor is gone until the app connects again.
 */
package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.UUID;

public class WindSensor {
    static final UUID SERVICE = UUID.fromString("0000180d-1212-efde-1523-785feabcd123");
    static final UUID READING = UUID.fromString("00002a39-1212-efde-1523-785feabcd123");

    private final String address;
    private final BluetoothGattCharacteristic reading = new BluetoothGattCharacteristic(READING,
            BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
    private byte[] value = new byte[6];
    private BluetoothGatt gatt;

    /** Puts the sensor in range under the given name and address. */
    public WindSensor(String name, String address) {
        this.address = address;
        BluetoothDevice device = StandInBluetoothAdapter.place(name, address, BluetoothDevice.DEVICE_TYPE_LE);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(reading);
        ((ShadowBluetoothDevice) Shadow.extract(device)).setGattConnectionInterceptor(g -> {
            gatt = g;
            reading.setValue(value);
            ShadowBluetoothGatt shadow = Shadow.extract(g);
            shadow.addDiscoverableService(service);
            shadow.notifyConnection(address);
        });
    }

    /** What the sensor measures from now on. */
    public void set(double speed_ms, int angle_deg, double battery_v) {
        int speed = (int) Math.round(speed_ms * 100), mv = (int) Math.round(battery_v * 1000);
        value = new byte[] {(byte) speed, (byte) (speed >> 8), (byte) angle_deg, (byte) (angle_deg >> 8),
                (byte) mv, (byte) (mv >> 8)};
        if (gatt != null)
            reading.setValue(value);
    }

    public void drop() {
        reading.setValue((byte[]) null);
        ((ShadowBluetoothGatt) Shadow.extract(gatt)).notifyDisconnection(address);
    }
}
