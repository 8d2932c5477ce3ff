/*
 * Base activity whose static fields are shared by every screen that extends it: the Bluetooth
 * adapter and device, one AdvancedBtTalker connection, a module-configured flag and file-browser
 * settings. Because the fields are static, one screen's writes are seen by the next.
 */
package eu.lorvanix.windwisertools;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

class ActivityBase extends AppCompatActivity {


    static protected boolean bt_module_configured=false;
    enum filebrowser_type_t{OPEN,SAVE};
    static protected filebrowser_type_t filebrowser_type=filebrowser_type_t.OPEN;
    static protected String filebrowser_path="";
    static protected String filebrowser_filter="";

    static protected BluetoothAdapter bt_adapter;
    static protected BluetoothDevice bt_device;


    static protected AdvancedBtTalker bt_talker=new AdvancedBtTalker();
    static protected String app_open_uri;



    public void toast(String str){
        // The string must not be empty, because substring(0,1) throws on empty input; only the
        // first character is upper-cased.
        String toast_str=str.substring(0,1).toUpperCase()+str.substring(1);
        Toast.makeText(getBaseContext(), toast_str,Toast.LENGTH_LONG).show();
    }

}
