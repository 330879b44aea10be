/*
 * Guides the user through adding a printer over a hotspot and tracks the phone's current Wi-Fi.
 * Each time the screen returns to the foreground, onResume reads the current network name. When
 * connected, it shows that name with a next-step button; when not, it hides the name and relabels
 * the button to set up Wi-Fi. onClick decides by the button's current label whether to finish or
 * open the Wi-Fi dialog, so the label set in onResume also serves as state. The layout chosen in
 * onCreate depends on mShowAsBottomSheet, which subclasses set before calling it.
 */
package com.hihonor.print.ui.printer;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.hihonor.print.ui.PrintBaseActivity;
import com.hihonor.print.service.util.WifiUtil;
import com.hihonor.printassistant.R;
import com.hihonor.uikit.phone.hwbutton.widget.HwButton;
import com.hihonor.uikit.phone.hwtextview.widget.HwTextView;

public class HotspotPrinterAddActivity extends PrintBaseActivity implements View.OnClickListener {
    private static final int INT_NUM2 = 2;

    private static final int INT_NUM3 = 3;

    private static final int INT_NUM4 = 4;

    private HwButton mChangeWifi;

    private RelativeLayout mConfigWifiLayout;

    private String mDefaultSsId;

    private HwButton mNextStep;

    private HwTextView mSummary;

    private HwTextView mWifiName;

    /**
     * Opens the system Settings quick Wi-Fi dialog by explicit component; when Wi-Fi is off, it
     * only shows a toast and returns.
     */
    private void showSetWifiDialog() {
        boolean isWifiEnabled = WifiUtil.isWifiEnabled(this);
        if (!isWifiEnabled) {
            Toast.makeText(this, R.string.wifi_dialog_title, Toast.LENGTH_LONG).show();
            return;
        }
        ComponentName componentName = new ComponentName("com.android.settings", "com.android.settings.wifi.dialog.WifiQuickDialogActivity");
        Intent intent = new Intent();
        intent.setComponent(componentName);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        this.finish();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id != R.id.change_wifi) {
            if (id == R.id.next_step) {
                final String config = mNextStep.getText().toString();
                // The button text doubles as state: the next-step label means a network is
                // connected, so the screen closes; any other label means none is, so the Wi-Fi
                // dialog opens.
                if (getString(R.string.print_setting_next_step).equals(config)) {
                    finish();
                } else {
                    showSetWifiDialog();
                }
            }
        } else {
            showSetWifiDialog();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.add_printer_from_hotspot);

        if (mShowAsBottomSheet) {
            setContentView(R.layout.activity_hotspot_printer_add_bottom_sheet);
            initBottomSheet(0.2f, false);
        } else {
            setContentView(R.layout.activity_hotspot_printer_add);
        }
        mSummary = findViewById(R.id.hotspot_summary);
        mWifiName = findViewById(R.id.wifi_name);
        mChangeWifi = findViewById(R.id.change_wifi);
        mConfigWifiLayout = findViewById(R.id.config_wifi_layout);
        mNextStep = findViewById(R.id.next_step);
        // Fills the four numeric arguments of the summary template with 1 to 4.
        mSummary.setText(getResources().getString(R.string.hotspot_summary, 1, INT_NUM2, INT_NUM3, INT_NUM4));
        mChangeWifi.setOnClickListener(this);
        mNextStep.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rechecked on every resume, so the screen reflects a network chosen in the Wi-Fi dialog.
        mDefaultSsId = WifiUtil.getCurrentWifiSsid(this);
        if (TextUtils.isEmpty(mDefaultSsId)) {
            // 未连上WLAN展示&按钮文案
            mConfigWifiLayout.setVisibility(View.GONE);
            mNextStep.setText(R.string.hotspot_set_wifi);
        } else {
            // 已连上WLAN展示&文案
            mConfigWifiLayout.setVisibility(View.VISIBLE);
            mWifiName.setText(mDefaultSsId);
            mNextStep.setText(R.string.print_setting_next_step);
        }
    }
}
