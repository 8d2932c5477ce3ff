/*
 * Stand-in for the sailing instrument at the far end of an RFCOMM link. Each connection gets a
 * thread that reads what the app writes and answers from the instrument's own state: its polar
 * map of 18 by 18 points, five waypoints and two race line ends, its Bluetooth module's settings
 * and, behind the bootloader, its flash memory. Its own "$" reading lines are handed to it with
 * reading() and sent while it waits for a command. A new connection finds it running again.
 */
package standin;

import android.bluetooth.BluetoothSocket;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Instrument {
    public static final int RES = 18;
    public static final long FLASH_BASE = 0x08000000L;
    private static final int ACK = 0x79, NACK = 0x1F;

    /** Polar points packed as the app packs them: in-cell position in bits 16..23, value below. */
    public final int[] polar = new int[RES * RES];
    public int polar_saves, settings_saves;
    public final String[] wayp_name = {"", "", "", "", ""};
    public final double[] wayp_lat = new double[5], wayp_lon = new double[5];
    public final double[] rline_lat = new double[2], rline_lon = new double[2];
    /** The Bluetooth module's settings as its set commands left them; a locked one refuses them. */
    public final Map<String, String> module = new HashMap<>();
    public boolean module_locked;
    /** Flash memory from FLASH_BASE; an erase fills it with 0xFF. */
    public byte[] flash = new byte[64 * 1024];

    private final Queue<String> readings = new ConcurrentLinkedQueue<>();
    private final List<Thread> sessions = new ArrayList<>();

    /** A "$" reading line, sent on the open connection (or the next one). */
    public void reading(String line) {
        readings.add(line);
    }

    /** Checksum over the points, by the app's rule (VarGridPolarRecorderBase.getChecksum). */
    public int checksum() {
        int cs = 0;
        for (int p : polar)
            cs += ((p & 0xFFFF) ^ ((p >> 16) & 0xFF)) & 0xFFFF;
        return cs & 0xFFFF;
    }

    synchronized void serve(BluetoothSocket socket) {
        Thread t = new Thread(new Session(socket), "instrument");
        t.setDaemon(true);
        sessions.add(t);
        t.start();
    }

    synchronized void stop() {
        for (Thread t : sessions)
            t.interrupt();
        sessions.clear();
    }

    /** The reply to one line in running mode, from the instrument's state. */
    String answer(String line) {
        String[] f = line.split(":", -1);
        try {
            int i;
            switch (f[0]) {
                case "PGI":
                    return "PI:3:" + RES + ":" + RES + ":1";
                case "PG":
                    i = Integer.parseInt(f[1], 16);
                    return String.format("P:%X:%X", i, polar[i]);
                case "PGS":
                    return String.format("PS:%X", checksum());
                case "P":
                    i = Integer.parseInt(f[1], 16);
                    polar[i] = Integer.parseInt(f[2], 16);
                    return "POK";
                case "WAYPG":
                    i = Integer.parseInt(f[1]);
                    return "WAYP:" + i + ":" + wayp_name[i] + ":" + wayp_lat[i] + ":" + wayp_lon[i];
                case "RLINEG":
                    i = Integer.parseInt(f[1]);
                    return "RLINE:" + i + ":" + rline_lat[i] + ":" + rline_lon[i];
                case "WAYP":
                    i = Integer.parseInt(f[1]);
                    double lat = position(f[3], 90), lon = position(f[4], 180);
                    if (f[2].length() > 7)
                        break;
                    wayp_name[i] = f[2];
                    wayp_lat[i] = lat;
                    wayp_lon[i] = lon;
                    return "WAYPOK";
                case "RLINE":
                    i = Integer.parseInt(f[1]);
                    rline_lat[i] = position(f[2], 90);
                    rline_lon[i] = position(f[3], 180);
                    return "RLINEOK";
                case "SAVE":
                    if (f[1].equals("POLAR"))
                        polar_saves++;
                    else if (f[1].equals("SETTINGS"))
                        settings_saves++;
                    else
                        break;
                    return "SAVED";
            }
        } catch (RuntimeException malformed) {
            // an unreadable number or an index out of range
        }
        return f[0].startsWith("P") ? "PERR" : f[0] + "ERR";
    }

    private static double position(String s, double max) {
        double v = Double.parseDouble(s);
        if (!(Math.abs(v) <= max))
            throw new IllegalArgumentException(s);
        return v;
    }

    /** The module's reply to a set command in command mode. */
    String setModule(String command) {
        String[] f = command.split(",", 2);
        if (module_locked || f.length < 2 || !Arrays.asList("SF", "S-", "SL", "U").contains(f[0]))
            return "ERR";
        if (f[0].equals("SF"))
            module.clear();
        module.put(f[0], f[1]);
        return "AOK";
    }

    private class Session implements Runnable {
        final BluetoothSocket socket;
        final PipedInputStream in;
        final PipedOutputStream out;
        boolean was_connected;

        Session(BluetoothSocket socket) {
            ShadowBluetoothSocket s = Shadow.extract(socket);
            this.socket = socket;
            in = s.getOutputStreamSink();
            out = s.getInputStreamFeeder();
        }

        @Override
        public void run() {
            StringBuilder line = new StringBuilder();
            boolean command_mode = false;
            try {
                while (true) {
                    int c = next(!command_mode && line.length() == 0);
                    if (c == '\n' || c == '\r') {
                        if (line.length() == 0)
                            continue;
                        String l = line.toString();
                        line.setLength(0);
                        if (command_mode) {
                            send(setModule(l) + "\n");
                            // a new baud rate takes the module back to passing data through
                            command_mode = !l.startsWith("U,");
                        } else {
                            send(answer(l) + "\n");
                        }
                    } else {
                        line.append((char) c);
                        if (line.toString().equals("$$$")) {
                            line.setLength(0);
                            command_mode = true;
                            send("CMD\n");
                        } else if (line.toString().equals("@@@@@")) {
                            line.setLength(0);
                            bootloader();
                        }
                    }
                }
            } catch (IOException | InterruptedException closed) {
                // the app closed the link, or the stand-in was stopped
            }
        }

        void bootloader() throws IOException, InterruptedException {
            while (next(false) != 0x7F) {
                // what came before the sync byte is dropped
            }
            send(ACK);
            while (true) {
                int cmd = next(false);
                if (cmd == 0x7F) {
                    send(ACK);
                } else if ((cmd ^ next(false)) != 0xFF) {
                    send(NACK);
                } else if (cmd == 0x73) {
                    // write-unprotect; the chip then restarts into the firmware
                    send(ACK, ACK);
                    return;
                } else if (cmd == 0x43) {
                    send(ACK);
                    int a = next(false), b = next(false);
                    if (a == 0xFF && b == 0x00) {
                        Arrays.fill(flash, (byte) 0xFF);
                        send(ACK);
                    } else {
                        send(NACK);
                    }
                } else if (cmd == 0x31) {
                    send(ACK);
                    writeMemory();
                } else {
                    send(NACK);
                }
            }
        }

        void writeMemory() throws IOException, InterruptedException {
            long addr = 0;
            int x = 0;
            for (int i = 0; i < 4; i++) {
                int b = next(false);
                addr = (addr << 8) | b;
                x ^= b;
            }
            long offset = addr - FLASH_BASE;
            if (next(false) != x || offset < 0 || offset >= flash.length) {
                send(NACK);
                return;
            }
            send(ACK);
            int n = next(false);
            x = n;
            byte[] data = new byte[n + 1];
            for (int i = 0; i <= n; i++) {
                data[i] = (byte) next(false);
                x ^= data[i] & 0xFF;
            }
            if (next(false) != x || offset + data.length > flash.length) {
                send(NACK);
                return;
            }
            System.arraycopy(data, 0, flash, (int) offset, data.length);
            send(ACK);
        }

        /** The next byte from the app; while idle, waiting readings are sent meanwhile. */
        int next(boolean idle) throws IOException, InterruptedException {
            while (in.available() == 0) {
                if (socket.isConnected())
                    was_connected = true;
                else if (was_connected)
                    throw new EOFException();
                String r;
                if (idle && (r = readings.poll()) != null)
                    send(r + "\n");
                Thread.sleep(2);
            }
            return in.read();
        }

        void send(String s) throws IOException, InterruptedException {
            send(s.getBytes(StandardCharsets.UTF_8));
        }

        void send(int... bytes) throws IOException, InterruptedException {
            byte[] b = new byte[bytes.length];
            for (int i = 0; i < b.length; i++)
                b[i] = (byte) bytes[i];
            send(b);
        }

        void send(byte[] b) throws IOException, InterruptedException {
            while (true) {
                try {
                    out.write(b);
                    out.flush();
                    return;
                } catch (InterruptedIOException e) {
                    throw e;
                } catch (IOException e) {
                    // "Read end dead": the app will read again from another thread; retry then
                    if ("Pipe closed".equals(e.getMessage()) || (was_connected && !socket.isConnected()))
                        throw e;
                    Thread.sleep(5);
                }
            }
        }
    }
}
