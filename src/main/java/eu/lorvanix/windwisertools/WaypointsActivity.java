/*
 * Screen with five waypoint rows and two race line rows, where the user edits coordinates,
 * switches the display unit, and moves the set to and from a file or a device link. Only one job
 * runs at a time: startJob records it in current_job, and pUpEnd clears it and re-enables the
 * controls. Uploads and downloads run as background tasks over bt_talker and report through
 * pUpPercent and pUpEnd. Opening and saving launch a file browser activity, and the chosen path is
 * handled in onResume. Files and transfer messages share the colon-separated line format read by
 * parse.
 */
package eu.lorvanix.windwisertools;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

public class WaypointsActivity extends ActivityBase implements IProgressUpdater {

    enum jobs_t {
        NONE, OPEN, SAVE, UPLOAD, DOWNLOAD,
    }

    /**
     * There are WAYP_NUM waypoint rows, followed by two race line rows at indices WAYP_NUM and
     * WAYP_NUM + 1.
     */
    static final int WAYP_NUM = 5;

    private Button btn_open;
    private Button btn_save;
    private Button btn_upload;
    private Button btn_unit;
    private ProgressBar bar;
    LinearLayout wp_container;

    /**
     * NONE means idle; any other value makes startJob ignore new requests until pUpEnd resets it.
     */
    jobs_t current_job = jobs_t.NONE;
    /**
     * Set when the file browser is launched, so onResume knows whether returning from it should
     * import or export.
     */
    boolean asked_for_open = false;
    boolean asked_for_save = false;
    /**
     * Kept so that back navigation can cancel a running transfer.
     */
    SimpleAsyncTask current_task = null;

    WaypointWrapper wp_wrappers[] = new WaypointWrapper[WAYP_NUM + 2];
    unit_t unit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_waypoints);

        setTitle(getString(R.string.waypoints));

        btn_unit = (Button)findViewById(R.id.btn_wayp_unit);
        btn_upload = (Button)findViewById(R.id.btn_wayp_upload);
        btn_open = (Button)findViewById(R.id.btn_wayp_open);
        btn_save = (Button)findViewById(R.id.btn_wayp_save);
        bar = (ProgressBar)findViewById(R.id.progress_wayp);

        wp_container = (LinearLayout) findViewById(R.id.lay_wayp_container);
        // Must be assigned before the rows are built below, because their constructor inflates
        // with it.
        WaypointWrapper.layoutInflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for(int i = 0; i < (WAYP_NUM + 2); i++) {
            boolean wp = i < WAYP_NUM;
            // Waypoint rows get ids 0 to 4 and race line rows get ids 0 and 1, matching the RLINE
            // offset in parse; for example, i = 6 gives race line id 1.
            wp_wrappers[i] = new WaypointWrapper(wp ? i : i - WAYP_NUM, wp, this);
            wp_container.addView(wp_wrappers[i].getView());
        }

        btn_upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startJob(jobs_t.UPLOAD);
            }
        });

        btn_open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startJob(jobs_t.OPEN);
            }
        });

        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startJob(jobs_t.SAVE);
            }
        });

        btn_unit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing focus first commits the focused field under the old unit before the
                // unit changes.
                clearFocus();

                // Cycles DECIMAL, then DM, then DMS, then back to DECIMAL.
                switch(unit) {
                    case DECIMAL:
                        updateUnit(unit_t.DM);
                        break;
                    case DM:
                        updateUnit(unit_t.DMS);
                        break;
                    case DMS:
                        updateUnit(unit_t.DECIMAL);
                        break;
                }

            }
        });

        // On opening, the unit is set to DM and a download from the device starts immediately.
        clearFocus();
        updateUnit(unit_t.DM);
        startJob(jobs_t.DOWNLOAD);

    }

    @Override
    public void onBackPressed() {
        if(current_task != null)
            current_task.cancel(true);
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();

        // An empty or null path means no file was chosen, but pUpEnd(0) is still needed to clear
        // the OPEN or SAVE job set in startJob.
        if(asked_for_open) {
            if (filebrowser_path == null || filebrowser_path.equals("")) {
                pUpEnd(0);
            }
            else {
                pUpEnd(importFromFile(filebrowser_path));

                for(int i = 0; i < WAYP_NUM + 2; i++) {
                    wp_wrappers[i].updateGui();
                }
            }

            asked_for_open = false;
        }

        if(asked_for_save) {
            if (filebrowser_path == null || filebrowser_path.equals("")) {
                pUpEnd(0);
            }
            else {
                pUpEnd(exportToFile(filebrowser_path));
            }

            asked_for_save = false;
        }
    }

    @Override
    public void pUpPercent(int percent) {
        bar.setProgress(percent);
    }

    @Override
    public void pUpEnd(int errcode) {
        // Negative error codes are shown as a toast; zero and positive codes are silent.
        current_job = jobs_t.NONE;

        if(errcode < 0) {
            toast(SimpleAsyncTask.errcodeToString(errcode));
        }

        updateGui();
    }

    /**
     * Updates every row's unit and then its text, so the stored values appear in the new notation.
     */
    void updateUnit(unit_t unit) {

        this.unit = unit;

        switch(unit) {
            case DECIMAL:
                btn_unit.setText(getString(R.string.unit_decimal));
                break;
            case DM:
                btn_unit.setText(getString(R.string.unit_dm));
                break;
            case DMS:
                btn_unit.setText(getString(R.string.unit_dms));
                break;
        }

        for(int i = 0; i < WAYP_NUM + 2; i++) {
            wp_wrappers[i].updateUnit(unit);
            wp_wrappers[i].updateGui();
        }
    }

    /**
     * Removing focus fires the focused field's focus-loss listener, which commits its text into
     * the row.
     */
    void clearFocus() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            if(imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

            view.clearFocus();
        }
    }

    void startJob(jobs_t job) {

        // Runs before the busy check, so edits are committed even when the job is refused.
        clearFocus();

        if(current_job != jobs_t.NONE)
            return;

        current_job = job;

        // UPLOAD and DOWNLOAD run asynchronously and finish through pUpEnd; OPEN and SAVE only
        // launch the browser and finish in onResume.
        switch(current_job) {
            case UPLOAD:
                current_task = new WaypointUploaderTask(this, bt_talker, wp_wrappers);
                current_task.execute();
                break;
            case DOWNLOAD:
                current_task = new WaypointDownloaderTask(this, bt_talker, wp_wrappers);
                current_task.execute();
                break;
            case OPEN:
                asked_for_open = true;
                filebrowser_type = filebrowser_type_t.OPEN;
                filebrowser_filter = ".wwpoints";

                startActivity(new Intent(this, FileBrowserActivity.class));
                break;
            case SAVE:
                asked_for_save = true;
                filebrowser_type = filebrowser_type_t.SAVE;
                filebrowser_filter = ".wwpoints";

                startActivity(new Intent(this, FileBrowserActivity.class));
                break;
        }

        // Resets the bar and applies the enable state for the new job.
        pUpPercent(0);
        updateGui();
    }

    void updateGui() {
        // Only device transfers lock the rows and buttons.
        if(current_job == jobs_t.DOWNLOAD || current_job == jobs_t.UPLOAD ) {

            for(int i = 0; i < WAYP_NUM + 2; i++) {
                wp_wrappers[i].setEnabled(false);
            }

            btn_upload.setEnabled(false);
            btn_open.setEnabled(false);
            btn_save.setEnabled(false);
            bar.setVisibility(View.VISIBLE);
        }
        else {
            for(int i = 0; i < WAYP_NUM + 2; i++) {
                wp_wrappers[i].setEnabled(true);
                wp_wrappers[i].updateGui();
            }

            btn_upload.setEnabled(true);
            btn_open.setEnabled(true);
            btn_save.setEnabled(true);
            bar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns 0 on success, -3 if the file is missing, -1 on a read error, or the first negative
     * code from parse, stopping at that line. Rows the file does not mention keep their previous
     * values.
     */
    private int importFromFile(String path) {

        try {
            File file = new File(path);
            FileInputStream fis = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));

            String line = reader.readLine();
            while(line != null) {
                int res = parse(line, wp_wrappers);

                if(res < 0) {
                    fis.close();
                    return res;
                }

                line = reader.readLine();
            }

            fis.close();
        } catch (FileNotFoundException e) {
            return SimpleAsyncTask.FILE_NOT_FOUND;
        }
        catch (IOException e) {
            return SimpleAsyncTask.IO_EXCEPTION;
        }

        return 0;

    }

    /**
     * Adds the .wwpoints extension if it is missing and writes one export line per row in array
     * order; returns 0 on success or -1 on an I/O error.
     */
    private int exportToFile(String path) {
        String file_path = path;


        if(!file_path.endsWith(".wwpoints"))
            file_path += ".wwpoints";

        try {
            PrintWriter pw = new PrintWriter(new FileWriter(file_path));
            for(int i = 0; i < WAYP_NUM + 2; i++) {
                pw.printf("%s\n", wp_wrappers[i].export());
            }
            pw.close();
        } catch (IOException e) {
            return SimpleAsyncTask.IO_EXCEPTION;
        }

        return 0;
    }

    /**
     * Returns 0 for a stored WAYP or RLINE line and for a tag ending in OK, -4 for a tag ending in
     * ERR, and -5 for malformed lines, unknown tags or out-of-range indices. For example,
     * "RLINE:1:47.5:8.2" stores lat 47.5 and lon 8.2 in row 6. split drops trailing empty fields,
     * so a line ending in ':' may fail the length check.
     */
    static int parse(String message, WaypointWrapper[] wp_wrappers) {

        String parts[] = message.split(":");

        if(parts[0].equals("WAYP")) {
            if(parts.length < 5)
                return SimpleAsyncTask.FORMAT_UNKNOWN;
            try {
                int i = Integer.parseInt(parts[1]);
                // The index is checked and both coordinates are parsed before any field is
                // written, so a rejected line leaves the row unchanged.
                if(i < 0 || i >= wp_wrappers.length)
                    return SimpleAsyncTask.FORMAT_UNKNOWN;
                double lat = Double.parseDouble(parts[3]);
                double lon = Double.parseDouble(parts[4]);
                wp_wrappers[i].name = parts[2];
                wp_wrappers[i].lat = lat;
                wp_wrappers[i].lon = lon;
            }
            catch (NumberFormatException e) {
                return SimpleAsyncTask.FORMAT_UNKNOWN;
            }
            return 0;
        }
        else if(parts[0].equals("RLINE")) {
            if(parts.length < 4)
                return SimpleAsyncTask.FORMAT_UNKNOWN;
            try {
                int i = WAYP_NUM + Integer.parseInt(parts[1]);
                if(i < WAYP_NUM || i >= wp_wrappers.length)
                    return SimpleAsyncTask.FORMAT_UNKNOWN;
                double lat = Double.parseDouble(parts[2]);
                double lon = Double.parseDouble(parts[3]);
                wp_wrappers[i].lat = lat;
                wp_wrappers[i].lon = lon;
            }
            catch (NumberFormatException e) {
                return SimpleAsyncTask.FORMAT_UNKNOWN;
            }
            return 0;
        }
        else if(parts[0].endsWith("ERR")) {
            // Matched by suffix, so any tag ending in ERR counts.
            return SimpleAsyncTask.FORMAT_ERROR;
        }
        else if(parts[0].endsWith("OK")) {
            return 0;
        }

        return SimpleAsyncTask.FORMAT_UNKNOWN;
    }

}
