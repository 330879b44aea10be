/*
 * Configures the shared printer-add screen for USB printers by overriding its hooks. Every type
 * hook returns 1, the bottom bar holds a single stop entry with the USB icon, and the title is set
 * after the base onCreate.
 */
package com.hihonor.print.ui.printer;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import com.hihonor.printassistant.R;

/**
 * UsbPrinterAddActivity
 */
public class UsbPrinterAddActivity extends LocalPrinterAddActivity {
    /**
     * Index 0 is the only bottom menu entry, so it is both the scan index and the one position
     * handlePrinter accepts.
     */
    private static final int MENU_SCAN_INDEX = 0;

    @Override
    protected int getPrinterTypeForAdapter() {
        return 1;
    }

    @Override
    protected int getNeverFoundEmptyType() {
        return 1;
    }

    @Override
    protected int getScanResultEmptyType() {
        return 1;
    }

    @Override
    protected boolean handlePrinter(int position) {
        switch (position) {
            case MENU_SCAN_INDEX:
                return true;

            default:
                return false;
        }
    }

    @Override
    protected void initBottomNavigationForType() {
        mBottomNavigation.addMenu(R.string.stop,
                getResources().getDrawable(R.drawable.ic_usb_printer));
        mBottomNavigation.replaceMenuItems(new int[]{R.string.stop},
                new Drawable[]{getResources().getDrawable(R.drawable.ic_usb_printer)}, false);
    }

    @Override
    protected int getMenuScanIndex() {
        return MENU_SCAN_INDEX;
    }

    @Override
    protected void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        setTitle(R.string.add_printer_from_usb);
    }

    @Override
    public void onBottomNavItemSelected(MenuItem item, int index) {
        switch (index) {
            case MENU_SCAN_INDEX:
                // Passes the opposite of mScanning to notifyPrinterDiscoveryChange, so repeated
                // taps on the single entry alternate the requested discovery state.
                notifyPrinterDiscoveryChange(!mScanning);
                break;
            default:
                break;
        }
    }
}
