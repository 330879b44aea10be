/*
 * Shows a setup guide picture for one printer model, chosen from the title in the fragment
 * arguments, and closes the hosting activity with a result once a confirm checkbox is ticked.
 * onAttach keeps the hosting activity. onCreate reads the title, the saved checkbox state and
 * whether the locale language is Chinese, and onCreateView applies them to the views. The next
 * button's enabled state follows the checkbox: both are restored from one saved value, onClick
 * updates the button on each checkbox click, and onSaveInstanceState stores the checkbox state.
 */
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
import com.hihonor.print.util.HnLog;
import com.hihonor.uikit.hwcheckbox.widget.HwCheckBox;
import com.hihonor.uikit.phone.hwbutton.widget.HwButton;
import com.hihonor.uikit.phone.hwimageview.widget.HwImageView;
import com.hihonor.uikit.phone.hwtextview.widget.HwTextView;

/**
 * Fragment for show guide detail information
 */
public class BrandConfigGuideDetailFragment extends Fragment implements View.OnClickListener {
    // Define logTag
    private static final String TAG = "BrandConfigGuideDetailFragment";

    /**
     * Bundle key under which onSaveInstanceState stores the checkbox state and onCreate reads it
     * back.
     */
    private static final String CHECK_BOX_CHECKED = "CheckBox";

    private static final String FINISH_ACTIVITY = "finish";

    private static final int REQUEST_CODEC = 0;

    private PrinterBrandChooseActivity mActivity;

    private HwImageView mImage;

    private HwCheckBox mConfirmCheckBox;

    private HwTextView mNoteReference;

    private HwButton mNextButton;

    private String mTitle;

    /**
     * Holds the restored state from onCreate until onCreateView applies it to the checkbox and
     * button; false on a fresh start.
     */
    private boolean mCheckBoxChecked = false;

    /**
     * Whether the system language is Chinese
     */
    private boolean mIsChinese;

    /**
     * Checks run in order and the first match wins. The IP8770 title must equal its string
     * exactly, while the others match a substring, so a title containing both "G3800" and "TS308"
     * gets the G3800 picture. Each branch takes the _zh drawable when mIsChinese is true, and with
     * no match the image resource is left unchanged.
     */
    private void setBrandResources() {
        // Show corresponding pictures according to different printer brands
        if (getString(R.string.canon_brand_ip8770).equals(mTitle)) {
            mImage.setImageResource(mIsChinese ? R.drawable.canon_brand_ip8770_zh : R.drawable.canon_brand_ip8770);
        } else if (mTitle.contains("E478 / E478R / MG3080")) {
            mImage.setImageResource(
                    mIsChinese ? R.drawable.canon_model_e478_zh : R.drawable.canon_model_e478);
        } else if (mTitle.contains("E568 / E568R")) {
            mImage.setImageResource(mIsChinese ? R.drawable.canon_model_e568_zh
                    : R.drawable.canon_model_e568);
        } else if (mTitle.contains("G3800")) {
            mImage.setImageResource(mIsChinese ? R.drawable.canon_model_g3800_zh
                    : R.drawable.canon_model_g3800);
        } else if (mTitle.contains("MG3680")) {
            mImage.setImageResource(mIsChinese ? R.drawable.canon_model_mg3680_zh
                    : R.drawable.canon_model_mg3680);
        } else if (mTitle.contains("IP8780 / IX6880")) {
            mImage.setImageResource(mIsChinese ? R.drawable.canon_brand_ip8780_zh
                    : R.drawable.canon_brand_ip8780);
        } else if (mTitle.contains("TS308")) {
            mImage.setImageResource(mIsChinese ? R.drawable.canon_model_ts308_zh
                    : R.drawable.canon_model_ts308);
        } else {
            HnLog.d(TAG, "There is no matching model");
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
     * @param v view
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.hw_cb_confirm:
                // 设置"下一步"按钮的状态
                if (mConfirmCheckBox.isChecked()) {
                    mNextButton.setEnabled(true);
                } else {
                    mNextButton.setEnabled(false);
                }
                break;
            case R.id.hw_confirm_btn:
                Intent intent = new Intent();
                intent.putExtra(FINISH_ACTIVITY, true);
                // Hands back the finish extra set to true with result code REQUEST_CODEC, then
                // closes the hosting activity.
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
        // The title selects the picture, whether the reference note is shown, and the activity
        // title.
        mTitle = args.getString(BrandChooseFragment.TITLE_KEY);
        // Only the language code is compared, so any Chinese regional locale, such as zh-TW,
        // counts as Chinese.
        mIsChinese = "zh".equals(mActivity.getResources().getConfiguration().locale.getLanguage());
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     *
     * @param inflater the LayoutInflater object that can be used to inflate any views in the fragment
     * @param container this is the parent view that the Fragment's UI should be attached to
     * @param savedInstanceState savedInstanceState
     * @return the produce root View of the loaded layout
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_detail_brand_choose, container, false);
        mImage = layout.findViewById(R.id.hw_img_pic);
        mNoteReference = layout.findViewById(R.id.hw_note_reference);
        mConfirmCheckBox = layout.findViewById(R.id.hw_cb_confirm);
        mNextButton = layout.findViewById(R.id.hw_confirm_btn);

        // Restoring both views from the same value keeps the button enabled only while the box is
        // checked.
        mConfirmCheckBox.setChecked(mCheckBoxChecked);
        mNextButton.setEnabled(mCheckBoxChecked);

        if (!getString(R.string.canon_brand_ip8770).equals(mTitle)) {
            mNoteReference.setVisibility(View.GONE);
        }

        mActivity.setTitle(mTitle);
        setBrandResources();
        mConfirmCheckBox.setOnClickListener(this);
        mNextButton.setOnClickListener(this);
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
        // The checkbox is null before onCreateView has run; then nothing is saved and onCreate
        // falls back to false.
        if (mConfirmCheckBox != null) {
            outState.putBoolean(CHECK_BOX_CHECKED, mConfirmCheckBox.isChecked());
        }
    }
}
