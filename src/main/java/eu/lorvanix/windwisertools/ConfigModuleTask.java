/*
 * Configures the connected module in one background pass, reporting 5 to 100 percent. It enters
 * command mode with "$$$", discards that reply and sends four setting lines, requiring "AOK" after
 * the last one. It then runs holdReset and writeUnprotect on the raw streams. Returns 0 on
 * success, 1 when the last setting is not acknowledged, and IO_EXCEPTION when the stream fails.
 */
package eu.lorvanix.windwisertools;

import java.io.IOException;

class ConfigModuleTask extends SimpleAsyncTask {
    private AdvancedBtTalker bt_talker;

	ConfigModuleTask(IProgressUpdater _updater,AdvancedBtTalker _bt_talker){
        super(_updater);
        bt_talker=_bt_talker;

	}

	@Override
	int task() {
        String ack;
		try {
            bt_talker.sendString("$$$");
            publishPercent(5);

            try {
                Thread.sleep(500);
            } catch (InterruptedException ignore) {}
            // The pause lets the reply to "$$$" arrive so it is dropped here rather than read as
            // the first setting's answer.
            bt_talker.dumpInputBuffer();
            publishPercent(40);

            ack=bt_talker.sendQuerry("SF,1\r\n"); //FactoryReset
            publishPercent(45);
            ack=bt_talker.sendQuerry("S-,WindW2\r\n"); //device name
            publishPercent(50);
            ack=bt_talker.sendQuerry("SL,E\r\n");
            publishPercent(55);
            ack=bt_talker.sendQuerry("U,115K,E\r\n");

            if(!"AOK".equals(ack)){
                return 1;
            }
            publishPercent(60);
            bt_talker.holdReset();
            publishPercent(80);
            bt_talker.writeUnprotect();
            publishPercent(90);


            try {
                Thread.sleep(200);
            } catch (InterruptedException ignore) {}
                publishPercent(100);

            return  0;

        } catch (IOException e) {
            return IO_EXCEPTION;
        }
	}

}
