package eu.lorvanix.windwisertools;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.Instrument;
import standin.StandInBluetoothAdapter;
import standin.WindSensor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the user and the phone for the tests: puts the stand-ins in range, starts the app from
 * its launcher, taps, types and goes back, keeps the activity stack as Android would, and waits
 * for the app's background work.
 */
class Phone extends ExternalResource {
    static final int INSTRUMENT = 0, SENSOR = 1, STRANGER = 2;
    static final String INSTRUMENT_NAME = "WindW2-3A5F";

    Instrument instrument;
    WindSensor sensor;
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    @Override
    protected void before() {
        StandInBluetoothAdapter.clear();
        instrument = StandInBluetoothAdapter.place(INSTRUMENT_NAME, "00:06:66:71:3A:5F", new Instrument());
        sensor = new WindSensor("WindSensor", "C4:7C:8D:6A:11:02");
        StandInBluetoothAdapter.place(null, "5C:F3:70:8B:42:19", BluetoothDevice.DEVICE_TYPE_CLASSIC);
    }

    @Override
    protected void after() {
        for (int i = 0; i < 10 && !stack.isEmpty(); i++) {
            top().onBackPressed();
            settle();
        }
        while (!stack.isEmpty())
            stack.pop().pause().stop().destroy();
        if (!tasksDone())
            fail("a background task did not end");
        StandInBluetoothAdapter.clear();
    }

    /** Opens the app as its launcher icon does. */
    ScanActivity start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        open(launch);
        settle();
        return (ScanActivity) top();
    }

    /** Opens the app, lets the scan end and taps a device; waits for the connected screen. */
    ConnectedActivity connect(int row) {
        start();
        idleFor(StandInBluetoothAdapter.SCAN_MS);
        tapRow(R.id.list_bt_devices, row);
        waitFor(() -> top() instanceof ConnectedActivity);
        return (ConnectedActivity) top();
    }

    /** Opens the connected screen's Polar or Waypoints button, or the like, and waits for it. */
    <T extends Activity> T openScreen(int button, Class<T> screen) {
        click(button);
        waitFor(() -> screen.isInstance(top()));
        return screen.cast(top());
    }

    Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    private void open(Intent intent) {
        if (!stack.isEmpty())
            stack.peek().pause().stop();
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        stack.push(Robolectric.buildActivity(cls, intent).setup());
    }

    /** Runs what the main thread has to do, opening started screens and closing finished ones. */
    void settle() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                open(next);
            } else if (!stack.isEmpty() && top().isFinishing()) {
                stack.pop().pause().stop().destroy();
                if (!stack.isEmpty())
                    stack.peek().restart().resume();
            } else {
                return;
            }
        }
    }

    void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            settle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** True once every task started so far has ended (AsyncTask runs them one after another). */
    boolean tasksDone() {
        try {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... v) {
                    return null;
                }
            }.execute().get(10, TimeUnit.SECONDS);
            settle();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        settle();
    }

    /** The screen turns off and on again: the top screen pauses and stops, then comes back. */
    void screenOffAndOn() {
        stack.peek().pause().stop().restart().resume();
        settle();
    }

    void back() {
        top().onBackPressed();
        settle();
    }

    <V extends View> V view(int id) {
        return top().findViewById(id);
    }

    void click(int id) {
        view(id).performClick();
        settle();
    }

    void tapRow(int list, int row) {
        ListView l = view(list);
        l.performItemClick(l.getAdapter().getView(row, null, l), row, row);
        settle();
    }

    /** Taps the row that shows this text. */
    void tapRow(int list, String text) {
        tapRow(list, rows(list).indexOf(text));
    }

    List<String> rows(int list) {
        ListView l = view(list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < l.getCount(); i++)
            rows.add(String.valueOf(l.getItemAtPosition(i)));
        return rows;
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Puts the cursor in the field and types, key by key. */
    void type(EditText field, String keys) {
        field.requestFocus();
        for (char c : keys.toCharArray())
            field.getText().append(c);
        settle();
    }

    /** Picks a file in the open browser, or names one and taps Save. */
    void pickFile(String name) {
        if (ActivityBase.filebrowser_type == ActivityBase.filebrowser_type_t.SAVE) {
            type(view(R.id.txt_file_name), name);
            click(R.id.btn_file_save);
        } else {
            tapRow(R.id.list_files, name);
        }
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
