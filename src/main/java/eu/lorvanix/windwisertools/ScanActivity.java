/*
 * Lists the Bluetooth devices found by discovery and connects to the one the user taps. onCreate
 * registers device_receiver and starts discovery, turning the adapter on first if it is off; the
 * receiver fills bt_devices, redraws the list and toggles the progress bar and swipe-to-refresh. A
 * tap made during discovery is kept in selected_id and acted on once discovery finishes. connect
 * either runs ConnectTask, whose result arrives in pUpEnd, or calls pUpEnd directly for BLE
 * devices; on success pUpEnd opens ConnectedActivity, and onResume disconnects when the user comes
 * back.
 */
package eu.lorvanix.windwisertools;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

public class ScanActivity extends ActivityBase implements IProgressUpdater {
    ListView list_view;
    TextView tag_info;
    ProgressBar bar;
    SwipeRefreshLayout swipeToRefresh;

    /**
     * Discovery results in arrival order; a list row's position is its index here, so
     * updateListDisplay must rebuild the list whenever this changes.
     */
    private ArrayList<BluetoothDevice> bt_devices = new ArrayList<>();

    /**
     * Set when onCreate had to turn the adapter on; the STATE_ON broadcast then starts the first
     * discovery and clears the flag, so that discovery starts once.
     */
    boolean adapter_was_disabled = false;
    boolean wainting_for_connect = false;
    /**
     * -1 means no pending choice; otherwise a list position tapped while discovery was running,
     * connected when ACTION_DISCOVERY_FINISHED arrives.
     */
    int selected_id = -1;

    /**
     * Set by a successful pUpEnd, so onResume knows the user is returning from ConnectedActivity
     * and the link must be closed.
     */
    boolean connected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        setTitle(getString(R.string.devices));

        list_view = (ListView) findViewById(R.id.list_bt_devices);
        tag_info = (TextView) findViewById(R.id.tag_bt_info);
        bar = (ProgressBar) findViewById(R.id.progress_scan);
        swipeToRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);

        list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int id, long arg3) {
                // A tap during discovery only cancels it and records the row; the connect happens
                // in the discovery-finished branch of device_receiver.
                if(bt_adapter.isDiscovering()) {
                    bt_adapter.cancelDiscovery();
                    selected_id = id;
                } else
                    connect(id);
            }
        });
        // Refresh stays off while a scan runs; the discovery-finished branch and onResume turn it
        // back on.
        swipeToRefresh.setEnabled(false);
        swipeToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Old results are dropped and the list emptied before the new scan; refresh is
                // disabled again until that scan finishes.
                bt_devices.clear();
                updateListDisplay();
                bt_adapter.startDiscovery();
                swipeToRefresh.setRefreshing(false);
                swipeToRefresh.setEnabled(false);
            }
        });

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        // Registered before discovery is started so the DISCOVERY_STARTED broadcast is received;
        // onDestroy unregisters it.
        registerReceiver(device_receiver, intentFilter);

        bt_adapter = BluetoothAdapter.getDefaultAdapter();
        if (bt_adapter.isEnabled()) {
            bt_adapter.startDiscovery();
        } else {
            // enable() returns before the adapter is on, so discovery is started later by the
            // ACTION_STATE_CHANGED branch once STATE_ON is reported.
            bt_adapter.enable();
            adapter_was_disabled = true;
            tag_info.setText(getText(R.string.bt_enable));
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(device_receiver);
        if(bt_adapter.isDiscovering())
            bt_adapter.cancelDiscovery();
        super.onDestroy();
    }

    @Override
    public void pUpPercent(int progress) {

    }
    @Override
    public void pUpEnd(int error) {
        bar.setVisibility(View.INVISIBLE);
        list_view.setEnabled(true);

        if(error != 0) {
            tag_info.setText(getText(R.string.bt_select_dev));
            toast("IO error");
        } else {
            connected = true;
            startActivity(new Intent(this, ConnectedActivity.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs right after onCreate, when connected is still false and nothing happens.
        if(connected) {
            try {
                bt_talker.disconnect();
            } catch (IOException e) {
                toast("failed to disconnect");
            }
            tag_info.setText(getText(R.string.bt_select_dev));
            swipeToRefresh.setEnabled(true);
        }
    }

    private final BroadcastReceiver device_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                tag_info.setText(getText(R.string.bt_scanning));
                bar.setVisibility(View.VISIBLE);

            } else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                tag_info.setText(getText(R.string.bt_select_dev));
                bar.setVisibility(View.INVISIBLE);
                // A row tapped during the scan is connected now; otherwise the user may pull to
                // scan again.
                if(selected_id > -1)
                    connect(selected_id);
                else
                    swipeToRefresh.setEnabled(true);
            } else if(BluetoothDevice.ACTION_FOUND.equals(action)){
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                bt_devices.add(device);
                updateListDisplay();
            } else if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // The -1 default for a missing extra never equals STATE_ON, so such a broadcast is
                // ignored.
                int state =  intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if(adapter_was_disabled && state == BluetoothAdapter.STATE_ON) {
                    adapter_was_disabled = false;
                    bt_adapter.startDiscovery();
                }
            } else if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action) && wainting_for_connect) {
                wainting_for_connect = false;
            }
        }
    };

    /**
     * id must be a valid index into bt_devices. A BLE device opens the connected screen at once,
     * which talks to it itself; a task connects any other device (classic, dual-mode or not yet
     * identified) over its serial port, and a failure toasts and frees the list.
     */
    private void connect(int id) {
        bt_device = bt_devices.get(id);
        int type = bt_device.getType();
        // Cleared so a later discovery-finished broadcast does not connect this row a second time.
        selected_id = -1;
        wainting_for_connect = true;
        bt_module_configured = false;
        tag_info.setText(getString(R.string.connecting));
        bar.setVisibility(View.VISIBLE);
        list_view.setEnabled(false);
        if(type != BluetoothDevice.DEVICE_TYPE_LE) {
            new ConnectTask(this).execute();
        } else
            pUpEnd(0);
    }

    private void updateListDisplay() {
        // Each row is the name over the address, with "-" for either one that is null, built in
        // bt_devices order so tapped positions match.
        Vector<String> simpler_devices = new Vector<>();
        for(BluetoothDevice d : bt_devices) {
            String s = "";
            if(d.getName() != null)
                s = s + d.getName();
            else
                s = s + "-";
            if(d.getAddress() != null)
                s = s + "\n" + d.getAddress();
            else
                s = s + "\n-";
            simpler_devices.add(s);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(),  android.R.layout.simple_list_item_1, simpler_devices);
        list_view.setAdapter(adapter);
    }

}
