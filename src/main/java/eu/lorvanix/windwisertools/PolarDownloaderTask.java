package eu.lorvanix.windwisertools;

import java.io.IOException;

/**
 * Reads the whole polar map from the device over Bluetooth: first the header, then every point,
 * then the checksum. Return codes: 0 for success, -2 if cancelled, -1 for an IO error, otherwise
 * the parser's code.
 */
class PolarDownloaderTask extends SimpleAsyncTask {
    PolarMachine pm;
    BtTalker bt;

    PolarDownloaderTask(IProgressUpdater obj, PolarMachine polarMachine, BtTalker bt){
        super(obj);
        pm = polarMachine;
        this.bt = bt;
    }

    @Override
    int task() {
        String ret;
        try {
            ret = bt.sendQuerryNoAsync("PGI\n");
            final int tmp = VarGridPolarRecorderCLI.parse(pm,ret);
            if (tmp != 0)
                return tmp;
            // The points are cleared only after a valid header, which may have changed the point
            // count used by the loop.
            pm.rec.clearAll();

            for(int i = 0, point_num = pm.rec.getPointNum(); i < point_num; ++i) {
                ret = bt.sendQuerryNoAsync(String.format("PG:%X", i));
                final int tmptmp = VarGridPolarRecorderCLI.parse(pm, ret);
                if (tmptmp != 0)
                    return tmptmp;
                // Progress is computed before each point is counted, so it never reaches 100%
                // inside the loop.
                double progress = (double) i / point_num;
                publishPercent(progress);
                if (isCancelled()){
                    return -2;
                }
            }

            //Read checksum and insert it into the recorder
            ret = bt.sendQuerryNoAsync("PGS");
            final int tmpxx = VarGridPolarRecorderCLI.parse(pm,ret);
            if (tmpxx != 0)
                return tmpxx;
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }
}
