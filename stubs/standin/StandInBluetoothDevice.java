/*
 * Stand-in for the phone's side of an RFCOMM link (Robolectric hands out one socket for all
 * devices, which cannot reconnect and knows no device). Each call gives a fresh socket that knows
 * its device; the instrument in range at that address answers it, and any other device refuses
 * the connect.
 */
package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class StandInBluetoothDevice extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice device;

    @Implementation
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ReflectionHelpers.setField(socket, "mDevice", device);
        Instrument instrument = StandInBluetoothAdapter.instrumentAt(device.getAddress());
        if (instrument == null) {
            // nothing listens there: connect() throws this
            ((ShadowBluetoothSocket) Shadow.extract(socket)).setConnectException(new IOException("connection refused"));
            socket.close();
        } else {
            instrument.serve(socket);
        }
        return socket;
    }
}
