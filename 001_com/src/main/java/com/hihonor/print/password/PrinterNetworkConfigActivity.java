/*
 * Hosts the printer Wi-Fi setup screen. onCreate reads the target printer, the local printer list
 * and a parceled printer info list from the launching intent, starts a new network-config report
 * record when a printer is given, and shows the fragment chosen by the "flag_fragment" extra. Only
 * flag 4 yields a fragment, prefilled with the phone's current Wi-Fi SSID, BSSID and stored
 * password; any other flag makes replaceFragment finish the activity. The registered back callback
 * and the home button both go through showExitDialog.
 */
package com.hihonor.print.password;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.hihonor.print.HnPrinterInfo;
import com.hihonor.print.ParceledListSlice;
import com.hihonor.print.R;
import com.hihonor.print.report.HonorPrintReportData;
import com.hihonor.print.report.NetworkConfigRecord;
import com.hihonor.print.ui.PrintBaseActivity;
import com.hihonor.print.service.util.WifiUtil;
import com.hihonor.print.util.HnLog;

import java.util.ArrayList;
import java.util.List;

public class PrinterNetworkConfigActivity extends PrintBaseActivity {
    /**
     * Also the default for the "flag_fragment" extra, and the only flag createFragmentByFlag turns
     * into a fragment.
     */
    public static final int FLAG_PRINTER_SET_WIFI_FRAGMENT = 4;

    private static final String TAG = "PrinterNetworkConfigActivity";

    /**
     * Snapshot taken in onCreate, before any configuration change can arrive, and compared in
     * onConfigurationChanged.
     */
    private Configuration mCurrentConfig;

    /**
     * Last fragment handed to replaceFragment; showExitDialog checks its type to decide how to
     * leave.
     */
    private Fragment mCurrentFragment;

    private HnPrinterInfo mHnPrinterInfo;

    private ArrayList<HnPrinterInfo> mLocalPrinterList = null;

    private List<HnPrinterInfo> mHonorPrinterInfoList = null;

    @Nullable
    private Fragment createFragmentByFlag(int flag) {
        Fragment fragment = null;
        // Any other flag returns null, which replaceFragment answers by finishing the activity.
        if (flag != FLAG_PRINTER_SET_WIFI_FRAGMENT) {
            return null;
        }
        PrinterSetWifiFragment setWifiFragment = new PrinterSetWifiFragment();
        String ssid = WifiUtil.getCurrentWifiSsid(this);
        String bssid = WifiUtil.getCurrentWifiBssid(this);
        // The password is looked up by the SSID read just above, so both describe the same
        // network.
        String pwd = WifiUtil.getCurrentWpaPassword(ssid);
        setWifiFragment.setDefaultSsId(ssid, bssid);
        setWifiFragment.setDefaultPwd(pwd);
        fragment = setWifiFragment;
        return fragment;
    }

    private void showExitDialog() {
        // With the setup fragment shown, that fragment handles the exit confirmation; otherwise
        // the activity closes at once.
        if (mCurrentFragment != null && mCurrentFragment instanceof PrinterSetWifiFragment) {
            ((PrinterSetWifiFragment) mCurrentFragment).showExitDialog();
        } else {
            finish();
        }
    }

    public List<HnPrinterInfo> getHonorPrinterInfoList() {
        return mHonorPrinterInfoList;
    }

    public ArrayList<HnPrinterInfo> getLocalPrinterList() {
        return mLocalPrinterList;
    }

    public HnPrinterInfo getPrinterDevice() {
        return mHnPrinterInfo;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onBackPressedCallback() {
        showExitDialog();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        HnLog.d(TAG, "onConfigurationChanged");
        // A UI mode change closes the screen instead of rebuilding it; other changes only refresh
        // the snapshot so the next comparison uses the latest configuration.
        if (mCurrentConfig.uiMode != newConfig.uiMode) {
            finish();
        } else {
            mCurrentConfig = new Configuration(newConfig);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.print_label_wifi_config);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_print_dialog_main);
        mCurrentConfig = new Configuration(getResources().getConfiguration());
        // Without the extra, flag 4 is used, so the Wi-Fi setup fragment is shown by default.
        int flag = getIntent().getIntExtra("flag_fragment",
                FLAG_PRINTER_SET_WIFI_FRAGMENT);
        HnPrinterInfo hnPrinterInfo = getIntent().getParcelableExtra("printer_device");
        mLocalPrinterList = getIntent().getParcelableArrayListExtra("local_printer_list");
        ParceledListSlice parceledListSlice = getIntent().getParcelableExtra("printer_info_list");
        // When the extra is absent the list stays null, and getHonorPrinterInfoList returns null.
        if (parceledListSlice != null) {
            mHonorPrinterInfoList = parceledListSlice.getList();
        }

        if (hnPrinterInfo != null) {
            setPrinterDevice(hnPrinterInfo);
            // the set-up of this printer starts its report record (nothing else starts one)
            HonorPrintReportData.setNetworkConfigRecord(new NetworkConfigRecord());
            HonorPrintReportData.getNetworkConfigRecord()
                    .setPrinterName(hnPrinterInfo.getName());
            HonorPrintReportData.getNetworkConfigRecord()
                    .setPrinterType(hnPrinterInfo.getPrinterType());
        }

        // Runs after the printer and lists are stored, so the getters already return them when the
        // fragment attaches.
        replaceFragment(createFragmentByFlag(flag));
        registerOnBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        showExitDialog();
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Replaces the shown fragment; finishes the activity when there is none.
     *
     * @param fragment the fragment to show.
     */
    public void replaceFragment(Fragment fragment) {
        if (fragment == null) {
            finish();
            return;
        }
        FragmentTransaction beginTransaction = getSupportFragmentManager().beginTransaction();
        // Each replacement pushes a back stack entry, so popping it restores the previous
        // fragment.
        beginTransaction.addToBackStack(null);
        beginTransaction.replace(R.id.fl_print_main_container,
                fragment, fragment.getTag());
        // Recorded before commit, which the fragment manager runs later rather than inside this
        // call.
        mCurrentFragment = fragment;
        beginTransaction.commit();
    }

    public void setPrinterDevice(HnPrinterInfo mHnPrinterInfo) {
        this.mHnPrinterInfo = mHnPrinterInfo;
    }
}
