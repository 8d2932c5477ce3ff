/*
 * Wraps an RFCOMM serial-port socket to a Bluetooth device, offering raw byte streams for binary
 * commands and a buffered line reader and writer for text. connect must succeed before any other
 * call, because it creates the socket and all four streams. Text queries add a newline when
 * missing, send, and then read one reply line. has_been_sent records whether anything was written
 * since the last connect or disconnect.
 */
package eu.lorvanix.windwisertools;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.UUID;

class BtTalker {
    protected InputStream inStream;
    protected OutputStream outStream;
    protected BufferedReader line_reader;
    protected BufferedWriter line_writer;
    private BluetoothSocket btSocket;
    protected boolean has_been_sent;
    protected String line_buffer;
    public BtTalker(){
        has_been_sent=false;
    }

    /**
     * The well-known Serial Port Profile UUID.
     */
    private final static UUID uuid_spp = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");


    void connect(BluetoothDevice bt_device) throws IOException {

        btSocket = bt_device.createRfcommSocketToServiceRecord(uuid_spp);
        btSocket.connect();


        has_been_sent=false;
        inStream = btSocket.getInputStream();
        outStream = btSocket.getOutputStream();
        // line_reader reads ahead from inStream, so bytes it has buffered are not seen by raw
        // inStream reads or dumpInputBuffer.
        line_reader=new BufferedReader(new InputStreamReader(inStream));
        line_writer=new BufferedWriter(new OutputStreamWriter(outStream));
        line_buffer="";
    }


    /**
     * Readers and writers are closed before the socket, with a 500 ms pause in between; if never
     * connected (a BLE device has no RFCOMM link), there is nothing to close.
     */
    void disconnect() throws IOException {
        if(btSocket != null && btSocket.isConnected()){
            line_reader.close();
            line_writer.close();
            inStream.close();
            outStream.close();

            try {
                Thread.sleep(500);
            } catch (InterruptedException ignore) {}

            btSocket.close();
            has_been_sent=false;

        }
    }

    void reconnect() throws IOException {
        // The device is taken from the socket before it is closed, so connect must have run first.
        BluetoothDevice bt_device=btSocket.getRemoteDevice();
        disconnect();

        try {
            Thread.sleep(1000);
        } catch (InterruptedException ignore) {}

        connect(bt_device);
    }

    boolean isConnected(){
        // btSocket is null before the first connect.
        return btSocket.isConnected();
    }



    boolean hasBeenSent(){
        return has_been_sent;
    }


    void sendString(String str) throws IOException {
        has_been_sent=true;
        line_writer.write(str);
        line_writer.flush();
    }

    /**
     * Blocks until a full line arrives; returns null at end of stream.
     */
    String readLine() throws IOException {
        return line_reader.readLine();
    }

    /**
     * Skips lines starting with "$" so replies are not confused with them; a closed stream throws
     * an EOFException here.
     */
    String readLineNoAsync() throws IOException {
        String str;
        do{
            str=line_reader.readLine();
            if(str==null) throw new EOFException();
        }while (str.startsWith("$"));
        return str;
    }

    /**
     * Consumes only characters already ready and keeps a partial line in line_buffer across calls.
     * A CR or LF ending a non-empty buffer returns that line; otherwise it returns an empty
     * string. For example, "AB\r\n" returns "AB" and leaves "\n", which the next call consumes
     * before returning "".
     */
    String readLineNonBlocking() throws IOException {

        String ret="";
        char ch;
        while (line_reader.ready()){
            ch=(char)line_reader.read();
            if(ch=='\n' || ch=='\r'){
                if(line_buffer.length()>0){
                    ret=line_buffer;
                    line_buffer="";
                    break;
                }
            }else{
                line_buffer=line_buffer+ch;
            }
        }

        return ret;
    }

    String sendQuerry(String q) throws IOException{
        // For example, "GB" is sent as "GB\n", while "SF,1\r\n" already ends in a line break and
        // is sent unchanged.
        if(!(q.endsWith("\n") || q.endsWith("\r"))) q=q+"\n";
        sendString(q);
        return readLine();
    }

    String sendQuerryNoAsync(String q) throws IOException{
        if(!(q.endsWith("\n") || q.endsWith("\r"))) q=q+"\n";
        sendString(q);
        return readLineNoAsync();
    }


    /**
     * Drops only bytes that have already arrived; any reply still in transit is read later.
     */
    void dumpInputBuffer() throws IOException {
        while (inStream.available()>0){
            inStream.read();
        }
    }


}
