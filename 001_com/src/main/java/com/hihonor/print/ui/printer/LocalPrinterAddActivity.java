package com.hihonor.print.ui.printer;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.hihonor.print.HnPrintManager;
import com.hihonor.print.HnPrinterInfo;
import com.hihonor.print.device.DefaultPrinterSuggestion;
import com.hihonor.print.device.LocalDeviceManager;
import com.hihonor.print.password.PrinterNetworkConfigActivity;
import com.hihonor.print.ui.PrintBaseActivity;
import com.hihonor.print.ui.util.PermissionResolveUtils;
import com.hihonor.print.ui.widget.PrinterAddListEmptyView;
import com.hihonor.print.ui.widget.PrinterScanResultEmptyView;
import com.hihonor.print.util.HnLog;
import com.hihonor.printassistant.R;
import com.hihonor.uikit.hwbottomnavigationview.widget.HwBottomNavigationView;

import java.util.ArrayList;
import java.util.List;

import unnamed.DispatchRunnable5;

/**
 * Add a printer: searches the network for printers, lists them, and saves the one the user picks
 * as a local printer and the default printer. The bottom bar starts and stops the search and
 * leads to the hotspot and USB ways of adding a printer.
 */
public class LocalPrinterAddActivity extends PrintBaseActivity
        implements PrinterListAdapter.ClickCallback, HwBottomNavigationView.BottomNavListener {
    private static final String TAG = "LocalPrinterAddActivity";

    private static final int MENU_SCAN_INDEX = 0;
    private static final int MENU_HOTSPOT_INDEX = 1;
    private static final int MENU_USB_INDEX = 2;

    /**
     * A search stops by itself after this time.
     */
    private static final long SCAN_TIMEOUT_MS = 30000L;

    private static final int MENU_HELP_ID = 1;

    private static final int REQUEST_CODE_LOCATION = 100;
    private static final int REQUEST_CODE_ADD_PRINTER = 101;

    protected HwBottomNavigationView mBottomNavigation;

    protected boolean mScanning = false;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<HnPrinterInfo> mFoundPrinters = new ArrayList<>();
    private final Runnable mScanTimeout = new DispatchRunnable5(this, false, 2);

    private PrinterListAdapter mPrinterListAdapter;
    private PrinterAddListEmptyView mScanningView;
    private PrinterScanResultEmptyView mScanResultEmptyView;
    private ListView mPrinterListView;

    private final HnPrintManager.PrinterDiscoveryCallback mDiscoveryCallback =
            printerInfo -> mHandler.post(() -> onPrinterFound(printerInfo));

    /**
     * Starts or stops the search of the activity.
     *
     * @param activity the screen
     * @param isStart true to search, false to stop
     */
    public static void dispatchScanServiceChange(LocalPrinterAddActivity activity, boolean isStart) {
        activity.notifyPrinterDiscoveryChange(isStart);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.add_printer);
        setContentView(R.layout.activity_local_printer_add);
        if (mShowAsBottomSheet) {
            initBottomSheet(0.2f, true);
        }
        mPrinterListView = findViewById(R.id.printer_add_list);
        mScanningView = findViewById(R.id.printer_add_empty_view);
        mScanResultEmptyView = findViewById(R.id.printer_scan_result_empty_view);
        mBottomNavigation = findViewById(R.id.printer_add_bottom_navigation);
        mScanningView.setShowAsBottomSheet(mShowAsBottomSheet);
        mScanningView.setType(getNeverFoundEmptyType());
        mScanResultEmptyView.setShowAsBottomSheet(mShowAsBottomSheet);
        mScanResultEmptyView.setType(getScanResultEmptyType());
        mPrinterListAdapter = new PrinterListAdapter(this, this, getPrinterTypeForAdapter());
        mPrinterListView.setAdapter(mPrinterListAdapter);
        mBottomNavigation.setBottomNavListener(this);
        initBottomNavigationForType();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (getHnPrintManager() == null) {
            // no privacy consent yet: nothing is searched
            return;
        }
        if (PermissionResolveUtils.checkLocationPermission(this)) {
            notifyPrinterDiscoveryChange(true);
        } else if (PermissionResolveUtils.checkIfNeedJumpSettingForLocationPermission(this)) {
            PermissionResolveUtils.createJumpSettingForLocationPermission(this, false).show();
        } else {
            requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_LOCATION);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mScanning) {
            notifyPrinterDiscoveryChange(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // the help for a printer the search does not find
        menu.add(Menu.NONE, MENU_HELP_ID, Menu.NONE, R.string.help);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == MENU_HELP_ID) {
            startActivity(new Intent(this, HelpActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CODE_LOCATION) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            PermissionResolveUtils.setIfNeedJumpSettingForLocationPermission(this, false);
            notifyPrinterDiscoveryChange(true);
        } else if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
            // refused for good: from now on only the settings page can give it
            PermissionResolveUtils.setIfNeedJumpSettingForLocationPermission(this, true);
        }
    }

    /**
     * Starts or stops the printer search and shows the matching state.
     *
     * @param isStart true to search, false to stop
     */
    protected void notifyPrinterDiscoveryChange(boolean isStart) {
        HnPrintManager printManager = getHnPrintManager();
        if (printManager == null) {
            return;
        }
        mHandler.removeCallbacks(mScanTimeout);
        if (isStart) {
            HnLog.i(TAG, "start discovery");
            mFoundPrinters.clear();
            mPrinterListAdapter.clearPrinterDevices();
            mScanning = true;
            printManager.startDiscovery(mDiscoveryCallback);
            mHandler.postDelayed(mScanTimeout, SCAN_TIMEOUT_MS);
        } else {
            HnLog.i(TAG, "stop discovery");
            mScanning = false;
            printManager.stopDiscovery(mDiscoveryCallback);
        }
        updateViews();
    }

    private void onPrinterFound(HnPrinterInfo printerInfo) {
        if (printerInfo == null || !mScanning) {
            return;
        }
        for (HnPrinterInfo found : mFoundPrinters) {
            if (found.getId().equals(printerInfo.getId())) {
                return;
            }
        }
        mFoundPrinters.add(printerInfo);
        mPrinterListAdapter.setPrinterList(mFoundPrinters);
        updateViews();
    }

    private void updateViews() {
        boolean hasPrinters = mPrinterListAdapter.getCount() > 0;
        mPrinterListView.setVisibility(hasPrinters ? View.VISIBLE : View.GONE);
        if (hasPrinters) {
            mScanningView.setVisibility(View.GONE);
            mScanResultEmptyView.setVisibility(View.GONE);
        } else if (mScanning) {
            mScanResultEmptyView.setVisibility(View.GONE);
            mScanningView.setVisibility(View.VISIBLE);
            mScanningView.start();
        } else {
            mScanningView.stop();
            mScanningView.setVisibility(View.GONE);
            mScanResultEmptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Saves the chosen printer and makes it the default one; the screen then closes with
     * RESULT_OK. A printer that is not on a network yet (type 3) gets its Wi-Fi set-up first.
     */
    @Override
    public void onPrinterClick(HnPrinterInfo hnPrinterInfo, int position) {
        if (hnPrinterInfo.getPrinterType() == 3) {
            // not on a network yet: its Wi-Fi set-up first; back here, the search runs again
            startActivity(new Intent(this, PrinterNetworkConfigActivity.class)
                    .putExtra("printer_device", hnPrinterInfo));
            return;
        }
        mPrinterListAdapter.setConnecting(true, position);
        if (mScanning) {
            notifyPrinterDiscoveryChange(false);
        }
        LocalDeviceManager localDeviceManager = getLocalDeviceManager();
        localDeviceManager.addLocalPrinter(hnPrinterInfo);
        localDeviceManager.sendDefaultPrinterSuggestion(new DefaultPrinterSuggestion.Builder()
                .setPrinterId(hnPrinterInfo.getId())
                .setPrinterSource(DefaultPrinterSuggestion.PRINTER_SOURCE_USER_SELECT)
                .setTime(System.currentTimeMillis())
                .build());
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // a printer added through USB or the hotspot ends this screen too
        if (requestCode == REQUEST_CODE_ADD_PRINTER && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Fills the bottom bar: search, hotspot and USB.
     */
    protected void initBottomNavigationForType() {
        mBottomNavigation.addMenu(R.string.stop, getDrawable(R.drawable.icsvg_public_wlan));
        mBottomNavigation.addMenu(R.string.add_printer_from_hotspot, getDrawable(R.drawable.icsvg_public_wlan_no));
        mBottomNavigation.addMenu(R.string.add_printer_from_usb, getDrawable(R.drawable.ic_usb_printer));
    }

    /**
     * @return the printer type filter of the list (PrinterListAdapter.ADD_PRINTER_TYPE_*)
     */
    protected int getPrinterTypeForAdapter() {
        return PrinterListAdapter.ADD_PRINTER_TYPE_WIFI_AND_DISTRIBUTE;
    }

    /**
     * @return the type of the view shown while searching
     */
    protected int getNeverFoundEmptyType() {
        return PrinterAddListEmptyView.TYPE_WIFI;
    }

    /**
     * @return the type of the view shown when a search found nothing
     */
    protected int getScanResultEmptyType() {
        return PrinterScanResultEmptyView.TYPE_WIFI;
    }

    /**
     * @return the bottom bar index of the search item
     */
    protected int getMenuScanIndex() {
        return MENU_SCAN_INDEX;
    }

    /**
     * @param position bottom bar index
     * @return whether a second tap on that item acts again
     */
    protected boolean handlePrinter(int position) {
        return position == getMenuScanIndex();
    }

    @Override
    public void onBottomNavItemSelected(MenuItem item, int index) {
        switch (index) {
            case MENU_SCAN_INDEX:
                notifyPrinterDiscoveryChange(!mScanning);
                break;
            case MENU_HOTSPOT_INDEX:
                startActivityForResult(new Intent(this, mShowAsBottomSheet
                        ? HotspotPrinterAddBottomSheetActivity.class : HotspotPrinterAddActivity.class),
                        REQUEST_CODE_ADD_PRINTER);
                break;
            case MENU_USB_INDEX:
                startActivityForResult(new Intent(this, UsbPrinterAddActivity.class), REQUEST_CODE_ADD_PRINTER);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBottomNavItemUnselected(MenuItem item, int index) {
    }

    @Override
    public void onBottomNavItemReselected(MenuItem item, int index) {
        if (handlePrinter(index)) {
            onBottomNavItemSelected(item, index);
        }
    }
}
