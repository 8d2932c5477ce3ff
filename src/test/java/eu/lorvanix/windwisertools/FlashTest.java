/*
 * Tests firmware flashing and module configuration on the instrument, and calls AdvancedBtTalker's
 * bootloader commands directly. flash() connects, opens the browser in open mode from
 * btn_con_flash and picks fw.bin, which firmware() wrote to external storage. Tests then wait for
 * the result toast and compare phone.instrument.flash with the file bytes. A long press on the
 * same button configures the module instead. A refused chunk or a refused setting ends on the scan
 * screen.
 */
package eu.lorvanix.windwisertools;

import android.bluetooth.BluetoothAdapter;
import android.os.Environment;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class FlashTest {
    @Rule
    public Phone phone = new Phone();

    private static byte[] firmware(int size) throws IOException {
        byte[] fw = new byte[size];
        // Seeding Random with the size makes the content the same for every run with that size.
        new Random(size).nextBytes(fw);
        Files.write(new File(Environment.getExternalStorageDirectory(), "fw.bin").toPath(), fw);
        return fw;
    }

    private void flash() {
        phone.connect(Phone.INSTRUMENT);
        phone.click(R.id.btn_con_flash);
        assertEquals("Open", phone.top().getTitle());
        phone.pickFile("fw.bin");
    }

    @Test
    public void flashWritesTheFileFromTheStartOfFlashAndReconnects() throws IOException {
        byte[] fw = firmware(600);
        flash();
        phone.waitFor(() -> "Flash OK".equals(Phone.toast()));
        // The first 600 bytes must match the file and the next byte must still be 0xFF, so nothing
        // was written past the file.
        assertArrayEquals(fw, Arrays.copyOf(phone.instrument.flash, 600));
        assertEquals((byte) 0xFF, phone.instrument.flash[600]);

        assertTrue(phone.top() instanceof ConnectedActivity);
        // After flashing, the connected screen is back on top and readings arrive again.
        phone.instrument.reading("$RUNNING");
        phone.waitFor(() -> phone.text(R.id.tag_con_raw).endsWith("$RUNNING"));
    }

    @Test
    public void theScreenTurnedOffAndOnDuringAFlashStartsNoSecondListener() throws IOException {
        firmware(600);
        flash();
        phone.waitFor(() -> phone.view(R.id.progress_con).getVisibility() == View.VISIBLE);
        // Cycles the screen while the progress bar shows, that is, mid-flash. The flash must still
        // end OK and Polar must still open afterwards.
        phone.screenOffAndOn();
        phone.waitFor(() -> "Flash OK".equals(Phone.toast()));
        phone.openScreen(R.id.btn_con_polar, PolarActivity.class);
    }

    @Test
    public void aChunkTheInstrumentRefusesEndsTheFlashAndClosesTheScreen() throws IOException {
        // The memory holds 1024 bytes but the file has 1300. The write past 1024 is refused, so
        // exactly the first 1024 bytes match and the screen closes with an error.
        phone.instrument.flash = new byte[1024];
        byte[] fw = firmware(1300);
        flash();
        phone.waitFor(() -> "ERROR during flash".equals(Phone.toast()));
        assertTrue(phone.top() instanceof ScanActivity);
        assertArrayEquals(Arrays.copyOf(fw, 1024), phone.instrument.flash);
    }

    @Test
    public void longPressOnFlashConfiguresTheModule() {
        phone.connect(Phone.INSTRUMENT);
        phone.view(R.id.btn_con_flash).performLongClick();
        phone.waitFor(() -> "Configured successfully".equals(Phone.toast()));
        assertTrue(phone.top() instanceof ScanActivity);
        // Each module key must hold the value the app sent for it.
        assertEquals("WindW2", phone.instrument.module.get("S-"));
        assertEquals("E", phone.instrument.module.get("SL"));
        assertEquals("115K,E", phone.instrument.module.get("U"));
    }

    @Test
    public void aRefusedSettingToastsErrorConfiguring() {
        // With module_locked set, the instrument refuses settings: none are stored and the app
        // still returns to the scan screen.
        phone.instrument.module_locked = true;
        phone.connect(Phone.INSTRUMENT);
        phone.view(R.id.btn_con_flash).performLongClick();
        phone.waitFor(() -> "Error configuring".equals(Phone.toast()));
        assertTrue(phone.top() instanceof ScanActivity);
        assertTrue(phone.instrument.module.isEmpty());
    }

    @Test
    public void theBootloaderFramesAddressLengthAndChecksumsAndAMissingAckEndsAWrite() throws IOException {
        // Drives the talker without any screen. The Phone rule has already placed the instrument,
        // so the default adapter reaches it by address.
        AdvancedBtTalker talker = new AdvancedBtTalker();
        talker.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:06:66:71:3A:5F"));
        assertTrue(talker.holdReset());
        talker.EraseMemory();
        // Address 0x08001234 lands at flash index 0x1234, so the flash base is 0x08000000. The
        // slice from 0x1233 reads 0xFF, then 1, 2, 3, then zeros from the next write.
        talker.WriteMemory(0x08001234, new byte[] {1, 2, 3});
        // Starts right after the first write and covers 0x1237 to 0x1336, leaving 0x1337 at 0xFF.
        talker.WriteMemory(0x08001237, new byte[256]);
        byte[] flash = phone.instrument.flash;
        assertArrayEquals(new byte[] {(byte) 0xFF, 1, 2, 3, 0, 0}, Arrays.copyOfRange(flash, 0x1233, 0x1239));
        assertEquals(0, flash[0x1237 + 255]);
        assertEquals((byte) 0xFF, flash[0x1237 + 256]);
        try {
            // The first address past the end of memory. The instrument sends no ACK and
            // WriteMemory throws IOException.
            talker.WriteMemory(0x08000000L + flash.length, new byte[] {1});
            fail("the instrument has no memory there");
        } catch (IOException refused) {
            // no ACK for the address
        }
        talker.writeUnprotect();
        talker.disconnect();
    }
}
