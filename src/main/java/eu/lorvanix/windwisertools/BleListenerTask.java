/*
 * Runs a BLE session that polls one GATT characteristic, tracks GPS, shows decoded readings and,
 * while the activity is live, uploads them over HTTP. onPreExecute starts the GATT connection and
 * location updates. The callback discovers services and stores the characteristic, and the
 * background loop requests a read about once a second. Read results and error codes -1, -2 and -3
 * pass through publishProgress to onProgressUpdate on the UI thread. There the bytes are decoded
 * into awa, aws and to_send, which the loop reads for the upload. Both onPostExecute and
 * onCancelled release GATT and location updates.
 */
package eu.lorvanix.windwisertools;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

class BleListenerTask extends AsyncTask<String, byte[],Boolean> {

    private ConnectedActivity activity;
    private BluetoothGatt gatt_server;
    /**
     * Written in onProgressUpdate on the UI thread and read by the background loop; volatile makes
     * each write visible there.
     */
    private volatile float awa,aws;
    private volatile boolean to_send;
    /**
     * Set from the GATT callback thread. It stays null until discovery finds the characteristic,
     * and while it is null the loop issues no reads.
     */
    private volatile BluetoothGattCharacteristic characteristic;
    LocationManager locationManager;
    private LocationListener locationListener;

    BluetoothGattCallback gatt_callback= new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Any state other than connected, including a later disconnect, is shown as "Connect
            // failed".
            if(newState== BluetoothProfile.STATE_CONNECTED){
                gatt.discoverServices();
            }else{
                publishProgress(new byte[][]{new byte[]{-1}});
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            if(status==BluetoothGatt.GATT_SUCCESS){
                // getService returns null if the device lacks this service, which is reported like
                // a failed discovery.
                BluetoothGattService gatt_service = gatt.getService(UUID.fromString("0000180d-1212-efde-1523-785feabcd123"));
                if(gatt_service==null){
                    publishProgress(new byte[][]{new byte[]{-2}});
                    return;
                }
                // If the service lacks this characteristic, the result is null and no reads are
                // ever requested.
                characteristic = gatt_service.getCharacteristic(UUID.fromString("00002a39-1212-efde-1523-785feabcd123"));
            }else{
                publishProgress(new byte[][]{new byte[]{-2}});
            }


        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            if(status==BluetoothGatt.GATT_SUCCESS){
                // Data goes out as its raw bytes, while errors are one-byte arrays, so
                // onProgressUpdate separates them by length.
                publishProgress(new byte[][]{characteristic.getValue()});
            }else{
                publishProgress(new byte[][]{new byte[]{-3}});
            }

        }
    };

	
	BleListenerTask(ConnectedActivity _activity){
        characteristic=null;
		activity=_activity;
    }


    @Override
    protected void onPreExecute() {
        // With autoConnect false this is a direct attempt; results arrive only through
        // gatt_callback.
        gatt_server= activity.bt_device.connectGatt(activity,false,gatt_callback);

        try {
            locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    lat=location.getLatitude();
                    lon=location.getLongitude();
                    cog=location.getBearing();
                    sog=location.getSpeed();
                }
                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {}
                @Override
                public void onProviderEnabled(String provider) {}
                @Override
                public void onProviderDisabled(String provider) {}
            };
            // GPS updates come at most every 1000 ms and 1 m of movement.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,  1000,1, locationListener);
            // With no stored fix this is null, and the exception is caught like a missing
            // permission, leaving lat and lon at 0.
            Location last_pos=locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            lat=last_pos.getLatitude();
            lon=last_pos.getLongitude();
        }catch (SecurityException e){
            e.toString();
        }catch (Exception e){
            e.toString();
        }

    }

    volatile double lat,lon;
    volatile float cog,sog;

    @Override
	protected Boolean doInBackground(String... params) {
        try {
            // Each cycle requests a read, waits 500 ms, uploads if to_send is set, then waits 500
            // ms again. An interrupt during a sleep ends it with true; any other exception ends it
            // with false.
            while (true) {
                if (characteristic != null) {
                    gatt_server.readCharacteristic(characteristic);
                }
                Thread.sleep(500);

                if(to_send){

                    try{
                        String geo_param="";
                        // Position is attached once there is a fix: lat and lon stay 0 until the
                        // first one.
                        if(lat!=0 || lon!=0 ) {
                            geo_param="&lat="+lat+"&lon="+lon+"&cog="+cog+"&sog="+sog;
                        }
                        // The URL carries the latest awa and aws plus position when known. Any
                        // failure is caught, so one failed upload does not stop the loop.
                        String link="http://telemetry.example/hajomuszer/endpoint2.php?cmd=update&id=5&awa="+awa+"&aws="+aws+geo_param;

                        URL url = new URL(link);
                        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                        conn.setRequestMethod("GET");
                        conn.setDoOutput(false);
                        conn.setConnectTimeout(5000);
                        conn.setReadTimeout(5000);
                        conn.connect();
                        StringBuilder sb = new StringBuilder();
                        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        String json;
                        while((json = br.readLine()) != null) {
                            sb.append(json + "\n");
                        }
                        br.close();
                    }catch (Exception e){
                        e.toString();
                    }

                }

                Thread.sleep(500);
            }
        }catch (InterruptedException e){
            return true;
        } catch (Exception e) {
            return false;
        }
	}

	@Override
	protected void onProgressUpdate(byte[]... values) {
        byte[] data=values[0];

        // One-byte values are error codes; a single byte other than -1, -2 or -3 changes nothing.
        if(data.length==1) {
            if(data[0]==-1){
                activity.tag_info.setText("Connect failed");
            }else if(data[0]==-2){
                activity.tag_info.setText("Service not supported");
            }else if(data[0]==-3){
                activity.tag_info.setText("Read fail");
            }

        }else if(data.length>0){
            // Little-endian 16-bit pairs: bytes 0-1 are aws in hundredths, 2-3 are awa, and 4-5
            // are battery in thousandths of a volt. For example, 0x2C 0x01 gives 300, shown as 3.0
            // m/s. The data must hold at least six bytes.
            int aws_raw=(0xFF&data[0])|((0xFF&data[1])<<8);
            int awa_raw=(0xFF&data[2])|((0xFF&data[3])<<8);

            int batt_raw=(0xFF&data[4])|((0xFF&data[5])<<8);


            float aws=aws_raw/100.f;

            awa=awa_raw;
            this.aws=aws;

            // Uploading follows the activity's live flag as of each decoded reading.
            to_send=activity.live;

            String msg="lat:"+lat+" °\n"+"lon:"+lon+" °\n"+
                        "aws: "+aws+" m/s\n"+"awa: "+awa_raw+" °\n"+
                        "sog: "+sog+" m/s\n"+"cog: "+cog+" °\n"+
                        "voltage: "+batt_raw/1000.f+" V"
                    ;
            activity.tag_raw.setText(msg);

            activity.tag_info.setText(activity.getString(R.string.connected));
        }
    }

	
	@Override
    protected void onPostExecute(Boolean result) {
        if (!result) {
        	activity.toast("BLE error");
        }
        // onPostExecute does not run after a cancel, so the same release steps are repeated in
        // onCancelled.
        gatt_server.disconnect();
        gatt_server.close();
        locationManager.removeUpdates(locationListener);
        characteristic=null;
	}
	
	@Override
    protected void onCancelled(Boolean result) {
        gatt_server.disconnect();
        gatt_server.close();
        locationManager.removeUpdates(locationListener);
        characteristic=null;
	}
	

}
