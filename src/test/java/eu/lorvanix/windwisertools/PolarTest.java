/*
 * Tests the polar screen and the polar model behind it. measured() fills a PolarMachine from a
 * formula, and points() dumps its grid as ints. Together they give the expected data for
 * downloads, uploads and the .wwpolar files that polarFile() builds. Screen tests run download,
 * save, open and upload through btn_polar_left and btn_polar_right, and wait for current_job to
 * return to NONE. The last two tests call PolarMachine, BilinVarPolarRecorder and
 * VarGridPolarRecorderCLI directly, without a screen.
 */
package eu.lorvanix.windwisertools;

import android.graphics.Color;
import android.os.Environment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PolarTest {
    @Rule
    public Phone phone = new Phone();

    /** A polar as a boat sails it: speed through the water grows with the wind and the angle. */
    static PolarMachine measured() {
        // An 18 by 18 grid, which holds 324 points.
        PolarMachine pm = new PolarMachine(new BilinVarPolarRecorder(18, 18), new SimplePolarTransformer());
        // tws runs from 2 to 30 in steps of 0.5 and twa from 35 to 175 in steps of 2.5, which
        // makes 57 × 57 updates. Speed is capped at 9 from tws 20 up. For tws 10 and twa 90: 4.5 ×
        // sin(75°) ≈ 4.35.
        for (double tws = 2; tws <= 30; tws += 0.5)
            for (double twa = 35; twa <= 175; twa += 2.5)
                pm.update(tws, twa, Math.min(9, 0.45 * tws) * Math.sin(Math.toRadians(twa) / 1.2));
        return pm;
    }

    /**
     * Reads each point through savePoint, the int form used in files and on the instrument.
     */
    static int[] points(PolarMachine pm) {
        int[] p = new int[pm.rec.getPointNum()];
        for (int i = 0; i < p.length; i++)
            p[i] = pm.rec.savePoint(i);
        return p;
    }

    private PolarActivity polarScreen() {
        phone.connect(Phone.INSTRUMENT);
        return phone.openScreen(R.id.btn_con_polar, PolarActivity.class);
    }

    private void download(PolarActivity polar) {
        // Gives the instrument known content to download. The copy throws if the instrument's
        // array is longer than the grid's point count.
        System.arraycopy(points(measured()), 0, phone.instrument.polar, 0, phone.instrument.polar.length);
        phone.click(R.id.btn_polar_left);
        phone.waitFor(() -> polar.current_job == PolarActivity.jobs_t.NONE);
    }

    private static File file(String name, List<String> lines) throws IOException {
        File f = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(f.toPath(), lines);
        return f;
    }

    private static List<String> polarFile(int[] points, int checksum) {
        // The header carries version 3 and the 18 by 18 grid. Each point is written as
        // "P:index:value" in lowercase hex, so point 10 with value 0xAB1234 becomes "P:a:ab1234".
        // The last line is "PS:" followed by the checksum in hex.
        List<String> lines = new ArrayList<>(Arrays.asList("PI:3:18:18:1"));
        for (int i = 0; i < points.length; i++)
            lines.add(String.format("P:%x:%x", i, points[i]));
        lines.add(String.format("PS:%x", checksum));
        return lines;
    }

    /**
     * Counts every pixel that is exactly Color.BLUE across the screen's bitmap.
     */
    private static int bluePixels(PolarActivity polar) {
        int n = 0;
        for (int x = 0; x < polar.bmp.getWidth(); x++)
            for (int y = 0; y < polar.bmp.getHeight(); y++)
                if (polar.bmp.getPixel(x, y) == Color.BLUE)
                    n++;
        return n;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void downloadReadsEveryPointAndDrawsTheCurves() {
        PolarActivity polar = polarScreen();
        assertEquals("Download", phone.text(R.id.btn_polar_left));
        // Before a download only the legend is blue, so this count is the baseline.
        int legend_only = bluePixels(polar);
        download(polar);
        assertEquals(PolarActivity.state_t.DOWNLOADED, polar.state);
        assertEquals("Save", phone.text(R.id.btn_polar_left));
        assertArrayEquals(phone.instrument.polar, points(polar.pm));
        // More than 300 extra blue pixels means curves were drawn. NATIVE graphics mode is what
        // gives the bitmap real pixels.
        assertTrue(bluePixels(polar) > legend_only + 300);
    }

    @Test
    public void saveWritesAWwpolarFileThatOpenReadsBack() throws IOException {
        PolarActivity polar = polarScreen();
        download(polar);
        phone.click(R.id.btn_polar_left);
        phone.pickFile("boat");
        File saved = new File(Environment.getExternalStorageDirectory(), "boat.wwpolar");
        // The saved file must match what polarFile builds from the instrument's points and
        // checksum, with .wwpolar added to the typed name.
        assertEquals(polarFile(phone.instrument.polar, phone.instrument.checksum()), Files.readAllLines(saved.toPath()));

        // Leaves Polar and opens it again, so the open starts from a new screen.
        phone.back();
        PolarActivity opened = phone.openScreen(R.id.btn_con_polar, PolarActivity.class);
        phone.click(R.id.btn_polar_right);
        assertEquals("Open", phone.top().getTitle());
        phone.pickFile("boat.wwpolar");
        assertEquals(PolarActivity.state_t.OPENED, opened.state);
        assertEquals("Upload", phone.text(R.id.btn_polar_left));
        assertArrayEquals(phone.instrument.polar, points(opened.pm));
    }

    @Test
    public void uploadSendsTheOpenedPolarAndTheInstrumentSavesIt() throws IOException {
        PolarMachine pm = measured();
        file("boat.wwpolar", polarFile(points(pm), pm.rec.getChecksum()));
        PolarActivity polar = polarScreen();
        phone.click(R.id.btn_polar_right);
        phone.pickFile("boat.wwpolar");
        phone.click(R.id.btn_polar_left);
        phone.waitFor(() -> polar.current_job == PolarActivity.jobs_t.NONE);
        assertArrayEquals(points(pm), phone.instrument.polar);
        assertEquals(pm.rec.getChecksum(), phone.instrument.checksum());
        // polar_saves counts save commands the instrument received, so an upload must send exactly
        // one.
        assertEquals(1, phone.instrument.polar_saves);
    }

    @Test
    public void aWrongHeaderOrChecksumOrACancelledBrowserKeepsTheState() throws IOException {
        PolarMachine pm = measured();
        List<String> wrong_header = polarFile(points(pm), pm.rec.getChecksum());
        // Changes the header's last field from 1 to 2. The next file has its checksum off by one,
        // and null stands for cancelling the browser. Each case must leave the state at INIT and
        // the button at Download.
        wrong_header.set(0, "PI:3:18:18:2");
        file("header.wwpolar", wrong_header);
        file("sum.wwpolar", polarFile(points(pm), pm.rec.getChecksum() + 1));
        PolarActivity polar = polarScreen();
        for (String name : new String[] {"header.wwpolar", "sum.wwpolar", null}) {
            phone.click(R.id.btn_polar_right);
            if (name == null)
                phone.back();
            else
                phone.pickFile(name);
            assertTrue(phone.top() instanceof PolarActivity);
            assertEquals(PolarActivity.state_t.INIT, polar.state);
            assertEquals("Download", phone.text(R.id.btn_polar_left));
        }
    }

    @Test
    public void updateRecordsMeasurementsAndGetInterpolatesBetweenThem() {
        // Speed is half the wind speed at every angle, so get should return about 0.5 × tws: 10.3
        // gives 5.15 and 15.2 gives 7.6.
        PolarMachine pm = new PolarMachine(new BilinVarPolarRecorder(18, 18), new SimplePolarTransformer());
        for (double tws = 2; tws <= 20; tws += 0.5)
            for (double twa = 40; twa <= 170; twa += 5)
                pm.update(tws, twa, 0.5 * tws);
        assertEquals(5.15, pm.get(10.3, 97), 0.1);
        assertEquals(7.6, pm.get(15.2, 61), 0.1);

        // One outlying update of 1.0 still leaves get at about 5.15, so a single measurement does
        // not overwrite the recorded value.
        pm.update(10.3, 97, 1.0);
        assertEquals(5.15, pm.get(10.3, 97), 0.1);
        // A wind speed of 45 lies beyond every recorded speed and must give exactly 0.
        assertEquals(0, pm.get(45, 97), 0);
    }

    @Test
    public void theGridKeepsEveryPointAndTheParserChecksHeaderBoundsAndChecksum() {
        PolarMachine pm = new PolarMachine(new BilinVarPolarRecorder(18, 18), new SimplePolarTransformer());
        assertEquals(3, pm.rec.VER);
        assertEquals(324, pm.rec.getPointNum());
        // Index 323 is the last of the 324 points. The value must come back unchanged, and the
        // checksum after this one load is 0x1234 ^ 0xAB = 0x129F.
        assertTrue(pm.rec.loadPoint(323, 0xAB1234));
        assertEquals(0xAB1234, pm.rec.savePoint(323));
        assertEquals(0x1234 ^ 0xAB, pm.rec.getChecksum());

        // parse returns 0 on success and a named code otherwise; a header with 17 instead of 18 is
        // BAD_SIGNATURE.
        assertEquals(0, VarGridPolarRecorderCLI.parse(pm, "PI:3:18:18:1"));
        assertEquals(VarGridPolarRecorderCLI.BAD_SIGNATURE, VarGridPolarRecorderCLI.parse(pm, "PI:3:18:17:1"));
        // The index is hex, so 0x144 = 324, one past the last point. The malformed "PERR" also
        // maps to OUT_OF_BOUNDS.
        assertEquals(VarGridPolarRecorderCLI.OUT_OF_BOUNDS, VarGridPolarRecorderCLI.parse(pm, "P:144:1"));
        assertEquals(VarGridPolarRecorderCLI.OUT_OF_BOUNDS, VarGridPolarRecorderCLI.parse(pm, "PERR"));
        // This checksum matches the single point loaded above, so the line passes, while "PS:0"
        // does not.
        assertEquals(0, VarGridPolarRecorderCLI.parse(pm, "PS:" + Integer.toHexString(0x1234 ^ 0xAB)));
        assertEquals(VarGridPolarRecorderCLI.BAD_CHECKSUM, VarGridPolarRecorderCLI.parse(pm, "PS:0"));
        assertEquals(VarGridPolarRecorderCLI.UNKNOWN_COMMAND, VarGridPolarRecorderCLI.parse(pm, "SAVED"));
        // clearAll resets point values, so point 323 then saves as 0.
        pm.rec.clearAll();
        assertEquals(0, pm.rec.savePoint(323));
        assertEquals(VarGridPolarRecorderCLI.OUT_OF_BOUNDS, VarGridPolarRecorderCLI.parse(pm, "P:-1:1"));

        // A 6 by 3 grid has 18 points. Each one must come back unchanged, so grids that are not
        // square still index correctly.
        BilinVarPolarRecorder wide = new BilinVarPolarRecorder(6, 3);
        for (int i = 0; i < 18; i++)
            assertTrue(wide.loadPoint(i, i + 1));
        for (int i = 0; i < 18; i++)
            assertEquals(i + 1, wide.savePoint(i));
    }
}
