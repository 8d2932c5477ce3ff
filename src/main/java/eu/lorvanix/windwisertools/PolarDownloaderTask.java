/*
 * Downloads a polar from the Bluetooth device into the shared PolarMachine on a background task.
 * It sends a header query, then one query per point by hex index, then a checksum query, and
 * parses each reply into the model. Any nonzero parse result or IOException ends the task with
 * that code.
 */
package eu.lorvanix.windwisertools;

import java.io.IOException;

class PolarDownloaderTask extends SimpleAsyncTask {
    PolarMachine pm;
    BtTalker bt;

    PolarDownloaderTask(IProgressUpdater updater, PolarMachine polarMachine, BtTalker bt){
        super(updater);
        pm = polarMachine;
        this.bt = bt;
    }

    @Override
    int task() {
        String ret;
        try {
            ret = bt.sendQuerryNoAsync("PGI\n");
            final int header_result = VarGridPolarRecorderCLI.parse(pm,ret);
            if (header_result != 0)
                return header_result;
            pm.rec.clearAll();

            for(int i = 0, point_num = pm.rec.getPointNum(); i < point_num; ++i) {
                ret = bt.sendQuerryNoAsync(String.format("PG:%X", i));
                final int point_result = VarGridPolarRecorderCLI.parse(pm, ret);
                if (point_result != 0)
                    return point_result;
                // The progress after point i is i/point_num, so the last update shows (n-1)/n;
                // cancellation is checked after every point.
                double progress = (double) i / point_num;
                publishPercent(progress);
                if (isCancelled()){
                    return ABORTED;
                }
            }

            //Read checksum and insert it into the recorder
            ret = bt.sendQuerryNoAsync("PGS");
            final int checksum_result = VarGridPolarRecorderCLI.parse(pm,ret);
            if (checksum_result != 0)
                return checksum_result;
            return 0;
        } catch (IOException e) {
            return IO_EXCEPTION;
        }
    }
}
