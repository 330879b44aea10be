package com.hihonor.print.password.brand;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.hihonor.print.R;
import com.hihonor.print.ui.util.Util;
import com.hihonor.uikit.hwcheckbox.widget.HwCheckBox;
import com.hihonor.uikit.phone.hwbutton.widget.HwButton;
import com.hihonor.uikit.phone.hwimageview.widget.HwImageView;
import com.hihonor.uikit.phone.hwtextview.widget.HwTextView;

/**
 * Show brands Ble detail information
 */
public class BrandHyBleGuideDetailFragment extends Fragment implements View.OnClickListener {
    // Define logTag
    private static final String TAG = "BrandHyBleGuideDetailFragment";

    /**
     * Bundle key that keeps the checkbox state across recreation.
     */
    private static final String CHECK_BOX_CHECKED = "CheckBox";

    private static final String FINISH_ACTIVITY = "finish";

    /**
     * 0 equals Activity.RESULT_CANCELED. Callers must read the finish extra.
     */
    private static final int REQUEST_CODEC = 0;

    private PrinterBrandChooseActivity mActivity;

    private HwImageView mImage;

    private HwCheckBox mConfirmCheckBox;

    private HwTextView mNoteReference;

    private HwButton mNextButton;

    private String mTitle;

    private boolean mCheckBoxChecked = false;

    /**
     * Whether the system language is Chinese
     */
    private boolean mIsChinese;

    /**
     * Uses the mirrored help image for right-to-left layouts. Does nothing when the image view is
     * absent.
     */
    private void setRtlResources() {
        if (mImage != null) {
            if (Util.isRtl()) {
                mImage.setImageResource(R.drawable.hybride_ble_help_rtl);
            } else {
                mImage.setImageResource(R.drawable.hybride_ble_help);
            }
        }
    }

    /**
     * Called when a fragment is first attached to its activity.
     *
     * @param context context
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof PrinterBrandChooseActivity) {
            mActivity = (PrinterBrandChooseActivity) context;
        } else {
            mActivity = (PrinterBrandChooseActivity) getActivity();
        }
    }

    /**
     * onClick
     *
     * @param view view
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.hw_cb_confirm:
                // 设置"下一步"按钮的状态
                if (mConfirmCheckBox != null && mNextButton != null) {
                    if (mConfirmCheckBox.isChecked()) {
                        mNextButton.setEnabled(true);
                    } else {
                        mNextButton.setEnabled(false);
                    }
                }
                break;
            case R.id.hw_confirm_btn:
                Intent intent = new Intent();
                intent.putExtra(FINISH_ACTIVITY, true);
                mActivity.setResult(REQUEST_CODEC, intent);
                mActivity.finish();
                break;
            default:
                break;
        }
    }

    /**
     * Called to do initial creation of a fragment.
     *
     * @param savedInstanceState savedInstanceState
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mCheckBoxChecked = savedInstanceState.getBoolean(CHECK_BOX_CHECKED, false);
        }
        Bundle args = getArguments();
        // Arguments must be set with TITLE_KEY. A null Bundle throws here.
        mTitle = args.getString(BrandChooseFragment.TITLE_KEY);
        mIsChinese = "zh".equals(mActivity.getResources().getConfiguration().locale.getLanguage());
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     *
     * @param inflater the LayoutInflater object that can be used to inflate any views in the fragment
     * @param container this is the parent view that the Fragment's UI should be attached to
     * @param savedInstanceState savedInstanceState
     * @return the produce the root View of the loaded layout
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_detail_hybrde_ble_choose, container, false);
        mImage = layout.findViewById(R.id.hw_img_pic);
        mNoteReference = layout.findViewById(R.id.hw_note_reference);
        if (mNoteReference != null) {
            // The four numbers fill the string's format placeholders in order. A string needing
            // more arguments would throw.
            mNoteReference.setText(getResources().getString(R.string.hybrde_ble_reference, 1, 2, 3, 4));
        }
        mConfirmCheckBox = layout.findViewById(R.id.hw_cb_confirm);
        mNextButton = layout.findViewById(R.id.hw_confirm_btn);
        mActivity.setTitle(mTitle);
        setRtlResources();
        // State is restored before the listener is attached, so restoring triggers no click
        // handling.
        if (mConfirmCheckBox != null) {
            mConfirmCheckBox.setChecked(mCheckBoxChecked);
            mConfirmCheckBox.setOnClickListener(this);
        }
        if (mNextButton != null) {
            // The next button starts in step with the restored checkbox.
            mNextButton.setEnabled(mCheckBoxChecked);
            mNextButton.setOnClickListener(this);
        }
        return layout;
    }

    /**
     * onSaveInstanceState
     *
     * @param outState bundle
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Without a view nothing is saved, and the checkbox later restores as unchecked.
        if (mConfirmCheckBox != null) {
            outState.putBoolean(CHECK_BOX_CHECKED, mConfirmCheckBox.isChecked());
        }
    }
}
