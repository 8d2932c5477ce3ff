/*
 * Reads the device's waypoints and route lines into wp: five WAYPG queries for indices 0 to 4,
 * then two RLINEG queries for 0 and 1, each reply passed to WaypointsActivity.parse. The first
 * nonzero parse result is returned at once, an IOException becomes IO_EXCEPTION, and progress
 * reaches 6/7, shown as 85, after the last reply.
 */
package eu.lorvanix.windwisertools;

import java.io.IOException;

class WaypointDownloaderTask extends SimpleAsyncTask {
    private WaypointWrapper[] wp;
    private BtTalker bt;
    WaypointDownloaderTask(IProgressUpdater updater, BtTalker bt, WaypointWrapper[] wp) {
        super(updater);
        this.bt = bt;
        this.wp = wp;
    }

    @Override
    int task() {
        String reply;
        int retval;

        try {
            for(int i = 0; i < 5; i++) {
                reply = bt.sendQuerryNoAsync("WAYPG:" + i + '\n');
                retval = WaypointsActivity.parse(reply, wp);
                if(retval != 0)
                    return retval;
                publishPercent(i / 7.0);
            }
            for(int i = 0; i < 2; i++) {
                reply = bt.sendQuerryNoAsync("RLINEG:" + i + '\n');
                retval = WaypointsActivity.parse(reply, wp);
                if(retval != 0)
                    return retval;
                publishPercent((i + 5) / 7.0);
            }
            return 0;
        } catch (IOException e) {
            return IO_EXCEPTION;
        }
    }
}
