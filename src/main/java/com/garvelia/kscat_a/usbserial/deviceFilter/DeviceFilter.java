package com.garvelia.kscat_a.usbserial.deviceFilter;

import android.content.Context;

import com.garvelia.kscat_a.R;

import java.util.Arrays;

/**
 * USB devices left out of the device search, as "vendorId:productId" in decimal
 * (R.array.usb_not_search_device).
 */
public class DeviceFilter {

    public static String[] loadDeviceList(Context context) {
        return context.getResources().getStringArray(R.array.usb_not_search_device);
    }

    public boolean checkDevice(String deviceKey, String[] deviceList) {
        return deviceList != null && Arrays.asList(deviceList).contains(deviceKey);
    }
}
