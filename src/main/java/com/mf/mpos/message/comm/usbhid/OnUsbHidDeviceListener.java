/*
 * Callback for the outcome of UsbHidDevice.open.
 */
package com.mf.mpos.message.comm.usbhid;

public interface OnUsbHidDeviceListener
{
    void onUsbHidDeviceConnected(UsbHidDevice device);

    void onUsbHidDeviceConnectFailed(UsbHidDevice device);
}
