/*
 * One polling step for a text stream. It takes any complete line from the talker without blocking
 * and publishes it, and if setDOS gave a writer, it also writes the line there with a newline and
 * flushes. With no line ready it sleeps 200 ms.
 */
package eu.lorvanix.windwisertools;

import java.io.IOException;
import java.io.PrintWriter;

class BtListenerTask extends StringAsyncTask {

    private AdvancedBtTalker bt_talker;
	private PrintWriter dos;
	
	BtListenerTask(IStringUpdater _updater,AdvancedBtTalker _bt_talker){
        super(_updater);
        bt_talker=_bt_talker;
		dos=null;

	}
	
	public void setDOS(PrintWriter _dos){
		dos=_dos;
	}
	
	@Override
	int task() {
		
		try {
			String line=bt_talker.readLineNonBlocking();
			if(line.length()>0){
				publish(line);
				if(dos !=null) {
					dos.print(line);
					dos.print("\n");
					dos.flush();
				}
			}else{
				Thread.sleep(200);
			}
        
            return 0;
        } catch (IOException e) {
            return IO_EXCEPTION;
        } catch (InterruptedException e) {
            // An interrupt during the sleep reports ABORTED.
            return ABORTED;
        }
        
	}

}
