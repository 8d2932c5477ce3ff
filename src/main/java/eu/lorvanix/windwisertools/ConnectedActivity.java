/*
 * Runs the screen for one connected Bluetooth device. A BtListenerTask streams incoming lines into
 * update(), and recording can tee them into a log file; for a BLE wind sensor a BleListenerTask
 * shows its readings instead. The buttons never start work directly:
 * they cancel the listener and set an asked_for_* flag, and updateEnd() acts on those flags once
 * the listener has ended. File choices go through FileBrowserActivity by way of the shared
 * filebrowser_type, filebrowser_filter and filebrowser_path fields, and onResume() picks up the
 * results. Flash and config tasks report back through pUpPercent() and pUpEnd().
 */
package eu.lorvanix.windwisertools;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class ConnectedActivity extends ActivityBase implements IProgressUpdater, IStringUpdater {
	
	/**
	 * Records which long task is running, so pUpEnd() can choose between finishing the activity
	 * and resuming listening, and onResume() starts no listener while it runs.
	 */
	enum jobs_t {NONE, CONFIG, FLASH};
	
	ProgressBar bar;
	Button btn_polar;
	Button btn_flash;
	Button btn_wayp;
	TextView tag_info;
	TextView tag_raw;
	Switch sw_live;
	Switch sw_rec;
	
	/**
	 * Opened in onResume() once a .bin file is chosen, then handed to FlashTask, which closes it
	 * when it ends.
	 */
	DataInputStream dis_flash;
	/**
	 * Shared with the listener task through setDOS() while recording; only stopRecording() closes
	 * it.
	 */
	PrintWriter dos_log;
	
	jobs_t current_job = jobs_t.NONE;
	
	/**
	 * Set just before the file browser is opened, so onResume() knows which browser result to
	 * consume when this activity comes back.
	 */
	boolean asked_for_open_bin = false;
	boolean asked_for_save_log = false;
	
	/**
	 * Each flag is set after the listener has been cancelled and is acted on in updateEnd(), once
	 * the listener reports that it has stopped.
	 */
	boolean asked_for_polar_start = false;
	boolean asked_for_flash_start = false;
	boolean asked_for_config_start = false;
	boolean asked_for_wayp_start = false;
	
	/**
	 * Once this is set, setGuiEnable() never re-enables the flash button.
	 */
	boolean is_update_disabled = false;
	
	/**
	 * Every restart creates a new instance rather than executing this one again.
	 */
	private BtListenerTask bt_listener_task = new BtListenerTask(this, bt_talker);
	/**
	 * Runs instead of the RFCOMM listener when the device is a BLE one; null otherwise.
	 */
	private BleListenerTask ble_listener_task;
	
	public boolean live = false;
	public boolean recording = false;
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connected);
		setTitle(bt_device.getName());
		
		tag_info 	= (TextView)findViewById(R.id.tag_con_status);
		tag_raw 	= (TextView)findViewById(R.id.tag_con_raw);
		sw_live		= (Switch) 	findViewById(R.id.sw_live);
		sw_rec		= (Switch)	findViewById(R.id.sw_rec);
		
		btn_polar 	= (Button) 	findViewById(R.id.btn_con_polar);
		btn_flash 	= (Button) 	findViewById(R.id.btn_con_flash);
		btn_wayp 	= (Button) 	findViewById(R.id.btn_con_wayp);
		bar 		= (ProgressBar)	findViewById(R.id.progress_con);
		
		btn_polar.setOnClickListener(new View.OnClickListener() {
			  @Override
			  public void onClick(View v) {
				  // The polar screen is opened from updateEnd(), not here.
				  bt_listener_task.cancel();
				  asked_for_polar_start = true;
			  }
			});
		
		btn_flash.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No listener cancel happens here; that waits until onResume() has managed to open
				// the chosen file.
				asked_for_open_bin = true;
				filebrowser_type = filebrowser_type_t.OPEN;
				filebrowser_filter = ".bin";
				startActivity (new Intent(ConnectedActivity.this, FileBrowserActivity.class));
			}
		});
		
		btn_wayp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bt_listener_task.cancel();
				asked_for_wayp_start = true;
			}
		});
		
		btn_flash.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// A long press starts module configuration instead of a flash. Returning true
				// consumes the event, so the short-click handler does not also run.
				bt_listener_task.cancel();
				asked_for_config_start = true;
				return true;
			}
		});
		
		sw_live.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				 live = isChecked;
			}
		});
		
		sw_rec.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Turning the switch on only opens the browser; recording really starts in
				// onResume(). When onResume() unchecks the switch after a failure, recording is
				// still false, so nothing happens here.
				if ( isChecked && !recording ) {
					asked_for_save_log = true;
					filebrowser_type = filebrowser_type_t.SAVE;
					filebrowser_filter = ".txt";
					startActivity (new Intent(ConnectedActivity.this, FileBrowserActivity.class));
				}
				else if ( !isChecked && recording )
					stopRecording();
			}
		});
		
		if (bt_device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
			ble_listener_task = new BleListenerTask(this);
			ble_listener_task.execute();
		} else
			bt_listener_task.execute();
		
		setGuiEnable(true);
    }
    
    @Override
    public void onBackPressed() {
      bt_listener_task.cancel();
      if (ble_listener_task != null)
        ble_listener_task.cancel(true);
      super.onBackPressed();
    }
    
	/**
	 * Passing false shows the progress bar and locks the controls while a flash or config task
	 * runs.
	 */
	void setGuiEnable(boolean b) {
		if (!is_update_disabled)
			btn_flash.setEnabled (b);
		btn_polar.setEnabled (b);
		bar.setVisibility (b ? View.GONE : View.VISIBLE);
		sw_rec.setEnabled (b);
		sw_live.setEnabled (b);
	}
    
    /**
     * Does nothing harmful when not recording, because a null dos_log is skipped. The switch is
     * turned off with it, so it always shows whether lines are recorded.
     */
    void stopRecording() {
    	bt_listener_task.setDOS(null);
		if (dos_log != null) {
			dos_log.close();
			dos_log = null;
		}
		recording = false;
		sw_rec.setChecked(false);
    }
        
	@Override
	protected void onResume() {
		super.onResume();
		
		// Once the talker reports hasBeenSent(), flashing stays disabled for the rest of this
		// activity's life.
		if (bt_talker.hasBeenSent()) {
			btn_flash.setEnabled(false);
			is_update_disabled = true;
		}
		
		// Restarts listening after returning from screens opened in updateEnd(), since the old
		// task has ended by then. A BLE device has no RFCOMM link to listen on, and a running flash
		// or config task owns the link until pUpEnd().
		if (ble_listener_task == null && current_job == jobs_t.NONE && !bt_listener_task.isRunning()) {
			bt_listener_task = new BtListenerTask(this, bt_talker);
			bt_listener_task.execute();
		}
		
		if (asked_for_open_bin) {
			// An empty path means the browser was cancelled; its back handler clears
			// filebrowser_path.
			if (filebrowser_path.isEmpty() == false) {
				// A file opened before whose flash never started is closed first.
				if (dis_flash != null)
					try { dis_flash.close(); } catch (IOException ignore) {}
				dis_flash = null;
				try {
					dis_flash = new DataInputStream(new FileInputStream(filebrowser_path));
				} catch (FileNotFoundException e) {
					toast("Missing file");
				}
				// The listener is cancelled only when the file actually opened; the flash itself
				// begins in updateEnd().
				if (dis_flash != null) {
					bt_listener_task.cancel();
					asked_for_flash_start = true;
				}
				
			}
			asked_for_open_bin = false;
		}
		
		
		
		if (asked_for_save_log) {
			if ( filebrowser_path.isEmpty() == false ) {
				String path = filebrowser_path;
				// For example, "log" becomes "log.txt", while "a.txt" is left unchanged.
				if ( path.endsWith(".txt") == false )
					path = path + ".txt";
				dos_log = null;
				try {
					dos_log = new PrintWriter(new FileWriter(path));
				} catch (IOException e) {
					toast("Error opening file");
				}
				
				if (dos_log != null) {
					bt_listener_task.setDOS(dos_log);
					recording = true;
				}
					
				else {
					// If the open fails, the switch is reset so it matches the recording state.
					recording = false;
					sw_rec.setChecked(false);
				}
					
				
				
			} else {
				// Browser cancelled: the switch is turned back off.
				sw_rec.setChecked(false);
			}
			
			asked_for_save_log = false;
		}
		
	}
	

	@Override
	public void pUpPercent(int percent) {		
		bar.setProgress(percent);
	}
	
	
	@Override
	public void pUpEnd(int result) {
		// A config run always ends the activity, whether it succeeded or not.
		if (current_job == jobs_t.CONFIG) {
			if (result == 0)
				toast ("configured successfully");
			else
				toast ("error configuring");
			finish();
		}
		
		if (current_job == jobs_t.FLASH) {
			if (result == 0) {
				toast ("flash OK");
				setGuiEnable(true);
				current_job = jobs_t.NONE;
				// After a good flash, a fresh listener resumes reading from the device.
				bt_listener_task = new BtListenerTask(this, bt_talker);
				bt_listener_task.execute();
			}
			else {
				toast ("ERROR during flash");
				finish();
			}
		}
	}

	@Override
	public void update(String line) {
		String full = tag_raw.getText().toString();
		full += "\n";
		full += line;
		
		// Keeps only the last 300 characters. For example, 290 existing characters plus "\n" plus
		// a 20-character line gives 311, so the first 11 are dropped.
		if (full.length() < 300)
			tag_raw.setText(full);
		else {
			tag_raw.setText(full.substring(full.length() - 300));
		}
		
	}

	@Override
	public void updateEnd(int result) {
		if (result < 0)
			toast ("BT listener task error");
		
		// Recording always stops when the listener ends, whatever the reason.
		stopRecording();
		
		if (asked_for_polar_start) {
			asked_for_polar_start = false;
			startActivity(new Intent(this, PolarActivity.class));
		}
		
		if (asked_for_wayp_start) {
			asked_for_wayp_start = false;
			startActivity(new Intent(this, WaypointsActivity.class));
		}
		
		// The flash and config branches share the GUI lock and set current_job, which pUpEnd()
		// later reads.
		if (asked_for_flash_start) {
			asked_for_flash_start = false;
	    	new FlashTask (this, dis_flash, bt_talker).execute();
	    	setGuiEnable (false);
	    	current_job = jobs_t.FLASH;
	    }
		
		if (asked_for_config_start) {
			asked_for_config_start = false;
	    	new ConfigModuleTask (this, bt_talker).execute();
	    	setGuiEnable (false);
	    	current_job = jobs_t.CONFIG;
	    }
	}
	
	
}
