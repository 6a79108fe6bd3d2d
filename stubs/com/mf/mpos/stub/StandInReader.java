/*
 * Stand-in card reader (a device): Robolectric shadows that plug a 15B0:A500 HID reader into
 * UsbManager, answer its permission request as permissionAnswer says, and echo every 64-byte
 * frame the host writes.
 */
package com.mf.mpos.stub;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.DataInputStream;
import java.io.IOException;

public class StandInReader
{
    public static volatile boolean permissionAnswer;

    public static void plugIn(boolean permitted) {
        UsbInterface hid = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_HID, 0, 0);
        hid.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 50);
        configuration.setInterfaces(new Parcelable[] {hid});
        UsbDevice device = new UsbDevice.Builder("reader", 0x15B0, 0xA500, 0, 0, 0,
                null, null, "1.0", new UsbConfiguration[] {configuration}, null,
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        UsbManager manager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        Shadow.<ShadowUsbManager>extract(manager).addOrUpdateUsbDevice(device, permitted);
    }

    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection
    {
        @Override
        @Implementation
        protected boolean claimInterface(UsbInterface intf, boolean force) {
            boolean claimed = super.claimInterface(intf, force);
            // Echoes every 64-byte frame written to the OUT endpoint back as input. A real
            // UsbDeviceConnection only claims the interface and starts no thread.
            Thread echo = new Thread(() -> {
                DataInputStream in = new DataInputStream(getOutgoingDataStream());
                byte[] frame = new byte[64];
                try {
                    while (true) {
                        in.readFully(frame);
                        writeIncomingData(frame.clone());
                    }
                } catch (IOException | IllegalStateException e) {
                    // released or closed by the host
                }
            });
            echo.setDaemon(true);
            echo.start();
            return claimed;
        }
    }

    @Implements(UsbManager.class)
    public static class Manager extends ShadowUsbManager
    {
        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pi) throws PendingIntent.CanceledException {
            // Answers at once from permissionAnswer, whereas Android asks the user in a dialog
            // before sending the broadcast.
            if (permissionAnswer) {
                grantPermission(device);
            }
            pi.send(RuntimeEnvironment.getApplication(), 0,
                    new Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, permissionAnswer));
        }
    }
}
