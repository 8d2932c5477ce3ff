/*
 * Sends the export() string of each of the first seven wp entries, needing a reply ending in OK,
 * then asks the device to save its settings and needs the reply SAVED. Any other reply gives
 * FORMAT_ERROR and an IOException gives IO_EXCEPTION; wp must hold at least seven entries.
 */
package eu.lorvanix.windwisertools;

import java.io.IOException;

class WaypointUploaderTask extends SimpleAsyncTask {
    private WaypointWrapper[] wp;
    private BtTalker bt;
    WaypointUploaderTask(IProgressUpdater updater, BtTalker bt, WaypointWrapper[] wp) {
        super(updater);
        this.bt = bt;
        this.wp = wp;
    }

    @Override
    int task() {
        try {
            for(int i = 0; i < 7; i++) {
                String comm = wp[i].export();
                if(bt.sendQuerryNoAsync(comm).endsWith("OK"))
                    publishPercent(i / 7.0);
                else
                    return FORMAT_ERROR;
            }
            if(bt.sendQuerryNoAsync("SAVE:SETTINGS\n").equals("SAVED"))
                return 0;
            else
                return FORMAT_ERROR;
        } catch (IOException e) {
            return IO_EXCEPTION;
        }
    }
}
