/*
 * Implements IComm over a USB HID device. Outgoing data is split into 64-byte frames padded with
 * zeros, and incoming bytes are served from a queue that a background reader fills. connect opens
 * the device and blocks until the open listener reports success or failure. On success it starts a
 * UsbHidThread, whose queue available, clear and recv then use. init must run before connect so
 * the context passed to the device factory is set.
 */
package com.mf.mpos.message.comm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.mf.mpos.message.comm.usbhid.OnUsbHidDeviceListener;
import com.mf.mpos.message.comm.usbhid.UsbHidDevice;
import com.mf.mpos.message.comm.usbhid.UsbHidThread;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

@SuppressLint("LongLogTag")
public class CommUsbHid implements IComm
{
    private Context             context;

    /**
     * Static so that UsbHidThread can get the open device through getHidDevice without holding a
     * reference to this object.
     */
    private static UsbHidDevice hidDevice    = null;

    private final int           hidOneFrameLength  = 64;
    private final String        TAG            = "CommUsbHid";

    private UsbHidThread        usbHidThread;
    /**
     * Set only by the open-listener callbacks and by disconnect; together with a non-null device
     * it decides isConnected.
     */
    private               boolean     bHidDeviceConnect = false;

    @Override
    public void init(Context context)
    {
        this.context = context;
    }

    @Override
    public void destory()
    {

    }

    @Override
    public boolean isConnected()
    {
        if (hidDevice != null && bHidDeviceConnect) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean connect(String port)
    {
       // An open connection is reused, so repeated calls do not reopen the device.
       if (isConnected()) {
            return true;
        }
        hidDevice = null;
        hidDevice = UsbHidDevice.factory(this.context, 0x15B0, 0xA500);
        // The latch makes connect synchronous: open reports back through callbacks, and whichever
        // callback runs counts it down once, which releases the await below.
        final CountDownLatch startSignal = new CountDownLatch(1);
        if (hidDevice != null) {
            hidDevice.open(this.context, new OnUsbHidDeviceListener() {
                @Override
                public void onUsbHidDeviceConnected(UsbHidDevice device) {
                    Log.d(TAG, "onUsbHidDeviceConnected");
                    // A reader left from an earlier connection is told to stop before a new one is
                    // created with a fresh queue.
                    if (usbHidThread != null) {
                        usbHidThread.stop();
                        usbHidThread = null;
                    }
                    usbHidThread = new UsbHidThread();
                    usbHidThread.start();
                    bHidDeviceConnect = true;
                    startSignal.countDown();
                }

                @Override
                public void onUsbHidDeviceConnectFailed(UsbHidDevice device) {
                    Log.d(TAG, "onUsbHidDeviceConnectFailed");
                    bHidDeviceConnect = false;
                    hidDevice = null;
                    startSignal.countDown();
                }
            });
            try {
                startSignal.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return bHidDeviceConnect;
    }

    @Override
    public void disconnect() {
        try {
            // The device is closed only when a reader thread exists; otherwise only the connected
            // flag is cleared.
            if (usbHidThread != null) {
                usbHidThread.stop();
                usbHidThread = null;
                hidDevice.close();
                hidDevice = null;
            }
            bHidDeviceConnect = false;
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int send(byte[] msg, int index, int len) {
        if (hidDevice != null) {
            // Rounds up to whole frames: for len 100, 100/64 is 1 with remainder 36, so packetSize
            // is 2 and the buffer is 128 bytes, with bytes 100 to 127 left as zero.
            int packetSize =  (len / hidOneFrameLength);
            if (len % hidOneFrameLength != 0) {
                packetSize++;
            }
            //不够一包则补0
            byte[] buffer = new byte[packetSize * hidOneFrameLength];
            Arrays.fill(buffer, (byte)0);
            System.arraycopy(msg, index, buffer, 0, len);

            Log.d(TAG, "CommUsbHid packetSize:" + packetSize);
            Log.d(TAG, "CommUsbHid index:" + index);
            Log.d(TAG, "CommUsbHid len:" + len);
            for (int i = 0; i < packetSize; i++)
            {
                byte[] out = Arrays.copyOfRange(buffer, i * hidOneFrameLength, (i + 1) * hidOneFrameLength);
                hidDevice.write(out, hidOneFrameLength);
            }
            // Reports the caller's length rather than the padded byte count actually written.
            return len;
        }

        return 0;
    }

    @Override
    public int available() {
        if (usbHidThread != null && usbHidThread.queueData != null) {
            return usbHidThread.queueData.size();
        }
        return 0;
    }

    @Override
    public void clear() {
        if (usbHidThread != null && usbHidThread.queueData != null) {
            usbHidThread.queueData.clear();
        }
    }

    @Override
    public int recv(byte[] msg, int index, int maxlen) {
        int rs  = 0;

        if (hidDevice == null)
            return 0;


        // Copies only bytes already queued and never waits, so a result below maxlen, even 0,
        // means the queue ran empty.
        while (rs < maxlen)
        {
            if (!usbHidThread.queueData.isEmpty()) {
                synchronized (usbHidThread.queueData) {
                    msg[rs + index] = usbHidThread.queueData.poll();
                }
                rs++;
            }
            else {
                break;
            }
        }
        return rs;
    }

    public static UsbHidDevice getHidDevice() {
        return hidDevice;
    }
}
