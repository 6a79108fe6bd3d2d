/*
 * Runs a background loop that reads 64-byte frames from the USB HID device held by CommUsbHid and
 * appends every received byte, in order, to a shared queue that CommUsbHid drains. The device is
 * captured once in the constructor, so the object must be built after that device is set. start
 * launches the worker, and stop only clears the flag, so the loop ends after its current read.
 */
package com.mf.mpos.message.comm.usbhid;

import android.util.Log;

import com.mf.mpos.message.comm.CommUsbHid;
import com.mf.mpos.util.Misc;

import java.util.concurrent.ConcurrentLinkedQueue;

public class UsbHidThread
{
    private UsbHidDevice usbHidDevice;
    /**
     * Volatile so that the worker thread sees the change to false made by stop.
     */
    private volatile boolean isRecv;
    private final int hidOneFrameLength = 64;
    /**
     * Public so that CommUsbHid can count, clear and poll the bytes directly.
     */
    public ConcurrentLinkedQueue<Byte> queueData;
    private HidRecvThread workThread;
    private static  final String TAG = UsbHidThread.class.getName();

    public UsbHidThread() {
        usbHidDevice = CommUsbHid.getHidDevice();
        queueData = new ConcurrentLinkedQueue<Byte>();
        Log.d(TAG, "UsbHidThread Init");
        workThread = new HidRecvThread();
    }

    public void start() {
        Log.d(TAG, "UsbHidThread start");
        isRecv = true;
        if (workThread != null) {
            workThread.start();
        }
    }

    public void stop() {
        isRecv = false;
    }

    public class HidRecvThread extends Thread {
        @Override
        public void run() {
            Log.d(TAG, "UsbHidThread run1");
            // Bytes left over from earlier are dropped each time the worker starts.
            queueData.clear();
            while (isRecv)
            {
                if (usbHidDevice != null) {
                    try {
                        byte[] recvData = usbHidDevice.read(hidOneFrameLength);
                        if (recvData != null)
                        {
                            Log.d(TAG, "hid recv:" + Misc.hex2asc(recvData));
                            for (int i = 0; i < recvData.length; i++)
                            {
                                queueData.add(recvData[i]);
                            }
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
