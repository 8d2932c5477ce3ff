/*
 * Drives the waypoint screen in Robolectric against the Instrument object. waypoints() seeds the
 * instrument's five waypoints and second race line end, connects, opens the screen and waits for
 * its download job to finish. Each test then types into row fields, taps the unit, save, open or
 * upload buttons, or calls the wrappers and parse directly. Assertions check both the fields' text
 * and the numbers held in wp_wrappers or in the instrument.
 */
package eu.lorvanix.windwisertools;

import android.os.Environment;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import standin.Instrument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WaypointsTest {
    @Rule
    public Phone phone = new Phone();

    /**
     * Waypoint n gets lat 47.5+n and lon -8.25-n, so row 4 holds 51.5 and -12.25; race line end 0
     * keeps its zeros.
     */
    private WaypointsActivity waypoints() {
        Instrument i = phone.instrument;
        for (int n = 0; n < 5; n++) {
            i.wayp_name[n] = "MARK" + n;
            i.wayp_lat[n] = 47.5 + n;
            i.wayp_lon[n] = -8.25 - n;
        }
        i.rline_lat[1] = 47.75;
        i.rline_lon[1] = 8.125;
        phone.connect(Phone.INSTRUMENT);
        WaypointsActivity screen = phone.openScreen(R.id.btn_con_wayp, WaypointsActivity.class);
        // The screen downloads on opening, so rows are only filled once current_job is back to
        // NONE.
        phone.waitFor(() -> screen.current_job == WaypointsActivity.jobs_t.NONE);
        return screen;
    }

    private EditText field(int row, int id) {
        LinearLayout rows = phone.view(R.id.lay_wayp_container);
        // Rows 0 to 4 are the waypoints, and rows 5 and 6 are race line ends 0 and 1.
        return rows.getChildAt(row).findViewById(id);
    }

    /** Empties the field, types into it, then taps the row's latitude (or longitude) field. */
    private String enter(int row, int id, String keys) {
        field(row, id).setText("");
        phone.type(field(row, id), keys);
        String typed = field(row, id).getText().toString();
        // Moving focus to the other coordinate field is what makes the screen check and reformat
        // the field just left, so the returned text is only what the input filter shaped while
        // typing.
        field(row, id == R.id.txt_wayp_lat ? R.id.txt_wayp_lon : R.id.txt_wayp_lat).requestFocus();
        phone.settle();
        return typed;
    }

    @Test
    public void openingDownloadsAllSevenRowsInDm() {
        WaypointsActivity screen = waypoints();
        // The seven rows are five waypoints plus two race line ends.
        assertEquals(7, ((LinearLayout) phone.view(R.id.lay_wayp_container)).getChildCount());
        assertEquals("DM", phone.text(R.id.btn_wayp_unit));
        assertEquals("MARK4", field(4, R.id.txt_wayp_name).getText().toString());
        // In DM, 51.5 becomes 51 degrees and 0.5×60 = 30 minutes; degrees get two digits, and the
        // minutes three decimals.
        assertEquals("51°30.000'", field(4, R.id.txt_wayp_lat).getText().toString());
        assertEquals("-12°15.000'", field(4, R.id.txt_wayp_lon).getText().toString());
        assertEquals("47°45.000'", field(6, R.id.txt_wayp_lat).getText().toString());
        // Row 6 is race line end 1, where 8.125 gives 0.125×60 = 7.5 minutes; the minutes are not
        // zero-padded.
        assertEquals("08°7.500'", field(6, R.id.txt_wayp_lon).getText().toString());
        assertEquals(-12.25, screen.wp_wrappers[4].lon, 0);
    }

    @Test
    public void typingIsShapedPerUnitCheckedOnLeavingAndTheUnitButtonCycles() {
        WaypointsActivity screen = waypoints();
        // The dot turns into the degree sign while typing; on leaving, 47 + 15/60 gives 47.25.
        assertEquals("47°15.", enter(0, R.id.txt_wayp_lat, "47.15"));
        assertEquals(47.25, screen.wp_wrappers[0].lat, 1e-9);
        assertEquals("47°15.000'", field(0, R.id.txt_wayp_lat).getText().toString());
        // The name is uppercased, its dot becomes a hyphen and it stops at seven characters, the
        // length the instrument accepts.
        assertEquals("ABC-DEF", enter(0, R.id.txt_wayp_name, "abc.def,gh"));
        assertEquals("ABC-DEF", screen.wp_wrappers[0].name);

        // Each tap moves to the next unit (DM, DMS, Deg, then DM again) and reformats every row,
        // including row 6.
        phone.click(R.id.btn_wayp_unit);
        assertEquals("DMS", phone.text(R.id.btn_wayp_unit));
        assertEquals("47°15'00\"", field(0, R.id.txt_wayp_lat).getText().toString());
        phone.click(R.id.btn_wayp_unit);
        assertEquals("Deg", phone.text(R.id.btn_wayp_unit));
        assertEquals("47.25000°", field(0, R.id.txt_wayp_lat).getText().toString());
        assertEquals("47.75000°", field(6, R.id.txt_wayp_lat).getText().toString());
        phone.click(R.id.btn_wayp_unit);
        assertEquals("DM", phone.text(R.id.btn_wayp_unit));
        assertEquals("47°15.000'", field(0, R.id.txt_wayp_lat).getText().toString());
    }

    @Test
    public void theInputFilterShapesEachUnit() {
        WaypointsActivity screen = waypoints();
        // Longitude takes three degree digits before the degree sign, then two minute digits
        // before the dot.
        assertEquals("008°12.30", enter(1, R.id.txt_wayp_lon, "0081230"));
        // A leading S becomes a minus, a missing degree becomes 0 and the x is dropped.
        assertEquals("-0°30.", enter(1, R.id.txt_wayp_lon, "S.30x"));
        // Minute decimals stop at three, and the closing apostrophe is added.
        assertEquals("12°34.567'", enter(1, R.id.txt_wayp_lon, "12.345678"));
        screen.updateUnit(unit_t.DECIMAL);
        // In decimal, five places follow three degree digits.
        assertEquals("123.45678°", enter(1, R.id.txt_wayp_lon, "123456789"));
        assertEquals("-0.5", enter(1, R.id.txt_wayp_lon, "W,5"));
        screen.updateUnit(unit_t.DMS);
        // In DMS, successive dots become the degree sign and the minute mark, and seconds stop at
        // two digits.
        assertEquals("1°2'34\"", enter(1, R.id.txt_wayp_lon, "1.2.345"));
        assertEquals("12°0'", enter(1, R.id.txt_wayp_lon, "12°'"));
    }

    @Test
    public void validateAndFormatFollowTheUnitAndParseReportsErrors() {
        WaypointWrapper w = waypoints().wp_wrappers[0];
        w.updateUnit(unit_t.DMS);
        assertEquals(-(12 + 30 / 60.0 + 45 / 3600.0), w.validate("-12°30'45\""), 1e-9);
        assertEquals("-12°30'45\"", w.format(-12.5125));
        w.updateUnit(unit_t.DM);
        // DM minutes above 59 are clamped to 59.
        assertEquals(12 + 59 / 60.0, w.validate("12°75"), 1e-9);
        assertEquals("05°30.000'", w.format(5.5));
        w.updateUnit(unit_t.DECIMAL);
        // Decimal input is clamped to 179.99999, and an empty field reads as 0.
        assertEquals(179.99999, w.validate("200"), 0);
        assertEquals(0.0, w.validate(""), 0);
        assertEquals("-0.50000°", w.format(-0.5));

        WaypointWrapper[] rows = ((WaypointsActivity) phone.top()).wp_wrappers;
        // RLINE index 1 lands in row 5+1 = 6, and success returns 0.
        assertEquals(0, WaypointsActivity.parse("RLINE:1:1.5:2.5", rows));
        assertEquals(1.5, rows[6].lat, 0);
        // The -5 cases are an index past the five waypoints, too few fields, a third race line
        // end, an unreadable number and a reply parse does not accept, while an ERR reply gives
        // -4.
        assertEquals(-5, WaypointsActivity.parse("WAYP:7:X:1:2", rows));
        assertEquals(-5, WaypointsActivity.parse("WAYP:0:X:1", rows));
        assertEquals(-5, WaypointsActivity.parse("RLINE:2:1:2", rows));
        assertEquals(-5, WaypointsActivity.parse("RLINE:0:north:2", rows));
        assertEquals(-4, WaypointsActivity.parse("WAYPERR", rows));
        assertEquals(0, WaypointsActivity.parse("RLINEOK", rows));
        assertEquals(-5, WaypointsActivity.parse("SAVED", rows));
    }

    @Test
    public void saveWritesAWwpointsFileThatOpenReadsBackAndAMalformedOneIsRefused() throws IOException {
        WaypointsActivity screen = waypoints();
        phone.click(R.id.btn_wayp_save);
        // Picking "marks" writes marks.wwpoints, so the extension is added.
        phone.pickFile("marks");
        File marks = new File(Environment.getExternalStorageDirectory(), "marks.wwpoints");
        // Each row is written as one line in the instrument's own WAYP and RLINE command format.
        assertEquals(Arrays.asList("WAYP:0:MARK0:47.5:-8.25", "WAYP:1:MARK1:48.5:-9.25", "WAYP:2:MARK2:49.5:-10.25",
                "WAYP:3:MARK3:50.5:-11.25", "WAYP:4:MARK4:51.5:-12.25", "RLINE:0:0.0:0.0", "RLINE:1:47.75:8.125"),
                Files.readAllLines(marks.toPath()));

        // Latitude 10 is set locally so reopening the file visibly restores 50.5.
        enter(3, R.id.txt_wayp_lat, "10.");
        assertEquals(10, screen.wp_wrappers[3].lat, 0);
        phone.click(R.id.btn_wayp_open);
        phone.pickFile("marks.wwpoints");
        assertEquals(50.5, screen.wp_wrappers[3].lat, 0);
        assertEquals("50°30.000'", field(3, R.id.txt_wayp_lat).getText().toString());

        Files.write(new File(Environment.getExternalStorageDirectory(), "bad.wwpoints").toPath(),
                Arrays.asList("WAYP:0:MARK0:north:8.25"));
        phone.click(R.id.btn_wayp_open);
        phone.pickFile("bad.wwpoints");
        // An unreadable latitude refuses the file, and row 0 keeps its 47.5.
        assertEquals("Unknown format", Phone.toast());
        assertEquals(47.5, screen.wp_wrappers[0].lat, 0);
    }

    @Test
    public void uploadSendsTheRowsAndTheInstrumentSavesThem() {
        WaypointsActivity screen = waypoints();
        enter(2, R.id.txt_wayp_name, "home");
        // In DM, -8.3 reads as -(8 + 3/60) = -8.05 for race line end 0.
        enter(5, R.id.txt_wayp_lon, "-8.3");
        phone.click(R.id.btn_wayp_upload);
        phone.waitFor(() -> screen.current_job == WaypointsActivity.jobs_t.NONE);
        assertEquals("HOME", phone.instrument.wayp_name[2]);
        assertEquals(-8.05, phone.instrument.rline_lon[0], 1e-9);
        assertEquals(49.5, phone.instrument.wayp_lat[2], 0);
        // One successful upload ends with a single SAVE:SETTINGS.
        assertEquals(1, phone.instrument.settings_saves);
    }

    @Test
    public void aReplyEndingInErrStopsTheUploadWithAToast() {
        WaypointsActivity screen = waypoints();
        screen.updateUnit(unit_t.DECIMAL);
        // The instrument refuses any latitude beyond ±90 with WAYPERR, so the upload stops before
        // saving.
        enter(1, R.id.txt_wayp_lat, "95");
        phone.click(R.id.btn_wayp_upload);
        phone.waitFor(() -> screen.current_job == WaypointsActivity.jobs_t.NONE);
        assertEquals("Format error", Phone.toast());
        assertEquals(48.5, phone.instrument.wayp_lat[1], 0);
        assertEquals(0, phone.instrument.settings_saves);
    }
}
