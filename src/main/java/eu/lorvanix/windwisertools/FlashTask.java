/*
 * Writes a binary file to the device from the background through AdvancedBtTalker. It resets the
 * device, erases memory, sends 256-byte chunks at addresses that rise from a fixed start, then
 * reconnects. It returns 0 on success or -1 on any IOException, and pUpEnd() receives that value.
 * Either way the file is closed.
 */
package eu.lorvanix.windwisertools;

import java.io.DataInputStream;
import java.io.IOException;

class FlashTask extends SimpleAsyncTask {
	
	private DataInputStream dis;
	private AdvancedBtTalker bt_talker;

	FlashTask(IProgressUpdater listener, DataInputStream dis, AdvancedBtTalker bt_talker) {
		super(listener);
		this.dis = dis;
		this.bt_talker = bt_talker;
	}
	
	@Override
	int task()
	{
		// Address of the first chunk; it grows by 256 for each full chunk written.
		int offset = 0x08000000;
		byte[] chunk;
		int i;
		int dis_size;	
		int chunks;
		
		
		try {
			
			chunk = new byte[256];
			// The byte count reported by available() serves as the file size for the progress
			// calculation.
			dis_size = dis.available();
			i = 0;
			chunks = dis_size / 256;
			
			publishPercent(1);
						
			bt_talker.holdReset();
			publishPercent(3);
			bt_talker.EraseMemory();
			publishPercent(5);
			
			while (true) {
				// Full chunks are sent while more than 256 bytes remain, and the rest goes as one
				// chunk sized exactly. A 600-byte file is sent as 256, 256 and then 88.
				if (dis.available() > 256) {
					if (dis.read(chunk) < 0)
						throw new IOException();
					bt_talker.WriteMemory(offset, chunk);						
				} else {
					chunk = new byte[dis.available()];
					dis.read(chunk);
					bt_talker.WriteMemory(offset, chunk);
					publishPercent(92);
					bt_talker.reconnect();
					publishPercent(99);
					dis.close();
					return 0;			    	
				}
				
				// With 10 chunks and i=4, this passes 0.05+0.9*4/10=0.41. Files of 256 bytes or
				// fewer never reach this line, so a zero chunks value is never divided by.
				publishPercent( 0.05 + 0.9 * i / chunks);
				offset += 256;
				i++;
			}
			
		} catch (IOException e) {
			try {
				dis.close();
			} catch (IOException ignore) {}
			return IO_EXCEPTION;
		}
		
	}
	
	
}
