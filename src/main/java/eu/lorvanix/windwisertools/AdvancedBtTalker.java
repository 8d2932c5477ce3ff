/*
 * Adds raw byte commands on the talker's streams: unprotect, a two-stage erase, a reset handshake
 * and memory writes. Each command byte is sent with its bitwise complement (0x73/0x8C, 0x43/0xBC,
 * 0x31/0xCE), and then one reply byte is read. Any reply other than 0x79 raises IOException,
 * except in holdReset, which returns false. Every command sets has_been_sent.
 */
package eu.lorvanix.windwisertools;

import java.io.IOException;

class AdvancedBtTalker extends BtTalker{

    void writeUnprotect() throws IOException {
        has_been_sent=true;
        outStream.write(0x73);
        outStream.write(0x8C);
        if(inStream.read()!=0x79){
            throw new IOException();
        }
        if(inStream.read()!=0x79){
            throw new IOException();
        }
    }


    void EraseMemory() throws IOException {
        has_been_sent=true;
        outStream.write(0x43);
        outStream.write(0xBC);
        if(inStream.read()!=0x79){
            throw new IOException();
        }
        // Second stage: 0xFF and its complement 0x00 are sent as the argument, again expecting
        // 0x79.
        outStream.write(0xFF);
        outStream.write(0x00);
        if(inStream.read()!=0x79){
            throw new IOException();
        }
    }

    boolean holdReset() throws IOException {
        has_been_sent=true;
        boolean result=true;
        // Leftover input is discarded after the 500 ms pause, so the single byte read after 0x7F
        // is the answer to it.
        outStream.write("@@@@@".getBytes());
        try {
            Thread.sleep(500);
        } catch (InterruptedException ignore) {}

        while (inStream.available()>0){
            inStream.read();
        }

        outStream.write((byte)0x7F);

        if(inStream.read()!=0x79){
            result= false;
        }

        return result;
    }


    void WriteMemory(long startAddr, byte[] data) throws IOException {
        has_been_sent=true;
        // Big-endian address. For example, 0x08001000 gives bytes 08 00 10 00, whose XOR checksum
        // is 0x18.
        byte[] startAddr4={(byte) (startAddr>>>24),(byte) (startAddr>>>16),(byte) (startAddr>>> 8),(byte) (startAddr>>> 0)};

        outStream.write(0x31);
        outStream.write(0xCE);
        if(inStream.read()!=0x79){
            throw new IOException();
        }
        outStream.write(startAddr4);
        outStream.write(CalcChx(startAddr4,(byte)0));
        if(inStream.read()!=0x79){
            throw new IOException();
        }
        // The count is sent minus one in a single byte, so data must hold 1 to 256 bytes. Its
        // checksum XORs that byte with every data byte.
        outStream.write(data.length-1);
        outStream.write(data);
        outStream.write(CalcChx(data,(byte)(data.length-1)));
        if(inStream.read()!=0x79){
            throw new IOException();
        }
    }


    private byte CalcChx(byte[] data,byte init){

        for(int i=0;i<data.length;i++){
            init ^= data[i];
        }

        return init;
    }

}
