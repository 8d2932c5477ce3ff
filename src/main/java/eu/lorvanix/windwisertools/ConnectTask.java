/*
 * Opens the shared talker's connection to the device stored in ActivityBase, returning 0 or
 * IO_EXCEPTION.
 */
package eu.lorvanix.windwisertools;

import java.io.IOException;

class ConnectTask extends SimpleAsyncTask {

	ConnectTask(ScanActivity activity){
		super(activity);
	}
    @Override
	int task() {
        try {
            ActivityBase.bt_talker.connect(ActivityBase.bt_device);
        } catch (IOException e) {
            return IO_EXCEPTION;
        }

        return 0;
	}

}
