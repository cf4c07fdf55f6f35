/*
 * Wraps one insecure RFCOMM connection to a Bluetooth device, found by its address, and sends it
 * GBK-encoded text. connect opens the socket and keeps its two streams. printText and
 * sendAndReadResponse write through those streams only while the connected flag is set; otherwise
 * they just log. disconnect closes everything and clears the flag. checkPrinterModel sends a query
 * through sendAndReadResponse and checks the first five bytes of the reply, so it needs a prior
 * successful connect.
 */
package com.dallelix.bluetoothprinter.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothPrinter {

    private OutputStream outputStream = null;

    private InputStream inputStream = null;

    private BluetoothSocket socket = null;

    private String address = null;

    private BluetoothAdapter adapter = null;

    private BluetoothDevice device = null;

    /**
     * Serial-port service UUID that connect builds the RFCOMM socket against.
     */
    private static final UUID SPP_UUID = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Set only after the socket connects and both streams are obtained, so a failed connect leaves
     * it false and every write is skipped.
     */
    private boolean connected = false;


    public BluetoothPrinter(String address) {
        this.address = address;
        adapter = BluetoothAdapter.getDefaultAdapter();
        // The device object is built from the address string alone, without contacting the device;
        // an address string Android cannot parse throws here.
        device = adapter.getRemoteDevice(address);
    }


    public byte[] sendAndReadResponse(String str){
        // The first two bytes are preset, so a reply that never arrives still returns 0x7F, 0x00
        // at the start instead of zeros; the other 30 bytes stay zero.
        byte[] buffer=new byte[32];
        buffer[0] = (byte) 0x7F;
        buffer[1] = (byte) 0x00;

        if (connected) {
            System.out.println("开始打印！！");
            try {
                // GBK keeps each byte below 0x80 unchanged and encodes a Chinese character as two
                // bytes.
                byte[] data = str.getBytes("GBK");
                outputStream.write(data, 0, data.length);
                outputStream.flush();

                // poll for a reply up to 6 times, 100 ms apart
                for (int t=0;t<6;t++) {
                    int availableCount = inputStream.available();
                    if (availableCount != 0) {
                        // Only the bytes available at this moment are taken, at most 32; anything
                        // that arrives later stays in the stream for the next call.
                        inputStream.read(buffer, 0, Math.min(availableCount, buffer.length));

                        break;
                    }
                    else
                    {
                        Thread.sleep(100);
                    }
                }

            } catch (IOException ex) {
                 System.out.println("");
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        } else {
             System.out.println("");
        }
        // The same buffer comes back whether or not a reply was read, so callers can tell "no
        // reply" only by the preset first bytes.
        return buffer;
    }
    public void printText(String str) {

        if (connected) {
            System.out.println("开始打印！！");
            try {
                byte[] data = str.getBytes("GBK");
                outputStream.write(data, 0, data.length);
                outputStream.flush();
            } catch (IOException ex) {
                 System.out.println("");
            }


            try {
                // Each call blocks about 50 ms after flushing, so n calls cost at least n × 50 ms;
                // a receipt header's 13 calls take over 650 ms.
                Thread.sleep(50);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

        } else {
             System.out.println("");
        }

    }

    public boolean connect() {
        boolean bRet = true;

        if (!connected) {
            try {

                // Order matters: the streams are taken only from a connected socket, and the flag
                // is set last so a throw anywhere above leaves it false.
                socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                socket.connect();
                outputStream = socket.getOutputStream();
                inputStream = socket.getInputStream();
                connected = true;

                if (adapter.isDiscovering()) {
                    System.out.println("");
                    adapter.cancelDiscovery();

                }

            } catch (Exception e) {

                 System.out.println("");
                // On any failure the half-open socket is closed and false is returned, so a later
                // connect starts again from scratch.
                try {
                    if (socket != null)
                        socket.close();
                } catch (IOException ex) {
                }
                return false;

            }

            System.out.println(device.getName() + "");
        }


        // bRet is never changed, so true means either a new connection or one that already
        // existed.
        return bRet;
    }


    public void disconnect() {

        System.out.println("断开蓝牙设备连接");
         if (connected) {
            try {
                socket.close();
                outputStream.close();
                inputStream.close();
                // The flag is cleared only when all three closes finish without an exception.
                connected = false;
            } catch (IOException e) {
                 e.printStackTrace();
            }
        }
    }

    public boolean checkPrinterModel(){
        boolean bRet = true;

        // The query passes through a String and is re-encoded as GBK; all three values are below
        // 0x80, so they reach the device unchanged.
        byte[] modelQuery= new byte[]{0x1D, 0x49, 0x43};

        byte[] readData= sendAndReadResponse(new String(modelQuery));

        byte[] gp58Model = new byte[]{0x5F, 0x47, 0x50, 0x35, 0x38};
        // A timeout or an unconnected printer leaves 0x7F at index 0, which fails the first
        // comparison, so the method returns false.
        if (readData[0]==gp58Model[0]&&readData[1]==gp58Model[1]&&readData[2]==gp58Model[2]&&readData[3]==gp58Model[3]&&readData[4]==gp58Model[4]) {

            System.out.println("Ret Print type:" + new String(readData));
            
        }
        else
        {
            bRet=false;
        }

        return bRet;
    }
}
