/*
 * Settings screen with an up arrow in the action bar and a single handled row. Tapping the about
 * layout opens AboutActivity through Util.startActivitySafely, and clicks on any other view are
 * only logged. The row gets its listener in onCreate, after setContentView has inflated the
 * layout, so findViewById can find it.
 */
package com.hihonor.print.ui.printer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.hihonor.print.ui.PrintBaseActivity;
import com.hihonor.print.util.HnLog;
import com.hihonor.print.util.Util;
import com.hihonor.printassistant.R;
import com.hihonor.uikit.hwcolumnlayout.widget.HwColumnLinearLayout;

public class PrinterSettingsActivity extends PrintBaseActivity implements View.OnClickListener {
    private static final String TAG = "PrinterSettingActivity";

    private HwColumnLinearLayout layoutAbout;

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        if (view.getId() == R.id.settings_about_layout) {
            Util.startActivitySafely(this, new Intent(this, AboutActivity.class));
        } else {
            HnLog.d(TAG, "not care");
        }
    }

    @Override // com.hihonor.print.ui.PrintBaseActivity
    protected void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_printer_settings);
        this.layoutAbout = (HwColumnLinearLayout) findViewById(R.id.settings_about_layout);
        this.layoutAbout.setOnClickListener(this);
    }
}
