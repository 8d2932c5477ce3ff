/*
 * Runs the wind-sensor screen end to end under Robolectric. Each test starts a telemetry server,
 * connects to the sensor through the Phone rule and feeds a GPS fix through the shadowed
 * LocationManager. It then checks the raw text view, what reached the telemetry server, or the
 * status after the link drops. sensorScreen is the shared starting point for every test here: it
 * returns only once the position is on screen, so later checks see both sensor and GPS data.
 */
package eu.lorvanix.windwisertools;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Map;

import standin.TelemetryServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BleTest {
    @Rule
    public Phone phone = new Phone();
    /**
     * A new server is started for each test by startTelemetry and stopped again by stopTelemetry.
     */
    private TelemetryServer telemetry;

    @Before
    public void startTelemetry() throws IOException {
        telemetry = TelemetryServer.start();
    }

    @After
    public void stopTelemetry() {
        telemetry.stop();
    }

    private String raw() {
        return phone.text(R.id.tag_con_raw);
    }

    /** Taps the sensor, and the phone's GPS reports a position. */
    private void sensorScreen() {
        // The three values reach the screen as aws, awa and voltage, for example "voltage: 3.6 V".
        // They are set before connecting, so the first reading already carries them.
        phone.sensor.set(12.34, 90, 3.6);
        phone.connect(Phone.SENSOR);
        assertEquals("WindSensor", phone.top().getTitle());
        // The fix's bearing and speed appear as the cog and sog lines: bearing 45 shows as "cog:
        // 45.0 °" and speed 3 as "sog: 3.0 m/s".
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.5);
        fix.setLongitude(8.25);
        fix.setBearing(45);
        fix.setSpeed(3);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).simulateLocation(fix);
        // Waiting for the position prefix proves the fix reached the screen, so the tests can
        // check the full text right away.
        phone.waitFor(() -> raw().startsWith("lat:47.5 °\nlon:8.25 °\n"));
    }

    @Test
    public void theSensorsReadingsShowWithThePhonesPositionAndBackEndsTheTask() {
        sensorScreen();
        assertEquals("Connected", phone.text(R.id.tag_con_status));
        // Passing raw() as the message prints the whole screen text if the check fails.
        assertTrue(raw(), raw().contains("aws: 12.34 m/s\nawa: 90 °\nsog: 3.0 m/s\ncog: 45.0 °\nvoltage: 3.6 V"));
        phone.sensor.set(5.5, 270, 3.5);
        // A second reading must replace the first on screen, so the view has to update for each
        // reading.
        phone.waitFor(() -> raw().contains("aws: 5.5 m/s\nawa: 270 °"));

        // Going back must end everything: the scan screen is on top, all AsyncTasks are done and
        // nothing went to telemetry, because live was never on. No GPS requests remain and every
        // GATT is closed.
        phone.back();
        assertTrue(phone.top() instanceof ScanActivity);
        assertTrue(phone.tasksDone());
        assertTrue(telemetry.updates("5").isEmpty());
        LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(gps).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        for (BluetoothGatt gatt : shadowOf(ActivityBase.bt_device).getBluetoothGatts())
            assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void withLiveOnEachReadingGoesToTheTelemetryServer() throws InterruptedException {
        sensorScreen();
        phone.click(R.id.sw_live);
        // Each value arrives as a decimal string, so awa 90 is sent as "90.0".
        phone.waitFor(() -> !telemetry.updates("5").isEmpty());
        Map<String, String> sent = telemetry.updates("5").get(0);
        assertEquals("90.0", sent.get("awa"));
        assertEquals("12.34", sent.get("aws"));
        assertEquals("47.5", sent.get("lat"));
        assertEquals("8.25", sent.get("lon"));
        assertEquals("45.0", sent.get("cog"));
        assertEquals("3.0", sent.get("sog"));

        // The second click turns live off. A new reading must still show on screen but add no
        // telemetry update.
        phone.click(R.id.sw_live);
        phone.sensor.set(6, 100, 3.6);
        phone.waitFor(() -> raw().contains("aws: 6.0 m/s"));
        int count = telemetry.updates("5").size();
        // Settles the main looper for 2.5 s of real time so that any send still pending has a
        // chance to run before the counts are compared.
        long end = System.currentTimeMillis() + 2500;
        while (System.currentTimeMillis() < end) {
            phone.settle();
            Thread.sleep(10);
        }
        assertEquals(count, telemetry.updates("5").size());
    }

    @Test
    public void aDroppedConnectionShowsConnectFailed() {
        sensorScreen();
        phone.sensor.drop();
        phone.waitFor(() -> phone.text(R.id.tag_con_status).equals("Connect failed"));
    }
}
