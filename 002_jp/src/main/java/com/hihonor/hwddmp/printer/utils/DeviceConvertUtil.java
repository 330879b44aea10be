/*
 * Turns a Canon SDK CanonPrintDeviceBase into a PrinterDevice with name, serial number, MAC and IP
 * address, capabilities from CapabilitiesExtractUtil and the SDK object itself. It returns
 * Optional.empty when the printer or its parameter list is null.
 */
package com.hihonor.hwddmp.printer.utils;

import android.util.Log;

import com.hihonor.hwddmp.printer.data.PrintCapabilitiesInfo;
import com.hihonor.hwddmp.printer.data.PrinterDevice;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Optional;

import jp.co.fenrovex.android.print.ij.sdk.CanonPrintDeviceBase;

public class DeviceConvertUtil {
    public static final String MANUFACTURE = "Canon";

    private static final String TAG = "DeviceConvertUtil";

    private DeviceConvertUtil() {
    }

    public static Optional convertCanonPrinterDeviceToPrinterDevice(CanonPrintDeviceBase printer) {
        if (printer == null) {
            Log.e(TAG, "printer is null");
            return Optional.empty();
        }
        PrinterDevice printerDevice = new PrinterDevice();
        // For a printer named PX, the device name becomes "Canon PX". This line sits outside the
        // try, so the name is set even when the setters below are missing.
        printerDevice.setDeviceName(MANUFACTURE + " " + printer.getPrinterName());
        // Catching NoSuchMethodError lets this run against a PrinterDevice without these setters.
        // If setDeviceModel is absent, setManufacturer is skipped too, but the rest of the device
        // is still built.
        try {
            printerDevice.setDeviceModel(printer.getPrinterName());
            printerDevice.setManufacturer(MANUFACTURE);
        } catch (NoSuchMethodError e) {
            Log.e(TAG, "compatible with older versions");
        }
        // The serial number doubles as the device id.
        printerDevice.setSn(printer.getSerialNumber());
        printerDevice.setDeviceId(printer.getSerialNumber());
        Map<String, String> map = new HashMap<>();
        map.put("mac", printer.getMacAddress());
        map.put("ip", printer.getPrinterIPAddress().getHostAddress());
        printerDevice.setAddress(map);
        Hashtable paramList = printer.getParameterList();
        // Fields already set are thrown away when this returns empty, so a device comes back only
        // when its capabilities can be read.
        if (paramList == null) {
            Log.i(TAG, "found device, but paramLists is null");
            return Optional.empty();
        }
        PrintCapabilitiesInfo printCapabilitiesInfo = CapabilitiesExtractUtil.getCanonPrintCapabilitiesInfo(paramList);
        printerDevice.setPrintCapabilitiesInfo(printCapabilitiesInfo);
        printerDevice.setDeviceSdk(printer);
        return Optional.of(printerDevice);
    }
}
