/*
 * Tests the instrument's connected screen: the window of raw text, recording lines to a .txt log,
 * and the file browser that rec opens to pick the log. Every test connects with
 * Phone.connect(Phone.INSTRUMENT) and sends lines with instrument.reading. It then waits on the
 * raw view before checking files or switches, because readings arrive off the main thread.
 * Recording starts only after a name is picked in the browser. Leaving the browser without a name,
 * or opening another screen, turns rec off again.
 */
package eu.lorvanix.windwisertools;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.Switch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConnectedTest {
    @Rule
    public Phone phone = new Phone();

    private String raw() {
        return phone.text(R.id.tag_con_raw);
    }

    @Test
    public void theInstrumentsLinesShowTheLatest300Characters() {
        phone.connect(Phone.INSTRUMENT);
        // The first line is sent alone and awaited, so it is on screen before the flood that
        // should push it out.
        phone.instrument.reading("$IIMWV,045.0,R,12.3,M,A");
        phone.waitFor(() -> raw().endsWith("\n$IIMWV,045.0,R,12.3,M,A"));
        // Each line such as "$IIVHW,,,,,10.0,N,," is 19 characters, or 20 with its newline. Thirty
        // of them come to 600 characters, twice the 300 kept, so the earlier MWV line must fall
        // out.
        for (int i = 10; i < 40; i++)
            phone.instrument.reading("$IIVHW,,,,," + i + ".0,N,,");
        phone.waitFor(() -> raw().endsWith("$IIVHW,,,,,39.0,N,,"));
        assertEquals(300, raw().length());
        assertFalse(raw().contains("IIMWV"));
    }

    @Test
    public void recSavesTheLinesIntoATxtLogUntilSwitchedOff() throws IOException {
        phone.connect(Phone.INSTRUMENT);
        // Turning rec on first opens the browser in save mode. Nothing is recorded until a name is
        // given.
        phone.click(R.id.sw_rec);
        assertTrue(phone.top() instanceof FileBrowserActivity);
        assertEquals("Save", phone.top().getTitle());
        // pickFile types "trip" and taps Save. The app adds the .txt extension, as the log path
        // below shows.
        phone.pickFile("trip");
        assertTrue(phone.top() instanceof ConnectedActivity);

        File log = new File(Environment.getExternalStorageDirectory(), "trip.txt");
        phone.instrument.reading("$REC,1");
        phone.instrument.reading("$REC,2");
        phone.waitFor(() -> raw().endsWith("$REC,2"));
        // The log holds only the received lines, one per line, with nothing before them.
        assertEquals(Arrays.asList("$REC,1", "$REC,2"), Files.readAllLines(log.toPath()));

        // Switching rec off stops the log: "$REC,3" still reaches the screen, but the file keeps
        // two lines.
        phone.click(R.id.sw_rec);
        phone.instrument.reading("$REC,3");
        phone.waitFor(() -> raw().endsWith("$REC,3"));
        assertEquals(Arrays.asList("$REC,1", "$REC,2"), Files.readAllLines(log.toPath()));
    }

    @Test
    public void openingAnotherScreenEndsRecAndTurnsItsSwitchOff() {
        phone.connect(Phone.INSTRUMENT);
        phone.click(R.id.sw_rec);
        phone.pickFile("trip");
        assertTrue(((ConnectedActivity) phone.top()).recording);
        // Opening Polar pauses and stops this screen in Phone's stack. After going back, both the
        // switch and the recording flag must be off.
        phone.openScreen(R.id.btn_con_polar, PolarActivity.class);
        phone.back();
        assertFalse(((Switch) phone.view(R.id.sw_rec)).isChecked());
        assertFalse(((ConnectedActivity) phone.top()).recording);
    }

    @Test
    public void cancellingTheBrowserTurnsRecBackOff() {
        phone.connect(Phone.INSTRUMENT);
        phone.click(R.id.sw_rec);
        // Going back from the browser without picking a file must also uncheck the switch, not
        // just clear the flag.
        phone.back();
        assertTrue(phone.top() instanceof ConnectedActivity);
        assertFalse(((Switch) phone.view(R.id.sw_rec)).isChecked());
        assertFalse(((ConnectedActivity) phone.top()).recording);
    }

    @Test
    public void theBrowserFiltersEntersFoldersRefusesNoNameAndAsksBeforeOverwriting() throws IOException {
        File root = Environment.getExternalStorageDirectory();
        // A visible .txt, a dot-file, a .bin and a .txt inside a folder, to check which entries
        // the browser lists.
        for (String name : new String[] {"b.txt", ".hidden.txt", "fw.bin", "logs/old.txt"}) {
            File f = new File(root, name);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), "x".getBytes());
        }
        phone.connect(Phone.INSTRUMENT);
        phone.click(R.id.sw_rec);
        // Only b.txt and the folder show; the hidden file and the non-.txt file are left out.
        assertEquals(Arrays.asList("b.txt", "logs"), phone.rows(R.id.list_files));
        phone.tapRow(R.id.list_files, "logs");
        assertEquals(Arrays.asList("old.txt"), phone.rows(R.id.list_files));
        // Back inside a folder goes up one level instead of closing the browser.
        phone.back();
        assertEquals(Arrays.asList("b.txt", "logs"), phone.rows(R.id.list_files));

        // Save with an empty name only shows a toast and stays in the browser.
        phone.click(R.id.btn_file_save);
        assertEquals("Enter a name", Phone.toast());
        assertTrue(phone.top() instanceof FileBrowserActivity);

        phone.tapRow(R.id.list_files, "b.txt");
        assertEquals("b.txt", phone.text(R.id.txt_file_name));
        phone.click(R.id.btn_file_save);
        // Answering no to the overwrite prompt keeps the browser open. Answering yes returns,
        // starts recording and truncates the existing file to zero bytes.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(phone.top() instanceof FileBrowserActivity);
        phone.click(R.id.btn_file_save);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(phone.top() instanceof ConnectedActivity);
        assertTrue(((ConnectedActivity) phone.top()).recording);
        assertEquals(0, new File(root, "b.txt").length());
    }

    /**
     * Clicks a button on the latest dialog, then settles so that the click's effects, such as
     * closing the browser, are applied.
     */
    private void answer(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(button).performClick();
        phone.settle();
    }
}
