/*
 * The start: launches the app in Robolectric, its host here, as a phone's home screen would: the
 * manifest's launcher intent, with the stand-ins in range (the instrument, the BLE wind sensor and
 * a nameless phone that refuses connections). It lets the scan run to its end and prints what the
 * screen shows. Not a test; run it with the README's start command.
 */
package standin;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

public class Start {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Phone.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Phone {
        @Test
        public void start() throws Exception {
            StandInBluetoothAdapter.clear();
            Instrument instrument = StandInBluetoothAdapter.place("WindW2-3A5F", "00:06:66:71:3A:5F", new Instrument());
            instrument.reading("$IIMWV,045.0,R,12.3,M,A");
            new WindSensor("WindSensor", "C4:7C:8D:6A:11:02").set(5.2, 40, 3.7);
            StandInBluetoothAdapter.place(null, "5C:F3:70:8B:42:19", BluetoothDevice.DEVICE_TYPE_CLASSIC);

            String pkg = RuntimeEnvironment.getApplication().getPackageName();
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
            Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity screen = Robolectric.buildActivity(cls, launch).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(StandInBluetoothAdapter.SCAN_MS));

            int id = screen.getResources().getIdentifier("tag_bt_info", "id", pkg);
            ListView list = screen.findViewById(screen.getResources().getIdentifier("list_bt_devices", "id", pkg));
            System.out.println("== " + screen.getTitle());
            System.out.println(((TextView) screen.findViewById(id)).getText());
            for (int i = 0; i < list.getCount(); i++)
                System.out.println("  " + String.valueOf(list.getItemAtPosition(i)).replace("\n", "  "));
        }
    }
}
