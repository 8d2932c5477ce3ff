/*
 * Shows a polar diagram and moves it between a Bluetooth device, files and the screen. Both
 * buttons go through handleButton, which picks a job from the current state. startJob then either
 * runs a background task for download or upload, or opens the file browser for open or save. The
 * outcome comes back through pUpEnd or onResume into updateState, which advances the state and
 * clears the job. updateGui then relabels the buttons and redraws the bitmap from the shared
 * PolarMachine.
 */
package eu.lorvanix.windwisertools;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

public class PolarActivity extends ActivityBase implements IProgressUpdater {
    private ImageView imgv;
    private Button btn_right;
    private Button btn_left;
    private TextView txt_info;
    private ProgressBar bar;
    /**
     * One 900 by 1300 bitmap is reused by every redraw; canvas draws into it, and updateBitmap
     * erases it first.
     */
    Bitmap bmp = Bitmap.createBitmap(900,1300,Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bmp);

    /**
     * Set just before the file browser is launched, so the next onResume knows a selection is
     * waiting; cleared once handled so later resumes do nothing.
     */
    boolean asked_for_open = false;
    boolean asked_for_save = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_polar);
        setTitle(getString(R.string.polar));
        imgv = (ImageView) findViewById(R.id.img_polar);
        btn_right = (Button) findViewById(R.id.btn_polar_right);
        btn_left = (Button) findViewById(R.id.btn_polar_left);
        txt_info = (TextView) findViewById(R.id.tag_polar_info);
        bar = (ProgressBar) findViewById(R.id.progress_polar);

        btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PolarActivity.this.handleButton(btn_t.LEFT);
            }
        });
        btn_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PolarActivity.this.handleButton(btn_t.RIGHT);
            }
        });

        updateGui();
    }

    @Override
    public void onBackPressed(){
        // Cancels a running download or upload, which stops at its next isCancelled check after a
        // point instead of continuing after the screen is left.
        if(current_task != null)
            current_task.cancel(true);
        super.onBackPressed();
    }

    @Override
    public void onResume(){
        super.onResume();
        // importFromFile returns 0 on success, so any error code leaves the state as it was while
        // still ending the OPEN job.
        if(asked_for_open) {
            if(filebrowser_path != null && !filebrowser_path.equals("")) //if the path is not empty, that means user has selected a file
               updateState(importFromFile(filebrowser_path) == 0);
            else   //otherwise, user has canceled the file selection
                updateState(false);
            asked_for_open = false;
        }
        if(asked_for_save) {
            if(filebrowser_path != null && !filebrowser_path.equals("")) { //if the path is not empty, that means user has selected a file
                exportToFile(filebrowser_path);
                // A SAVE job never changes the state in updateState, so true here only ends the
                // job and refreshes the screen; exportToFile reports write errors itself with a
                // toast.
                updateState(true);
            }
            else //otherwise, user has canceled the file selection
                updateState(false);
            asked_for_save = false;
        }
    }


    @Override
    public void pUpPercent(int percent) {
        // The bar is only visible during DOWNLOAD and UPLOAD, so only the transfer tasks make this
        // visible.
        bar.setProgress(percent);
    }

    @Override
    public void pUpEnd(int code) {
        // A task's result lands here: 0 counts as success, while any other code, such as
        // IO_EXCEPTION or ABORTED, ends the job without a state change.
        updateState(code == 0);
    }

    ////////////////////////////
    //Activity internal stuff //
    ////////////////////////////

    enum state_t {INIT, OPENED, DOWNLOADED};
    enum btn_t {LEFT,RIGHT};
    enum jobs_t {NONE, OPEN, SAVE, UPLOAD,DOWNLOAD};


    /**
     * INIT has no polar to show; DOWNLOADED and OPENED mean pm holds data from the device or from
     * a file, which decides what the left button does.
     */
    state_t state = state_t.INIT;
    /**
     * Only one job runs at a time; NONE means idle, and startJob refuses anything else.
     */
    jobs_t current_job = jobs_t.NONE;
    SimpleAsyncTask current_task = null;
    /**
     * The shared model: the tasks and importFromFile fill it, while exportToFile and updateBitmap
     * read it.
     */
    PolarMachine pm = new PolarMachine(new BilinVarPolarRecorder(18,18),new SimplePolarTransformer());

    void updateGui(){
        // While a transfer runs, both buttons are disabled and the bar replaces the image, so no
        // second job can be started from the screen.
        if(current_job == jobs_t.DOWNLOAD || current_job == jobs_t.UPLOAD){
            btn_left.setEnabled(false);
            btn_right.setEnabled(false);
            bar.setVisibility(View.VISIBLE);
            imgv.setVisibility(View.GONE);
        }
        else {
            btn_left.setEnabled(true);
            btn_right.setEnabled(true);
            bar.setVisibility(View.GONE);
            imgv.setVisibility(View.VISIBLE);
            // Only INIT sets the right label; every state maps the right button to OPEN, so that
            // label never needs to change.
            switch (state){
                case INIT:
                    btn_left.setText(R.string.download);
                    btn_right.setText(R.string.open);
                    break;
                case DOWNLOADED:
                    btn_left.setText(R.string.save);
                    break;
                case OPENED:
                    btn_left.setText(R.string.upload);
                    break;
            }
            // INIT passes null, so only the empty grid and legend are drawn.
            updateBitmap(state == state_t.INIT ? null : pm);
        }
    }

    void startJob(jobs_t job){
        if(current_job != jobs_t.NONE)
            return; //don't start a job while the other is running
        // For OPEN and SAVE the job stays set while the file browser is in front and is cleared
        // from onResume; downloads and uploads clear it from pUpEnd.
        current_job = job;

        switch (job){
            case DOWNLOAD:
                current_task = new PolarDownloaderTask(this,pm,bt_talker);
                current_task.execute();
                break;
            case UPLOAD:
                current_task = new PolarUploaderTask(this,pm,bt_talker);
                current_task.execute();
                break;
            case OPEN:
                asked_for_open = true;
                filebrowser_type = filebrowser_type_t.OPEN;
                filebrowser_filter = ".wwpolar";
                startActivity(new Intent(this, FileBrowserActivity.class));
                break;
            case SAVE:
                asked_for_save = true;
                filebrowser_type = filebrowser_type_t.SAVE;
                filebrowser_filter = ".wwpolar";
                startActivity(new Intent(this, FileBrowserActivity.class));
                break;
        }
        // Runs after the switch so a new transfer never starts showing the previous run's
        // percentage.
        pUpPercent(0); //assure 0 percent in progress bar
        updateGui();
    }

    void updateState(boolean was_success){
        // On success, INIT goes to DOWNLOADED after a download or to OPENED after an open, and
        // DOWNLOADED goes to OPENED after an open. SAVE, UPLOAD and every failure keep the state.
        // The job is cleared either way.
        if(was_success) {
            switch (state) {
                case INIT:
                    if (current_job == jobs_t.DOWNLOAD)
                        state = state_t.DOWNLOADED;

                    if (current_job == jobs_t.OPEN)
                        state = state_t.OPENED;

                    break;
                case DOWNLOADED:
                    if (current_job == jobs_t.OPEN)
                        state = state_t.OPENED;
                    break;
                case OPENED:
                    break;
            }
        }
        current_job = jobs_t.NONE;
        updateGui();
    }

    void handleButton(btn_t button){
        // The left button means DOWNLOAD in INIT, SAVE in DOWNLOADED and UPLOAD in OPENED, so only
        // a downloaded polar can be saved and only an opened one uploaded.
        switch (state) {
            case INIT:
                if(button == btn_t.LEFT)
                    startJob(jobs_t.DOWNLOAD);
                if(button == btn_t.RIGHT)
                    startJob(jobs_t.OPEN);
                break;
            case DOWNLOADED:
                if(button == btn_t.LEFT)
                    startJob(jobs_t.SAVE);
                if(button == btn_t.RIGHT)
                    startJob(jobs_t.OPEN);
                break;
            case OPENED:
                if(button == btn_t.LEFT)
                    startJob(jobs_t.UPLOAD);
                if(button == btn_t.RIGHT)
                    startJob(jobs_t.OPEN);
                break;
        }
    }

    ////////////////////////
    //  File handling CLI //
    ////////////////////////

    //returns 0 if success, or error code < 0 otherwise
    private int importFromFile(String path) {
        // The first line must be a header the parser accepts. Only then is the recorder cleared
        // and each further line parsed into pm, so a bad header leaves the current polar
        // untouched. A bad later line returns its own code, with the lines before it already
        // loaded.
        try {
            File f = new File(path);
            FileInputStream fis = new FileInputStream(f);
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            String line = br.readLine();
            int ret;
            ret = VarGridPolarRecorderCLI.parse(pm, line);
            if (ret != 0) {
                fis.close();
                return ret;
            }
            pm.rec.clearAll();
            line = br.readLine();
            while (line != null) {
                ret = VarGridPolarRecorderCLI.parse(pm, line);
                if (ret != 0) {
                    fis.close();
                    return ret;
                }
                line = br.readLine();
            }
            fis.close();
        } catch (FileNotFoundException fnfe) {
            // These codes are negative like the parser's errors, so the caller treats them all the
            // same.
            return SimpleAsyncTask.FILE_NOT_FOUND;
        } catch (IOException ioe) {
            return SimpleAsyncTask.IO_EXCEPTION;
        }
        return 0;
    }

    private void exportToFile(String path){
        // For example, "boat" is written as "boat.wwpolar", while "boat.wwpolar" is kept as is.
        if(!path.endsWith(".wwpolar"))
            path = path+".wwpolar";
        try {
            PrintWriter out = new PrintWriter(new FileWriter(path));
            //Write all points
            int point_num = pm.rec.getPointNum();
            // The PI header holds the recorder version, both grid resolutions and the transformer
            // version. Each point follows as "P:index:data" in hex (index 10 with data 255 gives
            // "P:a:ff"), and the last line is "PS" with the checksum and no newline.
            out.printf("PI:%d:%d:%d:%d\n", pm.rec.VER, pm.rec.RESx, pm.rec.RESy, pm.transf.VER);
            for(int i = 0; i < point_num; ++i)
                out.printf("P:%x:%x\n", i,pm.rec.savePoint(i));
            //Write the checksum
            out.printf("PS:%x", pm.rec.getChecksum());
            out.close();
        } catch (IOException e) {
           toast("IO error");
        }
    }


    /////////////////////
    //  GRAPHICS CANVAS//
    /////////////////////

    private void updateBitmap(PolarMachine pm){
        //Graphics ...
        Paint bg = new Paint();
        // The parameter hides the pm field, and null draws only the grid and legend. bg draws the
        // grid, mp the coloured curves and legend marks, and tp the text.
        Paint mp = new Paint();
        Paint tp = new Paint();
        final int ORANGE = Color.rgb(255, 180, 000);

        // Six colours, one per TWS curve at 2, 4, ... 12 kt, used in the same order by the legend
        // and the curves.
        int [] colors = {ORANGE,Color.GREEN,Color.BLUE, Color.MAGENTA, Color.RED, Color.rgb(0, 230, 230)};

        bg.setAntiAlias(true);
        bg.setStyle(Paint.Style.STROKE);
        bg.setColor(Color.BLACK);
        bg.setStrokeWidth(3);
        mp.setAntiAlias(true);
        mp.setStyle(Paint.Style.STROKE);
        tp.setAntiAlias(true);
        tp.setStyle(Paint.Style.FILL);
        tp.setColor(Color.BLACK);
        tp.setTextSize(25);

        bmp.eraseColor(getResources().getColor(R.color.polar_bg));

        // draw grids
        final float WIDTH = 800.f;
        // The polar origin is (50,450), and WIDTH pixels stand for speed_max knots, so 1 kt is
        // about 66.7 px. TWA 0 points up, 90 right and 180 down.
        final float ofs_y = 450;
        final float ofs_x = 50;
        //max speed IS 12!
        final float speed_max = 12f;
        //draw the axes
        canvas.drawLine(ofs_x,ofs_y-WIDTH/2,ofs_x,ofs_y+WIDTH,bg);
        // The vertical axis drawn just before reaches only WIDTH/2 (6 kt) above the origin but a
        // full WIDTH (12 kt) below; this horizontal axis runs WIDTH to the right.
        canvas.drawLine(ofs_x,ofs_y,WIDTH+ofs_x,ofs_y,bg);
        //draw angle lines
        for(float i=10; i < 180; i+=10)
            if(i != 90) {
                // rdy is angle i from vertical and cr the same direction from horizontal, so (cos
                // cr, -sin cr) points along TWA i. Each line starts 15% of WIDTH (120 px) from the
                // origin.
                float rdy = i * (float) Math.PI / 180.f;
                float cr = (90 - i)*(float) Math.PI / 180.f;
                float ofs_min_x = WIDTH*(float)Math.cos(cr)*0.15f+ofs_x;
                float ofs_min_y = -WIDTH*(float)Math.sin(cr)*0.15f+ofs_y;
                float ofs_max_x;
                float ofs_max_y;
                // Below 60° the length is scaled by 0.5/cos(rdy), so the end sits at a fixed
                // 0.475·WIDTH = 380 px above the origin, inside the shorter upper axis. At i=30
                // the line is 800·0.5/0.866·0.95 ≈ 439 px long and rises 439·sin60 ≈ 380. From 60°
                // the length is a fixed 760, and at 60 both formulas meet.
                if(i < 60) {
                    ofs_max_x = WIDTH*(float)Math.cos(cr)*0.5f/(float)Math.cos(rdy)*0.95f+ofs_x;
                    ofs_max_y = -WIDTH*(float)Math.sin(cr)*0.5f/(float)Math.cos(rdy)*0.95f+ofs_y;
                }
                else {
                    ofs_max_x = WIDTH * (float) Math.cos(cr) * 0.95f + ofs_x;
                    ofs_max_y = -WIDTH * (float) Math.sin(cr) * 0.95f + ofs_y;
                }
                // Every third line (30, 60, ... 150°) gets a label and a thicker stroke.
                if(((int)i)%30 == 0) {
                    String str = "" + ((int) i) + "°";
                    canvas.drawText(str, ofs_max_x, ofs_max_y, tp);
                    bg.setStrokeWidth(1.2f);
                }else{
                    bg.setStrokeWidth(.6f);
                }

                canvas.drawLine(ofs_min_x, ofs_min_y, ofs_max_x, ofs_max_y, bg);
            }

        //draw speeds
        bg.setStrokeWidth(1);
        PathEffect dash = new DashPathEffect(new float[]{3,10}, 0);
        bg.setPathEffect(dash);

        // Each speed circle has radius rel_v·WIDTH; 4 kt gives 266.7 px.
        for(float i = 2.f; i <= speed_max; i += 2.f) {
            final float rel_v = i/speed_max;
            final float rad = WIDTH*rel_v;
            RectF rect = new RectF(ofs_x-rad,ofs_y-rad,ofs_x+rad,ofs_y+rad);

            //CALCULATE THE CROSSING OF TWO CIRCLES WITH EQUAL RADIUS
            //x1 = r(rel_v) *cos(a1)=. x2 = r(0.5) *cos(a2)
            //y1 = r(rel_v) *sin(a1)=. y2 = r(0.5) *sin(a2)
            //now:
            // r(0.5)=r(v)/2
            //if a1=a2 is known, then
            // 0.5 = rel_v * cos(a1), so:
            float a1;
            // The arc runs clockwise from a1 to 90° (straight down), since the sweep 180-(a1+90)
            // is 90-a1. Up to 6 kt, a1 is -90°, which gives the whole right half circle. Above
            // that, sin(-a1)=0.5/rel_v, so the arc starts exactly WIDTH/2 above the origin, where
            // the vertical axis ends. At 12 kt, a1 is -30° and the sweep is 120°.
            if(rel_v <= 0.5)
                a1 = (float)-Math.PI/2;
            else
                a1 = (float)-Math.acos(Math.sqrt(rel_v*rel_v-0.25)/rel_v);
            float a1_deg = a1*180/(float)Math.PI;
            canvas.drawArc(rect, a1_deg, 180 - (a1_deg + 90), false, bg);
        }
        // bg is reused, so the dash must be removed before the solid ticks.
        bg.setPathEffect(null);
        bg.setStrokeWidth(3);
        // Ticks go on the horizontal axis and the lower vertical axis for 2 to 12 kt, with labels
        // to the left of the vertical axis.
        for(float i = 2f ; i <= speed_max; i += 2.f) {
            final float rel_v = i/speed_max;
            final float sx = ofs_x+WIDTH*rel_v;
            final float sy = ofs_y+WIDTH*rel_v;
            canvas.drawLine(sx,ofs_y-10,sx,ofs_y+10,bg);
            canvas.drawLine(ofs_x-10,sy,ofs_x+10,sy,bg);

            String str = "" + (int) i;
            float w = tp.measureText(str);
            canvas.drawText(str,ofs_x-10-w-3,sy+10,tp);
        }

        // The upper axis only reaches WIDTH/2, which is 6 kt, so the ticks above the origin stop
        // there.
        for(float i = 2f ; i <= 6; i += 2.f) {
            final float sy = ofs_y-WIDTH*i/speed_max;
            canvas.drawLine(ofs_x-10,sy,ofs_x+10,sy,bg);

            String str = "" + (int) i;
            float w = tp.measureText(str);
            canvas.drawText(str,ofs_x-10-w-3,sy+10,tp);
        }
        canvas.drawText("SOG",825,ofs_y-20,tp);

        //draw the legend
        mp.setStrokeWidth(4.5f);
        canvas.drawText("TWS",747,1060,tp);
        float pos_y = 1080;
        int cntr = 0;
        // Six iterations, one per colour, with entries 30 px apart starting at y=1080.
        for(float i = 2f ; i <= speed_max; i += 2.f) {
            mp.setColor(colors[cntr]);
            canvas.drawLine(720,pos_y,750,pos_y,mp);
            String str = "" + (int) i + " kt";
            canvas.drawText(str,755,pos_y+10,tp);
            pos_y += 30;
            cntr++;
        }

        //paint either blank or polar map
        mp.setStrokeWidth(6);
        if(pm!=null) {
            // With TWA sampled from 0 to 179 in half degrees, each curve has 359 points.
            final float step = .5f; // the step at which data is extracted
            int cntr_ofs = 0;
            for(float i = 2f; i <= speed_max; i+= 2f) {
                mp.setColor(colors[cntr_ofs]);
                // Each curve starts at the origin, so its first segment runs from the origin to
                // the TWA 0 point.
                float last_x = ofs_x;
                float last_y = ofs_y;
                for(float j = 0f; j <= 179; j += step){
                    final float rad = (90 - j)*(float) Math.PI / 180.f;
                    float vel = (float)pm.get(i, j);
                    // A negative speed is drawn at the origin instead of being mirrored to the
                    // other side.
                    if(vel < 0f)
                        vel = 0f;
                    final float pos_x = ofs_x+WIDTH*(float)Math.cos(rad)*vel/speed_max;
                    final float curve_y = ofs_y-WIDTH*(float)Math.sin(rad)*vel/speed_max;
                    canvas.drawLine(last_x,last_y,pos_x,curve_y,mp);
                    last_x = pos_x;
                    last_y = curve_y;
                }
                cntr_ofs++;
            }
        }
        // The same bitmap is handed over again after each redraw so the view shows the new
        // content.
        imgv.setImageBitmap(bmp);

    }
}
