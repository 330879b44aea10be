/*
 * Settings screen with one switch that shows and edits the stored conversion authorization choice
 * through ConvertPdfHelper.
 */
package com.hihonor.print.ui.convert.pdf;

import android.os.Bundle;
import android.widget.CompoundButton;

import androidx.annotation.Nullable;

import com.hihonor.print.ui.PrintBaseActivity;
import com.hihonor.uikit.hwlistpattern.R;
import com.hihonor.uikit.hwswitch.widget.HwSwitch;
import com.hihonor.uikit.hwtextview.widget.HwTextView;

public class DocumentConvertAuthorizeActivity extends PrintBaseActivity {
    private HwSwitch mConvertAuthorizeSwitch;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document_convert_authorize);
        setTitle(R.string.wps_convert_authorize);

        HwTextView mConvertAuthorize = findViewById(R.id.hwlistpattern_text);
        mConvertAuthorize.setText(R.string.wps_convert_authorize_title);

        // The switch is set from the saved state before the listener is attached, so this initial
        // setChecked does not write the value back.
        mConvertAuthorizeSwitch = findViewById(R.id.hwlistpattern_switch);
        mConvertAuthorizeSwitch.setChecked(ConvertPdfHelper.getAllowWpsConvertAuthorizeState(this)
                == ConvertPdfHelper.WPS_CONVERT_AUTHORIZE_STATE_ALLOW);
        mConvertAuthorizeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle is saved at once; checked maps to ALLOW and unchecked to FORBID,
                // which matches how onCreate reads the state back.
                ConvertPdfHelper.setAllowWpsConvertAuthorizeState(DocumentConvertAuthorizeActivity.this,
                        isChecked ? ConvertPdfHelper.WPS_CONVERT_AUTHORIZE_STATE_ALLOW :
                                ConvertPdfHelper.WPS_CONVERT_AUTHORIZE_STATE_FORBID);
            }
        });
    }
}
