package eu.lorvanix.windwisertools;

import java.io.IOException;

/**
 * Sends the local map to the device, then asks it to save. Return codes: -4 if the device does not
 * reply "SAVED", -2 if cancelled, -1 for an IO error.
 */
class PolarUploaderTask extends SimpleAsyncTask {
    PolarMachine pm;
    BtTalker bt;
    PolarUploaderTask(IProgressUpdater updater,PolarMachine polarMachine,BtTalker bt){
        super(updater);
        pm = polarMachine;
        this.bt = bt;
    }

    @Override
    int task() {
        // request header, then upload each point, then read checksum, then request a save and handle the returned query
        String ret; //the response from the device
        try {
            ret = bt.sendQuerryNoAsync("PGI\n");
            // The device header is parsed into the same machine before sending, so its resolution
            // sets how many points are sent; the local points are not cleared here.
            final int header_result = VarGridPolarRecorderCLI.parse(pm,ret);
            if (header_result != 0)
                return header_result;
            for(int i = 0, point_num = pm.rec.getPointNum(); i < point_num; ++i) {
                ret = bt.sendQuerryNoAsync(String.format("P:%X:%X\n", i,pm.rec.savePoint(i)));
                final int point_result = VarGridPolarRecorderCLI.parse(pm, ret);
                if (point_result != 0)
                    return point_result;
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

            // The device must answer exactly "SAVED"; any other reply is treated as a failed save.
            if(! bt.sendQuerryNoAsync("SAVE:POLAR\n").equals("SAVED"))
                return FORMAT_ERROR; // the result of saving was a negative
            else
                return 0; // we're done now
        } catch (IOException e) {
            return IO_EXCEPTION;
        }
    }
}
