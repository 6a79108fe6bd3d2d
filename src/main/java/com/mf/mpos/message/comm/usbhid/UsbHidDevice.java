/*
 * Finds a USB device by vendor and product id, gets permission to use it, and opens its HID
 * interface for interrupt transfers. open either continues at once or registers a one-shot
 * receiver and asks for permission, and openPermitted claims the interface and reports through
 * OnUsbHidDeviceListener. write and read need that successful open, and close releases the request
 * and the connection.
 */
package com.mf.mpos.message.comm.usbhid;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class UsbHidDevice
{
    /**
     * The receiver's filter and the PendingIntent's intent must both use this action, or the
     * answer is never delivered.
     */
    private static final String ACTION_USB_PERMISSION = "com.mf.mpos.USB_PERMISSION";
    /**
     * Milliseconds a write may block inside bulkTransfer.
     */
    private final int           writeTimeout = 1000;

    private final UsbManager    usbManager;
    private final UsbDevice     usbDevice;
    /**
     * Null until openPermitted succeeds. close clears it and inRequest but keeps the interface and
     * endpoints found earlier.
     */
    private UsbDeviceConnection connection;
    private UsbInterface        hidInterface;
    private UsbEndpoint         inEndpoint;
    private UsbEndpoint         outEndpoint;
    private UsbRequest          inRequest;

    private UsbHidDevice(UsbManager usbManager, UsbDevice usbDevice) {
        this.usbManager = usbManager;
        this.usbDevice = usbDevice;
    }

    /**
     * Returns a wrapper for the first attached device, in getDeviceList order, whose vendor and
     * product ids both match. Returns null if none matches. No permission is requested here.
     */
    public static UsbHidDevice factory(Context context, int vid, int pid) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == vid && device.getProductId() == pid) {
                return new UsbHidDevice(usbManager, device);
            }
        }
        return null;
    }

    /**
     * The outcome arrives only through the listener: synchronously when permission is already
     * held, or later from the permission broadcast.
     */
    public void open(Context context, final OnUsbHidDeviceListener listener) {
        if (usbManager.hasPermission(usbDevice)) {
            openPermitted(listener);
            return;
        }
        // The user's answer comes later as a broadcast; connect() waits for the listener.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Unregistering first makes the receiver one-shot, so a later broadcast cannot
                // open the device a second time.
                context.unregisterReceiver(this);
                // A missing extra counts as a refusal.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    openPermitted(listener);
                } else {
                    listener.onUsbHidDeviceConnectFailed(UsbHidDevice.this);
                }
            }
        }, new IntentFilter(ACTION_USB_PERMISSION), Context.RECEIVER_NOT_EXPORTED);
        // setPackage keeps the broadcast inside this app, and FLAG_MUTABLE lets the system add
        // EXTRA_PERMISSION_GRANTED to the intent.
        Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
        usbManager.requestPermission(usbDevice,
                PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE));
    }

    private void openPermitted(OnUsbHidDeviceListener listener) {
        // Takes the first interface of class HID. A hidInterface kept from an earlier open skips
        // this search.
        for (int i = 0; i < usbDevice.getInterfaceCount() && hidInterface == null; i++) {
            if (usbDevice.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_HID) {
                hidInterface = usbDevice.getInterface(i);
            }
        }
        // Only interrupt endpoints count, and the last IN and last OUT found win. The loop does
        // not run without a HID interface.
        for (int i = 0; hidInterface != null && i < hidInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = hidInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    inEndpoint = endpoint;
                } else {
                    outEndpoint = endpoint;
                }
            }
        }
        // The device is opened only when both directions exist. Otherwise connection stays null
        // and the next check fails.
        if (inEndpoint != null && outEndpoint != null) {
            connection = usbManager.openDevice(usbDevice);
        }
        // With force set, claimInterface detaches a kernel driver bound to the interface. On
        // failure, close drops any opened connection before the listener is told.
        if (connection == null || !connection.claimInterface(hidInterface, true)) {
            close();
            listener.onUsbHidDeviceConnectFailed(this);
            return;
        }
        // This single request on the IN endpoint is reused by every read.
        inRequest = new UsbRequest();
        inRequest.initialize(connection, inEndpoint);
        listener.onUsbHidDeviceConnected(this);
    }

    /**
     * Each step checks for null, so a second close, or one before open, does nothing more.
     */
    public void close() {
        if (inRequest != null) {
            inRequest.close();
            inRequest = null;
        }
        if (connection != null) {
            connection.releaseInterface(hidInterface);
            connection.close();
            connection = null;
        }
    }

    public void write(byte[] data, int length) {
        // Needs an open connection. It sends bytes 0 to length-1 of data and blocks up to
        // writeTimeout.
        connection.bulkTransfer(outEndpoint, data, length, writeTimeout);
    }

    /**
     * Queues the shared IN request and blocks in requestWait until a request completes. Returns
     * null if the device is not open, if queueing fails, or if another request completes.
     * Otherwise it copies the bytes up to the buffer position, for example 64 for a full 64-byte
     * report.
     */
    public byte[] read(int length) {
        ByteBuffer buffer = ByteBuffer.allocate(length);
        // The local copy keeps the null check and the queue on the same request even if close
        // clears the field in between.
        UsbRequest request = inRequest;
        if (request == null || !request.queue(buffer) || connection.requestWait() != request) {
            return null;
        }
        return Arrays.copyOf(buffer.array(), buffer.position());
    }
}
